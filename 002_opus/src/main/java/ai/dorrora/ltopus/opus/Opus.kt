/*
 * Declares the JNI bridge to the native opus_codec library and the integer constants its calls
 * take. Encoders and decoders live in native memory and are known here only as Long handles. A
 * create call returns one inside a HandleResult; encode, decode and the ctl calls take it; destroy
 * frees it, and after that it must not be passed again. The wrappers in this package treat a ctl
 * call's Int status as success only when it is 0. Packet queries work on a raw packet without any
 * handle.
 */
package ai.dorrora.ltopus.opus

class Opus {
    companion object {
        /**
         * The companion's init block runs in the static initializer of Opus, so the native library
         * is loaded before any external method can be called on an instance. The const vals below
         * are inlined at compile time, so reading them does not load it.
         */
        init {
            System.loadLibrary("opus_codec")
        }

        /**
         * These values are handed unchanged to native code, so they must equal the numbers the
         * native library expects.
         */
        const val APPLICATION_VOIP = 2048
        const val APPLICATION_AUDIO = 2049
        const val APPLICATION_RESTRICTED_LOWDELAY = 2051

        const val SIGNAL_VOICE = 3001
        const val SIGNAL_MUSIC = 3002

        const val BANDWIDTH_NARROWBAND = 1101
        const val BANDWIDTH_MEDIUMBAND = 1102
        const val BANDWIDTH_WIDEBAND = 1103
        const val BANDWIDTH_SUPERWIDEBAND = 1104
        const val BANDWIDTH_FULLBAND = 1105

        const val FRAMESIZE_ARG = 5000
        const val FRAMESIZE_2_5_MS = 5001
        const val FRAMESIZE_5_MS = 5002
        const val FRAMESIZE_10_MS = 5003
        const val FRAMESIZE_20_MS = 5004
        const val FRAMESIZE_40_MS = 5005
        const val FRAMESIZE_60_MS = 5006
        const val FRAMESIZE_80_MS = 5007
        const val FRAMESIZE_100_MS = 5008
        const val FRAMESIZE_120_MS = 5009

        const val AUTO = -1000
        const val BITRATE_MAX = -1
    }

    external fun getOpusVersion(): String

    external fun createEncoder(sampleRate: Int, channels: Int, application: Int, bitrate: Int): OpusResult.HandleResult
    external fun encode(encoderPtr: Long, pcm: ShortArray, frameSize: Int): OpusResult.EncodeResult
    external fun destroyEncoder(encoderPtr: Long)

    external fun createDecoder(sampleRate: Int, channels: Int): OpusResult.HandleResult
    external fun decode(decoderPtr: Long, packet: ByteArray, frameSize: Int): OpusResult.DecodeResult
    external fun destroyDecoder(decoderPtr: Long)

    external fun encoderCtlSetComplexity(encoderPtr: Long, complexity: Int): Int
    external fun encoderCtlSetBitrate(encoderPtr: Long, bitrate: Int): Int
    external fun encoderCtlSetVbr(encoderPtr: Long, vbr: Int): Int
    external fun encoderCtlSetVbrConstraint(encoderPtr: Long, vbrConstraint: Int): Int
    external fun encoderCtlSetSignal(encoderPtr: Long, signal: Int): Int
    external fun encoderCtlSetInbandFec(encoderPtr: Long, fec: Int): Int
    external fun encoderCtlSetPacketLossPerc(encoderPtr: Long, lossPerc: Int): Int
    external fun encoderCtlSetDtx(encoderPtr: Long, dtx: Int): Int
    external fun encoderCtlSetMaxBandwidth(encoderPtr: Long, maxBandwidth: Int): Int
    external fun encoderCtlSetBandwidth(encoderPtr: Long, bandwidth: Int): Int
    external fun encoderCtlSetLsbDepth(encoderPtr: Long, lsbDepth: Int): Int
    external fun encoderCtlSetPredictionDisabled(encoderPtr: Long, disabled: Int): Int
    external fun encoderCtlSetExpertFrameDuration(encoderPtr: Long, duration: Int): Int
    external fun encoderCtlSetForceChannels(encoderPtr: Long, forceChannels: Int): Int
    external fun encoderCtlResetState(encoderPtr: Long): Int

    external fun decoderCtlSetGain(decoderPtr: Long, gain: Int): Int
    external fun decoderCtlResetState(decoderPtr: Long): Int
    external fun decoderCtlGetLookahead(decoderPtr: Long): Int

    external fun packetGetBandwidth(packet: ByteArray): Int
    external fun packetGetNbChannels(packet: ByteArray): Int
    external fun packetGetNbFrames(packet: ByteArray): Int
    external fun packetGetNbSamples(packet: ByteArray, sampleRate: Int): Int
    external fun packetGetSamplesPerFrame(packet: ByteArray, sampleRate: Int): Int
}
