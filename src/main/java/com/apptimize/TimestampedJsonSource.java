/*
 * Config node that supplies a timestamp and per-context event and pending JSON.
 */
package com.apptimize;

import org.json.JSONArray;

public interface TimestampedJsonSource extends ConfigNode
{
    Long getTimestamp();
    
    JSONArray getEventsJson(EvalContext context);
    
    JSONArray getPendingJson(EvalContext context);
}
