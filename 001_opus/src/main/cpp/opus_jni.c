/*
 * JNI glue for ai.dorrora.ltopus.opus.Opus (library "opus"): each native method calls libopus.
 * A handle is a pointer to a small struct holding the libopus state and its channel count.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) JNICALL Java_ai_dorrora_ltopus_opus_Opus_##name
#define MAX_PACKET 4000

typedef struct { OpusEncoder *enc; int channels; } EncHandle;
typedef struct { OpusDecoder *dec; int channels; } DecHandle;

JNIEXPORT jstring FN(getOpusVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jlong FN(createEncoder)(JNIEnv *env, jobject self, jint sampleRate, jint channels,
                                  jint application, jint bitrate) {
    int err;
    OpusEncoder *enc = opus_encoder_create(sampleRate, channels, application, &err);
    if (err != OPUS_OK) return 0;
    /* libopus rejects a bitrate of 0, so 0 keeps its own default. */
    EncHandle *h = malloc(sizeof *h);
    if (!h || (bitrate > 0 && opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate)) != OPUS_OK)) {
        free(h);
        opus_encoder_destroy(enc);
        return 0;
    }
    h->enc = enc;
    h->channels = channels;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jbyteArray FN(encode)(JNIEnv *env, jobject self, jlong ptr, jshortArray pcm, jint frameSize) {
    EncHandle *h = (EncHandle *) (intptr_t) ptr;
    if ((*env)->GetArrayLength(env, pcm) < (jlong) frameSize * h->channels) return NULL;
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (!samples) return NULL;
    unsigned char out[MAX_PACKET];
    opus_int32 n = opus_encode(h->enc, samples, frameSize, out, MAX_PACKET);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    if (n < 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, n);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) out);
    return result;
}

JNIEXPORT void FN(destroyEncoder)(JNIEnv *env, jobject self, jlong ptr) {
    EncHandle *h = (EncHandle *) (intptr_t) ptr;
    if (!h) return;
    opus_encoder_destroy(h->enc);
    free(h);
}

JNIEXPORT jlong FN(createDecoder)(JNIEnv *env, jobject self, jint sampleRate, jint channels) {
    int err;
    OpusDecoder *dec = opus_decoder_create(sampleRate, channels, &err);
    if (err != OPUS_OK) return 0;
    DecHandle *h = malloc(sizeof *h);
    if (!h) {
        opus_decoder_destroy(dec);
        return 0;
    }
    h->dec = dec;
    h->channels = channels;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jshortArray FN(decode)(JNIEnv *env, jobject self, jlong ptr, jbyteArray packet, jint frameSize) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    /* libopus refuses frameSize <= 0 itself; the buffer then only needs to exist. */
    opus_int16 *out = malloc(sizeof *out * h->channels * (frameSize > 0 ? frameSize : 1));
    jbyte *data = out ? (*env)->GetByteArrayElements(env, packet, NULL) : NULL;
    if (!data) {
        free(out);
        return NULL;
    }
    int n = opus_decode(h->dec, (const unsigned char *) data, (*env)->GetArrayLength(env, packet),
                        out, frameSize, 0);
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    jshortArray result = NULL;
    if (n >= 0 && (result = (*env)->NewShortArray(env, n * h->channels)))
        (*env)->SetShortArrayRegion(env, result, 0, n * h->channels, out);
    free(out);
    return result;
}

JNIEXPORT void FN(destroyDecoder)(JNIEnv *env, jobject self, jlong ptr) {
    DecHandle *h = (DecHandle *) (intptr_t) ptr;
    if (!h) return;
    opus_decoder_destroy(h->dec);
    free(h);
}
