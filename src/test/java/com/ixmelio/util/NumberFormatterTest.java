/*
 * Checks NumberFormatter.format, which truncates rather than rounds and picks its suffix from the
 * value's whole power of a thousand.
 */
package com.ixmelio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatterTest {

    @Test
    public void suffixFollowsTheWholeExponent() {
        // 999.9 stays below a thousand and loses its fraction.
        assertEquals("999", NumberFormatter.format(999.9));
        assertEquals("1.5k", NumberFormatter.format(1500));
        assertEquals("1t", NumberFormatter.format(1e12));
        // 2.5e13 is 25 × 10^12, so it keeps the t suffix with 25 in front.
        assertEquals("25t", NumberFormatter.format(2.5e13));
    }
}
