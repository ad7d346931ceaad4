/*
 * Tests the result-based wrapper: a round trip, error codes that come back as results instead of
 * exceptions, encoder and decoder settings, the range checks in OpusEncoderConfig.validate, and
 * the header helpers in OpusPacketUtil. Each test creates its own encoder or decoder from the
 * shared tone and checks behaviour both before and after close.
 */
package ai.dorrora.ltopus.opus

import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class OpusTest {
    // 20 ms of a 440 Hz stereo tone at 48 kHz.
    private val tone = ShortArray(1920) { (8000 * sin(2 * Math.PI * 440 * (it / 2) / 48000)).toInt().toShort() }

    @Test
    fun roundTrip() {
        val encoder = OpusEncoder(48000, 2)
        val decoder = OpusDecoder(48000, 2)
        assertTrue(encoder.init().isSuccess)
        assertTrue(decoder.init().isSuccess)
        assertTrue(encoder.isInitialized())
        val packet = assertNotNull(encoder.encode(tone, 960).data)
        assertTrue(packet.isNotEmpty())
        val decoded = decoder.decode(packet, 960)
        assertEquals(OpusErrorCode.OK, decoded.errorCode)
        assertEquals(1920, decoded.data?.size)
        encoder.close()
        decoder.close()
        assertFalse(encoder.isInitialized())
        assertFalse(decoder.isInitialized())
    }

    @Test
    fun errorCodes() {
        val refused = OpusEncoder(44100, 2)
        val created = refused.init()
        // A refused create reports BAD_ARG with a zero handle and a message, and the encoder stays
        // uninitialized.
        assertEquals(OpusErrorCode.BAD_ARG, created.errorCode)
        assertEquals(0L, created.handle)
        assertNotNull(created.errorMessage)
        assertFalse(refused.isInitialized())

        val encoder = OpusEncoder(48000, 2)
        val decoder = OpusDecoder(48000, 2)
        encoder.init()
        decoder.init()
        val short = encoder.encode(ShortArray(1000), 960)
        // 1000 shorts are fewer than the 960 * 2 = 1920 a stereo frame needs, so the wrapper's own
        // invalid-PCM code comes back.
        assertEquals(OpusErrorCode.JNI_ERROR_ENCODER_INVALID_PCM, short.errorCode)
        assertFalse(short.isSuccess)
        val packet = encoder.encode(tone, 960).data!!
        // A 960-sample packet decoded with room for only 120 samples gives BUFFER_TOO_SMALL, while
        // an empty packet gets the wrapper's invalid-packet code.
        assertEquals(OpusErrorCode.BUFFER_TOO_SMALL, decoder.decode(packet, 120).errorCode)
        assertEquals(OpusErrorCode.JNI_ERROR_DECODER_INVALID_PACKET, decoder.decode(ByteArray(0), 960).errorCode)
        encoder.close()
        decoder.close()
        // After close, calls return JNI_ERROR_INVALID_HANDLE as a result code instead of throwing.
        assertEquals(OpusErrorCode.JNI_ERROR_INVALID_HANDLE, encoder.encode(tone, 960).errorCode)
        assertEquals(OpusErrorCode.JNI_ERROR_INVALID_HANDLE, decoder.decode(packet, 960).errorCode)
    }

    @Test
    fun settings() {
        val encoder = OpusEncoder(48000, 2)
        val decoder = OpusDecoder(48000, 2)
        encoder.init()
        decoder.init()
        assertTrue(encoder.configure(OpusEncoderConfig.VOIP))
        // A signal value of 1 is refused, so configure reports false.
        assertFalse(encoder.configure(OpusEncoderConfig.VOIP.copy(signal = 1)))
        assertTrue(encoder.reset())
        assertTrue(decoder.reset())
        assertTrue(decoder.configure(OpusDecoderConfig.GAIN_MINUS_3DB))
        // 32768 lies one step above the signed 16-bit range that the libopus decoder gain accepts.
        assertFalse(decoder.configure(OpusDecoderConfig(gain = 32768)))
        // Reading lookahead on the decoder yields UNIMPLEMENTED while it is open, and the
        // invalid-handle code once it is closed.
        assertEquals(OpusErrorCode.UNIMPLEMENTED, decoder.lookahead)
        encoder.close()
        decoder.close()
        assertFalse(encoder.configure(OpusEncoderConfig.VOIP))
        assertEquals(OpusErrorCode.JNI_ERROR_INVALID_HANDLE, decoder.lookahead)
    }

    @Test
    fun validateRanges() {
        // Both ends of each range pass: complexity 0 to 10, packet loss 0 to 100, and lsbDepth 8
        // to 24.
        OpusEncoderConfig(complexity = 0, packetLossPerc = 100, lsbDepth = 8).validate()
        OpusEncoderConfig(complexity = 10, packetLossPerc = 0, lsbDepth = 24).validate()
        // Each config sets one field one step past an end of its range.
        for (config in listOf(
            OpusEncoderConfig(complexity = -1), OpusEncoderConfig(complexity = 11),
            OpusEncoderConfig(packetLossPerc = -1), OpusEncoderConfig(packetLossPerc = 101),
            OpusEncoderConfig(lsbDepth = 7), OpusEncoderConfig(lsbDepth = 25)
        )) {
            assertFailsWith<IllegalArgumentException> { config.validate() }
        }
    }

    @Test
    fun packetUtil() {
        val encoder = OpusEncoder(48000, 2)
        encoder.init()
        val packet = encoder.encode(tone, 960).data!!
        encoder.close()
        assertEquals(2, OpusPacketUtil.getChannels(packet))
        assertEquals(1, OpusPacketUtil.getFrameCount(packet))
        assertEquals(960, OpusPacketUtil.getSampleCount(packet, 48000))
        // The sample count scales with the rate: 960 samples at 48 kHz become 960 * 16000 / 48000
        // = 320 at 16 kHz.
        assertEquals(320, OpusPacketUtil.getSampleCount(packet, 16000))
        assertEquals(960, OpusPacketUtil.getSamplesPerFrame(packet, 48000))
        // 3840 bytes is 960 samples times 2 channels times 2 bytes per short.
        assertEquals(3840, OpusPacketUtil.calculateDecodedBufferSize(packet, 48000))
        assertTrue(OpusPacketUtil.getBandwidth(packet) in Opus.BANDWIDTH_NARROWBAND..Opus.BANDWIDTH_FULLBAND)
        // Codes 1101 to 1105 map to named bandwidths, and any other value falls back to Unknown
        // with the number in brackets.
        assertEquals(
            listOf("Narrowband (4 kHz)", "Mediumband (6 kHz)", "Wideband (8 kHz)", "Super Wideband (12 kHz)",
                "Fullband (20 kHz)", "Unknown (-4)"),
            listOf(1101, 1102, 1103, 1104, 1105, -4).map(OpusPacketUtil::getBandwidthDescription)
        )
        // An empty packet returns the array-too-small code inside the Int result instead of
        // throwing.
        assertEquals(OpusErrorCode.JNI_ERROR_ARRAY_TOO_SMALL, OpusPacketUtil.getBandwidth(ByteArray(0)))
        assertEquals(OpusErrorCode.JNI_ERROR_ARRAY_TOO_SMALL, OpusPacketUtil.calculateDecodedBufferSize(ByteArray(0), 48000))
    }
}
