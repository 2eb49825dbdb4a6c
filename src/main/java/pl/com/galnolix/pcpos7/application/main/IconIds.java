/*
 * Holds the string keys under which the document list windows find their button icons.
 */
package pl.com.galnolix.pcpos7.application.main;

// Names of the button icons of the document list windows.
public class IconIds {

    public static final String documentIcon = "document";
    public static final String refundIcon = "refund";
    public static final String reprintIcon = "reprint";
}
