/*
 * Hostname verifier that SoapHttpClient attaches to HTTPS connections when a key store path is
 * set; verify returns true for every host and session.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostnames implements HostnameVerifier {
   final SoapHttpClient client;

   AcceptAllHostnames(SoapHttpClient client)
   {
      this.client = client;
   }

   @Override
   public boolean verify(String hostname, SSLSession sslsession)
   {
      return true;
   }
}
