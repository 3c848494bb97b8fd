package ch.dunes.util;

import java.util.HashMap;
import java.util.Map;

public class ByteConvertor {
    private static final Map<String, Long> UNITS = new HashMap<>();
    static {
        // 1000 base
        UNITS.put("K", (long) Math.pow(1000, 1));
        UNITS.put("M", (long) Math.pow(1000, 2));
        UNITS.put("G", (long) Math.pow(1000, 3));
        UNITS.put("T", (long) Math.pow(1000, 4));
        UNITS.put("P", (long) Math.pow(1000, 5));
        UNITS.put("E", (long) Math.pow(1000, 6));

        // 1024 base
        UNITS.put("Ki", (long) Math.pow(1024, 1));
        UNITS.put("Mi", (long) Math.pow(1024, 2));
        UNITS.put("Gi", (long) Math.pow(1024, 3));
        UNITS.put("Ti", (long) Math.pow(1024, 4));
        UNITS.put("Pi", (long) Math.pow(1024, 5));
        UNITS.put("Ei", (long) Math.pow(1024, 6));
    }

    /**
     * Convert bytes string representation to actual long bytes.
     *
     * @param value the bytes string representation
     * @return the value in bytes
     */
    public static long toBytes(String value) {
        if (StringUtil.isBlank(value)) {
            return 0;
        }
        long multiplier = 1;
        String unit = getUnit(value);
        if (unit != null) {
            multiplier = UNITS.get(unit);
            value = value.replace(unit, "").trim();
        }

        long parsedValue = Long.parseLong(value);
        return parsedValue * multiplier;
    }

    /**
     * Return the unit part of the bytes string representation. NULL if there is none.
     *
     * @param value the string value
     * @return the unit part
     */
    private static String getUnit(String value) {
        value = value.trim();
        for (String key : UNITS.keySet()) {
            if (value.endsWith(key)) {
                return key;
            }
        }
        return null;
    }
}
