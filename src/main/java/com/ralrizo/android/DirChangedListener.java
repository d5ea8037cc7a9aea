package com.ralrizo.android;

/**
 * Listener interface for directory change events.
 * 
 */
public interface DirChangedListener extends Listener<DirChangedEvt> {
}
