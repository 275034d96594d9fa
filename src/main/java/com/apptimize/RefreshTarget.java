package com.apptimize;

import android.app.Activity;

// Told when the experiment state may need refreshing.
public interface RefreshTarget {
    void refresh();

    void refreshForActivity(Activity activity);
}
