/*
 * Callback applied to a TargetingRule during a tree walk, returning a boolean to the walker.
 */
package com.apptimize;

interface ConfigVisitor {
    boolean visit(TargetingRule rule);
}
