/*
 * Checks that one tone frame survives an encode and decode round trip. It also checks that a bad
 * rate, a bad frame size, short PCM and use after close each fail with an exception or a null
 * result.
 */
package ai.dorrora.ltopus.opus

import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OpusTest {
    // 20 ms of a 440 Hz stereo tone at 48 kHz.
    private val tone = ShortArray(1920) { (8000 * sin(2 * Math.PI * 440 * (it / 2) / 48000)).toInt().toShort() }

    @Test
    fun roundTrip() {
        assertContains(Opus().getOpusVersion(), "libopus")
        OpusEncoder(48000, 2).use { encoder ->
            OpusDecoder(48000, 2).use { decoder ->
                encoder.init()
                decoder.init()
                val packet = assertNotNull(encoder.encode(tone, 960))
                assertTrue(packet.isNotEmpty())
                val pcm = assertNotNull(decoder.decode(packet, 960))
                // 960 samples per channel times 2 channels.
                assertEquals(1920, pcm.size)
                assertTrue(pcm.any { it != 0.toShort() })
            }
        }
    }

    @Test
    fun errorPaths() {
        assertFailsWith<IllegalArgumentException> { OpusEncoder(44100, 2).init() }
        assertFailsWith<IllegalArgumentException> { OpusDecoder(44100, 2).init() }
        val encoder = OpusEncoder(48000, 2)
        encoder.init()
        // 100 is not a valid Opus frame size at 48 kHz, and 10 shorts fall short of 960 stereo
        // samples, so both return null instead of throwing.
        assertNull(encoder.encode(tone, 100))
        assertNull(encoder.encode(ShortArray(10), 960))
        encoder.close()
        // Closing twice must not throw; only later use of the encoder does.
        encoder.close()
        assertFailsWith<IllegalStateException> { encoder.encode(tone, 960) }
        assertFailsWith<IllegalStateException> { OpusDecoder(48000, 2).decode(ByteArray(3), 960) }
    }
}
