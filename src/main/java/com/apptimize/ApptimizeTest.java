package com.apptimize;

// A code-block experiment: public no-argument methods named after the variants, baseline() as the default.
public abstract class ApptimizeTest {
    public abstract void baseline();
}
