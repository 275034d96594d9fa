package com.apptimize;

import org.json.JSONArray;

public interface TimestampedJsonSource extends ConfigNode
{
    Long getTimestamp();
    
    JSONArray getEventsJson(EvalContext p0);
    
    JSONArray getPendingJson(EvalContext p0);
}
