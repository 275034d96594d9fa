package com.apptimize;

import android.content.Context;

import java.util.concurrent.ExecutorService;

// The image loader as the Session's config sink: preloads the images of every applied configuration.
class ImagePreloader extends ImageLoader implements ConfigSink {
    ImagePreloader(Context context, TaskDispatcher taskDispatcher, ExecutorService pool, ApiSettings apiConfig, ApptimizeRuntime env) {
        super(context, taskDispatcher, pool, apiConfig, env);
    }

    @Override
    public void onConfigApplied(ExperimentsConfig config) {
        load(config, new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
