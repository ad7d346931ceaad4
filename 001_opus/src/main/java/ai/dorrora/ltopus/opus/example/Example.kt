/*
 * Reads a raw PCM file in 20 ms stereo frames, passes each frame through an Opus encoder and
 * straight back through a decoder, and writes the decoded samples to a second file. The encoder
 * and decoder share one Opus instance and are both initialized before the loop. A failed encode or
 * decode throws, and the use blocks still close both on the way out.
 */
package ai.dorrora.ltopus.opus.example

import ai.dorrora.ltopus.opus.Opus
import ai.dorrora.ltopus.opus.OpusDecoder
import ai.dorrora.ltopus.opus.OpusEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val SAMPLE_RATE = 48000
private const val CHANNELS = 2
private const val FRAME_SIZE = 960 // 20 ms at 48 kHz, per channel

/**
 * Encodes raw 16-bit little-endian PCM (48 kHz stereo) from args[0] to Opus packets, decodes them
 * and writes the decoded PCM to args[1]. A last partial frame is padded with silence.
 */
fun main(args: Array<String>) {
    if (args.size != 2) {
        println("usage: Example <input.pcm> <output.pcm>   (raw s16le, 48 kHz stereo)")
        return
    }
    // asShortBuffer sees only whole shorts, so a trailing odd byte in the input is not read.
    val input = ByteBuffer.wrap(File(args[0]).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val frame = ShortArray(FRAME_SIZE * CHANNELS)
    // Ceiling division makes a partial last frame count as a whole one: 1000 shorts give (1000 +
    // 1919) / 1920 = 1 frame, and the output holds 3840 bytes at two per short.
    val frames = (input.remaining() + frame.size - 1) / frame.size
    val output = ByteBuffer.allocate(frames * frame.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    val decoded = output.asShortBuffer()
    val opus = Opus()
    var packets = 0
    var bytes = 0L
    OpusEncoder(SAMPLE_RATE, CHANNELS, opus = opus).use { encoder ->
        OpusDecoder(SAMPLE_RATE, CHANNELS, opus).use { decoder ->
            encoder.init()
            decoder.init()
            while (input.hasRemaining()) {
                // Zeroing first pads a short last frame with silence instead of leftover samples
                // from the previous frame.
                frame.fill(0)
                input.get(frame, 0, minOf(frame.size, input.remaining()))
                val packet = encoder.encode(frame, FRAME_SIZE) ?: error("encode failed")
                packets++
                bytes += packet.size
                decoded.put(decoder.decode(packet, FRAME_SIZE) ?: error("decode failed"))
            }
        }
    }
    File(args[1]).writeBytes(output.array())
    println("libopus version: ${opus.getOpusVersion()}")
    println("packets: $packets, total bytes: $bytes")
}
