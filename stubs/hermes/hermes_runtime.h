/*
 * Stand-in for the Hermes JS engine's runtime (the engine is not rebuilt here). It accepts bytecode with its
 * source URL and keeps a copy of each evaluation, so a run can read back what it was handed; it executes nothing.
 * A runtime's address is what the React context's JavaScriptContextHolder hands to native code.
 */
#ifndef HERMES_RUNTIME_STANDIN_H
#define HERMES_RUNTIME_STANDIN_H

#include <stddef.h>

typedef struct HermesRuntime HermesRuntime;

HermesRuntime *hermes_runtime_create(void);

/* Returns 0, or -1 with a message in error when the runtime cannot take the script. */
int hermes_runtime_evaluate(HermesRuntime *runtime, const unsigned char *bytes, size_t length, const char *sourceURL,
                            char *error, size_t errorSize);

#endif
