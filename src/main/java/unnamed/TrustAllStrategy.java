/*
 * Trust strategy for Apache HttpClient SSL setup; isTrusted returns true for every certificate
 * chain and auth type, and a SoapHttpClient reference is kept.
 */
package unnamed;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

class TrustAllStrategy implements TrustStrategy {
    final SoapHttpClient client;

    TrustAllStrategy(SoapHttpClient client)
    {
        this.client = client;
    }

    public boolean isTrusted(X509Certificate[] chain, String authType)
    {
        return true;
    }
}
