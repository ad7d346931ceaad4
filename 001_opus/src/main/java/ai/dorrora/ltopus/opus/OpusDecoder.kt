/*
 * Wraps a native Opus decoder handle: init must run before decode, and close frees the handle
 * once, after which decode fails its check.
 */
package ai.dorrora.ltopus.opus

import java.io.Closeable

class OpusDecoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val opus: Opus = Opus()
) : Closeable {
    /**
     * Zero means no native decoder, both before init and after close.
     */
    private var handle: Long = 0

    // 初始化 decoder
    fun init() {
        val created = opus.createDecoder(sampleRate, channels)
        require(created != 0L) { "Failed to create Opus decoder" }
        handle = created
    }

    fun decode(packet: ByteArray, frameSize: Int): ShortArray? {
        val h = handle
        check(h != 0L) { "Decoder already closed" }
        return opus.decode(h, packet, frameSize)
    }

    override fun close() {
        val h = handle
        if (h != 0L) {
            opus.destroyDecoder(h)
            handle = 0
        }
    }
}
