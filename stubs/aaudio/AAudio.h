/*
 * Stand-in for Android's AAudio (the NDK's <aaudio/AAudio.h>): no audio device exists off a
 * phone, so this holds only the functions, types and constants that the engine calls. A started
 * stream is a thread that pulls one burst at a time from the data callback at real-time pace;
 * when the environment variable AAUDIO_OUT names a file, each burst's float frames are appended
 * to it.
 */
#ifndef AAUDIO_AAUDIO_H
#define AAUDIO_AAUDIO_H

#include <stdint.h>

typedef int32_t aaudio_result_t;
typedef int32_t aaudio_format_t;
typedef int32_t aaudio_data_callback_result_t;

enum {
    AAUDIO_OK = 0,
    AAUDIO_ERROR_INVALID_STATE = -895,
    AAUDIO_ERROR_UNIMPLEMENTED = -890,
    AAUDIO_ERROR_NO_MEMORY = -887,
};

enum { AAUDIO_FORMAT_PCM_FLOAT = 2 };

enum { AAUDIO_CALLBACK_RESULT_CONTINUE = 0 };

typedef struct AAudioStreamStruct AAudioStream;
typedef struct AAudioStreamBuilderStruct AAudioStreamBuilder;

typedef aaudio_data_callback_result_t (*AAudioStream_dataCallback)(
        AAudioStream *stream, void *userData, void *audioData, int32_t numFrames);

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder);
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format);
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount);
void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *builder,
                                         AAudioStream_dataCallback callback, void *userData);
aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream);
aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder);

int32_t AAudioStream_getSampleRate(AAudioStream *stream);
aaudio_result_t AAudioStream_requestStart(AAudioStream *stream);
aaudio_result_t AAudioStream_requestStop(AAudioStream *stream);
aaudio_result_t AAudioStream_close(AAudioStream *stream);

#endif
