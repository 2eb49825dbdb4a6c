/*
 * Stores the DataRequest template and DataService session given to its constructor; the lines
 * array starts as null.
 */
package unnamed;

class DocumentHolderPlain implements DocumentHolder {

    private String lines[] = null;
    private DataRequest template = null;
    private DataService session;

    DocumentHolderPlain(DataRequest template, DataService session) {
        this.template = template;
        this.session = session;
    }

}
