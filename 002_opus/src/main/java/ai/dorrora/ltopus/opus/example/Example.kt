/*
 * Runs the same encode and decode round trip as a command-line tool, but failures come back as
 * OpusResult values that are printed before main returns. An optional preset name configures the
 * encoder before the first frame is encoded. The first packet's header is described through
 * OpusPacketUtil, and the packet count and total packet size are printed once the loop ends.
 */
package ai.dorrora.ltopus.opus.example

import ai.dorrora.ltopus.opus.Opus
import ai.dorrora.ltopus.opus.OpusDecoder
import ai.dorrora.ltopus.opus.OpusEncoder
import ai.dorrora.ltopus.opus.OpusEncoderConfig
import ai.dorrora.ltopus.opus.OpusPacketUtil
import ai.dorrora.ltopus.opus.OpusResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val SAMPLE_RATE = 48000
private const val CHANNELS = 2
private const val FRAME_SIZE = 960 // 20 ms at 48 kHz, per channel

private val PRESETS = mapOf(
    "LOW_LATENCY" to OpusEncoderConfig.LOW_LATENCY,
    "HIGH_QUALITY" to OpusEncoderConfig.HIGH_QUALITY,
    "VOIP" to OpusEncoderConfig.VOIP,
    "LOW_BANDWIDTH" to OpusEncoderConfig.LOW_BANDWIDTH
)

/**
 * Encodes raw 16-bit little-endian PCM (48 kHz stereo) from args[0] to Opus packets, with the
 * encoder preset named in args[2] if given, decodes them and writes the decoded PCM to args[1].
 * A last partial frame is padded with silence.
 */
fun main(args: Array<String>) {
    // Because && binds tighter than ||, the call is refused for any argument count other than 2 or
    // 3, or when a third argument is not a key of PRESETS.
    if (args.size !in 2..3 || args.size == 3 && args[2] !in PRESETS) {
        println("usage: Example <input.pcm> <output.pcm> [${PRESETS.keys.joinToString("|")}]   (raw s16le, 48 kHz stereo)")
        return
    }
    val input = ByteBuffer.wrap(File(args[0]).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val frame = ShortArray(FRAME_SIZE * CHANNELS)
    val frames = (input.remaining() + frame.size - 1) / frame.size
    val output = ByteBuffer.allocate(frames * frame.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    val decoded = output.asShortBuffer()
    val opus = Opus()
    var packets = 0
    var bytes = 0L
    OpusEncoder(SAMPLE_RATE, CHANNELS, opus = opus).use { encoder ->
        OpusDecoder(SAMPLE_RATE, CHANNELS, opus).use { decoder ->
            for (created in listOf(encoder.init(), decoder.init())) {
                if (!created.isSuccess) return fail(created)
            }
            val preset = args.getOrNull(2)
            // getValue cannot miss here, because the argument check already required the name to
            // be a key of PRESETS.
            if (preset != null && !encoder.configure(PRESETS.getValue(preset))) {
                println("configure $preset failed")
                return
            }
            while (input.hasRemaining()) {
                frame.fill(0)
                input.get(frame, 0, minOf(frame.size, input.remaining()))
                val encoded = encoder.encode(frame, FRAME_SIZE)
                // A null packet ends main through fail; the non-local return leaves both use
                // blocks, which close the decoder and then the encoder.
                val packet = encoded.data ?: return fail(encoded)
                // Header details are printed once, from the first packet only.
                if (packets == 0) describe(packet)
                packets++
                bytes += packet.size
                val result = decoder.decode(packet, FRAME_SIZE)
                decoded.put(result.data ?: return fail(result))
            }
        }
    }
    File(args[1]).writeBytes(output.array())
    println("libopus version: ${opus.getOpusVersion()}")
    println("packets: $packets, total bytes: $bytes")
}

/**
 * Prints the bandwidth, channel count, frame count, samples per frame and decoded byte size read
 * from one packet's header.
 */
private fun describe(packet: ByteArray) {
    println("first packet: ${OpusPacketUtil.getBandwidthDescription(OpusPacketUtil.getBandwidth(packet))}, " +
        "${OpusPacketUtil.getChannels(packet)} channels, ${OpusPacketUtil.getFrameCount(packet)} frames, " +
        "${OpusPacketUtil.getSamplesPerFrame(packet, SAMPLE_RATE)} samples per frame, " +
        "${OpusPacketUtil.calculateDecodedBufferSize(packet, SAMPLE_RATE)} bytes decoded")
}

/**
 * Prints the numeric code and the message of a failed result; callers return its Unit value to
 * leave main.
 */
private fun fail(result: OpusResult) {
    println("error ${result.errorCode}: ${result.errorMessage}")
}
