package com.ralrizo.android;

import java.util.Iterator;
import java.util.Vector;

/**
 * Generic notifier
 * 
 * @param <ListenerType>
 * @param <EvtType>
 */
public class Notifier<ListenerType extends Listener<EvtType>, EvtType>
{
    private Vector<ListenerType> listeners = new Vector<ListenerType>();

    /**
     * Adds the {@link Listener} to the notifier
     * 
     * @param listener
     * @return boolean true if the listener was added
     */
    public boolean addListener(final ListenerType listener)
    {
        // Duplicates are kept, so a listener added twice is notified twice.
        return listeners.add(listener);
    }

    /**
     * Removes the {@link Listener} from the notifier
     * 
     * @param listener
     * @return boolean true if the listener was removed
     */
    public boolean removeListener(final ListenerType listener)
    {
        return listeners.remove(listener);
    }

    /**
     * Removes all the {@link Listener}s from the notifier
     * 
     * @return boolean true if all of the listeners were removed
     */
    public boolean removeAllListeners()
    {
        return listeners.removeAll(listeners);
    }

    /**
     * Notifies all the registered {@link Listener}s
     * 
     * @param evt
     */
    public void notify(final EvtType evt)
    {
        // Null entries are pruned while notifying. A listener that adds or removes listeners
        // during notify makes the iterator throw ConcurrentModificationException.
        Iterator<ListenerType> i = listeners.iterator();
        while (i.hasNext())
        {
            ListenerType listener = i.next();
            if (listener != null)
            {
                listener.notify(evt);
            }
            else
            {
                i.remove();
            }
        }
    }
}
