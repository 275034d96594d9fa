package com.apptimize;

// Where an action's values came from.
public enum ActionSource {
    DEFAULT
}
