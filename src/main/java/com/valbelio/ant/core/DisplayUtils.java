package com.valbelio.ant.core;

import java.text.DecimalFormat;

public class DisplayUtils
{
    //Wait three seconds before logging file transfers information.
    public final static long DELAY_BEFORE_LOGGING_FILE_TRANSFERS = 3000;
    
    /**
     * Two decimal places with no forced leading digit, so half a gigabyte would print as ".50";
     * here it only formats values of one or more.
     */
    private static final DecimalFormat gigabyteDecimalFormat = new DecimalFormat("##.00");
    public static final DecimalFormat PERCENTAGE_DECIMAL_FORMAT = new DecimalFormat("##%");
    
    public static final long ONE_KB = 1024;
    public static final long ONE_MB = ONE_KB * ONE_KB;
    public static final long ONE_GB = ONE_KB * ONE_MB;
    
    public static final int ONE_MINUTE = 60;
    public static final int ONE_HOUR = 60 * ONE_MINUTE;
    public static final int ONE_DAY = 24 * ONE_HOUR;
    public static final int ONE_WEEK = 7 * ONE_DAY;
    public static final int ONE_YEAR = 52 * ONE_WEEK;
    
	public DisplayUtils(){}
    
    /**
     * Picks the largest binary unit with a quotient of at least 1 and keeps the exact byte count,
     * e.g. 1536 gives "1 kB, 1536 bytes". Kilobytes are truncated, MB and GB get two decimals.
     * Negative sizes fall through to plain bytes.
     */
    public static String byteCountToDisplaySize(final long size) 
    {
        String displaySize;
        
        if ((size / ONE_GB) > 0) 
        {
            displaySize = gigabyteDecimalFormat.format(size * 1.0 / ONE_GB) + " GB, " + size + " bytes";
        } 
        else if ((size / ONE_MB) > 0) 
        {
            displaySize = gigabyteDecimalFormat.format(size * 1.0 / ONE_MB) + " MB, " + size + " bytes";
        } 
        else if ((size / ONE_KB) > 0) 
        {
            displaySize = String.valueOf(size / ONE_KB) + " kB, " + size + " bytes";
        } 
        else 
        {
            displaySize = String.valueOf(size) + " bytes";
        }
        
        return displaySize;
    }
    
    /**
     * Same unit choice as byteCountToDisplaySize but without the trailing exact byte count, e.g.
     * 3145728 gives "3.00 MB".
     */
    public static String byteCountToShortDisplaySize(final long size) {
    	String displaySize;
                
                if ((size / ONE_GB) > 0) 
                {
                            displaySize = gigabyteDecimalFormat.format(size * 1.0 / ONE_GB) + " GB";
                } 
                else if ((size / ONE_MB) > 0) 
                {
                            displaySize = gigabyteDecimalFormat.format(size * 1.0 / ONE_MB) + " MB";
                } 
                else if ((size / ONE_KB) > 0) 
                {
                            displaySize = String.valueOf(size / ONE_KB) + " kB";
                } 
                else 
                {
                            displaySize = String.valueOf(size) + " bytes";
                }
                
                                                return displaySize;
                        }
    
    /**
     * Prepends spaces until the string reaches width; longer strings are returned unchanged, never
     * cut.
     */
    public static String padLeft(final String str, final int width)
    {
        final StringBuffer sb = new StringBuffer(str);
        
        while (sb.length() < width)
        {
            sb.insert(0, " ");    
        }
        
        return sb.toString();
    }

    /**
     * Appends spaces until the string reaches width; longer strings are returned unchanged.
     */
    public static String padRight(final String str, final int width)
    {
        final StringBuffer sb = new StringBuffer(str);
        
        while (sb.length() < width)
        {
            sb.append(" ");    
        }
        
        return sb.toString();
    }

                /**
 * Takes the given amount of milliseconds, and translates it a readable form. 
 * Displays breakdown using time units - seconds, minutes, hours, days, weeks, years
 * In here, a year is considered to be 52 weeks.
 * 
 * @param milliseconds the duration in milliseconds
 * @return the duration as a readable string
 */
public static String millisecondsToDuration(final long milliseconds)
{
	//WHERE ONE MINUTE = 60, ONE HOUR = 3600, ONE DAY = 86400, ONE WEEK = (86400 * 7) = 604800
	long totalSeconds = milliseconds/1000;
	
	// Each unit takes the remainder below the next larger one, e.g. 3 723 000 ms = 3723 s gives
	// "1h2m3s".
	long displaySeconds = totalSeconds % ONE_MINUTE;
	totalSeconds -= displaySeconds;
	
	long displayMinutes = ((totalSeconds % ONE_HOUR)/ONE_MINUTE);
	totalSeconds -= (displayMinutes * ONE_MINUTE);
	
	long displayHours = ((totalSeconds % ONE_DAY)/ONE_HOUR); //24 hours in a day
	totalSeconds -= (displayHours * ONE_HOUR);
	
	long displayDays = ((totalSeconds % ONE_WEEK)/ONE_DAY); //7 days in a week
	totalSeconds -= (displayDays * ONE_DAY);
	
	long displayWeeks = ((totalSeconds % ONE_YEAR)/ONE_WEEK); //52 weeks in year
	totalSeconds -= (displayWeeks * ONE_WEEK);
	
	// Years are not capped, so all remaining whole 52-week blocks land here.
	long displayYears = (totalSeconds / ONE_YEAR);
	
	StringBuffer result = new StringBuffer();
	
	if (displayYears > 0)
	{
		result.append(displayYears);
		result.append("y");
	}
	
	//Must stay below 52 weeks in year
	if (displayWeeks > 0)
	{
		result.append(displayWeeks);
		result.append("w");
	}
	
	//Must stay below 7 days in week
	if (displayDays > 0) 
	{
		result.append(displayDays);
		result.append("d");
	}
	
	//Must stay below 24 hours in a day
	if (displayHours > 0) 
	{
		result.append(displayHours);
		result.append("h");
	}
	
	//Must stay below 60 minutes in an hour
	if (displayMinutes > 0) 
	{
		result.append(displayMinutes);
		result.append("m");
	}
		
	//Must stay below 60 seconds in a minute
	if (displaySeconds > 0)
	{
		// A lone seconds value reads " seconds", e.g. 45 000 ms gives "45 seconds". Durations
		// under one second, and exact zeros in every unit, give an empty string.
		boolean onlyTimeUnitToDisplay = (result.length() == 0);
		
		result.append(displaySeconds);
		result.append(onlyTimeUnitToDisplay? " seconds": "s");
	}
	
	return result.toString();
}
}
