package com.ralrizo.android;

/**
 * Interface for client code to be notified of file system change events.
 */
public interface FileSystemChangeListener {

	/**
	 * Receives each change as an event type plus the file it concerns.
	 */
	public void notify(FileSystemChangeEvt evt);
}
