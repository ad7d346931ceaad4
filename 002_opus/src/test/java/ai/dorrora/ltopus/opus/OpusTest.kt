package ai.dorrora.ltopus.opus

import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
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
        assertEquals(OpusErrorCode.BAD_ARG, created.errorCode)
        assertEquals(0L, created.handle)
        assertNotNull(created.errorMessage)
        assertFalse(refused.isInitialized())

        val encoder = OpusEncoder(48000, 2)
        val decoder = OpusDecoder(48000, 2)
        encoder.init()
        decoder.init()
        val short = encoder.encode(ShortArray(1000), 960)
        assertEquals(OpusErrorCode.JNI_ERROR_ENCODER_INVALID_PCM, short.errorCode)
        assertFalse(short.isSuccess)
        val packet = encoder.encode(tone, 960).data!!
        assertEquals(OpusErrorCode.BUFFER_TOO_SMALL, decoder.decode(packet, 120).errorCode)
        assertEquals(OpusErrorCode.JNI_ERROR_DECODER_INVALID_PACKET, decoder.decode(ByteArray(0), 960).errorCode)
        encoder.close()
        decoder.close()
        assertEquals(OpusErrorCode.JNI_ERROR_INVALID_HANDLE, encoder.encode(tone, 960).errorCode)
        assertEquals(OpusErrorCode.JNI_ERROR_INVALID_HANDLE, decoder.decode(packet, 960).errorCode)
    }
}
