package com.torbetra.container.inhost

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A local HTTPS server on the loopback address with its own self-signed certificate for
 * "localhost" (made by the JDK's keytool). Paths: /bytes/N/NAME (N bytes of [body]),
 * /slow/N/NAME (the same, 1 KiB every 20 ms until [close]),
 * /redirect/K/REST (K redirects, then /REST), /http/REST (a redirect to plain http), others 404.
 * `main(keystore, port)` runs it for the example host, which then trusts it through
 * -Djavax.net.ssl.trustStore=keystore -Djavax.net.ssl.trustStorePassword=changeit.
 */
class LocalHttpsServer(keyStoreFile: File = defaultKeyStore, port: Int = 0) : AutoCloseable {
  private val released = CountDownLatch(1)
  private val context = sslContext(keyStoreFile)
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
  val base: String

  init {
    server.httpsConfigurator = HttpsConfigurator(context)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange ->
      val parts = exchange.requestURI.path.split('/').drop(1)
      val rest = parts.drop(2).joinToString("/")
      when (parts[0]) {
        "bytes", "slow" -> {
          val bytes = body(parts[1].toInt())
          exchange.sendResponseHeaders(200, bytes.size.toLong())
          runCatching {
            exchange.responseBody.use { out ->
              // Slow bytes are dripped, not stalled: on the JVM's TLS a disconnect waits for a
              // blocked read to end.
              val step = if (parts[0] == "bytes") bytes.size.coerceAtLeast(1) else 1024
              for (offset in bytes.indices step step) {
                if (released.count == 0L) break
                out.write(bytes, offset, minOf(step, bytes.size - offset))
                out.flush()
                if (step == 1024) released.await(20, TimeUnit.MILLISECONDS)
              }
            }
          }
        }
        "redirect", "http" -> {
          val k = if (parts[0] == "http") -1 else parts[1].toInt()
          val location = when {
            k < 0 -> "http://localhost:${server.address.port}/${parts.drop(1).joinToString("/")}"
            k <= 1 -> "/$rest"
            else -> "/redirect/${k - 1}/$rest"
          }
          exchange.responseHeaders.add("Location", location)
          exchange.sendResponseHeaders(302, -1)
        }
        else -> exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    server.start()
    base = "https://localhost:${server.address.port}"
  }

  /** Makes this JVM's HTTPS connections trust the server. */
  fun trust() = apply { HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory) }

  override fun close() {
    released.countDown()
    server.stop(0)
    (server.executor as ExecutorService).shutdownNow()
  }

  companion object {
    const val PASSWORD = "changeit"
    val defaultKeyStore: File by lazy {
      File.createTempFile("local-https", ".p12").also { it.delete(); it.deleteOnExit(); makeKeyStore(it) }
    }

    /** Deterministic content, so a caller can know its MD5 ahead. */
    fun body(size: Int) = ByteArray(size) { (it * 31 % 251).toByte() }

    fun makeKeyStore(file: File) {
      val keytool = File(System.getProperty("java.home"), "bin/keytool").path
      val process = ProcessBuilder(
        keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
        "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
      ).redirectErrorStream(true).start()
      val output = process.inputStream.readBytes().decodeToString()
      check(process.waitFor() == 0 && file.isFile) { "keytool failed: $output" }
    }

    private fun sslContext(file: File): SSLContext {
      if (!file.isFile) makeKeyStore(file)
      val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
      val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
      val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
      return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, trustManagers.trustManagers, null) }
    }

    /** `LocalHttpsServer KEYSTORE [PORT]`: serves until killed (the keystore is made when missing). */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = LocalHttpsServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8443)
      println("serving ${server.base}")
      Thread.currentThread().join()
    }
  }
}
