package com.ralrizo.android;

/**
 * Interface for client code to be notified of file selection events.
 */
public interface FileSelectionListener extends Listener<FileSelectionEvt> {
}
