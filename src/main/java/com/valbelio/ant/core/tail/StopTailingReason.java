/*
 * Fixed set of stop reasons in typesafe-enum form. The private constructor allows only these five
 * instances, so they compare by identity, and toString gives the constant's name. FileTailer
 * records TIMED_OUT_FILE_EXISTS when the file never appears before the timeout.
 */
package com.valbelio.ant.core.tail;

public class StopTailingReason
{
	public final static StopTailingReason TIMED_OUT = new StopTailingReason("TIMED_OUT");
	public final static StopTailingReason TIMED_OUT_FILE_EXISTS = new StopTailingReason("TIMED_OUT_FILE_EXISTS");
	public final static StopTailingReason EXIT_ON_REGEX_ENCOUNTERED = new StopTailingReason("EXIT_ON_REGEX_ENCOUNTERED");
	public final static StopTailingReason FAIL_ON_REGEX_ENCOUNTERED = new StopTailingReason("FAIL_ON_REGEX_ENCOUNTERED");
	public final static StopTailingReason ERROR_ENCOUNTERED = new StopTailingReason("ERROR_ENCOUNTERED");
	
	private final String myName;

	private StopTailingReason(String name)
	{
		myName = name;
	}

	@Override
	public String toString()
	{
		return myName;
	}
}
