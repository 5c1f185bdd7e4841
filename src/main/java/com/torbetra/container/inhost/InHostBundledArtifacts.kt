/*
 * Extracts the app's bundled asset tree into a fresh snapshot folder under no-backup storage and
 * returns its file URI, reusing the published snapshot while its directory still exists. Each
 * snapshot is named by a random UUID and holds an exclusive lock on its own .lock file. It is
 * filled under a .partial name and renamed once complete. A process-wide monitor plus a lock file
 * in the root serialize allocation and disposal, so allocation can delete leftovers whose lock
 * nobody holds. invalidate marks the instance closed, which aborts a running extraction at its
 * next check.
 */
package com.torbetra.container.inhost

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Owns extracted snapshots of the artifacts bundled in the app's assets. */
internal class InHostBundledArtifacts {
  /**
   * The lock channel stays open for the snapshot's whole life, so other processes see its lease as
   * taken.
   */
  private class Snapshot(
    val root: File,
    val identity: String,
    val channel: FileChannel,
    val lease: FileLock,
  ) {
    private val disposed = AtomicBoolean(false)
    val pending: File = File(root, "$identity.partial")
    val complete: File = File(root, identity)

    fun dispose() {
      // Only the first caller cleans up, so disposal from both invalidate and directory happens
      // once.
      if (!disposed.compareAndSet(false, true)) return
      try {
        // Trees are removed before the lease is released, so allocate never finds the lock free
        // while files remain.
        withNamespace(root) {
          pending.removeOwnedTree()
          complete.removeOwnedTree()
          lease.release()
          channel.close()
          File(root, "$identity.lock").delete()
        }
      } finally {
        // Runs even when cleanup throws, so the path always leaves liveSnapshots.
        try {
          channel.close()
        } finally {
          synchronized(namespaceLock) { liveSnapshots.remove(complete.path) }
        }
      }
    }
  }

  private val copyLock = Any()
  /**
   * Guards only closed and published, so invalidate can proceed while an extraction holds
   * copyLock.
   */
  private val lifecycleLock = Any()
  private val closed = AtomicBoolean(false)
  private var published: Snapshot? = null

  /**
   * Returns the URI of a complete artifact snapshot, extracting a new one when none is published.
   * Failures propagate to the caller instead of being returned as fallback values.
   */
  fun directory(context: Context): String = synchronized(copyLock) {
    val current = synchronized(lifecycleLock) {
      check(!closed.get()) { "Native artifact resources are unavailable" }
      published
    }
    if (current != null) {
      // A snapshot whose directory vanished is unpublished and disposed before a new one is
      // extracted.
      if (current.complete.isDirectory) return Uri.fromFile(current.complete).toString()
      synchronized(lifecycleLock) {
        if (published === current) published = null
      }
      current.dispose()
    }

    val root = File(context.noBackupFilesDir, BUNDLE_DIR).canonicalFile
    val snapshot = allocate(root)
    val pending = snapshot.pending
    val target = snapshot.complete
    // Single-element arrays serve as counters shared by every recursive copyTree call, and one 64
    // KiB buffer is reused for all files.
    val bytes = LongArray(1)
    val entries = IntArray(1)
    val buffer = ByteArray(64 * 1024)
    try {
      copyTree(context, BUNDLE_DIR, pending, 0, entries, bytes, buffer, this)
      // The final name only ever holds a finished copy, because renaming from .partial is the last
      // extraction step.
      check(pending.renameTo(target)) { "Unable to publish artifact snapshot" }
      synchronized(lifecycleLock) {
        // Rechecked under lifecycleLock so a snapshot finished after invalidate is disposed
        // instead of published.
        check(!closed.get()) { "Native artifact resources were destroyed during extraction" }
        published = snapshot
      }
      return Uri.fromFile(target).toString()
    } catch (throwable: Throwable) {
      // Cleanup errors are dropped so the original failure reaches the caller.
      runCatching { snapshot.dispose() }
      throw throwable
    }
  }

  // IO failures propagate unwrapped; only the tree limits, byte budgets and entry names are checked here.
  private fun copyTree(
    context: Context,
    asset: String,
    destination: File,
    depth: Int,
    entries: IntArray,
    totalBytes: LongArray,
    buffer: ByteArray,
    owner: InHostBundledArtifacts,
  ) {
    check(!owner.closed.get()) { "Native artifact resources were destroyed during extraction" }
    require(depth <= MAX_DEPTH) { "Bundled artifact tree exceeds its entry limit" }
    // Files and directories each count as one entry, so a root holding two files counts three.
    entries[0] += 1
    require(entries[0] <= MAX_ENTRIES) { "Bundled artifact tree exceeds its entry limit" }
    val children = context.assets.list(asset)
    check(children != null) { "Unable to list bundled artifacts" }
    // An asset with no children is treated as a file, so at depth 0 it means the bundle is
    // missing.
    if (children.isEmpty()) {
      require(depth > 0) { "Bundled artifact resources are missing" }
      check(destination.createNewFile()) { "Unable to create artifact snapshot file" }
      context.assets.open(asset).use { input ->
        destination.outputStream().use { output ->
          var fileBytes = 0L
          while (true) {
            check(!owner.closed.get()) { "Native artifact resources were destroyed during extraction" }
            val read = input.read(buffer)
            if (read < 0) break
            fileBytes += read
            totalBytes[0] += read
            // Checked after each read and before writing, so a 40 MiB file fails once its count
            // passes 32 MiB.
            require(fileBytes <= MAX_FILE_BYTES && totalBytes[0] <= MAX_TOTAL_BYTES) {
              "Bundled artifact resources exceed their byte budget"
            }
            output.write(buffer, 0, read)
          }
        }
      }
      return
    }
    check(destination.isDirectory || destination.mkdir()) { "Unable to create artifact snapshot directory" }
    for (child in children) {
      // Rejects names that would escape destination when joined into a path.
      require(child.isNotEmpty() && child != "." && child != ".." && '/' !in child && '\\' !in child) {
        "Invalid bundled artifact path"
      }
      copyTree(context, "$asset/$child", File(destination, child), depth + 1, entries, totalBytes, buffer, owner)
    }
  }

  /** Prevents future snapshots and disposes the published one. */
  fun invalidate() {
    val owned = synchronized(lifecycleLock) {
      // Set inside lifecycleLock so directory cannot publish afterwards.
      closed.set(true)
      published.also { published = null }
    }
    owned?.let { runCatching { it.dispose() } }
  }

  companion object {
    private const val BUNDLE_DIR = "rn-miniapp-in-host"
    private const val MAX_ENTRIES = 10_000
    private const val MAX_DEPTH = 64
    private const val MAX_FILE_BYTES = 32L * 1024L * 1024L
    private const val MAX_TOTAL_BYTES = 256L * 1024L * 1024L
    private val namespaceLock = Any()
    /**
     * Final paths of snapshots allocated in this process, skipped during cleanup because a second
     * lock in the same JVM throws instead of failing.
     */
    private val liveSnapshots = mutableSetOf<String>()
    /**
     * Captures the UUID from a snapshot, .partial or .lock name.
     */
    private val ownedName = Regex("^([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})(?:\\.partial|\\.lock)?$")

    private fun <T> withNamespace(root: File, action: () -> T): T = synchronized(namespaceLock) {
      check(root.isDirectory || root.mkdirs()) { "Unable to create artifact resource storage" }
      // A differing canonical path means a symbolic link along the root.
      check(root.canonicalFile == root.absoluteFile) {
        "Artifact resource storage cannot be a symbolic link"
      }
      // This file lock extends the exclusion to other processes sharing the directory.
      RandomAccessFile(File(root, ".namespace.lock"), "rw").channel.use { namespaceLease ->
        namespaceLease.lock().use { return action() }
      }
    }

    private fun allocate(root: File): Snapshot = withNamespace(root) {
      // Removes leftovers of snapshots whose owners no longer hold their lock.
      for (identity in root.listFiles().orEmpty().mapNotNull { ownedName.matchEntire(it.name)?.groupValues?.get(1) }.toSet()) {
        if (File(root, identity).path in liveSnapshots) continue
        val removed = RandomAccessFile(File(root, "$identity.lock"), "rw").channel.use { leaseChannel ->
          val lease = try {
            leaseChannel.tryLock()
          } catch (_: OverlappingFileLockException) {
            // A lock already held in this JVM counts as in use.
            null
          } ?: return@use false
          lease.use {
            File(root, "$identity.partial").removeOwnedTree()
            File(root, identity).removeOwnedTree()
          }
          true
        }
        // Only identities whose trees were removed lose their lock file.
        if (removed) File(root, "$identity.lock").delete()
      }
      val identity = UUID.randomUUID().toString()
      val lockFile = File(root, "$identity.lock")
      val channel = RandomAccessFile(lockFile, "rw").channel
      try {
        val snapshot = Snapshot(root, identity, channel, channel.lock())
        liveSnapshots += snapshot.complete.path
        check(snapshot.pending.mkdir()) { "Unable to create artifact snapshot" }
        snapshot
      } catch (throwable: Throwable) {
        try {
          channel.close()
        } finally {
          liveSnapshots -= File(root, identity).path
          File(root, "$identity.lock").delete()
        }
        throw throwable
      }
    }

    private fun File.removeOwnedTree() {
      // Recurses only into real directories; a symbolic link is deleted itself, never followed.
      if (canonicalFile == absoluteFile && isDirectory) listFiles().orEmpty().forEach { it.removeOwnedTree() }
      delete()
    }
  }
}
