package com.ralrizo.archive;

/**
 *  Constants supporting the EntryFilterListener interface.
 *  
 */
public interface EntryFilterListener {
	
	public int FILTER_ACTION_ADD     = 0x1;
	public int FILTER_ACTION_EXTRACT = 0x2;
		
	// return values for onFilterEntry         
	public int STATUS_OK             = 0;
	public int STATUS_SKIP           = 1;
	public int STATUS_ABORT          = 2;
	
	// return values for onReplaceEntry
	public int STATUS_INCREMENT_NAME = 3;
	
	public int onFilterEntry(Archive archive, ArchiveEntry entry, int type);
	
	/**
	 * STATUS_INCREMENT_NAME takes the next value after the filter statuses, so all four results
	 * stay distinct.
	 */
	public int onReplaceEntry(Archive archive, ArchiveEntry oldEntry, ArchiveEntry newEntry, int type);
}
