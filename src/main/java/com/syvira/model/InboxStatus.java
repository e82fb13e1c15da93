/*
 * Processing states of an inbox item; new items start as NEW.
 */
package com.syvira.model;

public enum InboxStatus {
    NEW,
    OPENED,
    IN_PROGRESS,
    PROCESSED,
    ARCHIVED
}
