package unnamed;

public class ReceiptException2 extends Exception {

    public ReceiptException2(String message) {
        super(message);
    }

    public ReceiptException2(String message, Throwable cause) {
        super(message, cause);
    }

    public ReceiptException2(ReceiptError error) {
        super(String.valueOf(error));
    }
}
