package com.cydedex.support.util;

/**
 * Converts a value read from JSON (String, Number or Boolean) to the asked type. Null, or a value
 * that does not convert, gives null.
 */
public class JsonValueConverter {

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Only the int part counts, so 0.5 truncates to 0 and gives false.
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            // Only true or false (in any case), 1 and 0 are read; text such as yes or 2 gives
            // null.
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return true;
            } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return false;
            }
        }
        return null;
    }

    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            Double number = toDouble(value);
            // Text 3.9 gives 3 and -3.9 gives -3, since intValue drops the fraction.
            return number == null ? null : number.intValue();
        }
        return null;
    }

    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                Double number = toDouble(value);
                return number == null ? null : number.longValue();
            }
        }
        return null;
    }

    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }
}
