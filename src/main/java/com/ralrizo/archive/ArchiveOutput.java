package com.ralrizo.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Archives that can be written to. ADD_FILE_RECURSE is a bit tested in the flags argument. The
 * PATH_STORE values are single choices, not bits to combine.
 */
public interface ArchiveOutput extends Archive {
	/**
	 * Add files, folders recursive mode.
	 */
	public static final int ADD_FILE_RECURSE = 0x01;
	
	/**
	 * Filenames are stored with no path information, only the base name.
	 */
	public static final int PATH_STORE_NONE = 0x00;
	/**
	 * Paths are stored relative to the relative path.
	 */
	public static final int PATH_STORE_RELATIVE = 0x01;
	/**
	 * Like relative path except the file is located relative to the path list
	 */
	public static final int PATH_STORE_SEARCH_RELATIVE = 0x02;
	/**
	 * Paths are stored full (i.e. c:\temp\file.dat).
	 */
	public static final int PATH_STORE_FULL = 0x04;
	
	/**
	 * Adds an entry to the archive from an input stream.
	 * 
	 * @param entry Describes the entry to add to the archive.
	 * @param in Input stream of bytes to add to the archive.
	 * @exception IOException if there is an I/O error
	 */
	public void addEntry(ArchiveEntry entry, InputStream in) throws IOException;

	/**
	 * Adds a file to an archive.
	 * 
	 * @param name File or folder to add to the archive.
	 * @param relativePath Path saved in the archive entry.
	 * @return New entry added or null if the file was not added
	 * @exception IOException if there is an I/O error
	 */
	public ArchiveEntry addFile(String name, String relativePath) throws IOException;
	
	/**
	 * A null relativePath is passed for plain full-path files and folders. A null result means the
	 * file was not added and is not counted.
	 */
	public ArchiveEntry addFile(File file, String relativePath) throws IOException;
	
	/**
	 * Adds files to the archive by a pattern. You can use '*' and '?' wildcards to specify multiple files.
	 * 
	 * @param pattern Pattern of files to add to the archive
	 * @param filter callback used determine if a file should be included (contents do not need to be read)
	 * @param flags bit flags controlling how files are added, for example ADD_FILE_RECURSE
	 * @return the number of file added or 0 if no files were added
	 * @exception IOException if there is an I/O error
	 */
	public int addFilePattern(String pattern, ItemFilter filter, int flags) throws IOException;
	
	/**
	 * Create an archive entry from a file objects.
	 * 
	 * @param file File represented by this archive entry.
	 * @param relativePath Path saved in this archive entry.
	 * @return New archive entry
	 */
	ArchiveEntry createArchiveEntry(File file, String relativePath) throws IOException;
	
	/**
	 * Get the listener used to filter entries of this archive.
	 * 
	 * @return Listener used to filter entries of this archive or null if no listener is in use.
	 */
	public EntryFilterListener getEntryFilterListener();
	
	/**
	 * Get the method used to store paths in the archive.
	 * 
	 * @return Method used to store paths in the archive (file names, relative paths or full paths).
	 */
	public int getPathStorage();

	/**
	 * ArchiveFile stores this as a canonical path ending in a separator, or null when unset.
	 */
	public String getRelativePath();

	public void setEntryFilterListener(EntryFilterListener value);

	/**
	 * ArchiveFile rejects any value other than the four PATH_STORE constants with
	 * IllegalArgumentException.
	 */
	public void setPathStorage(int value);

	public void setRelativePath(String path);
}
