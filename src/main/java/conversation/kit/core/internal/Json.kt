/*
 * Holds the one Moshi instance, with Kotlin reflection adapters, that both the file stores and
 * Retrofit use. readJson answers null when no file exists. writeJson creates any missing parent
 * folders, then replaces the file's text.
 */
package conversation.kit.core.internal

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.File

val kitMoshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

inline fun <reified T> File.readJson(): T? =
    if (isFile) kitMoshi.adapter(T::class.java).fromJson(readText()) else null

inline fun <reified T> File.writeJson(value: T) {
    parentFile.mkdirs()
    writeText(kitMoshi.adapter(T::class.java).toJson(value))
}

/**
 * The base gets exactly one trailing slash, so relative endpoint paths resolve beneath it: "B//"
 * and "B" both become "B/".
 */
fun kitRetrofit(baseUrl: String, client: OkHttpClient = OkHttpClient()): Retrofit =
    Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(kitMoshi))
        .build()

fun isUnauthorized(t: Throwable): Boolean = t is HttpException && t.code() == 401
