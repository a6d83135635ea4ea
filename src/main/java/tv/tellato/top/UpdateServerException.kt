/*
 * Carries the HTTP status of a failed response, which UpdateCheckPolicy reads to decide retries
 * and messages.
 */
package tv.tellato.top

import java.io.IOException

class UpdateServerException(val status: Int) :
    IOException("Update server returned HTTP $status")
