/*
 * Builder base whose build step passes the builder itself to a new Rule.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends Builder<T, Rule> {

    @Override
    public Rule build() {
        return new Rule(this);
    }
}
