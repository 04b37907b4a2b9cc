package com.valrinex.common.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A properties file that keeps its comment, empty and body lines, in file order, so that it is
 * written back as it was read. Each property holds the comment and empty lines above it and the
 * physical lines of its entry (without the continuation backslash).
 */
public class AsProperties {

	/** Line separator used by store(). */
	public enum LineSep {
		LINUX("\n"), WINDOWS("\r\n"), SYSTEM(System.lineSeparator());

		private final String mText;

		LineSep(String pText) {
			mText = pText;
		}
	}

	private final Map<String, Property> mProperties = new LinkedHashMap<String, Property>();
	/** Comment and empty lines after the last entry. */
	private final List<Property.Line> mTrailer = new ArrayList<Property.Line>();
	private LineSep mLf = LineSep.SYSTEM;
	private boolean mWriteDateInStore = true;

	public void setLf(LineSep pLf) {
		mLf = pLf;
	}

	public void setWriteDateInStore(boolean pWriteDate) {
		mWriteDateInStore = pWriteDate;
	}

	protected Property createProperty(String pKey, String pValue, Property.Line[] pLines) {
		return new Property(pKey, pValue, pLines);
	}

	public Property get(String pKey) {
		return internalGet(pKey);
	}

	protected Property internalGet(String pKey) {
		return mProperties.get(pKey);
	}

	protected Property put(Property pProperty) {
		return mProperties.put(pProperty.getName(), pProperty);
	}

	public Iterator<String> keys() {
		return new ArrayList<String>(mProperties.keySet()).iterator();
	}

	public Properties toProperties() {
		Properties result = new Properties();
		for (Property p : mProperties.values()) {
			result.setProperty(p.getName(), p.getValue());
		}
		return result;
	}

	/**
	 * Reads the text as java.util.Properties does (comments start with '#' or '!', a line ending in
	 * an odd number of backslashes goes on, the key ends at '=', ':' or white space).
	 */
	public void load(Reader pReader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = pReader.read(buf)) > 0;) {
			text.append(buf, 0, n);
		}
		String[] physical = text.toString().split("\r\n|\r|\n", -1);
		int count = physical.length;
		if (count > 0 && physical[count - 1].isEmpty()) {
			count--;
		}
		List<Property.Line> lines = new ArrayList<Property.Line>();
		for (int i = 0; i < count; i++) {
			String line = physical[i];
			String trimmed = line.trim();
			if (trimmed.isEmpty()) {
				lines.add(Property.Line.asEmptyLine(i + 1));
			} else if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
				lines.add(Property.Line.asCommentLine(i + 1, trimmed.substring(1)));
			} else {
				StringBuilder logical = new StringBuilder();
				for (;;) {
					int offset = line.length() - stripLeading(line).length();
					boolean goesOn = endsWithOddBackslashes(line);
					String body = goesOn ? line.substring(0, line.length() - 1) : line;
					lines.add(Property.Line.asBodyLine(i + 1, offset, body));
					logical.append(body.substring(offset));
					if (!goesOn || i + 1 >= count) {
						break;
					}
					line = physical[++i];
				}
				String[] keyValue = splitKeyValue(logical.toString());
				put(createProperty(keyValue[0], keyValue[1], lines.toArray(new Property.Line[lines.size()])));
				lines.clear();
			}
		}
		mTrailer.addAll(lines);
	}

	private static String stripLeading(String pText) {
		int i = 0;
		while (i < pText.length() && Character.isWhitespace(pText.charAt(i))) {
			i++;
		}
		return pText.substring(i);
	}

	private static boolean endsWithOddBackslashes(String pLine) {
		int n = 0;
		for (int i = pLine.length() - 1; i >= 0 && pLine.charAt(i) == '\\'; i--) {
			n++;
		}
		return n % 2 == 1;
	}

	private static String[] splitKeyValue(String pLogical) {
		int end = 0;
		while (end < pLogical.length()) {
			char c = pLogical.charAt(end);
			if (c == '\\') {
				end += 2;
				continue;
			}
			if (c == '=' || c == ':' || Character.isWhitespace(c)) {
				break;
			}
			end++;
		}
		end = Math.min(end, pLogical.length());
		String rest = stripLeading(pLogical.substring(end));
		if (!rest.isEmpty() && (rest.charAt(0) == '=' || rest.charAt(0) == ':')) {
			rest = stripLeading(rest.substring(1));
		}
		return new String[] {unescape(pLogical.substring(0, end)), unescape(rest)};
	}

	private static String unescape(String pText) {
		StringBuilder sb = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			if (c != '\\' || i + 1 >= pText.length()) {
				sb.append(c);
				continue;
			}
			c = pText.charAt(++i);
			if (c == 'u' && i + 4 < pText.length()) {
				sb.append((char) Integer.parseInt(pText.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				sb.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a key or value for a properties file: spaces (all of them in a key, a leading one in
	 * a value), control characters, the separators and comment marks, and with pEscapeUnicode
	 * every character outside printable ASCII.
	 */
	static String saveConvert(String pText, boolean pEscapeSpace, boolean pEscapeUnicode) {
		StringBuilder sb = new StringBuilder(pText.length() * 2);
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			switch (c) {
			case ' ':
				sb.append(i == 0 || pEscapeSpace ? "\\ " : " ");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\\': case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			default:
				if ((c < 0x20 || c > 0x7e) && pEscapeUnicode) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	public void store(OutputStream pOut, String pComments) throws IOException {
		store(new BufferedWriter(new OutputStreamWriter(pOut, StandardCharsets.UTF_8)), pComments);
	}

	/**
	 * Writes each entry that is not hidden with the lines it was read with; an entry to be
	 * commented out gets '#' before each of its body lines. Flushes the writer.
	 */
	public void store(Writer pWriter, String pComments) throws IOException {
		if (pComments != null) {
			for (String comment : pComments.split("\r\n|\r|\n")) {
				writeLine(pWriter, "#" + comment);
			}
		}
		if (mWriteDateInStore) {
			writeLine(pWriter, "#" + new Date());
		}
		for (Property p : mProperties.values()) {
			if (p.isToBeHidden()) {
				continue;
			}
			for (String heading : p.getHeadings(false)) {
				writeLine(pWriter, heading);
			}
			for (String body : p.getBodyText(false)) {
				writeLine(pWriter, (p.isToBeCommented() ? "#" : "") + body);
			}
		}
		for (Property.Line line : mTrailer) {
			writeLine(pWriter, (line.getType() == Property.LineType.COMMENT ? "#" : "") + line.getValue());
		}
		pWriter.flush();
	}

	private void writeLine(Writer pWriter, String pLine) throws IOException {
		pWriter.write(pLine);
		pWriter.write(mLf.mText);
	}
}
