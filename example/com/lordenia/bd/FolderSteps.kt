package com.lordenia.bd

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.SystemClock
import android.provider.DocumentsContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

/** The authority the documents provider stand-in is registered under. */
const val FOLDER_AUTHORITY = "com.lordenia.bd.documents"

/**
 * Host steps for BidaiFolderUpload and TifenxiaLocalDevToolsOverlay:
 * `@folder ["name", {"a.txt": "text", "sub/b.txt": "text", "empty/": null}]` makes a folder the user
 * granted and answers its tree URI; `@bubble []` answers the bubble's label and place (or null),
 * `@bubble ["tap"]`, `@bubble ["drag", dx, dy]`, `@bubble ["debuggable", false]`.
 */
fun ExampleHost.folderStep(name: String, args: List<*>): Any? =
  if (name == "folder") {
    @Suppress("UNCHECKED_CAST")
    grantFolder(args[0] as String, args.getOrNull(1) as Map<String, String?>? ?: emptyMap())
  } else {
    when (args.getOrNull(0)) {
      null -> bubble()?.let { mapOf("label" to it.text.toString(), "x" to it.x, "y" to it.y) }
      "tap" -> touch(bubble()!!, 0f, 0f)
      "drag" -> touch(bubble()!!, (args[1] as Number).toFloat(), (args[2] as Number).toFloat())
      "debuggable" -> setDebuggable(args[1] as Boolean)
      else -> throw IllegalArgumentException("Unknown bubble step ${args[0]}")
    }
  }

/** Makes folder [name] with [files] (relative path to text; a path ending in / is a folder) and answers its tree URI. */
fun ExampleHost.grantFolder(name: String, files: Map<String, String?>): String {
  if (activity.packageManager.resolveContentProvider(FOLDER_AUTHORITY, 0) == null) registerDocumentsProvider()
  val folder = File(activity.filesDir, "documents/$name")
  files.forEach { (path, text) ->
    val file = File(folder, path)
    if (path.endsWith("/")) file.mkdirs() else file.apply { parentFile!!.mkdirs() }.writeText(text.orEmpty())
  }
  folder.mkdirs()
  // The module only checks the staging path and never makes its directory, so the host makes it
  // as the module's caller would.
  File(activity.cacheDir, "folder-upload-preparation").mkdirs()
  return DocumentsContract.buildTreeDocumentUri(FOLDER_AUTHORITY, name).toString()
}

// The checks DocumentsProvider.attachInfo makes, and the package manager entry that lets
// DocumentsContract.isDocumentUri recognize the authority.
private fun ExampleHost.registerDocumentsProvider() {
  val info = ProviderInfo().apply {
    authority = FOLDER_AUTHORITY
    name = LocalFolderDocumentsProvider::class.java.name
    packageName = activity.packageName
    applicationInfo = activity.applicationInfo
    exported = true
    grantUriPermissions = true
    readPermission = Manifest.permission.MANAGE_DOCUMENTS
    writePermission = Manifest.permission.MANAGE_DOCUMENTS
  }
  val documents = Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java).create(info).get()
  ShadowContentResolver.registerProviderInternal(FOLDER_AUTHORITY, PlatformQueryForm(documents).apply { attachInfo(activity, info) })
  shadowOf(activity.packageManager).apply {
    addOrUpdateProvider(info)
    addIntentFilterForProvider(ComponentName(info.packageName, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
  }
}

// Robolectric's resolver hands a query to the provider in the pre-O form, which DocumentsProvider
// refuses; this passes it on in the Bundle form the platform's resolver uses since O.
private class PlatformQueryForm(private val documents: ContentProvider) : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
    documents.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

  override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?) =
    documents.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)

  override fun getType(uri: Uri) = documents.getType(uri)

  override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
}

/** The overlay bubble in the activity's content view, if one is shown. */
fun ExampleHost.bubble(): TextView? {
  val content = activity.requireViewById<ViewGroup>(android.R.id.content)
  return (0 until content.childCount).map(content::getChildAt).firstOrNull { it.contentDescription == "打开本地调试工具" } as TextView?
}

/**
 * A finger put down near the lower left corner of [view] (clear of the buttons that the video window's controls
 * hold at the top and the centre), moved by ([dx], [dy]) in four steps, and lifted.
 */
fun ExampleHost.touch(view: View, dx: Float, dy: Float) {
  val x = 1f
  val y = view.height - 1f
  val down = SystemClock.uptimeMillis()
  fun send(action: Int, fraction: Float) =
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * fraction, y + dy * fraction, 0))
  send(MotionEvent.ACTION_DOWN, 0f)
  listOf(0.25f, 0.5f, 0.75f, 1f).forEach { send(MotionEvent.ACTION_MOVE, it) }
  send(MotionEvent.ACTION_UP, 1f)
  idle()
}

fun ExampleHost.setDebuggable(debuggable: Boolean) {
  val info = reactContext.applicationInfo
  info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
}
