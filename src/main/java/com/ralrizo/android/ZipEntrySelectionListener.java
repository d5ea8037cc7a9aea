package com.ralrizo.android;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveFile;

/**
 * Listener to be informed of when an entry of an archive is selected by the user.
 *
 */
public interface ZipEntrySelectionListener
{
    // Informs listeners that the given entry in the given archive is now the selected entry.
    public void onEntrySelected(ArchiveFile selectedArchive, ArchiveEntry entry);
}
