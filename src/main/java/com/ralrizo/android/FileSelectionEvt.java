/*
 * Wraps the one File that a selection event refers to, fixed at construction.
 */
package com.ralrizo.android;

import java.io.File;

public class FileSelectionEvt {
    private final File file;

    public FileSelectionEvt(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
