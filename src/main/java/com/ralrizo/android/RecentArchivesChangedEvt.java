package com.ralrizo.android;

/** Fired when an operation causes the set of recent archives maintained by the app to change. */
public class RecentArchivesChangedEvt {
}
