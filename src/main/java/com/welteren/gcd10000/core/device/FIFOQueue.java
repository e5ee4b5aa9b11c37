package com.welteren.gcd10000.core.device;

import java.util.ArrayDeque;

/** A first-in first-out queue shared by two threads; when it holds maxSize items, adding drops the oldest. */
class FIFOQueue<T> {
    private final ArrayDeque<T> items = new ArrayDeque<T>();
    private final int maxSize;

    FIFOQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void addLast(T item) {
        if (items.size() >= maxSize) {
            items.pollFirst();
        }
        items.addLast(item);
    }

    /** The oldest item, or null when there is none. */
    public synchronized T removeHead() {
        return items.pollFirst();
    }

    public synchronized int getSize() {
        return items.size();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized void removeAll() {
        items.clear();
    }
}
