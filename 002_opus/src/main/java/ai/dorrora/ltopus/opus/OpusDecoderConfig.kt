/*
 * Holds the single gain value that OpusDecoder.configure sends to native code, with three ready
 * presets.
 */
package ai.dorrora.ltopus.opus

data class OpusDecoderConfig(
    val gain: Int = 0
) {
    companion object {
        val DEFAULT = OpusDecoderConfig(gain = 0)
        val GAIN_PLUS_3DB = OpusDecoderConfig(gain = 768)
        val GAIN_MINUS_3DB = OpusDecoderConfig(gain = -768)
    }
}
