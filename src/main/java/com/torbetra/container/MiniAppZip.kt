/*
 * Extracts a ZIP archive into a directory only if its entries exactly match an expected map of
 * names to sizes. Each entry's name, uniqueness, type, declared size and compression method are
 * checked, and its path must stay inside the directory. The entry is then streamed out while its
 * bytes are counted and a CRC32 is computed. Any mismatch or cancellation throws
 * IllegalStateException, and files already written are left in place.
 */
package com.torbetra.container

import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal object MiniAppZip {
    fun extract(
        archive: File,
        directory: File,
        expected: Map<String, Long>,
        canceled: () -> Boolean
    ) {
        ZipFile(archive).use { zip ->
            // Every archive entry must match the signed inventory exactly.
            if (zip.size() != expected.size) throw IllegalStateException("Mini-app ZIP inventory count mismatch")
            // seen rejects repeated entry names, and the final check confirms that every expected
            // name appeared.
            val seen = mutableSetOf<String>()
            val buffer = ByteArray(64 * 1024)
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                if (canceled()) throw IllegalStateException("Mini-app ZIP installation canceled")
                val entry = entries.nextElement()
                val expectedSize = expected[entry.name]
                if (expectedSize == null || !seen.add(entry.name) || entry.isDirectory || entry.size != expectedSize ||
                    (entry.method != ZipEntry.STORED && entry.method != ZipEntry.DEFLATED)
                ) throw IllegalStateException("Invalid mini-app ZIP entry")
                val output = File(directory, entry.name)
                // Canonical paths resolve "..", so an entry such as "../x" that lands outside the
                // directory is rejected. The separator suffix stops a sibling such as "dir2" from
                // matching "dir".
                if (!output.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                    throw IllegalStateException("Invalid mini-app ZIP path")
                }
                // createNewFile fails when the target already exists, so no entry can overwrite an
                // earlier one.
                if (!output.createNewFile()) throw IllegalStateException("Duplicate mini-app ZIP destination")
                val crc = CRC32()
                var bytes = 0L
                zip.getInputStream(entry).use { input ->
                    output.outputStream().use { target ->
                        while (true) {
                            if (canceled()) throw IllegalStateException("Mini-app ZIP installation canceled")
                            val count = input.read(buffer)
                            if (count < 0) break
                            bytes += count
                            // Checking during the copy stops oversized data before any more is
                            // written.
                            if (bytes > expectedSize) throw IllegalStateException("Mini-app ZIP entry exceeds signed size")
                            target.write(buffer, 0, count)
                            crc.update(buffer, 0, count)
                        }
                    }
                }
                // Also catches entries shorter than their declared size, and data that no longer
                // matches the stored CRC.
                if (bytes != expectedSize || crc.value != entry.crc) throw IllegalStateException("Mini-app ZIP length or CRC mismatch")
            }
            if (seen != expected.keys) throw IllegalStateException("Incomplete mini-app ZIP inventory")
        }
    }

}
