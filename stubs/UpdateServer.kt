// Stand-in for the app's update server (https://media.example), which can't be had here: serves
// one published release, its manifest and its APK, over HTTPS on the JDK's HttpsServer.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** A release as published: its digest and size are taken from the file at that moment. */
class Release(
    val apk: File,
    val versionCode: Long,
    val versionName: String,
    val packageName: String,
    val minSdk: Int,
    val notes: String,
) {
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val size: Long = apk.length()
    val downloadPath = "/api/v2/app/android/download/$versionCode/$sha256"
}

/** Serves [release] on 127.0.0.1:[port] with the key in a PKCS12 [keystore]; none means 404. */
class UpdateServer(keystore: File, password: String, private val port: Int = 443) {
    @Volatile
    var release: Release? = null
    private val server = HttpsServer.create()

    init {
        val keys = KeyStore.getInstance("PKCS12").apply {
            keystore.inputStream().use { load(it, password.toCharArray()) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }
        val context = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
    }

    fun start() {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val current = release
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "GET" || current == null -> exchange.sendResponseHeaders(404, -1)
            path == "/api/v2/app/android/latest" -> {
                val body = JSONObject()
                    .put("versionCode", current.versionCode)
                    .put("versionName", current.versionName)
                    .put("packageName", current.packageName)
                    .put("minSdk", current.minSdk)
                    .put("sha256", current.sha256)
                    .put("size", current.size)
                    .put("downloadUrl", "https://${exchange.requestHeaders.getFirst("Host")}${current.downloadPath}")
                    .put("notes", current.notes)
                    .toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            path == current.downloadPath -> {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, current.apk.length())
                current.apk.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }
}

/** Arguments: keystore password apk versionCode versionName packageName minSdk notes. */
fun main(args: Array<String>) {
    UpdateServer(File(args[0]), args[1]).apply {
        release = Release(File(args[2]), args[3].toLong(), args[4], args[5], args[6].toInt(), args[7])
        start()
    }
}
