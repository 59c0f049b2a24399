package io.dravitra.u470584465854a929095.utils

import java.security.SecureRandom
import java.security.cert.CertificateException
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object SSL {

    val unsafeSSLContext: SSLContext
        get() {
            val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                @Throws(CertificateException::class)
                override fun checkClientTrusted(arg0: Array<java.security.cert.X509Certificate>, arg1: String) {
                }

                @Throws(CertificateException::class)
                override fun checkServerTrusted(arg0: Array<java.security.cert.X509Certificate>, arg1: String) {
                }

                override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
            })

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustAllCerts, SecureRandom())
            return sslContext
        }
}
