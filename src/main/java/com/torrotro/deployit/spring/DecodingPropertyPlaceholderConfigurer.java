/*
 * Resolves Spring property placeholders, decrypting the value when PasswordUtil.isCustomPassword
 * accepts the placeholder name and PasswordEncrypter reports the stored value as encoded and
 * decryptable; every other placeholder goes through the standard PropertyPlaceholderConfigurer
 * lookup.
 */
package com.torrotro.deployit.spring;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.PasswordUtil;

import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.StringUtils;

public class DecodingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    @Override
    protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
        if (PasswordUtil.isCustomPassword(placeholder)){
            String value = props.getProperty(placeholder);
            // Missing, empty or non-encrypted values are not decrypted and fall through to the
            // parent lookup below.
            if (!StringUtils.isEmpty(value) && PasswordEncrypter.getInstance().isEncodedAndDecryptable(value)){
                return PasswordEncrypter.getInstance().decrypt(value);
            }
        }
        return super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
    }
}
