package ai.dorrora.ltopus.opus

/**
 * Utility class for Opus packet handling
 */
object OpusPacketUtil {
    /**
     * One Opus instance, created on first use of this object, serves every call here.
     */
    private val opus = Opus()
    
    /**
     * Extract bandwidth information from an Opus packet
     * @param packet The Opus packet data
     * @return Bandwidth value (OPUS_BANDWIDTH_*) or error code
     */
    fun getBandwidth(packet: ByteArray): Int {
        // Results pass through unchanged; a negative value is an error code (see OpusErrorCode),
        // not data, so check the sign before use.
        return opus.packetGetBandwidth(packet)
    }
    
    /**
     * Extract channel count from an Opus packet
     * @param packet The Opus packet data
     * @return Number of channels or error code
     */
    fun getChannels(packet: ByteArray): Int {
        return opus.packetGetNbChannels(packet)
    }
    
    /**
     * Extract frame count from an Opus packet
     * @param packet The Opus packet data
     * @return Number of frames or error code
     */
    fun getFrameCount(packet: ByteArray): Int {
        return opus.packetGetNbFrames(packet)
    }
    
    /**
     * Calculate total number of samples in an Opus packet
     * @param packet The Opus packet data
     * @param sampleRate The sample rate to use for decoding
     * @return Number of samples or error code
     */
    fun getSampleCount(packet: ByteArray, sampleRate: Int): Int {
        // The count scales with sampleRate: a single 20 ms frame gives 960 at 48000 Hz but 320 at
        // 16000 Hz.
        return opus.packetGetNbSamples(packet, sampleRate)
    }
    
    /**
     * Calculate number of samples per frame in an Opus packet
     * @param packet The Opus packet data
     * @param sampleRate The sample rate to use for decoding
     * @return Number of samples per frame or error code
     */
    fun getSamplesPerFrame(packet: ByteArray, sampleRate: Int): Int {
        return opus.packetGetSamplesPerFrame(packet, sampleRate)
    }
    
    /**
     * Get a human-readable description of the bandwidth
     * @param bandwidth One of OPUS_BANDWIDTH_* values (1101-1105)
     * @return Description string
     */
    fun getBandwidthDescription(bandwidth: Int): String {
        // These are the same values used by OpusEncoderConfig.maxBandwidth; anything else,
        // including a negative error code, falls to "Unknown".
        return when (bandwidth) {
            Opus.BANDWIDTH_NARROWBAND -> "Narrowband (4 kHz)"
            Opus.BANDWIDTH_MEDIUMBAND -> "Mediumband (6 kHz)"
            Opus.BANDWIDTH_WIDEBAND -> "Wideband (8 kHz)"
            Opus.BANDWIDTH_SUPERWIDEBAND -> "Super Wideband (12 kHz)"
            Opus.BANDWIDTH_FULLBAND -> "Fullband (20 kHz)"
            else -> "Unknown ($bandwidth)"
        }
    }
    
    /**
     * Calculate the buffer size needed for decoding a packet
     * @param packet The Opus packet data
     * @param sampleRate The sample rate to use for decoding
     * @return Buffer size in bytes or negative error code
     */
    fun calculateDecodedBufferSize(packet: ByteArray, sampleRate: Int): Int {
        val sampleCount = getSampleCount(packet, sampleRate)
        // Errors return as-is, so the result keeps the rule that negative means error.
        if (sampleCount < 0) return sampleCount
        
        val channels = getChannels(packet)
        // sampleCount is per channel; e.g. 960 samples and 2 channels give 960 * 2 * 2 = 3840
        // bytes.
        if (channels < 0) return channels
        
        // 16-bit (2 bytes) per sample * channels * sample count
        return sampleCount * channels * 2
    }
}
