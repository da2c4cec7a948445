/*
 * Groups the digits of a phone number with a separator while the user types, on top of the
 * EditText that InputEditTextView supplies. setPattern turns group lengths into intervals (the
 * text length at each group end, counting the separators before it) and inserts (the positions
 * used when setText formats a whole string), and sets maxLength to the last interval. The text
 * watcher adds a separator when typing reaches an interval, drops a trailing separator when
 * deleting, trims input that is too long, and puts the prefix back when text gets shorter than it.
 * While it edits the text, the watcher detaches itself and afterwards attaches a fresh instance,
 * then passes each callback on to an optional OnTextChangeListener.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

public class PhoneNumEditText extends InputEditTextView {

    private static final String SPACE = " ";
    /**
     * Gives intervals 3, 7, 12, 17, 22, 27, 32, so maxLength is 32.
     */
    private static final int[] DEFAULT_PATTERN = {3, 3, 4, 4, 4, 4, 4};
    private EditText mEditText;
    private int[] pattern;

    /**
     * The text length at which each group ends; typing up to one of these lengths adds a
     * separator.
     */
    private int[] intervals;
    /**
     * The separator positions setText uses, tested against the unformatted input length.
     */
    private int[] inserts;
    private String separator;
    /**
     * Length of the prefix set through setPreString; shorter text is reset to the prefix, and
     * getNonSeparatorText skips minLength - 1 leading characters.
     */
    private int minLength = 3;

    /**
     * 文本的最大长度（含分隔符）
     */
    private int maxLength;
    /**
     * Stays null until setPreString runs; while it is null or empty, getContent returns "" and the
     * prefix restore in onTextChanged is off.
     */
    private String preStr;
    /**
     * currLength and preLength come from onTextChanged and beforeTextChanged; comparing them tells
     * typing apart from deleting.
     */
    private int currLength;
    private int preLength;
    private TextWatcher mTextWatcher;

    private OnTextChangeListener mTextChangeListener;

    /**
     * Receives the same three callbacks as a TextWatcher, but only after this view's own
     * formatting, and onTextChanged is skipped when the watcher trims or resets the text.
     */
    public interface OnTextChangeListener {

        abstract void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3);

        abstract void afterTextChanged(Editable s);

        abstract void onTextChanged(CharSequence s, int start, int before,
                                    int count);
    }

    private boolean hasNoSeparator;
    private String savedSeparator;

    public PhoneNumEditText(Context ctx) {
        this(ctx, null);
    }

    public PhoneNumEditText(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    /**
     * The separator defaults to a single space before init attaches the watcher that reads it.
     */
    public PhoneNumEditText(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        mEditText = getEditText();
        if (separator == null) {
            separator = SPACE;
        }
        init();
    }

    private void init() {
        // Only an exact TYPE_CLASS_NUMBER is switched to the phone class; any other input type is
        // left as it is.
        if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        setPattern(DEFAULT_PATTERN);
        mTextWatcher = new MyTextWatcher();
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * 按国家码格式化号码并显示，第一段为 "+" 加国家码
     */
    public void formatAndSetNum(String countryCode, String phoneNum) {
        int[] numPattern = {3, 3, 4, 4, 4, 4, 4};
        String prefix = "+" + countryCode;
        // The first group is widened to fit "+" and the code; for example, code "86" gives "+86"
        // and intervals 3, 7, 12, so "+8613800138000" becomes "+86 138 0013 8000".
        numPattern[0] = prefix.length();
        setPattern(numPattern);
        String text = prefix + phoneNum;
        StringBuilder sb = new StringBuilder(text);
        // intervals already count earlier separators, so inserting in order into the growing
        // builder places each space correctly. The length test uses the growing builder, and
        // SPACE is always used, not the configured separator.
        for (int i = 0; i < intervals.length; i++) {
            if (sb.length() > intervals[i]) {
                sb.insert(intervals[i], SPACE);
            }
        }
        // setText goes through the attached watcher, so its length checks still apply to the
        // formatted text.
        mEditText.setText(sb.toString());
    }

    /**
     * 获取前缀之后的编辑框文本内容
     */
    @Override
    public String getContent() {
        String str = mEditText.getText().toString();
        // Gives "" when no prefix is set or when the text is no longer than the prefix.
        if (TextUtils.isEmpty(preStr) || str.length() <= preStr.length())
            str = "";
        else {
            // trim drops separator spaces left at either end after the prefix is removed.
            str = str.substring(preStr.length(), str.length()).trim();
        }
        return str;
    }

    public String getNonSeparatorText() {
        // replaceAll reads the separator as a regular expression; an empty separator leaves the
        // text as it is.
        String result = mEditText.getText().toString().replaceAll(separator, "");
        // Skips minLength - 1 characters, the first group length that setPreString assigns;
        // substring throws if the result is shorter than that.
        return result.substring(minLength - 1);
    }

    public boolean hasNoSeparator() {
        return hasNoSeparator;
    }

    /**
     * 设置是否有分割线
     */
    public void setHasNoSeparator(boolean hasNoSeparator) {
        this.hasNoSeparator = hasNoSeparator;
        // Clearing the flag later restores the old separator and length cap. While the flag is
        // set, onTextChanged lifts the length cap.
        if (hasNoSeparator) {
            // The guard keeps a second call with true from overwriting the saved separator with
            // "".
            if (!separator.isEmpty()) {
                savedSeparator = separator;
            }
            separator = "";
        } else {
            if (separator.isEmpty() && savedSeparator != null) {
                separator = savedSeparator;
            }
            // Recomputing from intervals brings back the cap that onTextChanged lifted while the
            // flag was set.
            maxLength = intervals[intervals.length - 1];
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener l) {
        this.mTextChangeListener = l;
    }

    /**
     * Example: {3, 3, 4} gives intervals 3, 7, 12 and, after the first is lowered, inserts 3, 8,
     * 13.
     */
    public void setPattern(int[] pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("pattern can't be null !");
        }
        this.pattern = pattern;
        int len = pattern.length;
        intervals = new int[len];
        inserts = new int[len];
        int tempLength = 0;
        int tempSeparatorCount = 0;
        for (int i = 0; i < len; i++) {
            tempLength += pattern[i];
            // The running digit count plus one separator for each group already closed.
            intervals[i] = tempLength + tempSeparatorCount;
            inserts[i] = intervals[i] + 1;
            if (i < len - 1) {
                tempSeparatorCount++;
            }
        }
        // The first insert position has no separator before it in the unformatted input, so it
        // drops back to the group end.
        inserts[0]--;
        maxLength = intervals[intervals.length - 1];
    }

    @Override
    public void setPreString(String str) {
        // The first group length becomes the prefix length minus one, written into a copy of the
        // current pattern array.
        minLength = str.length();
        // Without the copy, the shared DEFAULT_PATTERN installed by init would be modified.
        pattern = pattern.clone();
        pattern[0] = minLength - 1;
        setPattern(pattern);
        // getContent still sees the old preStr here, so the text after the previous prefix is kept
        // before preStr is replaced.
        String content = getContent();
        preStr = str;
        str += content;
        mEditText.setText(str);
        // Puts the caret after the restored content so typing continues at the end.
        mEditText.setSelection(mEditText.getText().length());
    }

    public void setSeparator(String separator) {
        if (separator == null) {
            throw new IllegalArgumentException("separator can't be null !");
        }
        // Only later edits use the new separator; text already in the field keeps its old one.
        this.separator = separator;
    }

    @Override
    public void setText(String text) {
        // Returns early, leaving the field unchanged, when SystemUtils.isNullOrEmpty reports the
        // text as empty.
        if (SystemUtils.isNullOrEmpty(text)) {
            return;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < inserts.length; i++) {
            // The test uses the original length while the builder grows; for example, default
            // inserts turn "12345678901" into "123 4567 8901".
            if (text.length() > inserts[i]) {
                sb.insert(inserts[i], separator);
            }
        }
        Logger.logInfoWithTag("settext", sb.toString());
        mEditText.setText(sb.toString());
        mEditText.setSelection(mEditText.getText().length());
    }

    private class MyTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (mTextChangeListener != null) {
                mTextChangeListener.afterTextChanged(s);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Kept so onTextChanged can tell whether the text grew or shrank.
            preLength = s.length();
            if (mTextChangeListener != null) {
                mTextChangeListener.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            currLength = s.length();
            if (hasNoSeparator) {
                // Setting the cap to the current length keeps the over-length branch from ever
                // firing while separators are off.
                maxLength = currLength;
            }
            if (currLength > maxLength) {
                // The last character is removed wherever the new one was typed; the watcher stays
                // attached, so this delete runs it again.
                mEditText.getText().delete(currLength - 1, currLength);
                return;
            } else if (currLength < minLength && !TextUtils.isEmpty(preStr)) {
                // Resetting to the prefix also runs the watcher again, and the early return skips
                // the listener.
                mEditText.setText(preStr);
                mEditText.setSelection(mEditText.getText().length());
                return;
            }

            for (int i = 0, len = pattern.length; i < len; i++) {
                // For example, typing the third digit with the default pattern makes the length 3,
                // equal to intervals[0], so a separator is appended.
                if (currLength == intervals[i]) {
                    if (currLength > preLength) {
                        // No separator is added after the final group.
                        if (currLength < maxLength) {
                            // Detaching before the insert keeps this edit from re-entering the
                            // watcher; the null tells the code below to attach a new one.
                            mEditText.removeTextChangedListener(mTextWatcher);
                            mTextWatcher = null;
                            getText().insert(currLength, separator);
                        }
                    } else if (preLength <= maxLength) {
                        mEditText.removeTextChangedListener(mTextWatcher);
                        mTextWatcher = null;
                    }
                    break;
                } else if (currLength - 1 == intervals[i]
                        && currLength - 1 != intervals[0]) {// delete or backspace
                    // One past a group end while shrinking, the trailing character is removed
                    // when it is a separator. The first interval is excluded, and only the end of
                    // the text is touched.
                    if (currLength < preLength && !separator.isEmpty()
                            && s.toString().endsWith(separator)) {
                        // The separator is removed without the watcher attached, so the removal
                        // does not re-run this logic.
                        mEditText.removeTextChangedListener(mTextWatcher);
                        mTextWatcher = null;
                        mEditText.getText().delete(currLength - 1, currLength); // remove the separator when deleting
                    }
                    break;
                }
            }

            // A fresh watcher is registered only if one was detached above, so exactly one stays
            // attached.
            if (mTextWatcher == null) {
                mTextWatcher = new MyTextWatcher();
                mEditText.addTextChangedListener(mTextWatcher);
            }

            // Forwarded after any separator edit, with the event values as first reported.
            if (mTextChangeListener != null) {
                mTextChangeListener.onTextChanged(s, start, before, count);
            }
        }
    }
}
