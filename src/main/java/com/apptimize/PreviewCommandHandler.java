package com.apptimize;

import org.json.JSONObject;

// Receives the preview commands that the dashboard socket forwards.
public interface PreviewCommandHandler {
    void refresh();

    void receive(JSONObject message);

    void apply(JSONObject message);

    void update(JSONObject message);

    void merge(JSONObject message);

    void load(JSONObject message);

    void process(JSONObject message);
}
