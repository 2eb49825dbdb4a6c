/*
 * Result of SoapHttpClient.sendRequest: the status code, plus the body read as UTF-8 lines joined
 * without line breaks.
 */
package unnamed;

public class HttpResponse {
   public final String body;
   public final int statusCode;
   final SoapHttpClient client;

   HttpResponse(SoapHttpClient client, int statusCode, String body) {
      this.client = client;
      this.statusCode = statusCode;
      this.body = body;
   }
}
