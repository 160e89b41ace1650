/*
 * Sorts a string array in place into ascending compareTo order by bubble sort. Each pass moves the
 * largest remaining element to the end of the unsorted prefix.
 */
package com.rennemex.bmoji.utils;

public class SortUtils {

    public static void sortStrings(String[] strings) {
        String temp;
        int len = strings.length;

        for (int i = 0; i < len - 1; i++) {
            for (int j = 0; j < len - 1 - i; j++) {
                if (strings[j].compareTo(strings[j + 1]) > 0) {
                    temp = strings[j];
                    strings[j] = strings[j + 1];
                    strings[j + 1] = temp;
                }
            }
        }
    }

}
