/*
 * A Set view over StringValues; encrypt copies into a LinkedHashSet and keeps the iteration order.
 */
package com.torrotro.deployit.core;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetOfStringView extends AbstractStringView<Set<StringValue>> implements Set<String> {

    public SetOfStringView(Set<StringValue> wrapped) {
        super(wrapped);
    }

    @Override
    public SetOfStringView encrypt() {
        return new SetOfStringView(encryptInto(new LinkedHashSet<>()));
    }

    @Override
    public boolean equals(Object o) {
        // Compares a HashSet of the real strings, so the secret flag plays no part in equality or
        // the hash.
        return new HashSet<>(this).equals(o);
    }

    @Override
    public int hashCode() {
        return new HashSet<>(this).hashCode();
    }
}
