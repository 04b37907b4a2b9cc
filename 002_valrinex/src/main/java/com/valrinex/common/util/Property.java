/*
 * Models one entry of a properties file: a name, its current value, and the ordered lines it came
 * from, each tagged as empty, comment or body. The line list stays null until lines are given or a
 * comment method creates it, and the comment methods add their lines ahead of the body lines.
 * Output goes through getHeadings for the lines above the entry and getBodyText for the entry
 * itself, which reuses stored body lines when present and otherwise builds key=value. Subclasses
 * hook in through parseLines and newProperty.
 */
package com.valrinex.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Property implements Cloneable {
	private static final Logger sLog = LoggerFactory.getLogger(Property.class);
	public static final String EMPTY_VALUE = "";

	public static enum LineType {
		EMPTY, COMMENT, BODY
	};

	/**
	 * A line of a property file, with its line number, type, offset in the
	 * line and text.
	 *
	 */
	public static class Line implements Cloneable {
		static final int UNKNOWN_LINE_NUMBER = -1;

		/**
		 * Line is immutable: withValue and clone return new instances, so properties can share or
		 * copy lines without one changing another.
		 */
		private final int mLineNumber;
		private final int mOffsetInLine;
		private final String mValue;
		private final LineType mType;

		public static Line asEmptyLine(int pLineNumber) {
			return new Line(pLineNumber, LineType.EMPTY, 0, "");
		}

		public static Line asCommentLine(int pLineNumber, String pValue) {
			return new Line(pLineNumber, LineType.COMMENT, 0, pValue);
		}

		static Line asBodyLine(int pLineNumber, int pOffsetInLine, String pValue) {
			return new Line(pLineNumber, LineType.BODY, pOffsetInLine, pValue);
		}

		public static Line[] toComments(List<String> pComments) {
			if (pComments == null) {
				return null;
			}
			Line[] result = new Line[pComments.size()];
			for (int i = 0; i < pComments.size(); i++) {
				result[i] = asCommentLine(Line.UNKNOWN_LINE_NUMBER, pComments.get(i));
			}
			return result;
		}

		private Line(int pLineNumber, LineType pType, int pOffsetInLine, String pValue) {
			mLineNumber = pLineNumber;
			mType = pType;
			mOffsetInLine = pOffsetInLine;
			mValue = pValue;
		}

		@Override
		public Line clone() {
			return new Line(mLineNumber, mType, mOffsetInLine, mValue);
		}

		public int getLineNumber() {
			return mLineNumber;
		}

		public String getValue() {
			return mValue;
		}

		public Line withValue(String pValue) {
			return new Line(mLineNumber, mType, mOffsetInLine, pValue);
		}

		public LineType getType() {
			return mType;
		}

		public int getOffsetInLine() {
			return mOffsetInLine;
		}

		@Override
		public String toString() {
			return "Line - #: " + mLineNumber + ", type: " + mType + ",offset: " + mOffsetInLine + ", value: " + mValue;
		}
	}

	private final String mName;
	private String mValue;
	private List<Line> mLines;
	private boolean mToBeCommented;
	private boolean mToBeHidden;

	public Property(String pName, String pValue, Line[] pLines) {
		this(pName, pValue, pLines, true);
	}

	/**
	 * The value and lines are stored before parseLines runs, so an override can read both.
	 */
	public Property(String pName, String pValue, Line[] pLines, boolean pParse) {
		mName = pName;
		setValue(pValue, pLines);
		if (pParse) {
			parseLines(pLines);
		}
	}

	protected void parseLines(Line[] pLines) {
	}

	@Override
	public Property clone() {
		// Each line is copied and the result is built through newProperty so a subclass gets its
		// own type back; the commented and hidden flags are not passed on, so the clone starts
		// with both false.
		Line[] lines = mLines == null ? null : new Line[mLines.size()];
		if (mLines != null) {
			for (int i = 0; i < mLines.size(); i++) {
				lines[i] = mLines.get(i).clone();
			}
		}
		return newProperty(mName, mValue, lines);
	}

	protected Property newProperty(String pName, String pValue, Line[] pLines) {
		return new Property(pName, pValue, pLines);
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Rewrites the first body line whose text contains the name as "key = value", and drops the
	 * body lines after it, which continued the old value. The value changes even when no body line
	 * matches.
	 */
	public void replaceValue(String pValue) {
		// The match is a plain substring test, so the first body line holding the name anywhere in
		// its text is the one rewritten.
		int ndx = -1;
		for (int i = 0; mLines != null && i < mLines.size(); i++) {
			if (mLines.get(i).getType() == LineType.BODY) {
				if (mLines.get(i).getValue().contains(mName)) {
					ndx = i;
					break;
				}
			}
		}
		if (ndx < 0) {
			sLog.info("No 'body' line found for property [" + mName + "]");
		}
		mValue = pValue;
		if (ndx >= 0) {
			Line line = mLines.get(ndx)
					.withValue(AsProperties.saveConvert(mName, true, true) + " = " + AsProperties.saveConvert(pValue, true, true));
			mLines.set(ndx, line);
			// Walking backwards keeps earlier indexes valid while removing, and comment or empty
			// lines after the match stay; with body lines [a, b, c] matched at a, b and c are
			// dropped and a holds the new pair.
			for (int i = mLines.size() - 1; i > ndx; i--) {
				if (mLines.get(i).getType() == LineType.BODY) {
					mLines.remove(i);
				}
			}
		}
	}

	/**
	 * Passing no lines clears the whole list, comments included, so replaceValue is the way to
	 * change the value while keeping the file text.
	 */
	public void setValue(String pValue) {
		setValue(pValue, null);
	}

	public void setValue(String pValue, Line[] pLines) {
		if (pValue == null) {
			throw new IllegalArgumentException("Null value not allowed.");
		}
		mValue = pValue;
		// An empty array is stored as null, so getLines then returns null rather than an empty
		// array.
		if (pLines != null && pLines.length == 0) {
			pLines = null;
		}
		if (pLines != null) {
			for (int i = 0; i < pLines.length; i++) {
				if (pLines[i] == null) {
					throw new IllegalArgumentException("Null line found at range: " + i);
				}
			}
		}
		mLines = pLines == null ? null : new ArrayList<Line>(Arrays.asList(pLines));
	}

	public Line[] getLines() {
		return mLines == null ? null : mLines.toArray(new Line[mLines.size()]);
	}

	public int getFirstLineNumber() {
		if (mLines == null || mLines.isEmpty()) {
			return Line.UNKNOWN_LINE_NUMBER;
		}
		Line l = mLines.get(0);
		// Lines added by the comment methods carry -1, so after insertComment this also returns
		// -1.
		return l.mLineNumber;
	}

	public boolean isToBeCommented() {
		return mToBeCommented;
	}

	public void setToBeCommented(boolean pValue) {
		mToBeCommented = pValue;
	}

	public boolean isToBeHidden() {
		return mToBeHidden;
	}

	public void setToBeHidden(boolean pValue) {
		mToBeHidden = pValue;
	}

	public void insertComment(String pComment) {
		if (pComment == null) {
			return;
		}
		if (mLines == null) {
			mLines = new ArrayList<Line>();
		}
		mLines.add(0, Line.asCommentLine(Line.UNKNOWN_LINE_NUMBER, pComment));
	}

	public void addComment(String pComment) {
		if (pComment == null) {
			return;
		}
		if (mLines == null) {
			mLines = new ArrayList<Line>();
		}
		// Stays 0 when there is no body line, so the comment goes to the top; with lines [comment,
		// empty, body] it lands at index 2, just above the body.
		int rank = 0;
		for (int i = 0; i < mLines.size(); i++) {
			if (mLines.get(i).getType() != LineType.BODY) {
				continue;
			}
			rank = i;
			break;
		}
		mLines.add(rank, Line.asCommentLine(Line.UNKNOWN_LINE_NUMBER, pComment));
	}

	public void setComments(String[] pComments) {
		if (mLines != null) {
			// Every comment and empty line is removed first, so the given comments replace all
			// headings; a null array leaves only the body lines.
			for (int i = mLines.size() - 1; i >= 0; i--) {
				if (mLines.get(i).getType() != LineType.BODY) {
					mLines.remove(i);
				}
			}
		}
		List<Line> body = mLines;
		mLines = new ArrayList<Line>();
		if (pComments != null) {
			for (int i = 0; i < pComments.length; i++) {
				mLines.add(Line.asCommentLine(Line.UNKNOWN_LINE_NUMBER, pComments[i]));
			}
		}
		if (body != null) {
			mLines.addAll(body);
		}
	}

	public void insertEmptyLine(String pComment) {
		if (mLines == null) {
			mLines = new ArrayList<Line>();
		}
		// The new empty line goes above every existing line, comments included.
		mLines.add(0, Line.asEmptyLine(Line.UNKNOWN_LINE_NUMBER));
	}

	/**
	 * Shortcut for {@link #getHeadings(boolean)} with
	 * <code>true</code> value for <code>pAsText</code>
	 */
	public List<String> getHeadings() {
		return getHeadings(true);
	}

	/**
	 *
	 * @param pAsText
	 *            determines if the comment lines are returned without a leading
	 *            comment marker (= true) or with a leading '#' (= false).
	 * @return the text of all lines that are not body lines
	 */
	List<String> getHeadings(boolean pAsText) {
		List<String> result = new ArrayList<String>();
		if (mLines != null) {
			for (int i = 0; i < mLines.size(); i++) {
				Line l = mLines.get(i);
				if (l.getType() == LineType.BODY) {
					continue;
				}
				String line = "";
				// Only comment lines get the '#'; empty lines yield an empty string either way,
				// since their value is empty.
				if (l.getType() == LineType.COMMENT && pAsText == false) {
					line = "#";
				}
				result.add(line + l.getValue());
			}
		}
		return result;
	}

	public List<Line> getBodyLines() {
		List<Line> result = new ArrayList<Line>();
		if (mLines != null) {
			for (int i = 0; i < mLines.size(); i++) {
				Line l = mLines.get(i);
				if (l.getType() == LineType.BODY) {
					result.add(l);
				}
			}
		}
		return result;
	}

	protected String toDebugString() {
		StringBuffer result = new StringBuffer();
		if (mLines != null) {
			result.append("   lines: \n");
			for (int i = 0; i < mLines.size(); ++i) {
				result.append("       " + mLines.get(i).toString() + "\n");
			}
		}
		result.append("value: " + mValue);
		return result.toString();
	}

	@Override
	public String toString() {
		return "property: " + (getName() == null ? "" : getName() + "=") + getValue();
	}

	protected List<String> getBodyText(boolean escUnicode) {
		List<String> result = new ArrayList<String>();
		if (mName != null) {
			List<Line> lines = getBodyLines();
			String sval = "";
			// Stored body lines are written as they are, each but the last ending in a backslash
			// so they read back as one continued entry; name and value are not consulted here, and
			// replaceValue keeps them in step by rewriting the line.
			if (lines.size() > 0) {
				for (int i = 0; i < lines.size(); i++) {
					String s = lines.get(i).getValue();
					if (i < lines.size() - 1) {
						s += "\\";
					}
					result.add(s);
				}
			} else {
				String key = AsProperties.saveConvert(mName, true, escUnicode);
				sval = AsProperties.saveConvert(getValue(), false, escUnicode);

				result.add(key + "=" + sval);
			}
		}
		return result;
	}
}
