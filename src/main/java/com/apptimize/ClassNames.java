package com.apptimize;

import java.lang.reflect.Method;

// Reflection helpers on class names and methods.
final class ClassNames {
    private ClassNames() {
    }

    // Finds a method declared by the class or one of its superclasses, whatever its visibility.
    static Method findMethod(Class<?> clazz, String name, Class<?>[] params) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
