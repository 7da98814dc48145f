package serialization.json.core

/** A response body that is not the JSON its type expects. */
class JsonDecodingException(cause: Throwable) : RuntimeException(cause.message, cause)
