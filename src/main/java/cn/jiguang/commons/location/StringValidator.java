package cn.jiguang.commons.location;

/**
 * Validity check for id strings such as the OAID.
 */
public final class StringValidator {

    private StringValidator() {
    }

    /**
     * Non-empty and not made only of zeros and dashes (e.g. "00000000-0000-0000-0000-000000000000").
     */
    public static boolean isValid(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Any other character makes it valid, for example "0-1" or " ".
            if (c != '0' && c != '-') return true;
        }
        // Only zeros and dashes were found, for example "---" or "0".
        return false;
    }
}
