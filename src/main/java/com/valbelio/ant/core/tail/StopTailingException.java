/*
 * Thrown by a listener for a line; FileTailer catches it, keeps its read position and polls the
 * guard again.
 */
package com.valbelio.ant.core.tail;

public class StopTailingException extends Exception
{
	public StopTailingException()
	{
		super();
	}

	public StopTailingException(String msg)
	{
		super(msg);
	}

	public StopTailingException(Throwable cause)
	{
		super(cause);
	}

	public StopTailingException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
