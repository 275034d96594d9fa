package com.apptimize;

import org.json.JSONObject;

// The preview link's command sink: a refresh sends the current activity's view hierarchy and screenshot.
// The other commands have blank names and so all take handleCommand's refresh branch; they carry nothing here.
final class PreviewSink implements PreviewCommandHandler {
    private final ViewInstrumentation viewInstrumentation;

    PreviewSink(ViewInstrumentation viewInstrumentation) {
        this.viewInstrumentation = viewInstrumentation;
    }

    @Override
    public void refresh() {
        viewInstrumentation.capture();
    }

    @Override
    public void receive(JSONObject message) {
    }

    @Override
    public void apply(JSONObject message) {
    }

    @Override
    public void update(JSONObject message) {
    }

    @Override
    public void merge(JSONObject message) {
    }

    @Override
    public void load(JSONObject message) {
    }

    @Override
    public void process(JSONObject message) {
    }
}
