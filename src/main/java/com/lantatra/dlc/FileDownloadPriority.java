/*
 * Declaration order sets compareTo: HIGH beats NORMAL, which beats LOW.
 */
package com.lantatra.dlc;

/**
 * Waiting files are downloaded highest priority first; a file that none is given for is NORMAL.
 */
public enum FileDownloadPriority {
    LOW,
    NORMAL,
    HIGH
}
