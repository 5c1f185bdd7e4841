/*
 * Tests BidaiFolderUploadModule against a folder named pics, granted through grantFolder and
 * holding a.txt ("hello", 5 bytes) and sub/b.txt ("bye", 3 bytes). describe answers the name,
 * directory flag and size for a tree URI; list answers the same for each child, plus a uri that
 * list accepts again to go one level down. stage copies a child into the folder-upload-preparation
 * cache directory and refuses other destinations. uriOf finds a child's uri by name through list.
 */
package expo.modules.bidaifolderupload

import android.provider.DocumentsContract
import com.lordenia.bd.ExampleHost
import com.lordenia.bd.FOLDER_AUTHORITY
import com.lordenia.bd.grantFolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class BidaiFolderUploadModuleTest {
  private val host = ExampleHost()
  private val tree = host.grantFolder("pics", mapOf("a.txt" to "hello", "sub/b.txt" to "bye"))
  private val staging = File(host.activity.cacheDir, "folder-upload-preparation")

  private fun call(function: String, vararg args: Any?) = host.call("BidaiFolderUpload", function, *args)

  @Suppress("UNCHECKED_CAST")
  private fun list(uri: String) = call("list", uri).value as List<Map<String, Any>>

  private fun uriOf(name: String, folder: String = tree) = list(folder).single { it["name"] == name }["uri"] as String

  @After
  fun tearDown() = host.destroy()

  @Test
  fun describeAnswersTheTreeRoot() {
    val root = call("describe", tree).value as Map<*, *>
    // The root is reported as a directory with size 0.
    assertEquals(listOf("pics", true, 0L), listOf(root["name"], root["directory"], root["size"]))
  }

  @Test
  fun listAnswersChildrenAndASubfolderListsByTheUriListReturned() {
    val children = list(tree)
    // Children come back as a.txt, then sub, and directories report size 0.
    assertEquals(listOf(Triple("a.txt", false, 5L), Triple("sub", true, 0L)), children.map { Triple(it["name"], it["directory"], it["size"]) })
    assertEquals(listOf("b.txt" to 3L), list(uriOf("sub")).map { it["name"] to it["size"] })
  }

  @Test
  fun stageCopiesTheFileIntoTheStagingCache() {
    val staged = File(staging, "a.txt")
    // stage answers the number of bytes copied: 5 for "hello".
    assertEquals(5L, call("stage", uriOf("a.txt"), "file://${staged.path}").value)
    assertEquals("hello", staged.readText())
  }

  @Test
  fun stageRefusesDestinationsOutsideTheStagingDirectory() {
    // The parent itself, a way out through "..", and a sibling whose name starts the same.
    for (path in listOf("", "/../a.txt", "-other/a.txt")) {
      val outcome = call("stage", uriOf("a.txt"), "file://${staging.path}$path")
      assertEquals("暂存目录无效", outcome.message)
    }
    // The ".." case would have written cacheDir/a.txt, so its absence shows nothing was copied
    // before the refusal.
    assertFalse(File(host.activity.cacheDir, "a.txt").exists())
  }

  @Test
  fun foldersThatAreNotContentTreeUrisAreRefused() {
    val document = DocumentsContract.buildDocumentUri(FOLDER_AUTHORITY, "pics").toString()
    for (uri in listOf("file:///sdcard/pics", document)) {
      assertEquals("请选择系统授权的文件夹", call("describe", uri).message)
      assertEquals("请选择系统授权的文件夹", call("list", uri).message)
    }
  }

  @Test
  fun aTreeUriThatNamesADocumentIsReadAtThatDocument() {
    // The uri that list returns for sub is a tree URI naming sub, so describe answers sub, not
    // pics.
    assertEquals("sub", (call("describe", uriOf("sub")).value as Map<*, *>)["name"])
  }

  @Test
  fun aChildWithoutASizeListsAsMinusOne() {
    // A symbolic link to a missing target, inside the folder's backing directory, has no readable
    // size and is listed with -1.
    Files.createSymbolicLink(File(host.activity.filesDir, "documents/pics/gone").toPath(), File("missing").toPath())
    assertEquals(-1L, list(tree).single { it["name"] == "gone" }["size"])
  }
}
