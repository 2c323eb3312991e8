package com.fenvitix.tools.permission;

public class StringUtils {
    /** null, "" and blanks only count as empty. */
    public static boolean checkIsEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
