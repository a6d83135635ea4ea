/*
 * Checks the update rules as plain JVM tests, without Robolectric: which failures
 * UpdateCheckPolicy retries and how it tags their messages, how UpdateTransport follows redirects,
 * and how AppUpdate validates the manifest, the archive and the downloaded file. UpdateTransport
 * is given a connection factory that returns a scripted Answer for each URL and records it in
 * opened, so the tests can check both the result and which requests were made. A single baseline
 * AppUpdate passes every check, and each failing case changes just one field.
 */
package tv.tellato.top

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules that the update jobs rest on: retry policy, redirects and validation. */
class UpdateRulesTest {
    @get:Rule
    val temporary = TemporaryFolder()

    @Test
    fun onlyTransientFailuresAreRetried() {
        // SSLException is itself an IOException, so this case and the plain IOException below show
        // that TLS failures are excluded ahead of the general I/O rule. Likewise, 429 is not
        // retried while 503 is.
        assertFalse(UpdateCheckPolicy.shouldRetry(SSLException("tls")))
        assertFalse(UpdateCheckPolicy.shouldRetry(InvalidUpdateManifestException(Exception())))
        assertFalse(UpdateCheckPolicy.shouldRetry(UpdateServerException(429)))
        assertTrue(UpdateCheckPolicy.shouldRetry(UpdateServerException(503)))
        assertTrue(UpdateCheckPolicy.shouldRetry(IOException()))
        assertFalse(UpdateCheckPolicy.shouldRetry(IllegalStateException()))
    }

    @Test
    fun messagesEndInTheFailureCategory() {
        // UnknownHostException and SocketTimeoutException are also IOExceptions, yet each gets its
        // own tag rather than [CONEXÃO]. IllegalArgumentException and SecurityException share
        // [DADOS] with manifest errors.
        val tags = mapOf(
            UnknownHostException() to "[DNS]",
            SSLException("tls") to "[TLS]",
            SocketTimeoutException() to "[TEMPO]",
            UpdateServerException(403) to "[HTTP 403]",
            UpdateServerException(429) to "[HTTP 429]",
            UpdateServerException(500) to "[HTTP 500]",
            InvalidUpdateManifestException(Exception()) to "[DADOS]",
            IllegalArgumentException() to "[DADOS]",
            SecurityException() to "[DADOS]",
            IOException() to "[CONEXÃO]",
        )
        // The tag is passed as the assertion message, so a failure names the case that broke.
        tags.forEach { (error, tag) -> assertTrue(tag, UpdateCheckPolicy.message(error).endsWith(tag)) }
    }

    /** A connection that answers with its route's status and Location, without a network. */
    private class Answer(url: URL, private val route: Pair<Int, String?>) : HttpURLConnection(url) {
        override fun getResponseCode() = route.first
        override fun getHeaderField(name: String): String? = route.second.takeIf { name == "Location" }
        override fun connect() = Unit
        override fun disconnect() = Unit
        override fun usingProxy() = false
    }

    /**
     * Passed to UpdateTransport as the feed. Redirect targets are judged against its origin.
     */
    private val feed = "https://media.example/api/v2/app/android/latest"
    private val opened = mutableListOf<String>()

    private fun transport(routes: Map<String, Pair<Int, String?>>) =
        UpdateTransport(feed) { url ->
            opened += url.toString()
            // getValue throws for any URL that is not in the map, so a request the test did not
            // expect fails the test.
            Answer(url, routes.getValue(url.toString()))
        }

    @Test
    fun redirectsAreFollowedOnlyOnTheOrigin() {
        // Trace: /a gives 302 to an explicit :443, which is accepted as the same origin because
        // 443 is the https default. That URL gives 307 to the relative "c", which resolves beside
        // /b to /c, and the 200 there ends the chain with :443 kept.
        val followed = transport(
            mapOf(
                "https://media.example/a" to (302 to "https://media.example:443/b"),
                "https://media.example:443/b" to (307 to "c"),
                "https://media.example:443/c" to (200 to null),
            ),
        ).connect("https://media.example/a", "application/json")
        assertEquals("https://media.example:443/c", followed.url.toString())
        // A different host, port 8443 and plain http are each rejected, and opened holding only /a
        // shows the target is never requested.
        for (target in listOf("https://other.example/b", "https://media.example:8443/b", "http://media.example/b")) {
            opened.clear()
            val error = assertThrows(IllegalArgumentException::class.java) {
                transport(mapOf("https://media.example/a" to (301 to target))).connect("https://media.example/a", "*/*")
            }
            assertEquals("Untrusted update origin", error.message)
            assertEquals(listOf("https://media.example/a"), opened)
        }
        // /a redirects to itself, so the chain only ends at the redirect limit.
        val loop = assertThrows(IllegalStateException::class.java) {
            transport(mapOf("https://media.example/a" to (302 to "/a"))).connect("https://media.example/a", "*/*")
        }
        assertEquals("Too many update redirects", loop.message)
        val missing = assertThrows(IllegalArgumentException::class.java) {
            transport(mapOf("https://media.example/a" to (302 to null))).connect("https://media.example/a", "*/*")
        }
        assertEquals("Missing update redirect location", missing.message)
    }

    /**
     * 16 characters repeated 4 times give 64 lowercase hex digits, the shape of a SHA-256 value.
     */
    private val sha = "0123456789abcdef".repeat(4)
    private val update = AppUpdate(
        2, "1.1.0", "tv.tellato.top", 21, sha, 5,
        "https://media.example/api/v2/app/android/download/2/$sha", "",
    )

    /**
     * Each copy breaks one rule. A versionName of 1.1 fails where 1.1.0 passes, minSdk 20 fails
     * where 21 passes, uppercase hex fails, notes of 4001 characters fail, and the download URL
     * must be on the feed's origin, carry versionCode 2 and have no query.
     */
    @Test
    fun manifestFieldsOutOfTheirRuleAreRejected() {
        update.validate(feed, "tv.tellato.top")
        val path = "https://media.example/api/v2/app/android/download"
        listOf(
            update.copy(versionName = "1.1"),
            update.copy(packageName = "tv.other"),
            update.copy(minSdk = 20),
            update.copy(sha256 = sha.uppercase()),
            update.copy(size = AppUpdate.MAX_APK_SIZE + 1),
            update.copy(notes = "x".repeat(4001)),
            update.copy(downloadUrl = "https://cdn.example/api/v2/app/android/download/2/$sha"),
            update.copy(downloadUrl = "$path/3/$sha"),
            update.copy(downloadUrl = "$path/2/$sha?v=1"),
        ).forEach { bad ->
            assertThrows(bad.toString(), IllegalArgumentException::class.java) { bad.validate(feed, "tv.tellato.top") }
        }
    }

    @Test
    fun archiveMustMatchManifestDeviceAndInstalledSigners() {
        // Arguments in order: archive package, versionCode, versionName, installed versionCode,
        // archive minSdk, 35, archive signers, installed signers. An archive or manifest minSdk of
        // 36 fails against the 35, while 21 passes. Installed 2 fails because the archive's 2 is
        // then not newer. Empty signer sets fail even when both sides are equal.
        fun check(
            pkg: String = "tv.tellato.top", code: Long = 2, name: String? = "1.1.0", installed: Long = 1,
            archiveMinSdk: Int = 21, signers: Set<String> = setOf("a"), installedSigners: Set<String> = setOf("a"),
        ) = update.validateArchive(pkg, code, name, installed, archiveMinSdk, 35, signers, installedSigners)
        check()
        listOf(
            { check(pkg = "tv.other") }, { check(code = 3) }, { check(name = null) }, { check(installed = 2) },
            { check(archiveMinSdk = 36) }, { check(signers = emptySet(), installedSigners = emptySet()) },
            { check(signers = setOf("b")) },
        ).forEach { assertThrows(IllegalArgumentException::class.java, it) }
        // The manifest's own minSdk is checked as well, even when the archive declares 21.
        assertThrows(IllegalArgumentException::class.java) {
            update.copy(minSdk = 36).validateArchive("tv.tellato.top", 2, "1.1.0", 1, 21, 35, setOf("a"), setOf("a"))
        }
    }

    @Test
    fun fileMustHaveTheManifestSizeAndDigest() {
        // The file holds 5 bytes, matching the baseline size of 5. good carries the SHA-256 of
        // those bytes. A wrong size with the right digest fails, and the right size with the wrong
        // digest fails too.
        val file = temporary.newFile().apply { writeText("hello") }
        val good = update.copy(sha256 = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824")
        good.validateFile(file)
        assertThrows(IllegalArgumentException::class.java) { good.copy(size = 6).validateFile(file) }
        assertThrows(IllegalArgumentException::class.java) { update.validateFile(file) }
    }
}
