package com.torrotro.deployit.core;

import java.util.Objects;

/**
 * A string that is either plain or secret. The real text is always at hand; only the public-facing
 * value of a secret is masked.
 */
public final class StringValue {

    private static final String MASK = "********";

    private final String value;
    private final boolean secret;

    public StringValue(String value, boolean secret) {
        this.value = value;
        this.secret = secret;
    }

    public boolean isSecret() {
        return secret;
    }

    public String toPublicFacingValue() {
        return secret ? MASK : value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && secret == ((StringValue) o).secret && Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, secret);
    }
}
