package com.qualazo.Bobantang.Base;

/**
 * Writes a digit string in Chinese numerals, in three steps:
 * degreezero(degree(convertAtoW(number))), e.g. "31" gives "三十一" and "101" gives "一百零一".
 */
public class NumChange {
    private static final String DIGITS = "零一二三四五六七八九";
    private static final String UNITS = "十百千";

    public String number;

    public NumChange(String number) {
        this.number = number;
    }

    /**
     * Replaces each Arabic digit by its Chinese digit: "31" gives "三一".
     */
    public static String convertAtoW(String number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            sb.append(c >= '0' && c <= '9' ? DIGITS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * Drops leading zeros and puts the units after each digit: "一零一" gives "一百零十一". Every four
     * places get 万 or 亿, skipped when that group is all zeros.
     */
    public String degree(String w) {
        int start = 0;
        while (start < w.length() - 1 && w.charAt(start) == '零') {
            start++;
        }
        w = w.substring(start);
        StringBuilder sb = new StringBuilder();
        int n = w.length();
        for (int i = 0; i < n; i++) {
            int place = n - 1 - i;
            sb.append(w.charAt(i));
            if (place % 4 != 0) {
                sb.append(UNITS.charAt(place % 4 - 1));
            } else if (place > 0 && w.substring(Math.max(0, i - 3), i + 1).replace("零", "").length() > 0) {
                int group = place / 4;
                sb.append(group % 2 == 1 ? "万" : "");
                for (int j = 0; j < group / 2; j++) {
                    sb.append("亿");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Tidies the zeros: "一百零十一" gives "一百零一", "一十零" gives "十".
     */
    public String degreezero(String s) {
        s = s.replaceAll("零[十百千]", "零");
        s = s.replaceAll("零+", "零");
        s = s.replaceAll("零([万亿])", "$1");
        if (s.startsWith("一十")) {
            s = s.substring(1);
        }
        if (s.length() > 1 && s.endsWith("零")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
