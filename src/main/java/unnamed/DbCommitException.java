package unnamed;

public class DbCommitException extends DbException {

    public DbCommitException(String message) {
        super(message);
    }

    public DbCommitException(String message, Throwable cause) {
        super(message, cause);
    }
}
