package com.apptimize;

import android.content.Context;

class Defaults {

    public static int defaultLevel = Context.MODE_MULTI_PROCESS;
}
