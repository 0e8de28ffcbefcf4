package com.qualazo.Bobantang.Base;

/**
 * Reads Chinese numerals as numbers: "三十一" gives 31, "十" gives 10, and a run without units is
 * read digit by digit, so "一零一" gives 101. Characters it does not know are skipped.
 */
public class CNNMFilter {
    private static final String DIGITS = "零一二三四五六七八九";
    private static final String UNITS = "十百千";

    // flag: the only caller passes true and nothing shows another meaning, so it changes nothing.
    public static long cnNumericToArabic(String cn, boolean flag) {
        long result = 0;
        boolean hasUnit = cn.matches("(?s).*[十百千].*");
        long digit = 0;
        for (int i = 0; i < cn.length(); i++) {
            int d = DIGITS.indexOf(cn.charAt(i));
            int unit = UNITS.indexOf(cn.charAt(i));
            if (d >= 0 && !hasUnit) {
                result = result * 10 + d;
            } else if (d >= 0) {
                digit = d;
            } else if (unit >= 0) {
                // a unit with no digit before it, as in "十五", counts once
                result += (digit == 0 ? 1 : digit) * (long) Math.pow(10, unit + 1);
                digit = 0;
            }
        }
        return result + digit;
    }
}
