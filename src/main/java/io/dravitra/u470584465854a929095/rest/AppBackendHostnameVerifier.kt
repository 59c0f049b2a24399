/*
 * Accepts a TLS hostname exactly when the platform's default HttpsURLConnection verifier does,
 * with no checks of its own.
 */
package io.dravitra.u470584465854a929095.rest

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal object AppBackendHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
