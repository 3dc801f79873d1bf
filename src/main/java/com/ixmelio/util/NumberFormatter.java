/*
 * Formats counts for display, compacting values of 1000 and above into short strings with a k, m,
 * b or t suffix.
 */
package com.ixmelio.util;

import java.text.DecimalFormat;

public class NumberFormatter {
    private static final String TAG = LogTags.tag("NumberUtils");
    private static String[] SUFFIXES = {"", "k", "m", "b", "t"};
    private static int MAX_LENGTH = 4;
    /**
     * Values below 1000 are truncated toward zero, so 999.9 gives "999". The loop drops the
     * character before the suffix until the string fits and ends in no bare decimal point:
     * "12.34k" becomes "12.3k", then "12.k", then "12k".
     */
    public static String format(double number){
        if (number < 1000.0)
            return String.valueOf((long) number);
        String r = new DecimalFormat("##0E0").format(number);
        // The suffix index is the exponent divided by 3: 3 gives "k", 6 "m", 9 "b", 12 "t".
        r = r.replaceAll("E[0-9]+", SUFFIXES[Integer.parseInt(r.substring(r.indexOf('E') + 1)) / 3]);
        while(r.length() > MAX_LENGTH || r.matches("[0-9]+\\.[a-z]")){
            r = r.substring(0, r.length()-2) + r.substring(r.length() - 1);
        }
        return r;
    }
}
