package com.android.gsl_map_lib;

/**
 * Receives the events an {@link EventsManager} is triggered with, for the event types it was
 * registered for.
 */
public interface ActionListener {
    /**
     * @param e The event triggered.
     * @return True if the event is consumed, so no further listener is called.
     */
    boolean actionPerformed(Event e);
}
