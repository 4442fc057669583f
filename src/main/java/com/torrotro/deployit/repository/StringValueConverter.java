package com.torrotro.deployit.repository;

import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.function.Function;

/**
 * Turns stored text into StringValues and back: encrypted text stands for a secret value.
 */
public class StringValueConverter {

    private final PasswordEncrypter passwordEncrypter;

    public StringValueConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    public StringValue convert(String text) {
        if (passwordEncrypter.isEncodedAndDecryptable(text)) {
            return new StringValue(passwordEncrypter.decrypt(text), true);
        }
        return new StringValue(text, false);
    }

    /**
     * With encrypt set the value is secret, whether or not the text was stored encrypted.
     */
    public StringValue convert(String text, boolean encrypt) {
        return encrypt ? new StringValue(passwordEncrypter.ensureDecrypted(text), true) : convert(text);
    }

    /**
     * With encrypt set a secret value is written as its encrypted text; other values as they are.
     */
    public static Function<StringValue, String> valueToString(PasswordEncrypter passwordEncrypter, boolean encrypt) {
        return value -> encrypt && value.isSecret() ? passwordEncrypter.ensureEncrypted(value.toString()) : value.toString();
    }
}
