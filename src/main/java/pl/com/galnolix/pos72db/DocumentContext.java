package pl.com.galnolix.pos72db;

import unnamed.DatePeriod;

/**
 * An outside source of document counters (set with DbLibDocument.setDocumentContext); when set it
 * replaces the PosDocCounter table in numbering documents.
 */
public interface DocumentContext {

    /** Takes the next counter of the document type, sub-type and period (inc: as the callers pass it, not used). */
    int nextCounter(DocumentFormulaType type, int subType, DatePeriod period, boolean inc) throws Exception;

    /** The counter the next document would get, without taking it. */
    int peekCounter(DocumentFormulaType type, int subType, DatePeriod period) throws Exception;
}
