/*
 * Wraps one native Opus decoder handle in a Closeable object. Call init first. Until then, and
 * after close, decode, configure, reset and lookahead return a failure value without touching
 * native code. Each of them copies the handle into a local before checking it for 0, and close
 * frees the handle and zeroes it.
 */
package ai.dorrora.ltopus.opus

import java.io.Closeable

class OpusDecoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val opus: Opus = Opus()
) : Closeable {

    private var handle: Long = 0L

    /**
     * The handle is stored only when creation succeeds; on failure it keeps its previous value and
     * the returned result carries the error.
     */
    fun init(): OpusResult.HandleResult {
        val result = opus.createDecoder(sampleRate, channels)
        if (result.isSuccess) {
            this.handle = result.handle
        }
        return result
    }

    fun decode(packet: ByteArray, frameSize: Int): OpusResult.DecodeResult {
        val h = handle
        if (h == 0L) {
            // A missing handle fails here, without calling native code.
            return OpusResult.DecodeResult(null, OpusErrorCode.JNI_ERROR_INVALID_HANDLE, "Decoder not initialized or already closed")
        }
        return opus.decode(h, packet, frameSize)
    }

    /**
     * Only the gain setting is sent, and true means the native call returned 0.
     */
    fun configure(config: OpusDecoderConfig): Boolean {
        val h = handle
        if (h == 0L) return false
        return opus.decoderCtlSetGain(h, config.gain) == 0
    }

    fun reset(): Boolean {
        val h = handle
        if (h == 0L) return false
        return opus.decoderCtlResetState(h) == 0
    }

    /**
     * When no handle is held, the getter returns JNI_ERROR_INVALID_HANDLE in the same Int that
     * carries a real lookahead.
     */
    val lookahead: Int
        get() {
            val h = handle
            if (h == 0L) return OpusErrorCode.JNI_ERROR_INVALID_HANDLE
            return opus.decoderCtlGetLookahead(h)
        }

    fun isInitialized(): Boolean = handle != 0L

    override fun close() {
        val h = handle
        if (h != 0L) {
            opus.destroyDecoder(h)
            // Zeroed after destroy, so a repeated close does nothing and later calls get
            // JNI_ERROR_INVALID_HANDLE or false instead of using a freed pointer.
            handle = 0L
        }
    }
}
