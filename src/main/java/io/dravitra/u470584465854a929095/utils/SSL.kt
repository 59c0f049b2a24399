/*
 * Builds a TLS SSLContext with a single trust manager that wraps the platform's default X509 trust
 * manager and passes server-certificate checks and the accepted issuer list through to it. The
 * getter runs on every read of context, so each access builds and returns a new SSLContext with a
 * new SecureRandom.
 */
package io.dravitra.u470584465854a929095.utils

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SSL {

    val context: SSLContext
        get() {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory load the system's default trusted certificates.
            tmf.init(null as KeyStore?)
            val defaultTm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            val trustManagers = arrayOf<TrustManager>(object : X509TrustManager {
                @Throws(CertificateException::class)
                override fun checkClientTrusted(arg0: Array<java.security.cert.X509Certificate>, arg1: String) {
                }

                @Throws(CertificateException::class)
                override fun checkServerTrusted(arg0: Array<java.security.cert.X509Certificate>, arg1: String) {
                    // A chain that the default manager rejects throws CertificateException here.
                    defaultTm.checkServerTrusted(arg0, arg1)
                }

                override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = defaultTm.acceptedIssuers
            })

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, SecureRandom())
            return sslContext
        }
}
