/*
 * Self-typed builder that builds a RuleSet2 from itself; setGroup stores a group number and
 * returns the concrete builder for chaining.
 */
package com.apptimize;

public abstract class TypedBuilder<T extends TypedBuilder<T>> extends Builder<T, RuleSet2> {
    private int group;

    public T setGroup(int group) {
        this.group = group;
        return self();
    }

    @Override
    public RuleSet2 build() {
        return new RuleSet2(this);
    }
}
