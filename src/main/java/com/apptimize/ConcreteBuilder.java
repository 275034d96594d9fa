/*
 * Closes the self-typed builder chain so chained setters return this exact type.
 */
package com.apptimize;

class ConcreteBuilder extends TypedBuilder<ConcreteBuilder> {

    private ConcreteBuilder() {
        super();
    }

    @Override
    protected ConcreteBuilder self() {
        return this;
    }
}
