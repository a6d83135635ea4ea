/*
 * Classifies update-check failures: shouldRetry decides whether another attempt may help, and
 * message gives the Portuguese text for the user, each ending with a bracketed tag.
 */
package tv.tellato.top

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object UpdateCheckPolicy {
    /**
     * Branches run in order, so the IOException subclasses SSLException,
     * InvalidUpdateManifestException and UpdateServerException are handled before the general
     * IOException case; non-IO errors such as IllegalArgumentException are never retried.
     */
    fun shouldRetry(error: Exception): Boolean = when (error) {
        is SSLException, is InvalidUpdateManifestException -> false
        is UpdateServerException -> error.status in 500..599
        else -> error is IOException
    }

    fun message(error: Exception): String = when (error) {
        is UnknownHostException -> "Não foi possível localizar o servidor de atualizações. Confira a rede e o DNS da TV. [DNS]"
        is SSLException -> "A conexão segura falhou. Confira a data e a hora da TV. [TLS]"
        is SocketTimeoutException -> "O servidor de atualizações demorou a responder. Tente novamente. [TEMPO]"
        is UpdateServerException -> when (error.status) {
            // Only 403 and 429 get their own text; any other status is shown in the tag, for
            // example [HTTP 500].
            403 -> "O acesso ao servidor de atualizações foi bloqueado. [HTTP 403]"
            429 -> "Muitas verificações em pouco tempo. Aguarde um minuto e tente novamente. [HTTP 429]"
            else -> "O servidor de atualizações retornou um erro. [HTTP ${error.status}]"
        }
        is InvalidUpdateManifestException,
        is IllegalArgumentException,
        is SecurityException -> "A resposta de atualização não passou na validação de segurança. [DADOS]"
        else -> "Não foi possível conectar ao servidor de atualizações. Confira a rede da TV. [CONEXÃO]"
    }
}
