package com.apptimize;

import android.content.Context;

import java.util.concurrent.ExecutorService;

// The image loader as the Session's config sink: preloads the images of every applied configuration.
class EventDispatcher extends ImageLoader implements EventSink {
    EventDispatcher(Context context, TaskDispatcher taskDispatcher, ExecutorService pool, ConfigStore2 apiConfig, ApptimizeRuntime env) {
        super(context, taskDispatcher, pool, apiConfig, env);
    }

    @Override
    public void onConfigApplied(ScreenEvent config) {
        load(config, new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
