package com.ralrizo.android;

/**
 * Registered with a fragment (for example, RecentArchivesFragment) in order to be informed of when one
 * of the items in the list is selected by the user.
 *
 */
public interface RecentArchivesSelectionListener
{
    // Event triggered whenever the user selects one of the recent archives in the UI.
    public void onRecentArchiveSelected(RecentArchive archive);
}
