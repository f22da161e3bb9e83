/*
 * Pairs an event type with its argument map; UnityContext serializes it with Gson.
 */
package com.belbeza.android.context;

import java.util.Map;

public class ContextEvent {

    public ContextEventType Event;
    public Map Args;

    public ContextEvent(ContextEventType eventName, Map args)
    {
        this.Event = eventName;
        this.Args = args;
    }
}
