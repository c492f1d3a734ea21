/*
 * Looks up message text in a resource bundle loaded once at class load and, when arguments are
 * given, fills it in with MessageFormat. A missing bundle or a missing key makes the key itself
 * the text.
 */
package com.tallezo.maplembse.special.twc.adapter;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * There should be separate Messages.properties files for each language in the form package.name_locale.properties
 *
 *
 */
public class MessageUtil {

    private ResourceBundle resourceBundle;

    private MessageUtil(String pkgName) {
        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle(pkgName);
        } catch (MissingResourceException e) {
            rb = null;
        }
        resourceBundle = rb;

    }

    /**
     * Falls back to propName when there is no bundle or no such key, so msg("A_KEY") then yields
     * "A_KEY".
     */
    private String getFormat(String propName) {

        if (resourceBundle == null) {
            return propName;
        }

        String format;

        try {
            format = resourceBundle.getString(propName);
        } catch (MissingResourceException e) {
            return propName;
        }

        if (format != null) {
            return format;
        } else {
            return propName;
        }
    }

    /**
     * Created during class initialization. ResourceBundle.getBundle uses the default locale here,
     * and a bundle that cannot be found is kept as null.
     */
    private final static MessageUtil messageUtil = new MessageUtil("com.tallezo.maplembse.special.twc.adapter.message.Messages");

    public static String msg(String prop) {
        return messageUtil.getFormat(prop);
    }

    public static String msg(MessageEnum msg) {
        return messageUtil.getFormat(msg.name());
    }

    /**
     * Formatting also runs on the fallback key, and a key without placeholders comes back
     * unchanged.
     */
    public static String msg(String prop, Object... arg) {
        String message = messageUtil.getFormat(prop);

        return MessageFormat.format(message, arg);
    }

    public static String msg(MessageEnum prop, Object... arg) {
        String message = messageUtil.getFormat(prop.name());

        return MessageFormat.format(message, arg);
    }

}
