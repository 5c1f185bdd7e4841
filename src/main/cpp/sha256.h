/* SHA-256 (FIPS 180-4) of a buffer held whole in memory: prepare checks a bytecode file against the digest its
 * caller expects, and the library takes no crypto dependency for that one digest. */
#ifndef TORBETRA_SHA256_H
#define TORBETRA_SHA256_H

#include <stddef.h>

void sha256(const unsigned char *data, size_t length, unsigned char digest[32]);

#endif
