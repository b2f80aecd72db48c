/*
 * Picks a text charset from the first bytes of a file: a byte-order mark selects UTF-8, UTF-16LE
 * or UTF-16BE, and anything else gives gb2312.
 */
package com.nortanix.teleprompter.utils;

public class JavaUtils {

    /**
     * 根据文件开头的BOM判断编码，没有BOM时默认gb2312
     */
    public static String getCharSet(byte[] head) {
        // head needs at least two bytes, and three when it starts with 0xEF 0xBB; shorter arrays
        // throw ArrayIndexOutOfBoundsException.
        if (head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF) {
            return "UTF-8";
        } else if (head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
            return "UTF-16LE";
        } else if (head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
            return "UTF-16BE";
        }
        return "gb2312";
    }
}
