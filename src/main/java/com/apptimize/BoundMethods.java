package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Methods of one target, registered by name; what the invoker and change feed builders collect.
class BoundMethods {
    final Object target;
    private final List<String> names = new ArrayList<String>();
    private final List<Method> methods = new ArrayList<Method>();

    BoundMethods(Object target) {
        this.target = target;
    }

    final void put(String name, Method method) {
        method.setAccessible(true);
        names.add(name);
        methods.add(method);
    }

    // The first method registered under the name that takes argCount arguments.
    final Method find(String name, int argCount) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name) && methods.get(i).getParameterTypes().length == argCount) {
                return methods.get(i);
            }
        }
        return null;
    }
}
