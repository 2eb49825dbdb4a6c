/*
 * Factory that returns a new XmlHandler on every call.
 */
package unnamed;

public class DefaultHandlerFactory implements HandlerFactory {

    public XmlHandler createHandler() {
        return new XmlHandler();
    }
}
