/*
 * Gives a list of StringValues the full List interface over plain strings. Index operations go to
 * an inner AbstractList whose get, set, add and remove act on the wrapped list, so every change
 * lands there. Strings added or set become non-secret values. Iteration, size and plain add come
 * from the parent view.
 */
package com.torrotro.deployit.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListOfStringView extends AbstractStringView<List<StringValue>> implements List<String> {

    /**
     * The list operations by index, over the same wrapped values.
     */
    private final List<String> strings = new AbstractList<String>() {
        @Override
        public String get(int index) {
            return wrapped.get(index).toString();
        }

        @Override
        public int size() {
            return wrapped.size();
        }

        @Override
        public String set(int index, String element) {
            // Replacing an element drops its secret flag; the real text of the replaced value is
            // returned.
            return wrapped.set(index, new StringValue(element, false)).toString();
        }

        @Override
        public void add(int index, String element) {
            wrapped.add(index, new StringValue(element, false));
        }

        @Override
        public String remove(int index) {
            return wrapped.remove(index).toString();
        }
    };

    public ListOfStringView(List<StringValue> wrapped) {
        super(wrapped);
    }

    @Override
    public ListOfStringView encrypt() {
        // The copy goes into a new ArrayList, so later changes to this view do not reach the
        // encrypted one.
        return new ListOfStringView(encryptInto(new ArrayList<>()));
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        return strings.addAll(index, c);
    }

    @Override
    public String get(int index) {
        return strings.get(index);
    }

    @Override
    public String set(int index, String element) {
        return strings.set(index, element);
    }

    @Override
    public void add(int index, String element) {
        strings.add(index, element);
    }

    @Override
    public String remove(int index) {
        return strings.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return strings.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return strings.lastIndexOf(o);
    }

    @Override
    public ListIterator<String> listIterator() {
        return strings.listIterator();
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return strings.listIterator(index);
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        // The sublist writes through the inner list to the wrapped list.
        return strings.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the List contract through the inner list, so this view equals
        // any list holding the same strings in the same order, whether the values are secret or
        // not.
        return strings.equals(o);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }
}
