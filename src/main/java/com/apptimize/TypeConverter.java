package com.apptimize;

/** Converts values of a source type into a target type. */
abstract class TypeConverter<S, T> {
    private final Class<S> sourceType;
    private final Class<T> targetType;

    TypeConverter(Class<S> sourceType, Class<T> targetType) {
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    protected abstract T convert(S value);

    /** Converts the value when it has the source type, otherwise returns null. */
    final T apply(Object value) {
        return sourceType.isInstance(value) ? convert(sourceType.cast(value)) : null;
    }

    Class<S> getSourceType() {
        return sourceType;
    }

    Class<T> getTargetType() {
        return targetType;
    }
}
