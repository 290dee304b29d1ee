/*
 * Shared stop flag between a tailing thread and the code that decides when to stop. stopTailing
 * clears the flag and records the reason, overwriting any earlier one. Every accessor is
 * synchronized, so the flag and the reason are seen across threads.
 */
package com.valbelio.ant.core.tail;

public class KeepTailingGuard
{
	public static final int EXIT_REASON_TIMEOUT = 0;
	public static final int EXIT_REASON_EXIT_ON_REGEX = 1;
	public static final int EXIT_REASON_FAIL_ON_REGEX = 2;

	private boolean _shouldKeepTailing = true;
	private boolean _stopScheduled = false;
	private StopTailingReason _stopReason;

	public synchronized boolean shouldKeepTailing()
	{
		return _shouldKeepTailing;
	}

	public synchronized boolean isStopScheduled()
	{
		return _stopScheduled;
	}

	public synchronized void stopTailing(final StopTailingReason reason)
	{
		_shouldKeepTailing = false;
		_stopReason = reason;
	}

	public synchronized StopTailingReason getStopReason()
	{
		return _stopReason;
	}

	/**
	 * Returns at once: a new thread sleeps for the delay, then calls stopTailing, and it still
	 * does so if interrupted early.
	 */
	public synchronized void scheduleStopOfTail(final StopTailingReason reason, final long stopInMilliseconds)
	{
		_stopScheduled = true;

		Thread schedule = new Thread(new Runnable(){
			public void run()
			{
				try
				{
					Thread.sleep(stopInMilliseconds);
				}
				catch (InterruptedException e)
				{
				}

				stopTailing(reason);
			}	
		});

		schedule.start();
	}
}
