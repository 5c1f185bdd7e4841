/*
 * Stand-in for the Hermes JS engine's runtime (see hermes_runtime.h), plus its JNI face for the example host
 * (com.lordenia.bd.HermesSteps): create a runtime, read back the URLs and bytes it was given.
 */
#include "hermes_runtime.h"

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
  char *sourceURL;
  unsigned char *bytes;
  size_t length;
} Evaluation;

struct HermesRuntime {
  // Evaluations may come from the module's thread while the host reads them back from another.
  pthread_mutex_t lock;
  Evaluation *evaluations;
  size_t count;
};

HermesRuntime *hermes_runtime_create(void) {
  HermesRuntime *runtime = calloc(1, sizeof *runtime);
  if (runtime != NULL) pthread_mutex_init(&runtime->lock, NULL);
  return runtime;
}

int hermes_runtime_evaluate(HermesRuntime *runtime, const unsigned char *bytes, size_t length, const char *sourceURL,
                            char *error, size_t errorSize) {
  // The runtime keeps its own copy: the caller frees its buffer once evaluation returns.
  Evaluation evaluation = {strdup(sourceURL), malloc(length ? length : 1), length};
  Evaluation *grown = NULL;
  pthread_mutex_lock(&runtime->lock);
  if (evaluation.sourceURL != NULL && evaluation.bytes != NULL) {
    grown = realloc(runtime->evaluations, (runtime->count + 1) * sizeof *grown);
  }
  if (grown != NULL) {
    memcpy(evaluation.bytes, bytes, length);
    runtime->evaluations = grown;
    runtime->evaluations[runtime->count++] = evaluation;
  }
  pthread_mutex_unlock(&runtime->lock);
  if (grown == NULL) {
    free(evaluation.sourceURL);
    free(evaluation.bytes);
    snprintf(error, errorSize, "Out of memory evaluating %s", sourceURL);
    return -1;
  }
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_lordenia_bd_HermesSteps_createRuntime(JNIEnv *env, jobject self) {
  return (jlong) (intptr_t) hermes_runtime_create();
}

JNIEXPORT jobjectArray JNICALL Java_com_lordenia_bd_HermesSteps_evaluatedUrls(JNIEnv *env, jobject self, jlong address) {
  HermesRuntime *runtime = (HermesRuntime *) (intptr_t) address;
  jobjectArray urls = NULL;
  size_t i;
  pthread_mutex_lock(&runtime->lock);
  urls = (*env)->NewObjectArray(env, (jsize) runtime->count, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (i = 0; urls != NULL && i < runtime->count; i++) {
    jstring url = (*env)->NewStringUTF(env, runtime->evaluations[i].sourceURL);
    if (url == NULL) break;
    (*env)->SetObjectArrayElement(env, urls, (jsize) i, url);
    (*env)->DeleteLocalRef(env, url);
  }
  pthread_mutex_unlock(&runtime->lock);
  return urls;
}

JNIEXPORT jbyteArray JNICALL Java_com_lordenia_bd_HermesSteps_evaluatedBytes(JNIEnv *env, jobject self, jlong address,
                                                                           jint index) {
  HermesRuntime *runtime = (HermesRuntime *) (intptr_t) address;
  jbyteArray bytes = NULL;
  pthread_mutex_lock(&runtime->lock);
  if (index < 0 || (size_t) index >= runtime->count) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException"), "No such evaluation");
  } else {
    Evaluation *evaluation = &runtime->evaluations[index];
    bytes = (*env)->NewByteArray(env, (jsize) evaluation->length);
    if (bytes != NULL) {
      (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) evaluation->length, (const jbyte *) evaluation->bytes);
    }
  }
  pthread_mutex_unlock(&runtime->lock);
  return bytes;
}
