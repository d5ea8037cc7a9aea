package com.ralrizo.android;

/** Listens for {@link RecentArchivesChangedEvt}s. */
public interface RecentArchivesChangedListener extends Listener<RecentArchivesChangedEvt> {
}
