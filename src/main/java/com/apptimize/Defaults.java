package com.apptimize;

class Defaults {

    public static int defaultLevel = 0x4;
}
