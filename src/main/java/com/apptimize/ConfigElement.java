package com.apptimize;

import java.util.List;

// A targeting element: its variants and audiences.
interface ConfigElement extends ConfigNode {
    List<Rule2> getVariants();

    List<Rule2> getAudiences();
}
