package com.torrotro.deployit.core;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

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
        return mapping(wrapped.iterator(), StringValue::toString);
    }

    /**
     * An iterator over the given one's elements passed through the function; removal goes to the
     * given iterator.
     */
    static <F, T> Iterator<T> mapping(Iterator<F> iterator, Function<F, T> function) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return function.apply(iterator.next());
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
