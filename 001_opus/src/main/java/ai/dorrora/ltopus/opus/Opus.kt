package ai.dorrora.ltopus.opus

/*
Opus audio codec constants
APPLICATION_VOIP: Optimize for voice with low latency
APPLICATION_AUDIO: Optimize for general audio with higher fidelity
APPLICATION_RESTRICTED_LOWDELAY: Optimize for low latency with reduced features
*/
class Opus {
    companion object {
        /**
         * Values match the libopus OPUS_APPLICATION_* codes.
         */
        const val APPLICATION_VOIP = 2048
        const val APPLICATION_AUDIO = 2049
        const val APPLICATION_RESTRICTED_LOWDELAY = 2051
        /**
         * Runs once on first class load, so every instance has the native library before any
         * external call; a missing library fails here instead of at first use.
         */
        init {
            System.loadLibrary("opus")
        }
    }

    external fun getOpusVersion(): String

    /*
     * When encoding audio data, the sampling rate must comply with the standardRFC sampling rate of Opus.
     * The valid sampling rates include: 12000Hz, 16000Hz, 24000Hz, 48000Hz
     * */
    external fun createEncoder(sampleRate: Int, channels: Int, application: Int, bitrate: Int): Long

    external fun encode(encoderPtr: Long, pcm: ShortArray, frameSize: Int): ByteArray?

    external fun destroyEncoder(encoderPtr: Long)

    external fun createDecoder(sampleRate: Int, channels: Int): Long

    external fun decode(decoderPtr: Long, packet: ByteArray, frameSize: Int): ShortArray?

    external fun destroyDecoder(decoderPtr: Long)
}
