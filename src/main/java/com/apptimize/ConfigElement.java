package com.apptimize;

import java.util.List;

// A targeting element: its variants and audiences.
interface ConfigElement extends ConfigNode {
    List<TargetingCondition> getVariants();

    List<TargetingCondition> getAudiences();
}
