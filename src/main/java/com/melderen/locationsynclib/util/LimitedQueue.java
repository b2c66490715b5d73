package com.melderen.locationsynclib.util;

import java.util.LinkedList;

/**
 * A list that drops its oldest entries once it holds more than its limit.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        while (size() > limit) {
            removeFirst();
        }
        return true;
    }
}
