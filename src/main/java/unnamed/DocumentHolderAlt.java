/*
 * Stores the DataRequest template and DataService session passed to its constructor; lines starts
 * as null.
 */
package unnamed;

class DocumentHolderAlt implements DocumentHolder {

    private String lines[] = null;
    private DataRequest template = null;
    private boolean printed;
    private DataService session;

    DocumentHolderAlt(DataRequest template, DataService session) {
        this.template = template;
        this.printed = printed;
        this.session = session;
    }

}
