package com.apptimize;

import java.util.List;

// A node of the configuration tree that a visitor can walk.
interface ConfigNode {
    boolean accept(ConfigVisitor visitor);

    List<ConfigElement> getChildren();
}
