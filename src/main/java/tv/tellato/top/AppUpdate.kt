/*
 * Holds one update manifest entry and checks it in stages: validate checks the fields and the
 * download address against the feed, validateFile checks a downloaded file's length and SHA-256,
 * and validateArchive compares the parsed package with the manifest, the installed build and the
 * device. Each failing condition throws IllegalArgumentException through require. sameOrigin is
 * shared with the transport to hold addresses to the feed's host and port.
 */
package tv.tellato.top

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val packageName: String,
    val minSdk: Int,
    val sha256: String,
    val size: Long,
    val downloadUrl: String,
    val notes: String
) {
    @Throws(URISyntaxException::class)
    fun validate(feedUrl: String, appPackage: String) {
        // Keeps the Long code within 1 to 2147483647.
        require(versionCode in 1..Int.MAX_VALUE)
        require(versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
        require(packageName == appPackage)
        require(minSdk in 21..1000)
        // Lowercase only, matching the hex that validateFile computes.
        require(sha256.matches(Regex("[a-f0-9]{64}")))
        require(size in 1..MAX_APK_SIZE)
        require(notes.length <= 4000)
        require(sameOrigin(feedUrl, downloadUrl))
        // The path must carry this entry's own code and hash; for code 42 it is
        // /api/v2/app/android/download/42/ plus the 64-character hash.
        val expectedPath = "/api/v2/app/android/download/$versionCode/$sha256"
        val downloadUri = URI(downloadUrl)
        require(downloadUri.path == expectedPath)
        require(downloadUri.rawQuery == null)
    }

    // Checks the downloaded package against the manifest, the installed build and the device.
    fun validateArchive(
        archivePackage: String,
        archiveCode: Long,
        archiveName: String?,
        installedCode: Long,
        archiveMinSdk: Int,
        deviceSdk: Int,
        archiveSigners: Set<String>,
        installedSigners: Set<String>
    ) {
        require(archivePackage == packageName && archiveCode == versionCode && archiveName == versionName)
        require(versionCode > installedCode && minSdk <= deviceSdk && archiveMinSdk <= deviceSdk)
        require(archiveSigners.isNotEmpty() && archiveSigners == installedSigners)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun validateFile(file: File) {
        // Length is compared first, so a file of the wrong size is rejected without hashing it.
        require(file.isFile && file.length() == size)
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(32768)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
        // becomes ff.
        require(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == sha256)
    }

    companion object {
        const val MAX_APK_SIZE = 200L * 1024L * 1024L
        fun sameOrigin(expected: String, actual: String): Boolean = try {
            val left = URI(expected)
            val right = URI(actual)
            val leftPort = if (left.port == -1) 443 else left.port
            val rightPort = if (right.port == -1) 443 else right.port
            left.scheme == "https" && right.scheme == "https" && left.host != null &&
                left.host == right.host && leftPort == rightPort &&
                right.rawUserInfo == null && right.rawFragment == null
        } catch (_: Exception) { false }
    }
}
