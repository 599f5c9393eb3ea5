/*
 * The native audio engine behind MainActivity: an endless one-bar dub-techno loop played through
 * AAudio. A kick sounds on each beat and a minor chord stab on some off-beat sixteenths, through a
 * feedback echo; the chord and those steps are chosen pseudo-randomly at each reset. Play state,
 * reset request and tempo are atomics shared by the UI thread and the audio thread.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <aaudio/AAudio.h>

#include <math.h>
#include <sched.h>
#include <stdatomic.h>
#include <string.h>
#include <time.h>

#define STEPS 16 /* sixteenth notes in the bar */
#define START_BPM 118
#define MAX_CORES 64
#define ECHO_SIZE 65536 /* power of two, longer than the echo's delay at any tempo */
#define ECHO_STEPS 3
#define ECHO_FEEDBACK 0.4f
#define ECHO_WET 0.5f
#define KICK_LEVEL 0.8f
#define STAB_LEVEL 0.04f /* per chord note */

static const float TWO_PI = 6.28318530718f;

/* Minor chords, as frequencies in Hz, one of which a reset picks. */
static const float CHORDS[][3] = {
        {130.81f, 155.56f, 196.00f}, /* C minor */
        {146.83f, 174.61f, 220.00f}, /* D minor */
        {174.61f, 207.65f, 261.63f}, /* F minor */
        {196.00f, 233.08f, 293.66f}, /* G minor */
        {220.00f, 261.63f, 329.63f}, /* A minor */
};
#define CHORD_COUNT (int) (sizeof CHORDS / sizeof CHORDS[0])

/* Shared with the UI thread. */
static atomic_int playing;
static atomic_int resetting;
static atomic_int bpm;

/* Owned by the UI thread. */
static AAudioStream *stream;

/* Owned by the audio thread once the stream runs. */
static int cores[MAX_CORES];
static int coreCount;
static int pinned;
static int sampleRate;
static unsigned int seed;
static int step;          /* current step, 0..STEPS-1 */
static double untilStep;  /* frames until the next step begins */
static unsigned int stabSteps; /* bit n set: a stab on step n */
static const float *chord;
static float kickTime = 1e9f, kickPhase;
static float stabTime = 1e9f, stabPhase[3];
static float echo[ECHO_SIZE];
static unsigned int echoWrite, echoDelay;

static unsigned int nextRandom(void) {
    seed = seed * 1103515245u + 12345u;
    return seed >> 16;
}

/* Picks a new chord and stab steps. */
static void chooseLoop(void) {
    chord = CHORDS[nextRandom() % CHORD_COUNT];
    do {
        stabSteps = nextRandom() & 0xEEEEu; /* off-beat steps only */
    } while (stabSteps == 0);
}

/* Picks a new loop that starts from its first beat with the next frame. */
static void newLoop(void) {
    chooseLoop();
    step = STEPS - 1;
    untilStep = 0;
}

static void pinToCores(void) {
    if (coreCount > 0) {
        cpu_set_t set;
        CPU_ZERO(&set);
        for (int i = 0; i < coreCount; i++) CPU_SET(cores[i], &set);
        sched_setaffinity(0, sizeof set, &set);
    }
    pinned = 1;
}

static void nextStep(void) {
    step = (step + 1) % STEPS;
    if (step == 0 && atomic_load(&resetting)) {
        chooseLoop();
        atomic_store(&resetting, 0);
    }
    double stepFrames = sampleRate * 15.0 / atomic_load(&bpm);
    untilStep += stepFrames;
    echoDelay = (unsigned int) (ECHO_STEPS * stepFrames);
    if (step % 4 == 0) {
        kickTime = 0;
        kickPhase = 0;
    }
    if (stabSteps & (1u << step)) {
        stabTime = 0;
    }
}

static float renderFrame(void) {
    float dt = 1.0f / sampleRate, out = 0;
    if (kickTime < 0.5f) {
        float freq = 50 + 100 * expf(-kickTime / 0.03f);
        out += KICK_LEVEL * expf(-kickTime / 0.06f) * sinf(kickPhase);
        kickPhase += TWO_PI * freq * dt;
        kickTime += dt;
    }
    float stab = 0;
    if (stabTime < 0.5f) {
        float env = STAB_LEVEL * expf(-stabTime / 0.05f);
        for (int i = 0; i < 3; i++) {
            stab += env * sinf(stabPhase[i]);
            stabPhase[i] = fmodf(stabPhase[i] + TWO_PI * chord[i] * dt, TWO_PI);
        }
        stabTime += dt;
    }
    float echoed = echo[(echoWrite - echoDelay) & (ECHO_SIZE - 1)];
    echo[echoWrite++ & (ECHO_SIZE - 1)] = stab + echoed * ECHO_FEEDBACK;
    return out + stab + echoed * ECHO_WET;
}

static aaudio_data_callback_result_t render(AAudioStream *s, void *userData, void *audioData,
                                            int32_t numFrames) {
    (void) s;
    (void) userData;
    float *out = audioData;
    if (!pinned) pinToCores();
    if (!atomic_load(&playing)) {
        /* Paused: silence, the loop holds its place, and a reset is answered at once. */
        if (atomic_load(&resetting)) {
            newLoop();
            atomic_store(&resetting, 0);
        }
        memset(out, 0, sizeof(float) * numFrames);
        return AAUDIO_CALLBACK_RESULT_CONTINUE;
    }
    for (int i = 0; i < numFrames; i++) {
        while (untilStep <= 0) nextStep();
        out[i] = renderFrame();
        untilStep--;
    }
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

static void closeStream(void) {
    if (stream != NULL) {
        AAudioStream_requestStop(stream);
        AAudioStream_close(stream);
        stream = NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_project_eternalflow_MainActivity_startEngine(JNIEnv *env, jobject thiz, jintArray exclusive) {
    (void) thiz;
    closeStream(); /* one engine per process */
    coreCount = 0;
    if (exclusive != NULL) {
        coreCount = (*env)->GetArrayLength(env, exclusive);
        if (coreCount > MAX_CORES) coreCount = MAX_CORES;
        (*env)->GetIntArrayRegion(env, exclusive, 0, coreCount, cores);
    }
    pinned = 0;
    atomic_store(&playing, 0);
    atomic_store(&resetting, 0);
    atomic_store(&bpm, START_BPM);
    seed = (unsigned int) time(NULL);
    memset(echo, 0, sizeof echo);
    kickTime = stabTime = 1e9f;
    newLoop();

    AAudioStreamBuilder *builder;
    aaudio_result_t result = AAudio_createStreamBuilder(&builder);
    if (result != AAUDIO_OK) return result;
    AAudioStreamBuilder_setFormat(builder, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setChannelCount(builder, 1);
    AAudioStreamBuilder_setDataCallback(builder, render, NULL);
    result = AAudioStreamBuilder_openStream(builder, &stream);
    AAudioStreamBuilder_delete(builder);
    if (result != AAUDIO_OK) {
        stream = NULL;
        return result;
    }
    sampleRate = AAudioStream_getSampleRate(stream);
    return AAUDIO_OK;
}

JNIEXPORT jint JNICALL
Java_com_project_eternalflow_MainActivity_startPlay(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    if (stream == NULL) return AAUDIO_ERROR_INVALID_STATE;
    atomic_store(&playing, 1);
    aaudio_result_t result = AAudioStream_requestStart(stream);
    if (result != AAUDIO_OK) atomic_store(&playing, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_project_eternalflow_MainActivity_getReset(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    return atomic_load(&resetting);
}

JNIEXPORT void JNICALL
Java_com_project_eternalflow_MainActivity_setReset(JNIEnv *env, jobject thiz, jint i) {
    (void) env;
    (void) thiz;
    atomic_store(&resetting, i);
}

JNIEXPORT jint JNICALL
Java_com_project_eternalflow_MainActivity_getState(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    return atomic_load(&playing);
}

JNIEXPORT void JNICALL
Java_com_project_eternalflow_MainActivity_setState(JNIEnv *env, jobject thiz, jint i) {
    (void) env;
    (void) thiz;
    atomic_store(&playing, i);
}

JNIEXPORT void JNICALL
Java_com_project_eternalflow_MainActivity_setBPM(JNIEnv *env, jobject thiz, jint newBpm) {
    (void) env;
    (void) thiz;
    atomic_store(&bpm, newBpm);
}

JNIEXPORT void JNICALL
Java_com_project_eternalflow_MainActivity_stopEngine(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    closeStream();
}
