/*
 * Builds and reads small pieces of XML by plain string search, with no parser. escape turns text
 * into element content for a request. getTagValue finds one element's text in a reply and passes
 * it through decode, which undoes the five named entities that escape produces as well as numeric
 * character references. A value escaped into a request and echoed back in a reply therefore comes
 * out of getTagValue unchanged.
 */
package util;

/** Small XML helpers for the hand-built SOAP requests and their replies. */
public class XmlUtils {

    /** Escapes & < > " ' for element text; null stays null. */
    public static String escape(String s) {
        if (s == null)
            return null;
        // & must be replaced first; replacing it later would turn the & of an already inserted
        // &lt; into &amp;lt;.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Text between the first {@code <tag>} (or {@code <tag attr...>}) and the next {@code </tag>},
     * entities decoded; "" for {@code <tag/>}; null when the tag is absent or xml is null.
     */
    public static String getTagValue(String xml, String tag) {
        if (xml == null || tag == null)
            return null;
        String open = "<" + tag;
        int from = 0;
        while (true) {
            int start = xml.indexOf(open, from);
            if (start < 0)
                return null;
            int after = start + open.length();
            // The character right after the name decides whether this is the tag itself: for tag
            // "id", "<id>" and "<id attr>" match, while "<idx>" gives 'x' and the search resumes
            // past it. At the end of input c is 0, which matches none of the cases.
            char c = after < xml.length() ? xml.charAt(after) : 0;
            if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                int gt = xml.indexOf('>', after);
                if (gt < 0)
                    return null;
                // A '/' just before the closing '>' marks a self-closing element, which has no
                // text, so the result is "" rather than null.
                if (xml.charAt(gt - 1) == '/')
                    return "";
                // The search starts just after '>', and the first close tag ends the value, so for
                // "<a>x</a>" the value is "x" and nested elements of the same name are not
                // counted.
                int end = xml.indexOf("</" + tag + ">", gt + 1);
                if (end < 0)
                    return null;
                return decode(xml.substring(gt + 1, end));
            }
            from = after; // a longer name such as <tagX>
        }
    }

    /** Decodes the five named entities and numeric ones (&#65; &#x41;). */
    private static String decode(String s) {
        // Text without '&' has nothing to decode and is returned as the same string.
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // semi > i needs a ';' somewhere after the '&'; a '&' with no later ';' falls through
            // and is copied as it is.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i) {
                String name = s.substring(i + 1, semi);
                String value = null;
                if (name.equals("lt")) value = "<";
                else if (name.equals("gt")) value = ">";
                else if (name.equals("quot")) value = "\"";
                else if (name.equals("apos")) value = "'";
                else if (name.equals("amp")) value = "&";
                else if (name.startsWith("#")) {
                    try {
                        // "&#x41;" gives name "#x41", parsed in base 16 to 65, and "&#65;" parses
                        // "65" in base 10; both yield the same character. NumberFormatException
                        // and the exception Character.toChars throws for an invalid code point are
                        // both IllegalArgumentException, so one catch covers them.
                        int code = name.startsWith("#x") || name.startsWith("#X")
                                ? Integer.parseInt(name.substring(2), 16)
                                : Integer.parseInt(name.substring(1));
                        value = new String(Character.toChars(code));
                    } catch (IllegalArgumentException ex) {
                        // not a valid number: keep the text as it is
                    }
                }
                if (value != null) {
                    sb.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            // Unknown names such as "&nbsp;" and invalid numbers leave value null, so only the '&'
            // is copied here and scanning resumes right after it, keeping the rest of the text.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
