/*
 * Converts Chinese text to pinyin with pinyin4j: full lowercase syllables without tones for each
 * character, only the initial letter of each character, or just the initial of the first
 * character. All three methods clear and refill the same static StringBuffer, so each call builds
 * its result from an empty buffer.
 */
package com.cydedex.support.widget.contactlist;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Character2Spell, for translate Chinese char to pinyin
 */
public class Character2Spell {


    public static StringBuffer sb;

    static {
        sb = new StringBuffer();
    }

    public static String getPinYin(String t) {

        // Drops whatever an earlier call left in the shared buffer.
        sb.setLength(0);

        char[] t1 = t.toCharArray();

        String[] t2 = null;

        HanyuPinyinOutputFormat t3 = new HanyuPinyinOutputFormat();
        t3.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        t3.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < t1.length; i++) {
            // Characters above 128 are looked up, and only the first reading of a character with
            // several readings is used. Lower characters are copied unchanged, so "李a" gives
            // "lia". If the lookup fails or returns null, the exception is caught and that
            // character is left out.
            if (t1[i] > 128) {
                try {
                    t2 = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(t1[i], t3);
                    sb.append(t2[0]);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                sb.append(t1[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Get the first letter of the PinYin of the first char.
     */
    public static String getPinYinFirstLetter(final String t) {
        sb.setLength(0);
        // t must hold at least one character, or charAt throws. For "张三" the result is "z", and a
        // first character with no pinyin is returned as it is.
        char one = t.charAt(0);
        String[] t2 = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(one);
        if (t2 != null){
            sb.append(t2[0].charAt(0));
        }else {
            sb.append(one);
        }

        return sb.toString();
    }

    /**
     * Get the PinYin head char of each char.
     */
    public static String getPinYinHeadChar(final String t) {

        sb.setLength(0);

        char[] t1 = t.toCharArray();

        String[] t2 = null;

        HanyuPinyinOutputFormat t3 = new HanyuPinyinOutputFormat();
        t3.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        t3.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < t1.length; i++) {
            // Same lookup as getPinYin but keeps only the first letter of each syllable, so "张三"
            // gives "zs".
            if (t1[i] > 128) {
                try {
                    t2 = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(t1[i], t3);
                    sb.append(t2[0].charAt(0));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                sb.append(t1[i]);
            }
        }
        return sb.toString();
    }
}
