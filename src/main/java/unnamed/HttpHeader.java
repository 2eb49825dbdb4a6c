/*
 * Immutable header pair that SoapHttpClient applies with setRequestProperty after its own default
 * headers.
 */
package unnamed;

public class HttpHeader {
   final String name;
   final String value;

   public HttpHeader(String name, String value) {
      this.name = name;
      this.value = value;
   }
}
