package com.apptimize;

// A view component: its class (by name), optional id and optional index among siblings.
final class ComponentDescriptor {
    final Class<?> componentClass;
    final String className;
    final Integer index;
    final String componentId;

    ComponentDescriptor(Class<?> componentClass, Integer index, String componentId) {
        this(componentClass, componentClass.getName(), index, componentId);
    }

    ComponentDescriptor(Class<?> componentClass, String className, Integer index, String componentId) {
        this.componentClass = componentClass;
        this.className = className;
        this.index = index;
        this.componentId = componentId;
    }
}
