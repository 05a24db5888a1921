/* Stand-in for the native VoIP engine's media natives (solredor.JavaVoipCommonCodebaseItf.Media.Media): loopback. */
/*
 * What the microphone gives is played back, as if it came from the far end: a ring buffer between MicrophoneData and
 * GetSamplesForPlayer. While muted, silence goes in instead of the microphone samples. When the player ran empty it
 * waits until two frames are buffered again; a backlog above ten frames is dropped from the oldest end to keep the
 * delay short. The echo-canceller trace has no frames.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define RING_SIZE 32768
#define DEFAULT_FRAME 160

static short ring[RING_SIZE];
static int ring_read;
static int ring_count;
static int frame_samples = DEFAULT_FRAME;
static int muted;
static int priming = 1;
static int trace_max_buffer;                  /* size asked for the echo-canceller trace (which stays empty) */
static pthread_mutex_t ring_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_Init(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&ring_lock);
    ring_read = 0;
    ring_count = 0;
    frame_samples = DEFAULT_FRAME;
    muted = 0;
    priming = 1;
    pthread_mutex_unlock(&ring_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_MicrophoneData(JNIEnv *env, jobject self,
        jshortArray samples, jint count)
{
    jsize length = (*env)->GetArrayLength(env, samples);
    jshort *in;
    int i;

    if (count > length)
        count = length;
    if (count <= 0)
        return 0;
    in = (*env)->GetShortArrayElements(env, samples, NULL);
    pthread_mutex_lock(&ring_lock);
    frame_samples = count;
    for (i = 0; i < count; i++) {
        if (ring_count == RING_SIZE) {            /* full: the oldest sample goes */
            ring_read = (ring_read + 1) % RING_SIZE;
            ring_count--;
        }
        ring[(ring_read + ring_count) % RING_SIZE] = muted ? 0 : in[i];
        ring_count++;
    }
    if (ring_count > 10 * frame_samples) {        /* keep the delay short */
        int drop = ring_count - 10 * frame_samples;
        ring_read = (ring_read + drop) % RING_SIZE;
        ring_count -= drop;
    }
    pthread_mutex_unlock(&ring_lock);
    (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_GetSamplesForPlayer(JNIEnv *env, jobject self,
        jint count, jshortArray samples)
{
    jsize length = (*env)->GetArrayLength(env, samples);
    jshort *out;
    int i;

    if (count > length)
        count = length;
    if (count <= 0)
        return;
    out = (*env)->GetShortArrayElements(env, samples, NULL);
    pthread_mutex_lock(&ring_lock);
    if (priming && ring_count >= 2 * frame_samples)
        priming = 0;
    for (i = 0; i < count; i++) {
        if (!priming && ring_count > 0) {
            out[i] = ring[ring_read];
            ring_read = (ring_read + 1) % RING_SIZE;
            ring_count--;
        } else {
            out[i] = 0;
        }
    }
    pthread_mutex_unlock(&ring_lock);
    (*env)->ReleaseShortArrayElements(env, samples, out, 0);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_SpeakerBufferPlayedEmptyDetected(JNIEnv *env,
        jobject self)
{
    pthread_mutex_lock(&ring_lock);
    priming = 1;
    pthread_mutex_unlock(&ring_lock);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_MuteMicrophone(JNIEnv *env, jobject self,
        jboolean mute)
{
    pthread_mutex_lock(&ring_lock);
    muted = mute ? 1 : 0;
    pthread_mutex_unlock(&ring_lock);
}

JNIEXPORT void JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_SetEchoCancellerTraceMaxBufferSize(JNIEnv *env,
        jobject self, jint size)
{
    trace_max_buffer = size;
}

JNIEXPORT jboolean JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_GetEchoCancellerTraceFrame(JNIEnv *env,
        jobject self, jshortArray near_in, jshortArray far_in)
{
    return JNI_FALSE;   /* no echo canceller runs, so its trace holds no frame */
}

JNIEXPORT jint JNICALL Java_solredor_JavaVoipCommonCodebaseItf_Media_Media_GetEchoCancellerSamplesPerFrame(JNIEnv *env,
        jobject self)
{
    int samples;

    pthread_mutex_lock(&ring_lock);
    samples = frame_samples;
    pthread_mutex_unlock(&ring_lock);
    return samples;
}
