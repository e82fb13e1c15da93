package com.syvira.model;

/**
 * <h2>Export entry</h2>
 * <p>Records an export together with an <code>InvoiceDocument</code> snapshot.
 */
public class ExportRecord {
    public String documentNumber;
    public String type;
    public String filePath;
    public String archivePath;
    public String exportedAt;
    public InvoiceDocument snapshot;

    /**
     * No field has a default; any null field prints as "null".
     */
    @Override public String toString() {
        return "[" + type + "]  " + documentNumber + "  " + exportedAt;
    }
}
