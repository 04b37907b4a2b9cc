/*
 * Finds occurrences of a given char in a text, by default the Unicode replacement character, and
 * records for each its 0-based offset, its 1-based line and column, and a snippet of nearby text
 * clipped to its own line. getOccurrences walks the text once, tracking the running offset and the
 * start of the current line, and asks nextEol where each snippet must stop. Hits collect in an
 * Occurrences list, whose toString gives one Occurrence per line and is what listUtf8Repairs
 * returns.
 */
package com.solrafen.statscollector.nodepoller.rest;

import com.castify.common.slf4j.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to analyze utf8 repairs done on a string
 *
 */
public class RepairAnalyzer
{
    private static final Logger LOG = LoggerFactory.getLogger(RepairAnalyzer.class);
    public static final char UTF_REPLACEMENT_CHAR = '\ufffd';

    /**
     * Simple method to list all utf8 repairs done on a string
     *
     * @param p_Text the utf8 string
     * @param p_Context number of chars to show around each repair occurrence
     * @return the occurrences as a string
     */
    public static String listUtf8Repairs(String p_Text, int p_Context)
    {
        return getOccurrences(p_Text, UTF_REPLACEMENT_CHAR, p_Context).toString();
    }

    /**
     * Get all occurrences of a replacement char
     *
     * @param p_Text text
     * @param p_Replacement replacement char
     * @param p_Context context around replacement char
     * @return the occurrences
     */
    public static Occurrences getOccurrences(String p_Text, final char p_Replacement, final int p_Context)
    {
        Occurrences res = new Occurrences();

        try
        {
            // Newline and the replacement char are returned as tokens of their own, so every hit
            // arrives as a one-char token and every newline can advance the line count.
            StringTokenizer st = new StringTokenizer(p_Text, "\n" + p_Replacement, true);
            // charCount is the offset where the current token starts, and startOfLine is the
            // offset of the current line's first char.
            int charCount = 0, startOfLine = 0, lineCount = 1;
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                if (token.length() == 1 && p_Replacement == token.charAt(0))
                {
                    StringBuilder sb = new StringBuilder();
                    // The snippet begins p_Context chars before the hit but not before the line
                    // start, with '...' when cut; for the text ab, hit, cd, newline, x and a
                    // context of 1, the hit is at offset 2 and startIdx is max(0, 1) = 1.
                    int startIdx = Math.max(startOfLine, charCount - p_Context);
                    if (startIdx != startOfLine)
                    {
                        sb.append("...");
                    }

                    int eol = nextEol(p_Text, charCount);
                    // The +1 keeps the hit inside the snippet; in the example eol is 5 and endIdx
                    // is min(4, 5) = 4, so the snippet is b, hit, c framed by '...' on both sides,
                    // and the column is 2 - 0 + 1 = 3.
                    int endIdx = Math.min(charCount + p_Context + 1, eol);
                    sb.append(p_Text.substring(startIdx, endIdx));
                    if (endIdx != eol)
                    {
                        sb.append("...");
                    }

                    res.add(new Occurrence(charCount, lineCount, charCount - startOfLine + 1, sb.toString()));
                }
                else if ("\n".equals(token))
                {
                    startOfLine = charCount + 1;
                    lineCount++;
                }

                // Runs for every token, hits and newlines included, so charCount is always the
                // next token's offset.
                charCount += token.length();
            }
        }
        catch (Throwable ex)
        {
            // Failures are logged, not thrown, and hits gathered before them are still returned.
            LogHelper.warn(LOG, "Unable to list repairs", ex);
        }

        return res;
    }

    /**
     * Returns where the line's visible text ends: the next '\n' at or after p_StartPos, one
     * earlier when '\r' precedes it, or the text length if there is none; the idx == 0 check keeps
     * charAt(idx-1) in range.
     */
    private static int nextEol(final String p_Text, final int p_StartPos)
    {
        int idx = p_Text.indexOf('\n', p_StartPos);
        if (idx < 0)
        {
            return p_Text.length();
        }

        if (idx == 0)
        {
            return 0;
        }

        if (p_Text.charAt(idx-1) == '\r')
            return idx-1;

        return idx;
    }

    public static class Occurrences
    {
        private final ArrayList<Occurrence> m_Occurrences;

        public Occurrences()
        {
            m_Occurrences = new ArrayList<>();
        }

        public void add(Occurrence p_Occurrence)
        {
            m_Occurrences.add(p_Occurrence);
        }

        /**
         * Returns the internal list itself, so changes made by a caller show up in toString.
         */
        public List<Occurrence> getOccurrences()
        {
            return m_Occurrences;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            for (Occurrence o : m_Occurrences)
            {
                sb.append(o).append("\n");
            }
            return sb.toString();
        }
    }

    public static class Occurrence
    {
        private final int m_CharPos;
        private final int m_Line;
        private final int m_Column;
        private final String m_Context;

        public Occurrence(int p_CharPos, int p_Line, int p_Column, String p_Context)
        {
            this.m_CharPos = p_CharPos;
            this.m_Line = p_Line;
            this.m_Column = p_Column;
            this.m_Context = p_Context;
        }

        public int getCharPos()
        {
            return m_CharPos;
        }

        public int getLine()
        {
            return m_Line;
        }

        public int getColumn()
        {
            return m_Column;
        }

        public String getContext()
        {
            return m_Context;
        }

        @Override
        public String toString()
        {
            return "charpos " + m_CharPos + ", line " + m_Line + ", col " + m_Column + ": [" + m_Context + "]";
        }

        @Override
        public boolean equals(Object p_Other)
        {
            if (this == p_Other)
            {
                return true;
            }
            if (p_Other == null)
            {
                return false;
            }
            if (getClass() != p_Other.getClass())
            {
                return false;
            }
            Occurrence other = (Occurrence) p_Other;
            // ObjectUtils.equals treats two null contexts as equal; hashCode mixes the same four
            // fields.
            return m_CharPos == other.m_CharPos &&
                    m_Line == other.m_Line &&
                    m_Column == other.m_Column &&
                    ObjectUtils.equals(m_Context, other.m_Context);
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + m_CharPos;
            result = prime * result + m_Column;
            result = prime * result + ((m_Context == null) ? 0 : m_Context.hashCode());
            result = prime * result + m_Line;
            return result;
        }
    }
}
