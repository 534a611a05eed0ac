/*
 * Checks that chains containing none of the blocklisted certificates are let through. It wraps
 * each chain as the peer certificates of a TLS 1.3 handshake with no local certificates, and hands
 * that to CertificateBlocklist.isBlocklisted.
 */
package okhttp3.internal.tls

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.TlsVersion

import org.junit.Assert.assertFalse
import org.junit.Test

class CertificateBlocklistTest {

    private fun handshake(chain: List<X509Certificate>) =
        Handshake.get(TlsVersion.TLS_1_3, CipherSuite.TLS_AES_128_GCM_SHA256, chain, emptyList())

    @Test
    fun passesChainsWithoutBlockedCertificates() {
        // The JDK's own trusted roots, none of them blocked.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers
        // single() fails the test unless the factory returns exactly one trust manager. take(5)
        // accepts a store with fewer than five roots.
        val roots = (trustManagers.single() as X509TrustManager).acceptedIssuers.take(5)
        assertFalse(CertificateBlocklist.isBlocklisted(handshake(roots)))
        // An empty peer chain must also not count as blocklisted.
        assertFalse(CertificateBlocklist.isBlocklisted(handshake(emptyList())))
    }
}
