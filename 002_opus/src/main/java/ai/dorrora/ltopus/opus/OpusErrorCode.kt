package ai.dorrora.ltopus.opus

/**
 * Opus error codes from libopus
 */
object OpusErrorCode {
    /**
     * 0 and -1 to -7 match the libopus return codes by value.
     */
    const val OK = 0              /* No error */
    const val BAD_ARG = -1        /* Invalid argument */
    const val BUFFER_TOO_SMALL = -2 /* Provided buffer was too small */
    const val INTERNAL_ERROR = -3 /* An internal error was detected */
    const val INVALID_PACKET = -4 /* The payload is invalid */
    const val UNIMPLEMENTED = -5  /* Requested operation not implemented */
    const val INVALID_STATE = -6  /* Operation not allowed in current state */
    const val ALLOC_FAIL = -7     /* Memory allocation failure occurred */
    
    // LTOpus-specific error codes
    const val JNI_ERROR_INVALID_HANDLE = -100
    /**
     * Wrapper codes start at -100, well below the libopus range, and are grouped by hundreds: -10x
     * general, -20x encoder, -30x decoder.
     */
    const val JNI_ERROR_NULL_POINTER = -101
    const val JNI_ERROR_ARRAY_TOO_SMALL = -102
    const val JNI_ERROR_GET_ARRAY_FAILED = -103
    const val JNI_ERROR_ALLOC_FAILED = -104
    const val JNI_ERROR_ENCODER_NULL_PCM = -200
    const val JNI_ERROR_ENCODER_INVALID_PCM = -201
    const val JNI_ERROR_DECODER_NULL_PACKET = -300
    const val JNI_ERROR_DECODER_INVALID_PACKET = -301
}
