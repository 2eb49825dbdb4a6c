/*
 * Keeps its collaborators as protected finals for subclasses, plus one mutable flag. A selection
 * flows from onSelected through getDocumentId to the actions listener. A row without DocId gives
 * the factory's null identifier object, so the listener still receives an identifier.
 */
package unnamed;

/**
 * Ties a list window to its loader, worker, summary panel and actions: the actions hear of each
 * selected document; with auto refresh the list reloads after every button action.
 */
public class DocumentController {

    protected final DocumentLoader loader;
    protected final DocumentWorker worker;
    protected final BaseSummaryDialog summary;
    protected final ItemChangeListener actions;
    protected final IdentifierFactory identifiers;
    /**
     * False until setAutoRefresh(true); this class only stores and reports it.
     */
    private boolean autoRefresh;

    public DocumentController(DocumentLoader loader, DocumentWorker worker, BaseSummaryDialog summary, ItemChangeListener actions, IdentifierFactory identifiers) {
        this.loader = loader;
        this.worker = worker;
        this.summary = summary;
        this.actions = actions;
        this.identifiers = identifiers;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public BaseSummaryDialog getSummary() {
        return summary;
    }

    // the row's document id (DocId), or the null identifier when it has none
    public ProductRef2 getDocumentId(DataRecord row) {
        return row.hasValue("DocId") ? row.getRef("DocId") : identifiers.createNullIdentifier();
    }

    /**
     * Called for each selection; the actions see only the document id, not the row itself.
     */
    public void onSelected(DataRecord row) {
        actions.onItemChanged(getDocumentId(row));
    }
}
