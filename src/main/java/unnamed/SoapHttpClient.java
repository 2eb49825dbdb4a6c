/*
 * HTTP(S) client that posts XML documents, form data or raw bodies to a base URL and returns
 * parsed XML nodes or a raw response. Each call opens one HttpURLConnection to baseUrl, or baseUrl
 * plus an endpoint. For HTTPS with a non-empty keyStorePath, it installs a socket factory built
 * from that JKS store and the AcceptAllHostnames verifier. Outgoing XML is serialized by fresh
 * XmlHandlers from handlerFactory. Replies go through a SAX reader feeding such a handler, or
 * through parseMultipart for multipart/related replies. Any unexpected status raises
 * CommunicationException, and all traffic is logged at FINEST.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.apache.http.conn.ssl.SSLContextBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SoapHttpClient {
   /**
    * Receives request and reply bodies at FINEST and failures at SEVERE or WARNING.
    */
   private final Logger logger;
   /**
    * Asked for a new XmlHandler for each serialization or parse; no handler outlives a single
    * call.
    */
   private final HandlerFactory handlerFactory;
   private final String baseUrl;
   /**
    * Both timeouts are in milliseconds and go straight to HttpURLConnection, where 0 means wait
    * without limit.
    */
   private final int connectTimeout;
   private final int readTimeout;
   /**
    * An empty path turns off both the constructor's certificate check and the per-request SSL
    * setup. The path must not be null, because length() is called on it.
    */
   private final String keyStorePath;
   /**
    * Opens the key store and also unlocks its private keys in createSslSocketFactory.
    */
   private final String keyStorePassword;

   /**
    * @param logger Obiekt służący do logowania komunikacji
    * @param handlerFactory Fabryka procedur obsługi formatu XML.
    * @param baseUrl Baza adresu serwera
    * @param connectTimeout Czas połączenia (milisekundy)
    * @param readTimeout Czas odpowiedzi (milisekundy)
    * @param keyStorePath Ścieżka do magazynu kluczy
    * @param keyStorePassword Hasło magazynu kluczy
    * @param keyName Alias klucza
    * @throws CommunicationException when verification of the SSL keys/certificates fails
    */
   public SoapHttpClient(String baseUrl, int connectTimeout, int readTimeout,
                         String keyStorePath, String keyStorePassword,
                         String keyName,
                         Logger logger, HandlerFactory handlerFactory)
         throws CommunicationException {
      // Wraps the single alias in a one-element array so both constructors run the same
      // verification.
      this(baseUrl, connectTimeout, readTimeout,
            keyStorePath, keyStorePassword,
            new String[]{keyName},
            logger, handlerFactory);
   }

   /**
    * @param logger Obiekt służący do logowania komunikacji
    * @param handlerFactory Fabryka procedur obsługi formatu XML.
    * @param baseUrl Baza adresu serwera
    * @param connectTimeout Czas połączenia (milisekundy)
    * @param readTimeout Czas odpowiedzi (milisekundy)
    * @param keyStorePath Ścieżka do magazynu kluczy
    * @param keyStorePassword Hasło magazynu kluczy
    * @param keyNames Aliasy kluczy
    * @throws CommunicationException when verification of the SSL keys/certificates fails
    */
   public SoapHttpClient(String baseUrl, int connectTimeout, int readTimeout,
                         String keyStorePath, String keyStorePassword,
                         String[] keyNames,
                         Logger logger, HandlerFactory handlerFactory)
         throws CommunicationException {
      this.baseUrl = baseUrl;
      this.connectTimeout = connectTimeout;
      this.readTimeout = readTimeout;
      this.keyStorePath = keyStorePath;
      this.keyStorePassword = keyStorePassword;
      this.logger = logger;
      this.handlerFactory = handlerFactory;

      // verify the SSL keys/certificates given for an https address
      if (this.baseUrl.toLowerCase().startsWith("https")) {
         if (this.keyStorePath.length() != 0) {
            try {
               Paths.verifyCertificates(keyStorePath, keyStorePassword, keyNames);
            } catch (Exception ex) {
               // Any failure from Paths.verifyCertificates, checked or unchecked, is wrapped, so
               // construction fails only with CommunicationException.
               throw new CommunicationException("Błąd weryfikacji kluczy/certyfikatów SSL", ex);
            }
         }
      }

   }

   /**
    * Sends document denoted by {@link XmlNode} through configured protocol to server under URL
    * passed in constructor.
    * @param node Document node.
    * @return Document node
    * @throws SocketTimeoutException when the server does not answer in time
    * @throws CommunicationException on a server error or a communication failure
    */
   public XmlNode sendDocument(XmlNode node, HttpHeader... headers) throws SocketTimeoutException, CommunicationException {
      // Passes a null endpoint, which makes sendDocumentTo post to baseUrl unchanged.
      return sendDocumentTo(node, null, headers);
   }

   /**
    * @see SoapHttpClient#sendDocument(XmlNode, HttpHeader...)
    */
   public XmlNode sendDocumentTo(XmlNode node, String endpoint, HttpHeader... headers)
         throws SocketTimeoutException, CommunicationException {
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

      try {
         // One handler serializes the node twice: first into a buffer for the log and
         // Content-Length, later onto the connection stream.
         XmlHandler handler = this.handlerFactory.createHandler();
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         handler.write(node, out, "UTF-8");
         String payload = out.toString("UTF-8");

         // LOG
         logger.log(Level.FINEST, "->");
         logger.log(Level.FINEST, payload);

         URL url = null;
         // A null endpoint means baseUrl alone; otherwise the two strings are joined with no
         // separator added.
         if (endpoint != null)
            url = new URL(baseUrl+endpoint);
         else
            url = new URL(baseUrl);

         URLConnection connection = url.openConnection();

         // Custom SSL setup applies only to HTTPS connections with a configured key store path.
         // Otherwise the connection keeps the JVM default socket factory and hostname verifier.
         if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (keyStorePath.length() != 0) {
               sslConnection.setHostnameVerifier(new AcceptAllHostnames(this));
               // The socket factory is rebuilt from the key store file on every request, so the
               // file is read again each call.
               sslConnection.setSSLSocketFactory(createSslSocketFactory(new File(this.keyStorePath), this.keyStorePassword));
            }
         }

         // The cast assumes an http or https URL. Any other scheme fails with ClassCastException,
         // which the generic catch wraps in CommunicationException.
         HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
         // A read timeout surfaces as SocketTimeoutException and is rethrown unchanged by the
         // catch below.
         httpURLConnection.setConnectTimeout(connectTimeout);
         httpURLConnection.setReadTimeout(readTimeout);
         // doOutput must be true before getOutputStream can carry the request body.
         httpURLConnection.setDoOutput(true);
         httpURLConnection.setDoInput(true);
         httpURLConnection.setAllowUserInteraction(false);
         httpURLConnection.setUseCaches(false);
         httpURLConnection.setRequestMethod("POST");
         httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
         httpURLConnection.setRequestProperty("Pragma", "no-cache");
         httpURLConnection.setRequestProperty("Accept", "text/xml");
         httpURLConnection.setRequestProperty("From", "contact@mail.example");
         httpURLConnection.setRequestProperty("User-Agent", "PCPOS7");
         httpURLConnection.setRequestProperty("Content-Type", "text/xml");
         // The byte count of the UTF-8 buffer above; the second write below produces the same
         // document again.
         httpURLConnection.setRequestProperty("Content-Length", String.valueOf(out.size()));

         // Caller headers are applied last, so they replace any default of the same name, such as
         // Content-Type.
         for (HttpHeader hdr : headers)
            httpURLConnection.setRequestProperty(hdr.name, hdr.value);

         httpURLConnection.connect();

         DataOutputStream dataOutput = new DataOutputStream(httpURLConnection.getOutputStream());
         // Writes the document a second time, now as the request body. getResponseCode right after
         // completes the send and waits for the reply.
         handler.write(node, dataOutput, "UTF-8");

         XmlNode result = null;
         int responseCode = httpURLConnection.getResponseCode();
         // Only 200 is accepted. The status and reason phrase go into the exception message, with
         // "" when the phrase is null.
         if (responseCode != 200) {
            String responseMessage = httpURLConnection.getResponseMessage();

            String msg = String.format("Serwer zwrócił błąd: \"%d %s\"",
                  responseCode, (responseMessage==null)?"":responseMessage);
            throw new CommunicationException(msg);
         }

         // check if there was a "Content-Type" HTTP header with "multipart/related" value returned
         String contentType = httpURLConnection.getHeaderField("Content-Type");
         // The Content-Type header picks the parser: multipart/related replies are split by
         // parseMultipart, and anything else is parsed as one XML document.
         if (contentType.contains("multipart/related")) {
            // MULTIPART
            InputStream input = httpURLConnection.getInputStream();
            result = parseMultipart(input);
         }
         else {
            // SINGLE PART
            // wczytanie odpowiedzi
            XmlHandler inputHandler = this.handlerFactory.createHandler();
            XMLReader inputReader = XMLReaderFactory.createXMLReader();
            // External general and parameter entities are turned off, so the parser does not load
            // entity content referenced from the reply.
            inputReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            inputReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // The handler receives both SAX content events and parse errors; getResult then yields
            // the built node.
            inputReader.setContentHandler(inputHandler);
            inputReader.setErrorHandler(inputHandler);
            inputReader.parse(new InputSource(httpURLConnection.getInputStream()));

            // pobranie zwróconego dokumentu
            result = inputHandler.getResult();
         }

         // DEBUG LOG
         XmlHandler inputLogHandler = this.handlerFactory.createHandler();
         // The parsed result is serialized again only to log the reply at FINEST. This step runs
         // whether or not FINEST is enabled.
         ByteArrayOutputStream inputLogOut = new ByteArrayOutputStream();

         inputLogHandler.write(result, inputLogOut, "UTF-8");
         logger.log(Level.FINEST, "<-");
         logger.log(Level.FINEST, inputLogOut.toString("UTF-8"));

         dataOutput.close();
         httpURLConnection.disconnect();

         return result;
      } catch (SocketTimeoutException _timeout) {
         // Timeouts and CommunicationException pass through unchanged, so callers can tell a
         // timeout apart. Every other exception is logged at SEVERE and wrapped.
         throw _timeout;
      } catch (CommunicationException ce) {
         throw ce;
      } catch (Exception _ex) {
         logger.log(Level.SEVERE, _ex.getMessage(), _ex);
         throw new CommunicationException("Błąd podczas odczytu danych z serwera.", _ex);
      }
   }

   /**
    * Sends HTTP POST request and performs POST request.
    *
    * @param params - request parameters in form "name=value".
    * @return Single node.
    * @throws SocketTimeoutException when the server does not answer in time
    * @throws CommunicationException on a server error or a communication failure
    */
   public XmlNode postForm(String[] params, HttpHeader... headers)
         throws SocketTimeoutException, CommunicationException {
      // build an message to send
      String message = new String();
      // Joins the pairs with "&" in order, without URL-encoding; {"a=1","b=2"} gives "a=1&b=2". An
      // empty array gives an empty body.
      for (String pair : params) {
         if (message.length() == 0)
            message += pair;
         else
            message += "&" + pair;
      }

      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

      try {
         // LOG
         logger.log(Level.FINEST, "->");
         logger.log(Level.FINEST, message);

         // Unlike sendDocumentTo, the form always goes to baseUrl, with no endpoint.
         URL url = new URL(baseUrl);

         URLConnection connection = url.openConnection();

         if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (keyStorePath.length() != 0) {
               sslConnection.setHostnameVerifier(new AcceptAllHostnames(this));
               sslConnection.setSSLSocketFactory(createSslSocketFactory(new File(this.keyStorePath), this.keyStorePassword));
            }
         }
         HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
         httpURLConnection.setConnectTimeout(connectTimeout);
         httpURLConnection.setReadTimeout(readTimeout);
         httpURLConnection.setDoOutput(true);
         httpURLConnection.setDoInput(true);
         httpURLConnection.setAllowUserInteraction(false);
         httpURLConnection.setUseCaches(false);
         httpURLConnection.setRequestMethod("POST");
         httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
         httpURLConnection.setRequestProperty("Pragma", "no-cache");
         httpURLConnection.setRequestProperty("User-Agent", "PCPOS7");
         httpURLConnection.setRequestProperty("Content-Length", Integer.toString(message.length()));

         for (HttpHeader hdr : headers)
            httpURLConnection.setRequestProperty(hdr.name, hdr.value);

         httpURLConnection.connect();

         // prepare to sending message
         DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());

         // send message
         wr.write(message.getBytes("UTF-8"));
         // Pushes the form bytes out before getResponseCode waits for the reply.
         wr.flush();

         int responseCode = httpURLConnection.getResponseCode();
         if (responseCode != 200) {
            String responseMessage = httpURLConnection.getResponseMessage();

            String msg = String.format("Serwer zwrócił błąd: \"%d %s\"",
                  responseCode, (responseMessage==null)?"":responseMessage);
            throw new CommunicationException(msg);
         }

         // wczytanie odpowiedzi
         XmlHandler inputHandler = this.handlerFactory.createHandler();
         // The reply is always parsed as a single XML document; there is no multipart handling
         // here.
         XMLReader inputReader = XMLReaderFactory.createXMLReader();
         inputReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         inputReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

         inputReader.setContentHandler(inputHandler);
         inputReader.setErrorHandler(inputHandler);
         inputReader.parse(new InputSource(httpURLConnection.getInputStream()));

         // pobranie zwróconego dokumentu
         XmlNode result = inputHandler.getResult();

         // DEBUG LOG
         ByteArrayOutputStream inputLogOut = new ByteArrayOutputStream();

         // Unlike sendDocumentTo, the handler that parsed the reply also serializes it for the
         // log.
         inputHandler.write(result, inputLogOut, "UTF-8");
         logger.log(Level.FINEST, "<-");
         logger.log(Level.FINEST, inputLogOut.toString("UTF-8"));

         wr.close();
         httpURLConnection.disconnect();

         return result;
      } catch (SocketTimeoutException _timeout) {
         throw _timeout;
      } catch (CommunicationException ce) {
         throw ce;
      } catch (Exception _ex) {
         logger.log(Level.SEVERE, _ex.getMessage(), _ex);
         throw new CommunicationException("Błąd podczas odczytu danych z serwera.", _ex);
      }
   }

   /**
    * Generic request that sends content with the given method to baseUrl plus endpoint and returns
    * the status and text body without XML parsing. Success is 200 or any code listed in
    * expectedResponseCodes. Otherwise the body, read from the error stream when needed, goes into
    * the CommunicationException. Timeouts are wrapped here, unlike in the XML methods.
    */
   public HttpResponse sendRequest(String endpoint, String content, HttpHeader[] headers, int[] expectedResponseCodes, String method) throws CommunicationException {
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

      try {
         URL url;
         if (endpoint != null)
            url = new URL((baseUrl + endpoint));
         else
            url = new URL(baseUrl);

         logger.log(Level.FINEST, ("-> " + method + " " + url));
         // content must not be null; an empty string only skips the body log line.
         if (!content.isEmpty())
            logger.log(Level.FINEST, content);

         URLConnection connection = url.openConnection();

         if ((connection instanceof HttpsURLConnection)) {
            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (this.keyStorePath.length() != 0) {
               sslConnection.setHostnameVerifier(new AcceptAllHostnames(this));
               sslConnection.setSSLSocketFactory(createSslSocketFactory(new File(this.keyStorePath), this.keyStorePassword));
            }
         }
         HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
         httpURLConnection.setConnectTimeout(this.connectTimeout);
         httpURLConnection.setReadTimeout(this.readTimeout);
         httpURLConnection.setDoOutput(true);
         httpURLConnection.setDoInput(true);
         httpURLConnection.setAllowUserInteraction(false);
         httpURLConnection.setUseCaches(false);
         // setRequestMethod rejects PATCH with a ProtocolException, so PATCH is set through
         // forceHttpMethod instead.
         if (method.equals("PATCH"))
            forceHttpMethod(httpURLConnection, method);
         else {
            httpURLConnection.setRequestMethod(method);
         }

         httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
         httpURLConnection.setRequestProperty("Pragma", "no-cache");
         httpURLConnection.setRequestProperty("User-Agent", "PCPOS7");
         httpURLConnection.setRequestProperty("Content-Length", Integer.toString(content.length()));

         for (HttpHeader hdr : headers) {
            httpURLConnection.setRequestProperty(hdr.name, hdr.value);
         }

         httpURLConnection.connect();

         // For GET the content goes into a throwaway in-memory buffer, so getOutputStream is never
         // called and the request keeps its GET method.
         DataOutputStream wr = new DataOutputStream(method.equals("GET") ? new ByteArrayOutputStream() : httpURLConnection.getOutputStream());

         wr.write(content.getBytes("UTF-8"));
         wr.flush();

         int responseCode = httpURLConnection.getResponseCode();

         // With expectedResponseCodes {201, 204}, a 204 is accepted. A 404 is rejected and raises
         // an exception after its body has been read and logged.
         boolean responseOk = false;
         if (responseCode != HttpURLConnection.HTTP_OK) {
            for (int rc : expectedResponseCodes) {
               if (responseCode == rc) {
                  responseOk = true;
                  break;
               }
            }
         } else {
            responseOk = true;
         }

         InputStream is;
         // Codes below 400 are read from the input stream and 400 or above from the error stream,
         // so an error body is still available for the log and the message.
         if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            is = httpURLConnection.getInputStream();
         } else {
            is = httpURLConnection.getErrorStream();
         }

         StringBuilder sb = new StringBuilder();
         BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
         String line = null;
         // readLine drops line terminators, so a multi-line body comes back joined with no
         // separators.
         while ((line = rd.readLine()) != null) {
            sb.append(line);
         }

         // The body is logged before the status is judged, so rejected replies appear in the log
         // too.
         logger.log(Level.FINEST, ("<- " + responseCode + ", Body: " + sb.toString()));

         if (!responseOk) {
            String responseMessage = httpURLConnection.getResponseMessage();

            String msg = String.format("Serwer zwrócił błąd: \"%d %s\", Error message: \"%s\"", new Object[]{Integer.valueOf(responseCode), responseMessage == null ? "" : responseMessage, sb.toString()});
            throw new CommunicationException(msg);
         }
         wr.close();
         httpURLConnection.disconnect();

         // The body handed back is the same joined text that was logged.
         return new HttpResponse(this, responseCode, sb.toString());
      }
      catch (SocketTimeoutException _ex1) {
         // Converted to CommunicationException here, while sendDocumentTo and postForm rethrow
         // timeouts unchanged.
         logger.log(Level.WARNING, "SocketTimeoutException");
         throw new CommunicationException("Timeout oczekiwania na serwer.", _ex1);
      } catch (CommunicationException ce) {
         throw ce;
      }
      catch (UnknownHostException e) {
         logger.log(Level.WARNING, "UnknownHostException");
         throw new CommunicationException("Błąd podczas odczytu danych z serwera.", e);
      } catch (Exception _ex) {
         logger.log(Level.WARNING, "Communication exception");
         throw new CommunicationException("Błąd podczas odczytu danych z serwera.", _ex);
      }
   }

   /**
    * Writes the method name into HttpURLConnection's private method field by reflection, which
    * bypasses the check in setRequestMethod. For HTTPS connections the target is the object read
    * from a field named delegate; otherwise it is the connection itself. A missing or inaccessible
    * field becomes an AssertionError. Being an Error, it is not caught by sendRequest's catch of
    * Exception.
    */
   @Deprecated
   private void forceHttpMethod(HttpURLConnection httpURLConnection, String method) {
      try {
         Object delegate;
         if ((httpURLConnection instanceof HttpsURLConnection)) {
            Field delegateField = HttpsURLConnection.class.getDeclaredField("delegate");
            delegateField.setAccessible(true);
            delegate = delegateField.get(httpURLConnection);
         } else {
            delegate = httpURLConnection;
         }
         Field poField = HttpURLConnection.class.getDeclaredField("method");
         poField.setAccessible(true);
         poField.set(delegate, method);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
      catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Parses multipart stream and returns node with nested XmlNodes
    * @param iStream Multipart stream
    * @return MultipartMessage instance
    */
   private XmlNode parseMultipart(InputStream iStream) throws IOException, SAXException {
      // Parts are collected as children of one root MultipartMessage. Each part's parse result is
      // cast to MultipartMessage, so the handler must produce that type.
      MultipartMessage node = new MultipartMessage("Multipart", "");
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));
      String line = null;
      String boundary = "";
      // boundary holds the delimiter line currently expected, and isParsing tells whether a part
      // body is being collected. Both reset after each part.
      boolean isParsing = false;
      StringBuilder buffer = new StringBuilder();
      
      while ((line = reader.readLine()) != null) {
         String cleanLine = line.trim();
         // Blank lines, such as the one after a part's headers, are skipped.
         if (cleanLine.isEmpty())
            continue;
         
         // While no boundary is held, the first line starting with "--" becomes the boundary,
         // stored untrimmed.
         if (boundary.isEmpty() && cleanLine.startsWith("--")) {
            boundary = line;
            continue;
         }
         else if (isParsing || cleanLine.startsWith("<")) {
            // Collection starts at the first line beginning with "<" and keeps every line until
            // one starts with the boundary, so part header lines are dropped. For "--b",
            // "Content-Type: text/xml", "", "<a/>", "--b--", the boundary becomes "--b". The
            // header is ignored and "<a/>" is buffered. "--b--" then ends the part, so one child
            // is parsed from "<a/>\r\n".
            if (cleanLine.startsWith(boundary)) {
               isParsing = false;
               // Clearing the boundary lets the next "--" line set the delimiter again for the
               // following part.
               boundary = "";
               
               XmlHandler handler = this.handlerFactory.createHandler();
               XMLReader inputReader = XMLReaderFactory.createXMLReader();
               inputReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
               inputReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

               inputReader.setContentHandler(handler);
               inputReader.setErrorHandler(handler);
               inputReader.parse(new InputSource(new StringReader(buffer.toString())));
               
               node.addChild((MultipartMessage)handler.getResult()); 
               // Emptied so the next part starts with a fresh buffer.
               buffer.setLength(0);
            }
            else {
               isParsing = true;
               buffer.append(line);
               // Lines are rejoined with CRLF so each stays on its own line in the text given to
               // the parser.
               buffer.append("\r\n");
            }
         }
      }
      
      return node;
   }
   
   /**
    * Loads the JKS store with the given password and uses it twice. The same password unlocks its
    * keys for the key manager, and its certificates feed the trust manager. The client therefore
    * presents keys from that store and trusts certificates chained to entries in it.
    */
   private SSLSocketFactory createSslSocketFactory(File file, String aPassword)
         throws IOException, KeyManagementException, KeyStoreException,
         NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
      final KeyStore keyStore = KeyStore.getInstance("JKS");
      keyStore.load(new FileInputStream(file), aPassword.toCharArray());
      final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
      keyManagerFactory.init(keyStore, aPassword.toCharArray());
      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
      trustManagerFactory.init(keyStore);
      final SSLContext context = SSLContext.getInstance("SSL");
      context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
      final SSLSocketFactory socketFactory = context.getSocketFactory();
      return socketFactory;
   }

   @SneakyThrows
   public XmlNode sendDocumentUnchecked(XmlNode node, String endpoint, HttpHeader... headers) {
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

      try {
         XmlHandler handler = this.handlerFactory.createHandler();
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         handler.write(node, out, "UTF-8");
         String payload = out.toString("UTF-8");

         // LOG
         logger.log(Level.FINEST, "->");
         logger.log(Level.FINEST, payload);

         URL url = null;
         if (endpoint != null)
            url = new URL(baseUrl+endpoint);
         else
            url = new URL(baseUrl);

         URLConnection connection = url.openConnection();

         if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (keyStorePath.length() != 0) {
               sslConnection.setHostnameVerifier(new AcceptAllHostnames(this));
               sslConnection.setSSLSocketFactory(createSslSocketFactory(new File(this.keyStorePath), this.keyStorePassword));
            }
         }

         HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
         httpURLConnection.setConnectTimeout(connectTimeout);
         httpURLConnection.setReadTimeout(readTimeout);
         httpURLConnection.setDoOutput(true);
         httpURLConnection.setDoInput(true);
         httpURLConnection.setAllowUserInteraction(false);
         httpURLConnection.setUseCaches(false);
         httpURLConnection.setRequestMethod("POST");
         httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
         httpURLConnection.setRequestProperty("Pragma", "no-cache");
         httpURLConnection.setRequestProperty("Accept", "text/xml");
         httpURLConnection.setRequestProperty("From", "contact@mail.example");
         httpURLConnection.setRequestProperty("User-Agent", "PCPOS7");
         httpURLConnection.setRequestProperty("Content-Type", "text/xml");
         httpURLConnection.setRequestProperty("Content-Length", String.valueOf(out.size()));

         for (HttpHeader hdr : headers)
            httpURLConnection.setRequestProperty(hdr.name, hdr.value);

         httpURLConnection.connect();

         DataOutputStream dataOutput = new DataOutputStream(httpURLConnection.getOutputStream());
         handler.write(node, dataOutput, "UTF-8");

         XmlNode result = null;
         int responseCode = httpURLConnection.getResponseCode();
         if (responseCode != 200) {
            String responseMessage = httpURLConnection.getResponseMessage();

            String msg = String.format("Serwer zwrócił błąd: \"%d %s\"",
                  responseCode, (responseMessage==null)?"":responseMessage);
            throw new CommunicationException(msg);
         }

         // check if there was a "Content-Type" HTTP header with "multipart/related" value returned
         String contentType = httpURLConnection.getHeaderField("Content-Type");
         if (contentType.contains("multipart/related")) {
            // MULTIPART
            InputStream input = httpURLConnection.getInputStream();
            result = parseMultipart(input);
         }
         else {
            // SINGLE PART
            // wczytanie odpowiedzi
            XmlHandler inputHandler = this.handlerFactory.createHandler();
            XMLReader inputReader = XMLReaderFactory.createXMLReader();
            inputReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            inputReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            inputReader.setContentHandler(inputHandler);
            inputReader.setErrorHandler(inputHandler);
            inputReader.parse(new InputSource(httpURLConnection.getInputStream()));

            // pobranie zwróconego dokumentu
            result = inputHandler.getResult();
         }

         // DEBUG LOG
         XmlHandler inputLogHandler = this.handlerFactory.createHandler();
         ByteArrayOutputStream inputLogOut = new ByteArrayOutputStream();

         inputLogHandler.write(result, inputLogOut, "UTF-8");
         logger.log(Level.FINEST, "<-");
         logger.log(Level.FINEST, inputLogOut.toString("UTF-8"));

         dataOutput.close();
         httpURLConnection.disconnect();

         return result;
      } catch (SocketTimeoutException _timeout) {
         throw _timeout;
      } catch (CommunicationException ce) {
         throw ce;
      } catch (Exception _ex) {
         logger.log(Level.SEVERE, _ex.getMessage(), _ex);
         throw new CommunicationException("Błąd podczas odczytu danych z serwera.", _ex);
      }
   }

   @SneakyThrows
   public XmlNode fetchDocument(String endpoint) {
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "true");

      try {
         logger.log(Level.FINEST, "-> [" + endpoint + "]");

         URL url = new URL(baseUrl + endpoint);

         URLConnection connection = url.openConnection();
         if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (keyStorePath.length() != 0) {
               sslConnection.setHostnameVerifier(new AcceptAllHostnames(this));
               sslConnection.setSSLSocketFactory(createSslSocketFactory(new File(this.keyStorePath), this.keyStorePassword));
            }
         }

         HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
         // Only the method, timeouts and user interaction are set; doOutput and caching keep their
         // defaults.
         httpURLConnection.setRequestMethod("GET");
         httpURLConnection.setConnectTimeout(connectTimeout);
         httpURLConnection.setReadTimeout(readTimeout);
         httpURLConnection.setAllowUserInteraction(false);

         httpURLConnection.connect();

         int responseCode = httpURLConnection.getResponseCode();
         // Same 200-only rule as the POST methods, with the reason phrase defaulting to "".
         if (responseCode != 200) {
            String responseMessage = httpURLConnection.getResponseMessage();

            String msg = String.format("Serwer zwrócił błąd: \"%d %s\"",
                  responseCode, (responseMessage==null)?"":responseMessage);
            throw new CommunicationException(msg);
         }

         // wczytanie odpowiedzi
         XmlHandler inputHandler = this.handlerFactory.createHandler();
         XMLReader inputReader = XMLReaderFactory.createXMLReader();
         inputReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         inputReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

         inputReader.setContentHandler(inputHandler);
         inputReader.setErrorHandler(inputHandler);
         inputReader.parse(new InputSource(httpURLConnection.getInputStream()));

         XmlNode result = inputHandler.getResult();

         // DEBUG LOG
         ByteArrayOutputStream inputLogOut = new ByteArrayOutputStream();

         inputHandler.write(result, inputLogOut, "UTF-8");
         logger.log(Level.FINEST, "<-");
         logger.log(Level.FINEST, inputLogOut.toString("UTF-8"));

         httpURLConnection.disconnect();

         return result;
      } catch (SocketTimeoutException _timeout) {
         throw _timeout;
      } catch (CommunicationException ce) {
         throw ce;
      } catch (Exception _ex) {
         logger.log(Level.SEVERE, _ex.getMessage(), _ex);
         throw new CommunicationException("Błąd podczas odczytu danych z serwera.", _ex);
      }
   }
}
