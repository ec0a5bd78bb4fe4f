/*
 * Android input filter that rebuilds the field text as the edit would leave it: the old text
 * before the edit, the new characters, then the old text after it. The regex then decides whether
 * the edit stands.
 */
package util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input filter that keeps an edit while the resulting text matches the regex, or could still
 * match it once more characters are typed; any other edit is refused.
 */
public class RegexFilter implements InputFilter {

    private final Pattern pattern;

    public RegexFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = new StringBuilder()
                .append(dest, 0, dstart)
                .append(source, start, end)
                .append(dest, dend, dest.length())
                .toString();
        Matcher m = pattern.matcher(result);
        // hitEnd is true when matching ran out of text. For example, with \d+\.\d{2} the text
        // "12." is kept while "12.a" is refused. Returning null tells Android to accept the source
        // unchanged.
        if (m.matches() || m.hitEnd())
            return null;
        // Refused: the replaced range keeps its old text ("" for a plain insertion).
        return dest.subSequence(dstart, dend);
    }
}
