package ch.dunes.util;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        return StringUtils.isBlank(value);
    }
}
