package com.ralrizo.android;

/**
 * This defines a generic listener
 *
 * @param <EvtType> generic argument passed into the listener via the notify function call
 */
public interface Listener<EvtType>
{
    /**
     * Called when the event happens passing in data requested when the listener was registered
     * @param e
     */
    void notify(final EvtType e);
}
