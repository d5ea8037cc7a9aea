/*
 * Immutable pair recording whether a directory was created or deleted, and which directory was
 * affected.
 */
package com.ralrizo.android;

import java.io.File;

/**
 * Represents a file system change event.
 */
public class FileSystemChangeEvt {

	public enum EvtType {
		DIRECTORY_CREATED,
		DIRECTORY_DELETED
	};

	private final EvtType type;
	private final File file;

	public EvtType getType() {
		return type;
	}

	public File getFile() {
		return file;
	}

	public FileSystemChangeEvt(EvtType type, File file) {
		this.type = type;
		this.file = file;
	}


}
