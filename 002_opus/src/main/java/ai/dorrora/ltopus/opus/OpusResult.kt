package ai.dorrora.ltopus.opus

/**
 * Outcome of a native call: errorCode is OpusErrorCode.OK (0) on success, else a libopus code
 * (-1 to -7) or one of this wrapper's (-100 and below), with a message for any failure.
 */
sealed class OpusResult(val errorCode: Int, val errorMessage: String?) {
    val isSuccess: Boolean
        get() = errorCode == OpusErrorCode.OK

    class HandleResult(val handle: Long, errorCode: Int, errorMessage: String?) : OpusResult(errorCode, errorMessage)

    class EncodeResult(val data: ByteArray?, errorCode: Int, errorMessage: String?) : OpusResult(errorCode, errorMessage)

    class DecodeResult(val data: ShortArray?, errorCode: Int, errorMessage: String?) : OpusResult(errorCode, errorMessage)
}
