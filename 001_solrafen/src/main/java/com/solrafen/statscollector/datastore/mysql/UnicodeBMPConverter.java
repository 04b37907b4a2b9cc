package com.solrafen.statscollector.datastore.mysql;

import com.google.common.base.Function;

/**
 * Implementation of a converter/filter for a String that replaces all the code points in plane >0 of Unicode. This filter is necessary with MySQL UTF8 charset <br>
 * which is not completely supported by MySQL.
 */
public class UnicodeBMPConverter implements Function<String, String> {
    /**
     * Default converter/filter using the default replacement char.
     */
    public static final UnicodeBMPConverter DEFAULT = new UnicodeBMPConverter();

    /**
     * Default replacement character to use instead of all the planes>0 code point in the string. This character is the replacement char in Unicode default charset (\ufffd or
     * \xef\xbf\xbd) and it is in plane 0.
     */
    public static final char DEFAULT_REPLACEMENT_CHAR = '\uFFFD';

    private final char m_ReplacementChar;

    /**
     * Constructor that instantiate the filter to replace each surrogate char with the default replacement char.
     */
    public UnicodeBMPConverter() {
        this(DEFAULT_REPLACEMENT_CHAR);
    }

    /**
     * Constructor that instantiate the filter to replace each surrogate char with the specified replacement char.
     */
    public UnicodeBMPConverter(char p_ReplacementChar) {
        m_ReplacementChar = p_ReplacementChar;
    }

    @Override
    public String apply(String p_Val) {
        if (p_Val == null) {
            return null;
        }

        // The builder is created only at the first surrogate, copying the prefix before it. When
        // there is no surrogate, the input instance itself is returned.
        StringBuilder sb = null;
        for (int i = 0; i < p_Val.length(); ++i) {
            char c = p_Val.charAt(i);
            if (Character.isSurrogate(c)) {
                if (sb == null) {
                    sb = new StringBuilder();
                    sb.append(p_Val, 0, i);
                }
                sb.append(m_ReplacementChar);
            } else {
                if (sb != null) {
                    sb.append(c);
                }
            }
        }

        return (sb == null) ? p_Val : sb.toString();
    }
}
