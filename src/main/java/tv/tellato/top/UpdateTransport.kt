/*
 * Opens update requests, following redirects by hand so each hop passes the origin check before it
 * is opened, for at most four requests. The caller owns the returned connection, which is still
 * open.
 */
package tv.tellato.top

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class UpdateTransport(
    private val origin: String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {
    @Throws(IOException::class)
    fun connect(address: String, accept: String): HttpURLConnection {
        var target = address
        repeat(4) {
            require(AppUpdate.sameOrigin(origin, target)) { "Untrusted update origin" }
            val connection = open(URL(target))
            try {
                // Automatic redirects are off so that no hop bypasses the origin check above.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                connection.useCaches = false
                connection.setRequestProperty("Accept", accept)
                connection.setRequestProperty("User-Agent", "TellaTo-AndroidTV")
                if (connection.responseCode !in listOf(301, 302, 303, 307, 308)) {
                    // Returns from connect itself, since repeat is inline; any status that is not
                    // a redirect, error statuses included, comes back here.
                    return connection
                }
                val location = connection.getHeaderField("Location")
                    ?: throw IllegalArgumentException("Missing update redirect location")
                target = URL(URL(target), location).toString()
            } catch (error: Exception) {
                connection.disconnect()
                throw error
            }
            connection.disconnect()
        }
        throw IllegalStateException("Too many update redirects")
    }
}
