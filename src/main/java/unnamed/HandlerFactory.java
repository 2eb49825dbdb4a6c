/*
 * Implementations decide which XmlHandler each createHandler call returns.
 */
package unnamed;

// Creates the SAX handler that reads and writes XML documents.
public interface HandlerFactory {
    XmlHandler createHandler();
}
