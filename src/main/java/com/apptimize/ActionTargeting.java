package com.apptimize;

// How an action was targeted.
public enum ActionTargeting {
    DEFAULT
}
