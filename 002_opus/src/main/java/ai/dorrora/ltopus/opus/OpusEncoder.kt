/*
 * Wraps one native Opus encoder handle in a Closeable object, created with a fixed sample rate,
 * channel count, application and bitrate. init must succeed before encode, configure or reset do
 * anything. Until then, and after close, they return an invalid-handle result or false without
 * native calls. close destroys the handle once and zeroes it, so repeated closes do nothing.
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

    private var handle: Long = 0L

    /**
     * The handle is kept only on success; a failed result leaves it as it was.
     */
    fun init(): OpusResult.HandleResult {
        val result = opus.createEncoder(sampleRate, channels, application, bitrate)
        if (result.isSuccess) {
            this.handle = result.handle
        }
        return result
    }

    fun encode(pcm: ShortArray, frameSize: Int): OpusResult.EncodeResult {
        val h = handle
        if (h == 0L) {
            // A missing handle fails here, without calling native code.
            return OpusResult.EncodeResult(null, OpusErrorCode.JNI_ERROR_INVALID_HANDLE, "Encoder not initialized or already closed")
        }
        return opus.encode(h, pcm, frameSize)
    }

    fun configure(config: OpusEncoderConfig): Boolean {
        val h = handle
        if (h == 0L) return false
        
        // validate runs before any setting is sent, so the config is checked ahead of every native
        // call.
        config.validate()
        
        // Because && short-circuits, no later setting is sent after the first ctl call that
        // returns nonzero, and false is returned. Settings already applied stay in effect. For
        // example, a failing bitrate call leaves complexity set and skips everything from VBR
        // through force-channels.
        var allSuccess = true
        allSuccess = allSuccess && opus.encoderCtlSetComplexity(h, config.complexity) == 0
        allSuccess = allSuccess && opus.encoderCtlSetBitrate(h, config.bitrate) == 0
        // Boolean options reach native code as 1 for true and 0 for false.
        allSuccess = allSuccess && opus.encoderCtlSetVbr(h, if (config.vbr) 1 else 0) == 0
        allSuccess = allSuccess && opus.encoderCtlSetVbrConstraint(h, if (config.vbrConstraint) 1 else 0) == 0
        allSuccess = allSuccess && opus.encoderCtlSetSignal(h, config.signal) == 0
        allSuccess = allSuccess && opus.encoderCtlSetInbandFec(h, if (config.inbandFec) 1 else 0) == 0
        allSuccess = allSuccess && opus.encoderCtlSetPacketLossPerc(h, config.packetLossPerc) == 0
        allSuccess = allSuccess && opus.encoderCtlSetDtx(h, if (config.dtx) 1 else 0) == 0
        allSuccess = allSuccess && opus.encoderCtlSetMaxBandwidth(h, config.maxBandwidth) == 0
        allSuccess = allSuccess && opus.encoderCtlSetBandwidth(h, config.bandwidth) == 0
        allSuccess = allSuccess && opus.encoderCtlSetLsbDepth(h, config.lsbDepth) == 0
        allSuccess = allSuccess && opus.encoderCtlSetPredictionDisabled(h, if (config.predictionDisabled) 1 else 0) == 0
        allSuccess = allSuccess && opus.encoderCtlSetExpertFrameDuration(h, config.expertFrameDuration) == 0
        allSuccess = allSuccess && opus.encoderCtlSetForceChannels(h, config.forceChannels) == 0
        
        return allSuccess
    }

    fun reset(): Boolean {
        val h = handle
        if (h == 0L) return false
        return opus.encoderCtlResetState(h) == 0
    }

    fun isInitialized(): Boolean = handle != 0L

    override fun close() {
        val h = handle
        if (h != 0L) {
            opus.destroyEncoder(h)
            handle = 0L
        }
    }
}
