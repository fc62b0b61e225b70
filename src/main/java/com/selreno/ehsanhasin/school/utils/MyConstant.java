package com.selreno.ehsanhasin.school.utils;

/**
 * App-wide constants: the one server setting and the class-name to grade mapping for Book_api.
 */
public class MyConstant {

    /**
     * Base of every server request and media URL; ends with "/". Read from the system property
     * "school.server".
     */
    public static final String BASE_URL = System.getProperty("school.server", "http://127.0.0.1:8080/");

    /**
     * Entry i stands for grade i + 1, so the order matters: the seventh entry gives 7.
     */
    private static final String[] CLASS_NAMES = {"اول", "دوم", "سوم", "چهارم", "پنجم", "ششم",
            "هفتم", "هشتم", "نهم", "دهم", "یازدهم", "دوازدهم"};

    /**
     * Turns the stored class name (c_name) into the grade number 1-12: digits as they are, the Dari
     * ordinals by position; null or unknown gives 0.
     */
    public static int convertClassNameToClassNumber(String className) {
        if (className == null) {
            return 0;
        }
        String name = className.trim();
        // Digits are accepted after trim, so " 8 " gives 8. Digit strings are not range-checked,
        // so "13" gives 13.
        if (name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        for (int i = 0; i < CLASS_NAMES.length; i++) {
            if (CLASS_NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
