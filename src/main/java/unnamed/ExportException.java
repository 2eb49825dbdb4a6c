/*
 * Checked exception tagged with an ExportErrorType, which the buffer thread switches on to retry,
 * discard or stop a pass.
 */
package unnamed;

public class ExportException extends Exception {

    private final ExportErrorType type;


    public ExportException(ExportErrorType type){
        // The message embeds the constant name, for example ueRetry.
        super(String.format("B\u0142\u0105d typu %s podczas eksportu", type.toString() ));
        this.type = type;
    }


    public ExportException(ExportErrorType type, Throwable reason){
        super(String.format("B\u0142\u0105d typu %s podczas eksportu", type.toString() ), reason );
        this.type = type;
    }


    ExportErrorType getType(){
        return type;
    }
}
