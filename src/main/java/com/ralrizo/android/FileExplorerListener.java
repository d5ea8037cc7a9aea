package com.ralrizo.android;

/**
 * Just a reference for the specialized listener interface.
 */
public interface FileExplorerListener extends Listener<FileExplorerEvt> {}
