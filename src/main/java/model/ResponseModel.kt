package model

/**
 * The JSON that the Matrix server answers at testUrl.
 */
data class ResponseModel(
    val serverTime: String? = null
)
