package com.cydedex.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LengthInputFilter implements InputFilter {

    int maxLength;

    public LengthInputFilter(int length)
    {
        maxLength = length;
    }

   public static int countChineseChars(String input) {
        String pattern = "[\\u4e00-\\u9fa5]";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(input);
        int count = 0;
        while (m.find()) {
            // This pattern has no capture groups, so groupCount() is 0 and the loop adds exactly 1
            // for each matched character.
            for (int i = 0; i <= m.groupCount(); i++) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // These are the characters of the existing text outside the span being replaced, which is
        // what remains once the edit is applied.
        String keptDest = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
        int destCount = keptDest.length()+countChineseChars(keptDest); 
        int sourceCount = source.toString().length()+countChineseChars(source.toString()); 
        // Returning "" drops the whole insertion instead of trimming it. With maxLength 10 and
        // kept text "abcd" (weight 4), "你好吗" (weight 6) is accepted at 10, but "你好吗啊" (weight 8)
        // gives 12 and is rejected.
        if (destCount + sourceCount > maxLength) {
            return "";
        } else {
            return source;
        }
    }
}
