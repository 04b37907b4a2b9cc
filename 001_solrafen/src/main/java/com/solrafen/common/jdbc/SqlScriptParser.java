/*
 * Splits SQL script text into single statements. Lines are trimmed, and blank lines and lines
 * starting with "--" or "#" are dropped. A "delimiter X" line switches the terminator, and a
 * statement ends when a line ends with the current terminator.
 */
package com.solrafen.common.jdbc;

import com.castify.common.util.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class SqlScriptParser
{
	/**
	 * Reads the file as UTF-8, then parses the text.
	 */
	public static ArrayList<String> parseSqlScript(File p_FileName) throws FileNotFoundException, IOException
	{
		return parseSqlScript(FileHelper.readFileContentsToString(p_FileName, "UTF-8"));
	}
	
	public static ArrayList<String> parseSqlScript(String p_Script) throws FileNotFoundException, IOException
	{
		BufferedReader reader = new BufferedReader(new StringReader(p_Script));
		
		ArrayList<String> sql = new ArrayList<String>();		
		String line;
		StringBuilder sb = new StringBuilder();
		
		String delim = ";";
        
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0) continue;
			if (line.startsWith("--") || line.startsWith("#")) continue;
			
			// Matched without regard to case. "DELIMITER $$" sets the terminator to "$$", and this
			// line itself is not returned.
			if (line.toLowerCase().startsWith("delimiter "))
			{
				delim = line.substring("delimiter ".length()).trim();
				continue;
			}
			
			// Only a terminator at the end of a line counts. Trailing text with no terminator
			// never reaches the list.
			if (line.endsWith(delim))
			{
				sb.append(line.substring(0, line.length() - delim.length()));
				sql.add(sb.toString());
				sb.setLength(0);
			}
			else
			{
				// Lines of a statement are joined with newlines, so "select 1" and "from t;" give
				// "select 1\nfrom t".
				sb.append(line + "\n");
			}
		}

		reader.close();
		
		return sql;
	}
	
}
