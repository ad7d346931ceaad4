package ai.dorrora.ltopus.opus

/**
 * Configuration for Opus encoder settings
 */
data class OpusEncoderConfig(
    val complexity: Int = 10,         // 0-10, higher = better quality but more CPU intensive
    val bitrate: Int = Opus.AUTO,     // Bitrate in bits per second, or AUTO
    val vbr: Boolean = true,          // Variable bitrate
    val vbrConstraint: Boolean = true,// Constrained VBR
    val signal: Int = Opus.AUTO,      // Signal type: AUTO, SIGNAL_VOICE or SIGNAL_MUSIC
    val inbandFec: Boolean = false,   // In-band forward error correction
    val packetLossPerc: Int = 0,      // Expected packet loss percentage (0-100)
    val dtx: Boolean = false,         // Discontinuous transmission
    val maxBandwidth: Int = Opus.BANDWIDTH_FULLBAND, // Maximum bandwidth
    val bandwidth: Int = Opus.AUTO,   // Bandwidth setting, or AUTO
    val forceChannels: Int = Opus.AUTO, // Force channel count, or AUTO
    val expertFrameDuration: Int = Opus.FRAMESIZE_ARG, // Expert frame duration, or FRAMESIZE_ARG to follow the frame size argument
    val predictionDisabled: Boolean = false, // Disable intra-frame prediction
    val lsbDepth: Int = 24            // LSB depth (8-24)
) {
    /**
     * Presets set only some fields; the rest keep the constructor defaults, so LOW_LATENCY still
     * has signal AUTO. They are shared immutable instances, so derive variants with
     * copy(), then call validate(), since construction checks nothing.
     */
    companion object {
        /**
         * Creates a default configuration optimized for low latency voice chat
         */
        val LOW_LATENCY = OpusEncoderConfig(
            complexity = 5,
            bitrate = 64000,
            vbr = false,
            inbandFec = false,
            dtx = false
        )
        
        /**
         * Creates a default configuration optimized for high quality music
         */
        val HIGH_QUALITY = OpusEncoderConfig(
            complexity = 10,
            bitrate = 128000,
            vbr = true,
            signal = Opus.SIGNAL_MUSIC,
            maxBandwidth = Opus.BANDWIDTH_FULLBAND
        )
        
        /**
         * Creates a default configuration optimized for voice over IP
         */
        val VOIP = OpusEncoderConfig(
            complexity = 7,
            bitrate = 32000,
            vbr = true,
            signal = Opus.SIGNAL_VOICE,
            inbandFec = true,
            packetLossPerc = 10,
            dtx = true
        )
        
        /**
         * Creates a default configuration for very low bandwidth
         */
        val LOW_BANDWIDTH = OpusEncoderConfig(
            complexity = 5,
            bitrate = 16000,
            vbr = true,
            signal = Opus.SIGNAL_VOICE,
            inbandFec = true,
            packetLossPerc = 20,
            dtx = true,
            maxBandwidth = Opus.BANDWIDTH_WIDEBAND
        )
    }
    
    /**
     * Validates the configuration and throws an exception if invalid
     */
    fun validate() {
        // Ranges are inclusive and checked in this order, so the first failing field is the one
        // reported; require throws IllegalArgumentException and builds the message only on
        // failure.
        require(complexity in 0..10) {
            "Complexity must be in range 0-10, got $complexity"
        }
        
        require(packetLossPerc in 0..100) {
            "Packet loss percentage must be in range 0-100, got $packetLossPerc"
        }
        
        // Only these three fields are range-checked; e.g. lsbDepth 16 passes, 7 or 25 throws.
        // Bitrate, signal and the other fields go through as given.
        require(lsbDepth in 8..24) {
            "LSB depth must be in range 8-24, got $lsbDepth"
        }
    }
}
