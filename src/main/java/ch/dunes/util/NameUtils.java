package ch.dunes.util;

import java.util.regex.Pattern;

public class NameUtils {
    private static Pattern ITEM_NAME_PATTERN = Pattern.compile("^[^\\/\\\\]+$");

    public static String ITEM_NAME_INVALID_CHARACTERS = "[\\\\/]";

    public static String ITEM_NAME_INVALID_CHARACTERS_LIST = "\\, /";
    
    /**
     * Check whether the name is composed only of valid characters.
     * @param name item name
     * @return true if the name is valid
     */
    public static boolean isItemNameValid(String name) {
        return name != null && ITEM_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Globaly replace invalid characters in the given name by
     * "_".
     * Valid characters are all Unicode characters except "/" and "\".
     * @param name to check
     * 
     * @return the valid name
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return name;
        }

	return name.replaceAll(ITEM_NAME_INVALID_CHARACTERS, "_");
    }

    /**
     * Rename the element by appending "_" and the provided id.
     *
     * @param name to check
     * @param id id of the element
     * 
     * @return the new name
     */
    public static String renameElement(String name, String id) {
        if (name == null) {
            return name;
        }

	return  name.concat("_" + id);
    }
    
    /**
     * Globaly replace invalid characters in the given name by
     * "-".
     * Valid characters are all Unicode characters except "/" and "\".
     * @param name to check
     * 
     * @return the valid name
     */
    public static String normalizePackageName(String name) {
        if (name == null) {
            return name;
        }

	return name.replaceAll(ITEM_NAME_INVALID_CHARACTERS, "-");
    }
    
    /**
     * Create an exception error message
     * @param itemType the item type that generated the exception
     * 
     * @return the exception message
     */
    public static String getInvalidItemNameMessage(String itemType) {
        return String.format("The %s name contains invalid characters (%s).",
                itemType.toLowerCase(), ITEM_NAME_INVALID_CHARACTERS_LIST);
    }
}
