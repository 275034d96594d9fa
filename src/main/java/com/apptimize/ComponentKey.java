/*
 * Value key over class, id and index, so equal components map to one cache entry; equals and
 * hashCode both use all three fields.
 */
package com.apptimize;

// Cache key of an interned component: (class, id, index).
final class ComponentKey {
    private final Class<?> componentClass;
    private final String componentId;
    private final Integer index;

    ComponentKey(Class<?> componentClass, String componentId, Integer index) {
        this.componentClass = componentClass;
        this.componentId = componentId;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentKey)) {
            return false;
        }
        ComponentKey other = (ComponentKey) o;
        // componentClass and componentId must be non-null; index may be null and then equals only
        // another null index.
        return componentClass.equals(other.componentClass) && componentId.equals(other.componentId)
                && (index == null ? other.index == null : index.equals(other.index));
    }

    @Override
    public int hashCode() {
        // A null index contributes 0, which matches equals treating two null indexes as equal.
        return (componentClass.hashCode() * 31 + componentId.hashCode()) * 31 + (index == null ? 0 : index.hashCode());
    }
}
