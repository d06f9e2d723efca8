package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Lang {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.company.product.services.i18n.messages");

    /**
     * Returns the text of the key formatted with the params, or the key itself when the bundle has no such key
     */
    public static String get(String key, Object... params) {
        if (!BUNDLE.containsKey(key)) {
            return key;
        }
        return MessageFormat.format(BUNDLE.getString(key), params);
    }
}
