/*
 * Wraps a native Opus encoder handle that init creates from the constructor settings; encode needs
 * a live handle, and close frees it and resets it to zero, so a second close does nothing.
 */
package ai.dorrora.ltopus.opus

import java.io.Closeable

class OpusEncoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val application: Int = Opus.APPLICATION_AUDIO,
    private val bitrate: Int = 0,
    private val opus: Opus = Opus()
) : Closeable {

    private var handle: Long = 0

    // 初始化 encoder
    fun init() {
        val created = opus.createEncoder(sampleRate, channels, application, bitrate)
        require(created != 0L) { "Failed to create Opus encoder" }
        handle = created
    }

    /**
     * Throws IllegalStateException if init never ran or close already ran.
     */
    fun encode(pcm: ShortArray, frameSize: Int): ByteArray? {
        val h = handle
        check(h != 0L) { "Encoder already closed" }
        return opus.encode(h, pcm, frameSize)
    }

    override fun close() {
        val h = handle
        if (h != 0L) {
            opus.destroyEncoder(h)
            handle = 0
        }
    }
}
