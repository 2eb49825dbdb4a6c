package unnamed;

/**
 * Data of a list (e.g. an operator) could not be read.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
