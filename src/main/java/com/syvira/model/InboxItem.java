/*
 * Stores one received invoice file with its extracted header data, processing status and payment
 * tracking; amounts and dates are kept as text.
 */
package com.syvira.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

public class InboxItem {
    public String id = UUID.randomUUID().toString();
    public String filePath = "";
    public String archivePath = "";
    public InboxStatus status = InboxStatus.NEW;
    public String detectedAt = "";
    public String sender = "";
    public String invoiceNumber = "";
    public String invoiceDate = "";
    public String dueDate = "";
    public String totalAmount = "";
    public String payableAmount = "";
    public String cashDiscountNote = "";
    public String paymentStatus = "OPEN";
    public String paidAt = "";
    public String paymentNote = "";
    public String fileName = "";
    public String note = "";
    @JsonIgnore public transient InvoiceDocument parsedDoc;
}
