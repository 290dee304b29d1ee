/*
 * Models one line of a release accounting file: an integer index, a release stamp and a timestamp,
 * separated by colons. parse reads such a line into an entry, and toFileLine writes the same
 * layout back, so written lines parse again. Equality follows the stamp alone.
 */
package com.valbelio.ant.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;

public class ReleaseAccountingEntry 
{
	private static final String COMMENT_TOKEN = "#";
	private static final String DELIMITER_TOKEN = ":";
	/**
	 * Hours use kk (1 to 24). The pattern has no colon, so the date is never split on the
	 * delimiter.
	 */
	private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd-kkmmss");

	private int    _index;
	private String _releaseStamp;
	private Date   _date;

	public ReleaseAccountingEntry(final int index, final String stamp, final Date date) 
	{
		_index        = index;
		_releaseStamp = stamp;
		_date         = date;
	}

	private ReleaseAccountingEntry(final String indexString, final String stampString, final String dateString) throws ParseException
	{
		_index        = Integer.parseInt(indexString);
		_releaseStamp = stampString;
		_date         = _dateFormat.parse(dateString);
	}

	/**
	 * Returns null for blank lines and lines starting with #, rather than throwing; any other line
	 * must give exactly three fields. split drops trailing empty fields, so "1:r1:" yields two
	 * parts and fails.
	 */
	public static ReleaseAccountingEntry parse(String line)
	{
		ReleaseAccountingEntry result = null;
		line = line.trim();

		//If we have found a commented line - ignore it or if we are an empty line
		if (!line.startsWith(COMMENT_TOKEN) && (line.length() > 0))
		{
			final String[] parts = line.split(DELIMITER_TOKEN);
			final String[] trimmedParts = trimStringArray(parts);
			if (trimmedParts.length != 3)
			{
				throw new BuildException("Error while trying to parse line '" + line + "', unable to parse release accounting entry!");
			}
			try 
			{
				result = new ReleaseAccountingEntry(trimmedParts[0], trimmedParts[1], trimmedParts[2]);
			}
			catch (ParseException | NumberFormatException e) 
			{
				// A bad number or date surfaces as a BuildException that drops the original cause.
				throw new BuildException("Failed to parse release accounting entry '" + line + "'");
			}
		}

		return result;		
	}

	private static String[] trimStringArray(final String[] arr)
	{
		final String[] result = new String[arr.length];
		for (int i=0; i<arr.length; i++) 
		{
			if (arr[i] != null) result[i] = arr[i].trim();
		}

		return result;
	}

	public int getIndex()
	{
		return _index;
	}

	public String getReleaseStamp()
	{
		return _releaseStamp;
	}

	public Date getDate()
	{
		return _date;
	}

	public String toFileLine()
	{
		StringBuffer result = new StringBuffer();
		// The index is left-aligned in seven columns; for example, 12 becomes "12" followed by
		// five spaces.
		String indexString = padString(Integer.toString(_index), 7); 

		result.append(indexString);
		result.append("  :  ");
		result.append(_releaseStamp);
		result.append("  :  ");
		result.append(_dateFormat.format(_date));

		return result.toString();
	}

	private String padString(final String inString, final int len)
	{
		final StringBuffer result = new StringBuffer(inString);
		while (result.length() < len)
		{
			result.append(" ");    
		}

		return result.toString();
	}

	@Override
	public boolean equals(final Object o)
	{
		boolean result = false;

		if (o instanceof ReleaseAccountingEntry)
		{
			// Compares stamps only, so entries with the same stamp but a different index or date
			// are equal; hashCode matches this.
			result =  ((ReleaseAccountingEntry)o).getReleaseStamp().equals(_releaseStamp);
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		return _releaseStamp.hashCode();
	}
}
