package pl.com.galnolix.pos72db;

/** How a document list filter bounds the creation date. */
public enum DateRangeType {
    Today, Beetwen, LastDay, FromDate
}
