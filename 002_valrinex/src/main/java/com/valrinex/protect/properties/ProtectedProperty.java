package com.valrinex.protect.properties;

import com.valrinex.common.util.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Custom Property parsing to account for Secrets and AsProperty hints.
 */
public class ProtectedProperty extends Property {

    public static final String KEY_COMMENTED = "@comment-out";
    public static final String KEY_HIDDEN = "@hidden";
    public static final String KEY_SENSITIVE = "@sensitive";
    /**
     * List of lines excluding the annotation lines.
     */
    private Line[] mTrimmedLines;
    /**
     * Whether the property contains sensitive data such as password.
     */
    private boolean mSensitive;

    /**
     * Create a property and parse its lines.
     */
    public ProtectedProperty(String pName, String pValue, Line[] pLines) {
        this(pName, pValue, pLines, true);
    }

    /**
     * Create a property.
     *
     * @param pName  name of the property
     * @param pValue value of the property if not initialized from lines
     * @param pLines list of lines if parsed from file
     * @param pParse whether to parse lines
     */
    protected ProtectedProperty(String pName, String pValue, Line[] pLines, boolean pParse) {
        super(pName,pValue,pLines,pParse);
    }


    @Override
    protected void parseLines(Line[] pLines) {
        // Without a name nothing is parsed, and getTrimmedLines() returns null.
        if (getName() == null) return;
        // parse and add available attributes
        List<Line> trimmed = new ArrayList<>(pLines.length);
        for (int i = 0; i < pLines.length; i++) {
            Line line = pLines[i];
            // Annotations are comments: a value that contains one is an ordinary line.
            if (line.getType() != LineType.COMMENT) {
                trimmed.add(line);
                continue;
            }
            // Lowercased with Locale.US so the match does not depend on the default locale. An
            // @sensitive line not followed by a BODY line falls through to the other checks and
            // may be kept as an ordinary line.
            if ((line.getValue().toLowerCase(Locale.US).indexOf(KEY_SENSITIVE) >= 0) && (i < pLines.length - 1 && pLines[i + 1].getType() == LineType.BODY)) {
                setSensitive(true);
            } else if (line.getValue().indexOf(KEY_COMMENTED) >= 0) {
                setToBeCommented(true);
            } else if (line.getValue().indexOf(KEY_HIDDEN) >= 0) {
                setToBeHidden(true);
            } else {
                trimmed.add(line);
            }
        }
        // Annotation lines are dropped. Each line sets at most one flag, checked in the order
        // sensitive, commented, hidden.
        mTrimmedLines = trimmed.toArray(new Line[trimmed.size()]);
    }


    public boolean isSensitive() {
        return mSensitive;
    }

    void setSensitive(boolean pSensitive) {
        mSensitive = pSensitive;
    }

    public Line[] getTrimmedLines() {
        return mTrimmedLines;
    }

}
