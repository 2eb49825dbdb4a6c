/*
 * Stores the DataRequest template and DataService session from its constructor; lines starts as
 * null and printed as false.
 */
package unnamed;

class DocumentHolderWithState implements DocumentHolder {

    private String lines[] = null;
    private DataRequest template = null;
    private boolean printed;
    private DataService session;

    DocumentHolderWithState(DataRequest template, DataService session) {
        this.template = template;
        this.printed = printed;
        this.session = session;
    }

}
