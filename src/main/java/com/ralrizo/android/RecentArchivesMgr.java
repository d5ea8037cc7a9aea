package com.ralrizo.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralrizo.android.util.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Maintains the list of archives that the user has most recently opened.  Methods exist for querying,
 * storing and deleting this list.
 *
 */
public abstract class RecentArchivesMgr
{
    /**
     * Name of the private file the set is serialized to; renaming it would orphan every saved
     * list.
     */
    private static final String RECENT_ARCHIVES_FILE = "SZRecentArchives";
    
    private static final String PREFS_NAME = "SZPrefs";
    
    private static final String TAG = "RecentArchivesMgr";
    
    /**
     * Support for allowing other classes to receive notifications whenever the recent archives change.
     */
    private static Notifier<RecentArchivesChangedListener, RecentArchivesChangedEvt> recentArchivesChangedListeners = 
        new Notifier<RecentArchivesChangedListener, RecentArchivesChangedEvt>();
    
    /**
     * Persists a a list of recent archive file paths to a well-known, private file in Android's app's file storage.
     * 
     * @param archivePaths - list of recent files paths to write out to the recent archives configuration file.
     * @throws IOException if there's a problem opening or writing out the configuraton file.
     */
    public static synchronized void store(Context ctx, Set<RecentArchive> archivePaths)
        throws IOException
    {
        ObjectOutputStream fileOutStream = null;

        try {
            FileOutputStream fileOut = ctx.openFileOutput(RECENT_ARCHIVES_FILE, Context.MODE_PRIVATE);
            fileOutStream = new ObjectOutputStream(fileOut);
            fileOutStream.writeObject(archivePaths);
        }
        catch (IOException e) {
            Log.w(TAG, "Failed to save RecentArchives state: " + e.getMessage());
            throw(e);
        }
        finally {
            if (fileOutStream != null) {
                fileOutStream.flush();
                fileOutStream.close();
            }
        }

        // Listeners are told of the change only once the file is written and closed, since they
        // read it back; a failed write throws before this line.
        recentArchivesChangedListeners.notify(new RecentArchivesChangedEvt());
    }

    /**
     * Erases the recent archives' configuration file.
     */
    public static synchronized void clear(Context ctx)
    {
        ctx.deleteFile(RECENT_ARCHIVES_FILE);

        recentArchivesChangedListeners.notify(new RecentArchivesChangedEvt());
    }

    /**
     * Adds a new entry to the set of most recently opened archive files.
     * @param ctx 
     * @param archive - archive to add to the list of most recently opened archives.
     * @throws IOException 
     */
    static synchronized void doAddEntry(Context ctx, File archive) throws IOException
    {
        Set<RecentArchive> recentArchives = retrieve(ctx);

        if (recentArchives == null) {
            recentArchives = new HashSet<RecentArchive>();
        }

        // Set.add returns false for an entry already present, so duplicates cause no write and no
        // change event.
        if (recentArchives.add(new RecentArchive(archive))) {
            store(ctx, recentArchives);
        }
    }

    public static synchronized void addEntry(final Activity act, final File archive)
    {
        try {
            RecentArchivesMgr.doAddEntry(act, archive);
        }
        catch (IOException e) {
            DisplayUtils.displayWarning(act, act.getString(R.string.ram_add_recent_archive_failed_msg));
        }
    }

    public static synchronized void removeEntry(Context ctx, File archive)
        throws IOException
    {
        // Removal goes through RecentArchive's equals and hashCode, so this newly built key must
        // compare equal to the stored entry.
        removeEntry(ctx, new RecentArchive(archive, 0L));
    }

    /**
     * Removes an entry from the recent archives list.
     * @param archive - ZIP archive to be removed from the list.
     * @throws IOException 
     */
    public static synchronized void removeEntry(Context ctx, RecentArchive archive)
        throws IOException
    {
        Set<RecentArchive> recentArchives = retrieve(ctx);

        if (recentArchives != null) {
            if (recentArchives.remove(archive)) {
                RecentArchivesMgr.store(ctx, recentArchives);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized Set<RecentArchive> retrieve(Context ctx)
        throws IOException
    {
        ObjectInputStream fileInStream = null;
        Set<RecentArchive> archivePaths = null;

        FileInputStream fileIn;
        try {
            fileIn = ctx.openFileInput(RECENT_ARCHIVES_FILE);
        }
        catch (IOException e) {
            // This exception gets triggered if the file can't be found.  We want to fail gracefully
            // if this is the case (since this will initially be the case the first time an SZ user
            // opens up the app on their device).
            return null;
        }

        try {
            fileInStream = new ObjectInputStream(fileIn);
            archivePaths = (Set<RecentArchive>)fileInStream.readObject();
        }
        catch (ClassNotFoundException e) {
            // Unreadable contents are logged and also yield null, while other read errors
            // propagate as IOException.
            Log.w(TAG, "Unexpected data found within " + RECENT_ARCHIVES_FILE);
        }
        finally {
            if (fileInStream != null) {
                fileInStream.close();
            }
        }

        return archivePaths;
    }
    
    public static synchronized Set<RecentArchive> getRecentArchiveFiles(Context ctx)
        throws IOException
    {
        // Always returns a set, empty when nothing is stored, never null.
        Set<RecentArchive> files = new HashSet<RecentArchive>();
        Set<RecentArchive> paths = RecentArchivesMgr.retrieve(ctx);
                
        if (paths != null) {
            int originalNumPaths = paths.size();

            for (Iterator<RecentArchive> it = paths.iterator(); it.hasNext(); ) {
                RecentArchive ra = it.next();
                if (ra.getArchive().exists()) {
                    files.add(ra);
                }
                else {
                    // Entries whose files no longer exist are dropped from the stored set as well
                    // as from the result.
                    it.remove();
                }
            }
            
            // If the number of entries in the recent archives set changed, then update the configuration file.
            if (paths.size() != originalNumPaths) {
                // Rewritten only when something was pruned, which also notifies listeners.
                store(ctx, paths);
            }
        }

        return files;
    }

    public static boolean addListener(RecentArchivesChangedListener listener)
    {
        return recentArchivesChangedListeners.addListener(listener);
    }
    
    public static boolean removeListener(RecentArchivesChangedListener listener)
    {
        return recentArchivesChangedListeners.removeListener(listener);
    }
}
