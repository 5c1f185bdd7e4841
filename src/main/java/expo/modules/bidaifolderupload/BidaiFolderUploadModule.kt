/*
 * Exposes an Expo module that reads folders granted through Android's Storage Access Framework and
 * copies their files into the app cache. describe and list both call entries, which turns a tree
 * URI into a document ID and queries either that document or its children. Each result is a map
 * with uri, name, directory and size. stage copies one content URI into a file that must sit
 * inside the cache's folder-upload-preparation directory.
 */
package expo.modules.bidaifolderupload

import android.net.Uri
import android.provider.DocumentsContract
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class BidaiFolderUploadModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BidaiFolderUpload")

    // Only the first row of the single-document query is returned, and an empty result throws.
    AsyncFunction("describe") { folder: String ->
      entries(folder, false).firstOrNull() ?: error("文件夹不可用")
    }

    AsyncFunction("list") { folder: String ->
      entries(folder, true)
    }

    AsyncFunction("stage") { source: String, stagedFilePath: String ->
      val context = appContext.reactContext ?: error("App unavailable")
      // canonicalFile resolves ".." and symlinks, so a path like staging/../x is checked at its
      // real location below.
      val destination = File(Uri.parse(stagedFilePath).path ?: error("暂存地址无效")).canonicalFile
      val stagingDir = File(context.cacheDir, "folder-upload-preparation").canonicalPath
      // Only allow writing inside the app's staging cache directory.
      require(destination.path.startsWith("$stagingDir${File.separator}")) { "暂存目录无效" }
      // The promise resolves to the byte count from copyTo, and a null input stream raises the
      // read error.
      context.contentResolver.openInputStream(Uri.parse(source))?.use { input ->
        destination.outputStream().use { output -> input.copyTo(output) }
      } ?: error("无法读取文件")
    }
  }

  private val columns = arrayOf(
    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
    DocumentsContract.Document.COLUMN_MIME_TYPE,
    DocumentsContract.Document.COLUMN_SIZE
  )

  private fun entries(folder: String, children: Boolean): List<Map<String, Any>> {
    val root = Uri.parse(folder.trimEnd('/'))
    val context = appContext.reactContext ?: error("App unavailable")
    require(root.scheme == "content" && DocumentsContract.isTreeUri(root)) { "请选择系统授权的文件夹" }
    // Tree URIs that already name a document, such as those returned by list, keep that document's
    // ID, so subfolders can be listed again.
    val parent = if (DocumentsContract.isDocumentUri(context, root)) DocumentsContract.getDocumentId(root)
    else DocumentsContract.getTreeDocumentId(root)
    val uri = if (children) DocumentsContract.buildChildDocumentsUriUsingTree(root, parent)
    else DocumentsContract.buildDocumentUriUsingTree(root, parent)
    val result = mutableListOf<Map<String, Any>>()
    context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
      while (cursor.moveToNext()) {
        // Cursor indexes follow the order of columns: ID, name, MIME type, size.
        val id = cursor.getString(0) ?: error("文件身份不可用")
        val name = cursor.getString(1) ?: error("文件名不可用")
        val directory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
        result += mapOf(
          "uri" to DocumentsContract.buildDocumentUriUsingTree(root, id).toString(),
          "name" to name,
          "directory" to directory,
          "size" to if (directory) 0L else if (cursor.isNull(3)) -1L else cursor.getLong(3)
        )
      }
    } ?: error("无法读取所选文件夹")
    return result
  }
}
