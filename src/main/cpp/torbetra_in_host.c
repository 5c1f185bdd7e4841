/*
 * libtorbetra_in_host: the native side of TorbeTraInHostModule's prepared Hermes bytecode. prepare reads one
 * bytecode file under a root, checks its length, SHA-256 and Hermes header and keeps the bytes behind a handle;
 * evaluate hands them with their source URL to the JS runtime at the given address; release frees them.
 * Every refusal is thrown as a Java exception, so the module's catch returns its budget reservation.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "hermes_runtime.h"
#include "sha256.h"

// What a handle owns: the checked bytes, so evaluate reads no file and cannot see one changed since prepare.
typedef struct {
  size_t length;
  unsigned char bytes[];
} Prepared;

// Hermes bytecode starts with this 8-byte magic, then its 4-byte bytecode version, both little-endian.
static const uint64_t HBC_MAGIC = 0x1F1903C103BC1FC6ULL;

static void throw_java(JNIEnv *env, const char *className, const char *message) {
  jclass type = (*env)->FindClass(env, className);
  if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static uint64_t little_endian(const unsigned char *bytes, int count) {
  uint64_t value = 0;
  while (count-- > 0) value = value << 8 | bytes[count];
  return value;
}

/* Reads and checks the file; on failure returns NULL with the exception's class and message set. */
static Prepared *load(const char *root, const char *relativePath, jlong byteLength, const char *sha256Hex,
                      jint version, const char **errorClass, char *error, size_t errorSize) {
  char rootPath[PATH_MAX], joined[PATH_MAX], path[PATH_MAX], hex[65];
  unsigned char digest[32], extra;
  size_t rootLength, got = 0;
  struct stat info;
  Prepared *prepared;
  int fd, i;
  *errorClass = "java/lang/IllegalArgumentException";
  // The path is resolved (links and "..") before the containment test, so only a file really under root is read.
  if (relativePath[0] == '/' || snprintf(joined, sizeof joined, "%s/%s", root, relativePath) >= (int) sizeof joined ||
      realpath(root, rootPath) == NULL) {
    snprintf(error, errorSize, "HBC path leaves its root");
    return NULL;
  }
  if (realpath(joined, path) == NULL) {
    *errorClass = "java/io/IOException";
    snprintf(error, errorSize, "HBC cannot be read: %s", strerror(errno));
    return NULL;
  }
  rootLength = strlen(rootPath);
  if (rootPath[rootLength - 1] == '/') rootLength--;
  if (strncmp(path, rootPath, rootLength) != 0 || path[rootLength] != '/') {
    snprintf(error, errorSize, "HBC path leaves its root");
    return NULL;
  }
  fd = open(path, O_RDONLY | O_CLOEXEC);
  if (fd < 0 || fstat(fd, &info) != 0 || !S_ISREG(info.st_mode)) {
    *errorClass = "java/io/IOException";
    snprintf(error, errorSize, "HBC cannot be read: %s", fd < 0 ? strerror(errno) : "not a regular file");
    if (fd >= 0) close(fd);
    return NULL;
  }
  if (byteLength < 12 || info.st_size != byteLength) {
    close(fd);
    snprintf(error, errorSize, "HBC length mismatch: expected %lld, found %lld", (long long) byteLength,
             (long long) info.st_size);
    return NULL;
  }
  prepared = malloc(sizeof *prepared + (size_t) byteLength);
  if (prepared == NULL) {
    close(fd);
    *errorClass = "java/lang/OutOfMemoryError";
    snprintf(error, errorSize, "No memory for %lld HBC bytes", (long long) byteLength);
    return NULL;
  }
  prepared->length = (size_t) byteLength;
  while (got < prepared->length) {
    ssize_t count = read(fd, prepared->bytes + got, prepared->length - got);
    if (count < 0 && errno == EINTR) continue;
    if (count <= 0) break;
    got += (size_t) count;
  }
  // The file may change between fstat and read: exactly byteLength bytes must be there, and no more.
  if (got != prepared->length || read(fd, &extra, 1) != 0) {
    close(fd);
    free(prepared);
    snprintf(error, errorSize, "HBC length mismatch: expected %lld", (long long) byteLength);
    return NULL;
  }
  close(fd);
  sha256(prepared->bytes, prepared->length, digest);
  for (i = 0; i < 32; i++) snprintf(hex + 2 * i, 3, "%02x", digest[i]);
  if (strcmp(hex, sha256Hex) != 0) {
    snprintf(error, errorSize, "HBC SHA-256 mismatch");
  } else if (little_endian(prepared->bytes, 8) != HBC_MAGIC) {
    snprintf(error, errorSize, "Not Hermes bytecode: bad magic");
  } else if (little_endian(prepared->bytes + 8, 4) != (uint32_t) version) {
    snprintf(error, errorSize, "HBC version mismatch: expected %d, found %u", (int) version,
             (unsigned) little_endian(prepared->bytes + 8, 4));
  } else {
    return prepared;
  }
  free(prepared);
  return NULL;
}

JNIEXPORT jlong JNICALL Java_com_torbetra_container_inhost_TorbeTraInHostModule_prepareNative(
    JNIEnv *env, jobject self, jstring root, jstring relativePath, jlong byteLength, jstring sha256Hex, jint version) {
  const char *rootChars = (*env)->GetStringUTFChars(env, root, NULL);
  const char *pathChars = rootChars ? (*env)->GetStringUTFChars(env, relativePath, NULL) : NULL;
  const char *hexChars = pathChars ? (*env)->GetStringUTFChars(env, sha256Hex, NULL) : NULL;
  const char *errorClass = NULL;
  char error[PATH_MAX + 128];
  Prepared *prepared = NULL;
  if (hexChars != NULL) {
    prepared = load(rootChars, pathChars, byteLength, hexChars, version, &errorClass, error, sizeof error);
    if (prepared == NULL) throw_java(env, errorClass, error);
  }
  if (hexChars != NULL) (*env)->ReleaseStringUTFChars(env, sha256Hex, hexChars);
  if (pathChars != NULL) (*env)->ReleaseStringUTFChars(env, relativePath, pathChars);
  if (rootChars != NULL) (*env)->ReleaseStringUTFChars(env, root, rootChars);
  return (jlong) (intptr_t) prepared;
}

JNIEXPORT void JNICALL Java_com_torbetra_container_inhost_TorbeTraInHostModule_evaluateNative(
    JNIEnv *env, jobject self, jlong pointer, jlong runtime, jstring sourceURL) {
  Prepared *prepared = (Prepared *) (intptr_t) pointer;
  const char *url = (*env)->GetStringUTFChars(env, sourceURL, NULL);
  char error[512];
  int failed;
  if (url == NULL) return;
  failed = hermes_runtime_evaluate((HermesRuntime *) (intptr_t) runtime, prepared->bytes, prepared->length, url,
                                   error, sizeof error);
  (*env)->ReleaseStringUTFChars(env, sourceURL, url);
  if (failed) throw_java(env, "java/lang/IllegalStateException", error);
}

JNIEXPORT void JNICALL Java_com_torbetra_container_inhost_TorbeTraInHostModule_releaseNative(
    JNIEnv *env, jobject self, jlong pointer) {
  free((Prepared *) (intptr_t) pointer);
}
