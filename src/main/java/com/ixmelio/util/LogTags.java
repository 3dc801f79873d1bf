/*
 * Prefixes every log tag with one shared string.
 */
package com.ixmelio.util;

public final class LogTags {
    public static String tag(String tag) {
        return "RankMeTag_" + tag;
    }
}
