/*
 * JNI glue for ai.dorrora.ltopus.opus.Opus (library "opus_codec"): each native method calls libopus
 * and answers with an OpusResult, or with libopus's status for the ctl and packet calls.
 * A handle is a pointer to a small struct holding the libopus state and its channel count.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) JNICALL Java_ai_dorrora_ltopus_opus_Opus_##name
#define MAX_PACKET 4000

/* The wrapper's own codes, as in OpusErrorCode. */
enum {
    INVALID_HANDLE = -100, ARRAY_TOO_SMALL = -102, GET_ARRAY_FAILED = -103, ALLOC_FAILED = -104,
    ENCODER_NULL_PCM = -200, ENCODER_INVALID_PCM = -201,
    DECODER_NULL_PACKET = -300, DECODER_INVALID_PACKET = -301
};

typedef struct { OpusEncoder *enc; int channels; } EncHandle;
typedef struct { OpusDecoder *dec; int channels; } DecHandle;

/* Builds OpusResult.<kind>(first, code, message) through the constructor with signature sig. */
static jobject result(JNIEnv *env, const char *kind, const char *sig, jvalue first, jint code,
                      const char *message) {
    jclass cls = (*env)->FindClass(env, kind);
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
    if (!ctor) return NULL;
    jvalue args[3] = { first, { .i = code }, { .l = message ? (*env)->NewStringUTF(env, message) : NULL } };
    return (*env)->NewObjectA(env, cls, ctor, args);
}

#define RESULT(kind, type, field, value, code, message) \
    result(env, "ai/dorrora/ltopus/opus/OpusResult$" kind, "(" type "ILjava/lang/String;)V", \
           (jvalue) { .field = (value) }, code, message)
#define HANDLE_RESULT(h, code, message) RESULT("HandleResult", "J", j, (jlong) (intptr_t) (h), code, message)
#define ENCODE_RESULT(data, code, message) RESULT("EncodeResult", "[B", l, data, code, message)
#define DECODE_RESULT(data, code, message) RESULT("DecodeResult", "[S", l, data, code, message)

JNIEXPORT jstring FN(getOpusVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jobject FN(createEncoder)(JNIEnv *env, jobject self, jint sampleRate, jint channels,
                                    jint application, jint bitrate) {
    int err;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    if (err != OPUS_OK) return HANDLE_RESULT(NULL, err, opus_strerror(err));
    /* libopus rejects a bitrate of 0, so 0 keeps its own default. */
    if (bitrate > 0 && (err = opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate))) != OPUS_OK) {
        opus_encoder_destroy(enc);
        return HANDLE_RESULT(NULL, err, opus_strerror(err));
    }
    EncHandle *h = malloc(sizeof *h);
    if (!h) {
        opus_encoder_destroy(enc);
        return HANDLE_RESULT(NULL, ALLOC_FAILED, "Out of memory");
    }
    h->enc = enc;
    h->channels = channels;
    return HANDLE_RESULT(h, OPUS_OK, NULL);
}

JNIEXPORT jobject FN(encode)(JNIEnv *env, jobject self, jlong ptr, jshortArray pcm, jint frameSize) {
    EncHandle *h = (EncHandle *) (intptr_t) ptr;
    if (!h) return ENCODE_RESULT(NULL, INVALID_HANDLE, "Invalid encoder handle");
    if (!pcm) return ENCODE_RESULT(NULL, ENCODER_NULL_PCM, "PCM is null");
    if ((*env)->GetArrayLength(env, pcm) < (jlong) frameSize * h->channels)
        return ENCODE_RESULT(NULL, ENCODER_INVALID_PCM, "PCM holds fewer than frameSize * channels samples");
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (!samples) return ENCODE_RESULT(NULL, GET_ARRAY_FAILED, "Cannot get PCM samples");
    unsigned char out[MAX_PACKET];
    opus_int32 n = opus_encode(h->enc, samples, frameSize, out, MAX_PACKET);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    if (n < 0) return ENCODE_RESULT(NULL, n, opus_strerror(n));
    jbyteArray data = (*env)->NewByteArray(env, n);
    if (!data) return NULL;
    (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) out);
    return ENCODE_RESULT(data, OPUS_OK, NULL);
}

JNIEXPORT void FN(destroyEncoder)(JNIEnv *env, jobject self, jlong ptr) {
    EncHandle *h = (EncHandle *) (intptr_t) ptr;
    if (!h) return;
    opus_encoder_destroy(h->enc);
    free(h);
}

JNIEXPORT jobject FN(createDecoder)(JNIEnv *env, jobject self, jint sampleRate, jint channels) {
    int err;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    if (err != OPUS_OK) return HANDLE_RESULT(NULL, err, opus_strerror(err));
    DecHandle *h = malloc(sizeof *h);
    if (!h) {
        opus_decoder_destroy(dec);
        return HANDLE_RESULT(NULL, ALLOC_FAILED, "Out of memory");
    }
    h->dec = dec;
    h->channels = channels;
    return HANDLE_RESULT(h, OPUS_OK, NULL);
}

JNIEXPORT jobject FN(decode)(JNIEnv *env, jobject self, jlong ptr, jbyteArray packet, jint frameSize) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    if (!h) return DECODE_RESULT(NULL, INVALID_HANDLE, "Invalid decoder handle");
    if (!packet) return DECODE_RESULT(NULL, DECODER_NULL_PACKET, "Packet is null");
    jsize len = (*env)->GetArrayLength(env, packet);
    if (len == 0) return DECODE_RESULT(NULL, DECODER_INVALID_PACKET, "Packet is empty");
    /* libopus refuses frameSize <= 0 itself; the buffer then only needs to exist. */
    opus_int16 *out = malloc(sizeof *out * h->channels * (frameSize > 0 ? frameSize : 1));
    if (!out) return DECODE_RESULT(NULL, ALLOC_FAILED, "Out of memory");
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    if (!data) {
        free(out);
        return DECODE_RESULT(NULL, GET_ARRAY_FAILED, "Cannot get packet bytes");
    }
    int n = opus_decode(h->dec, (const unsigned char *) data, len, out, frameSize, 0);
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    jobject res = NULL;
    jshortArray samples;
    if (n < 0)
        res = DECODE_RESULT(NULL, n, opus_strerror(n));
    else if ((samples = (*env)->NewShortArray(env, n * h->channels))) {
        (*env)->SetShortArrayRegion(env, samples, 0, n * h->channels, out);
        res = DECODE_RESULT(samples, OPUS_OK, NULL);
    }
    free(out);
    return res;
}

JNIEXPORT void FN(destroyDecoder)(JNIEnv *env, jobject self, jlong ptr) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    if (!h) return;
    opus_decoder_destroy(h->dec);
    free(h);
}

/* Each ctl answers libopus's status; a zero handle gives INVALID_HANDLE without a libopus call. */
#define ENCODER_CTL(name, request) \
    JNIEXPORT jint FN(encoderCtl##name)(JNIEnv *env, jobject self, jlong ptr, jint value) { \
        EncHandle *h = (EncHandle *) (intptr_t) ptr; \
        return h ? opus_encoder_ctl(h->enc, request(value)) : INVALID_HANDLE; \
    }

ENCODER_CTL(SetComplexity, OPUS_SET_COMPLEXITY)
ENCODER_CTL(SetBitrate, OPUS_SET_BITRATE)
ENCODER_CTL(SetVbr, OPUS_SET_VBR)
ENCODER_CTL(SetVbrConstraint, OPUS_SET_VBR_CONSTRAINT)
ENCODER_CTL(SetSignal, OPUS_SET_SIGNAL)
ENCODER_CTL(SetInbandFec, OPUS_SET_INBAND_FEC)
ENCODER_CTL(SetPacketLossPerc, OPUS_SET_PACKET_LOSS_PERC)
ENCODER_CTL(SetDtx, OPUS_SET_DTX)
ENCODER_CTL(SetMaxBandwidth, OPUS_SET_MAX_BANDWIDTH)
ENCODER_CTL(SetBandwidth, OPUS_SET_BANDWIDTH)
ENCODER_CTL(SetLsbDepth, OPUS_SET_LSB_DEPTH)
ENCODER_CTL(SetPredictionDisabled, OPUS_SET_PREDICTION_DISABLED)
ENCODER_CTL(SetExpertFrameDuration, OPUS_SET_EXPERT_FRAME_DURATION)
ENCODER_CTL(SetForceChannels, OPUS_SET_FORCE_CHANNELS)

JNIEXPORT jint FN(encoderCtlResetState)(JNIEnv *env, jobject self, jlong ptr) {
    EncHandle *h = (EncHandle *) (intptr_t) ptr;
    return h ? opus_encoder_ctl(h->enc, OPUS_RESET_STATE) : INVALID_HANDLE;
}

JNIEXPORT jint FN(decoderCtlSetGain)(JNIEnv *env, jobject self, jlong ptr, jint gain) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    return h ? opus_decoder_ctl(h->dec, OPUS_SET_GAIN(gain)) : INVALID_HANDLE;
}

JNIEXPORT jint FN(decoderCtlResetState)(JNIEnv *env, jobject self, jlong ptr) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    return h ? opus_decoder_ctl(h->dec, OPUS_RESET_STATE) : INVALID_HANDLE;
}

/* The value when libopus answers OK, else its status (a decoder answers OPUS_UNIMPLEMENTED). */
JNIEXPORT jint FN(decoderCtlGetLookahead)(JNIEnv *env, jobject self, jlong ptr) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    if (!h) return INVALID_HANDLE;
    opus_int32 lookahead;
    int status = opus_decoder_ctl(h->dec, OPUS_GET_LOOKAHEAD(&lookahead));
    return status == OPUS_OK ? lookahead : status;
}

enum { BANDWIDTH, NB_CHANNELS, NB_FRAMES, NB_SAMPLES, SAMPLES_PER_FRAME };

/* Asks libopus one fact of a packet. An empty one is refused first, since some of these calls
 * read the first byte unchecked. */
static jint packet_query(JNIEnv *env, jbyteArray packet, int what, jint sampleRate) {
    jsize len = (*env)->GetArrayLength(env, packet);
    if (len == 0) return ARRAY_TOO_SMALL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    if (!bytes) return GET_ARRAY_FAILED;
    const unsigned char *data = (const unsigned char *) bytes;
    int r;
    switch (what) {
    case BANDWIDTH: r = opus_packet_get_bandwidth(data); break;
    case NB_CHANNELS: r = opus_packet_get_nb_channels(data); break;
    case NB_FRAMES: r = opus_packet_get_nb_frames(data, len); break;
    case NB_SAMPLES: r = opus_packet_get_nb_samples(data, len, sampleRate); break;
    default: r = opus_packet_get_samples_per_frame(data, sampleRate);
    }
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
    return r;
}

JNIEXPORT jint FN(packetGetBandwidth)(JNIEnv *env, jobject self, jbyteArray packet) {
    return packet_query(env, packet, BANDWIDTH, 0);
}

JNIEXPORT jint FN(packetGetNbChannels)(JNIEnv *env, jobject self, jbyteArray packet) {
    return packet_query(env, packet, NB_CHANNELS, 0);
}

JNIEXPORT jint FN(packetGetNbFrames)(JNIEnv *env, jobject self, jbyteArray packet) {
    return packet_query(env, packet, NB_FRAMES, 0);
}

JNIEXPORT jint FN(packetGetNbSamples)(JNIEnv *env, jobject self, jbyteArray packet, jint sampleRate) {
    return packet_query(env, packet, NB_SAMPLES, sampleRate);
}

JNIEXPORT jint FN(packetGetSamplesPerFrame)(JNIEnv *env, jobject self, jbyteArray packet, jint sampleRate) {
    return packet_query(env, packet, SAMPLES_PER_FRAME, sampleRate);
}
