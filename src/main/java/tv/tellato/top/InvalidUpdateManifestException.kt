/*
 * Wraps any exception in an IOException with a fixed message, keeping it as the cause.
 */
package tv.tellato.top

import java.io.IOException

class InvalidUpdateManifestException(cause: Exception) :
    IOException("Invalid update manifest", cause)
