package com.torrotro.deployit.core;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of strings backed by a collection of StringValues: reading gives the real strings,
 * and an added string becomes a plain value.
 */
public abstract class AbstractStringView<C extends Collection<StringValue>> extends AbstractCollection<String> {

    protected final C wrapped;

    protected AbstractStringView(C wrapped) {
        this.wrapped = wrapped;
    }

    public C getWrapped() {
        return wrapped;
    }

    /**
     * A new view of the same kind holding every value as a secret.
     */
    public abstract AbstractStringView<C> encrypt();

    protected <T extends Collection<StringValue>> T encryptInto(T target) {
        for (StringValue value : wrapped) {
            target.add(new StringValue(value.toString(), true));
        }
        return target;
    }

    @Override
    public Iterator<String> iterator() {
        Iterator<StringValue> iterator = wrapped.iterator();
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public String next() {
                return iterator.next().toString();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean add(String s) {
        return wrapped.add(new StringValue(s, false));
    }
}
