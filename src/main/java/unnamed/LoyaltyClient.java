/*
 * Calls a loyalty SOAP service over HTTP with three operations: award points, correct points and
 * read card details. Each public method builds an envelope with buildSoapEnvelope, adds one
 * element per argument and posts it through sendSoapRequest. The extracted data node is then
 * handed to a result class that parses it. A server-reported error and transport failures both
 * reach the caller as LoyaltyException. The one SoapHttpClient is created in the constructor and
 * shared by all calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;

class LoyaltyClient {
    private final SoapHttpClient soapClient;

    LoyaltyClient(String url, int connectTimeout, int readTimeout,
                  String certificatePath, String certificatePass, String sslKeyStoreType, Logger logger) throws LoyaltyException {
        try {
            soapClient = new SoapHttpClient(url, connectTimeout,
                    readTimeout, certificatePath,
                    certificatePass, sslKeyStoreType, logger, new DefaultHandlerFactory());
        } catch (CommunicationException e) {
            throw new LoyaltyException("Lojalność Polskie ePłatności: błąd uruchomienia klienta komunikacyjnego", e);
        }
    }

    AwardPointsResult awardPoints(String strTID, String strCardNb, DatePeriod dtLocalDateTime,
                                  Amount decAmount2, Amount decAmount, int iManualPoints, int iCasheerId, String strReceiptNb, ProductItem[] strReceiptProducts) throws LoyaltyException {
        // The terminal id must have exactly 8 characters and the cashier number must be from 0 to
        // 9999 inclusive. Both checks run before any request is built, so a bad value never
        // reaches the server. A null strTID throws NullPointerException here.
        if (strTID.length() != 8) {
            throw new LoyaltyException("TID musi mieć dokładnie 8 znaków");
        }
        if (iCasheerId < 0 || iCasheerId > 9999) {
            throw new LoyaltyException("Numer kasjera musi być z zakresu 0-9999");
        }

        // buildSoapEnvelope returns the innermost method element, so each addElement below adds a
        // parameter inside the call and not at the envelope root.
        MultipartMessage sr = buildSoapEnvelope("AwardPoints");
        sr.addElement("strTID", strTID);
        sr.addElement("strCardNb", strCardNb);
        sr.addElement("dtLocalDateTime", formatDateTime(dtLocalDateTime));
        sr.addElement("decAmount", decAmount.format("0.00"));
        sr.addElement("decAmount2", decAmount2.format("0.00"));
        sr.addElement("iManualPoints", String.valueOf(iManualPoints));
        sr.addElement("iCasheerId", String.valueOf(iCasheerId));
        sr.addElement("strReceiptNb", strReceiptNb);
        sr.addElement("strReceiptProducts", buildProductsXml(strReceiptProducts));

        XmlNode data = sendSoapRequest(sr, "AwardPoints");

        return new AwardPointsResult(this, data);
    }

    CorrectPointsResult correctPoints(String strTID, DatePeriod dtLocalDateTime, Amount decAmount,
                                      int iCasheerId, String strReceiptNb) throws LoyaltyException {
        if (strTID.length() != 8) {
            throw new LoyaltyException("TID musi mieć dokładnie 8 znaków");
        }
        if (iCasheerId < 0 || iCasheerId > 9999) {
            throw new LoyaltyException("Numer kasjera musi być z zakresu 0-9999");
        }

        MultipartMessage sr = buildSoapEnvelope("CorrectPoints");
        sr.addElement("strTID", strTID);
        sr.addElement("dtLocalDateTime", formatDateTime(dtLocalDateTime));
        sr.addElement("decAmount", decAmount.format("0.00"));
        sr.addElement("iCasheerId", String.valueOf(iCasheerId));
        sr.addElement("strReceiptNb", strReceiptNb);

        XmlNode data = sendSoapRequest(sr, "CorrectPoints");

        return new CorrectPointsResult(this, data);
    }

    CardDetails getCardDetails(String strTID, String strCardNb) throws LoyaltyException {
        MultipartMessage sr = buildSoapEnvelope("GetCardDetails");
        sr.addElement("strTID", strTID);
        sr.addElement("strCardNb", strCardNb);

        XmlNode data = sendSoapRequest(sr, "GetCardDetails");

        return new CardDetails(this, data);
    }

    /**
     * Sends the whole envelope: findRootNode walks up from the method element that
     * buildSoapEnvelope returned. The SOAPAction header names the command. Timeouts and
     * communication errors are rewrapped with their message and cause, and
     * LoyaltyException.getKind later classifies them by that cause.
     */
    private XmlNode sendSoapRequest(MultipartMessage sr, String command) throws LoyaltyException {
        try {
            XmlNode resp = soapClient.sendDocument(findRootNode(sr),
                            buildSoapActionHeader(command),
                            new HttpHeader("Content-Encoding", "identity")
            );
            return extractResponseData(resp, command);
        } catch (SocketTimeoutException sto) {
            throw new LoyaltyException(sto.getMessage(), sto);
        } catch (CommunicationException e) {
            throw new LoyaltyException(e.getMessage(), e);
        }
    }

    /**
     * Serializes the products as a UTF-8 XML document whose root wraps one products element
     * holding each item's toXml node. An empty array gives a products element with no children.
     * Any exception, including the one a null list causes, becomes a LoyaltyException.
     */
    private String buildProductsXml(ProductItem[] list) throws LoyaltyException {
        try {
            MultipartMessage root = new MultipartMessage("root", "");
            MultipartMessage n = root.addElement("products", "");
            for (ProductItem p : list) {
                n.addChild(p.toXml());
            }
            XmlDocument doc = new XmlDocument();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            doc.write(root, stream, "UTF-8");
            return stream.toString("UTF-8");
        } catch (Exception e) {
            throw new LoyaltyException("Błąd podczas tworzenia listy towarów do wysłania do serwera Polskie ePłatności", e);
        }
    }

    private String formatDateTime(DatePeriod src) {
        // Writes local date and time to the second, with a literal T between them and no zone.
        return src.format("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Expects the reply path Body, then <command>Response, then <command>Result, then root; for
     * AwardPoints the middle names are AwardPointsResponse and AwardPointsResult. When
     * status/error reads as true under Boolean.valueOf (case ignored), the server's code and
     * message are thrown, and an unparsable error_code becomes -1. A missing element gives a
     * generic structure error.
     */
    private XmlNode extractResponseData(XmlNode resp, String command) throws LoyaltyException {
        try {
            XmlNode r = resp.getChild("Body", command + "Response", command + "Result", "root");
            XmlNode status = r.getChild("status");
            if (Boolean.valueOf(status.getChildText("error"))) {
                int code = Paths.parseInt(status.getChildText("error_code"), -1);
                String msg = status.getChildText("error_message");
                throw new LoyaltyException(code, msg);
            }
            return r.getChild("data");
        } catch (NoSuchFieldException e) {
            throw new LoyaltyException("Nieprawidłowa struktura odpowiedzi serwera");
        }
    }

    private XmlNode findRootNode(MultipartMessage multipartMessage) {
        XmlNode node = multipartMessage;
        do {
            if (node.getParent() == null) {
                return node;
            }
            node = node.getParent();
        } while (true);
    }

    /**
     * Builds soap:Envelope with the xsi, xsd and soap prefixes, then soap:Body, then the method
     * element in the service's default namespace. It returns that method element, not the
     * envelope.
     */
    private MultipartMessage buildSoapEnvelope(String methodName) {
        MultipartMessage env = new MultipartMessage("soap:Envelope", "");
        env.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        env.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        env.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

        MultipartMessage body = env.addElement("soap:Body", "");
        MultipartMessage call = body.addElement(methodName, "");
        call.setAttribute("xmlns", "http://lojalnosc.pep.pl/");

        return call;
    }

    private HttpHeader buildSoapActionHeader(String command) {
        // The header value is the service namespace followed by the command, with double quotes as
        // part of the value.
        String val = String.format("\"http://lojalnosc.pep.pl/%s\"", command);
        return new HttpHeader("SOAPAction", val);
    }
}
