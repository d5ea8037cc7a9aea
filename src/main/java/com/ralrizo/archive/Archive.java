package com.ralrizo.archive;

import java.io.File;
import java.util.Enumeration;

/**
 * An archive supports iteration over the entries it contains, and a means of querying and modifying these entries.
 */
public interface Archive {

	/**
	 * Archive type id for a ZIP archive.
	 */
	public static final int TYPE_ZIP = 0x0001;

	/**
	 * Archive type id for a PGP archive.
	 */
	public static final int TYPE_PGP = 0x0002;

	/**
	 * Returns an enumeration of all the entries of the archive.
	 *
	 * @return	an enumeration of all the entries of the archive.
	 */
	Enumeration<? extends ArchiveEntry> entries();

	/**
	 * Returns an archive entry for the given 0 based entry index.
	 *
	 * @param	entryIndex the 0 based index of the entry.
	 * @return	the specified archive entry.
	 */
	ArchiveEntry getEntry(int entryIndex);

	/**
	 * Returns an archive entry for the given name.
	 *
	 * @param	entryName the name of the entry.
	 * @return	the specified archive entry.
	 */
	ArchiveEntry getEntry(String entryName);

	/**
	 * Gets the file that backs this archive.
	 *
	 * @return	the file that backs this archive.
	 */
	File getFile();

	/**
	 * Gets the progress listener attached to this archive.
	 *
	 * @return	the progress listener attached to this archive.
	 * @see		com.ralrizo.archive.ProgressListener
	 */
	ProgressListener getProgressListener();

	/**
	 * Gets the type of this archive.
	 *
	 * @return	the type of this archive.
	 * @see		#TYPE_ZIP
	 * @see		#TYPE_PGP
	 */
	int getType();

	/**
	 * Sets the progress listener that this archive should use to report progress on.
	 *
	 * @param	progListener the progress listener that this archive should use.
	 * @see		com.ralrizo.archive.ProgressListener
	 */
	void setProgressListener(ProgressListener progListener);

	/**
	 * How many entries are in the <tt>Archive</tt>.
	 *
	 * @return	the number of entries.
	 */
	long size();

}
