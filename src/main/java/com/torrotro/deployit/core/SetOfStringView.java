package com.torrotro.deployit.core;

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
}
