/*
 * Stand-in for Android's AAudio output (see AAudio.h): the "device" is a thread that pulls bursts
 * from the data callback at real-time pace and, when AAUDIO_OUT names a file, appends them to it.
 */
#include "aaudio/AAudio.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define SAMPLE_RATE 48000
#define BURST_FRAMES 256
#define MAX_CHANNELS 2

struct AAudioStreamBuilderStruct {
    aaudio_format_t format;
    int32_t channelCount;
    AAudioStream_dataCallback callback;
    void *userData;
};

struct AAudioStreamStruct {
    struct AAudioStreamBuilderStruct config;
    pthread_t thread;
    atomic_int running;
    int out; /* capture file, or -1 */
};

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder) {
    *builder = calloc(1, sizeof **builder);
    if (*builder == NULL) return AAUDIO_ERROR_NO_MEMORY;
    (*builder)->channelCount = 1;
    return AAUDIO_OK;
}

void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format) {
    builder->format = format;
}

void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount) {
    builder->channelCount = channelCount;
}

void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *builder,
                                         AAudioStream_dataCallback callback, void *userData) {
    builder->callback = callback;
    builder->userData = userData;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream) {
    /* This device plays float frames only, through a data callback. */
    if (builder->format != AAUDIO_FORMAT_PCM_FLOAT || builder->callback == NULL
        || builder->channelCount < 1 || builder->channelCount > MAX_CHANNELS) {
        return AAUDIO_ERROR_UNIMPLEMENTED;
    }
    *stream = calloc(1, sizeof **stream);
    if (*stream == NULL) return AAUDIO_ERROR_NO_MEMORY;
    (*stream)->config = *builder;
    (*stream)->out = -1;
    return AAUDIO_OK;
}

aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder) {
    free(builder);
    return AAUDIO_OK;
}

int32_t AAudioStream_getSampleRate(AAudioStream *stream) {
    (void) stream;
    return SAMPLE_RATE;
}

static void *play(void *arg) {
    AAudioStream *stream = arg;
    float frames[BURST_FRAMES * MAX_CHANNELS];
    size_t bytes = sizeof(float) * BURST_FRAMES * stream->config.channelCount;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (atomic_load(&stream->running)) {
        if (stream->config.callback(stream, stream->config.userData, frames, BURST_FRAMES)
            != AAUDIO_CALLBACK_RESULT_CONTINUE) {
            break;
        }
        if (stream->out >= 0 && write(stream->out, frames, bytes) < 0) {
            close(stream->out);
            stream->out = -1;
        }
        next.tv_nsec += 1000000000L * BURST_FRAMES / SAMPLE_RATE;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_sec++;
            next.tv_nsec -= 1000000000L;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    return NULL;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream) {
    if (atomic_load(&stream->running)) return AAUDIO_OK;
    const char *path = getenv("AAUDIO_OUT");
    if (path != NULL && *path) {
        stream->out = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    }
    atomic_store(&stream->running, 1);
    if (pthread_create(&stream->thread, NULL, play, stream) != 0) {
        atomic_store(&stream->running, 0);
        return AAUDIO_ERROR_NO_MEMORY;
    }
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStop(AAudioStream *stream) {
    if (atomic_exchange(&stream->running, 0)) {
        pthread_join(stream->thread, NULL);
        if (stream->out >= 0) close(stream->out);
        stream->out = -1;
    }
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_close(AAudioStream *stream) {
    AAudioStream_requestStop(stream);
    free(stream);
    return AAUDIO_OK;
}
