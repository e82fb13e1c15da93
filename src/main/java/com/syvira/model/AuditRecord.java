/*
 * Models one entry of a tamper-evident audit log. A record is built with event, subject and
 * detail, and then seal() links it into a hash chain: it stores the record's position and the
 * previous record's hash, then computes a SHA-256 hash over its payload. hasValidHash() recomputes
 * that hash, so a later edit to any hashed field shows up as a mismatch.
 */
package com.syvira.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.UUID;

public class AuditRecord {

    /**
     * id and createdAt are fixed at construction and are part of the hashed payload, so changing
     * them after sealing breaks the hash.
     */
    public String id = UUID.randomUUID().toString();
    public String createdAt = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

    /** Event type as a stable machine-readable token. */
    public String event = "";

    /** Human-readable object/document identifier. */
    public String subject = "";

    /** Optional details such as a file path or status transition. */
    public String detail = "";

    /** 1-based position in the hash chain. Zero means the record is not sealed yet. */
    public long sequence;

    /** Hash of the previous audit record. */
    public String previousHash = "";

    /** SHA-256 over this record's payload together with previousHash. */
    public String hash = "";

    public AuditRecord() {
    }

    /**
     * Nulls become empty strings, so the payload never contains the text null.
     */
    public AuditRecord(String event, String subject, String detail) {
        this.event = event == null ? "" : event;
        this.subject = subject == null ? "" : subject;
        this.detail = detail == null ? "" : detail;
    }

    /**
     * Order matters: sequence and previousHash are assigned before computeHash() because both are
     * part of the payload.
     */
    public void seal(long sequence, String previousHash) {
        this.sequence = sequence;
        this.previousHash = previousHash == null ? "" : previousHash;
        this.hash = computeHash();
    }

    @JsonIgnore
    public boolean isSealed() {
        return sequence > 0 && previousHash != null && !previousHash.isBlank()
                && hash != null && !hash.isBlank();
    }

    @JsonIgnore
    public boolean hasValidHash() {
        // This is false when any hashed field changed after seal(), or when the stored hash came
        // from a different payload.
        return isSealed() && hash.equals(computeHash());
    }

    @JsonIgnore
    public String computeHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(
                    digest.digest(payload().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is not available", ex);
        }
    }

    /**
     * Each field is written as one key=value line in a fixed order. The hash itself is left out,
     * so the stored hash can be compared against a recomputation.
     */
    private String payload() {
        return "sequence=" + sequence + "\n"
                + "previousHash=" + safe(previousHash) + "\n"
                + "id=" + safe(id) + "\n"
                + "createdAt=" + safe(createdAt) + "\n"
                + "event=" + safe(event) + "\n"
                + "subject=" + safe(subject) + "\n"
                + "detail=" + safe(detail) + "\n";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
