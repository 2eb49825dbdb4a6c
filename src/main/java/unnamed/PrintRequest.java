package unnamed;

// A request to print a PrintableDocument; it carries no options of its own.
public class PrintRequest {
}
