package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// Keeps the last `capacity` items; getAll() hands them over oldest first and empties the queue.
final class EventQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> items = new ArrayDeque<E>();

    EventQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        if (items.size() >= capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<E> getAll() {
        List<E> all = new ArrayList<E>(items);
        items.clear();
        return all;
    }
}
