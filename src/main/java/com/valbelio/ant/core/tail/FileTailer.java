package com.valbelio.ant.core.tail;

import com.valbelio.ant.core.AntLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.tools.ant.BuildException;

/**
 * Thread that polls a file every sample interval and passes each new line to the listeners until
 * the guard says stop or the timeout passes. The timeout is measured from construction, not from
 * start().
 */
public class FileTailer extends Thread
{	
	private long _sampleInterval = 5000;
	private File _file;
	private boolean _startAtBeginning = false;	

	/**
	 * Skip-list sets keep their elements sorted, so listeners must be Comparable or adding one
	 * throws ClassCastException.
	 */
	private Set<FileTailerListener> _listeners = new ConcurrentSkipListSet<FileTailerListener>();

	private long _startTime;
	private long _timeOutInterval;

	private AntLogger _logger;

	private KeepTailingGuard _keepTailingGuard;   

	@SuppressWarnings("unused")
	private FileTailer(File file)
	{
		_file = file;
	}	

	public FileTailer(final File file, final long sampleInterval, final long timeOutInterval, final boolean startAtBeginning, AntLogger antLogger, KeepTailingGuard keepTailingGuard)
	{
		_file            = file;
		_sampleInterval  = sampleInterval;
		_timeOutInterval = timeOutInterval;
		_startTime       = System.currentTimeMillis();
		_logger          = antLogger;
		_keepTailingGuard = keepTailingGuard;
		_startAtBeginning = startAtBeginning;
	}

	public synchronized void addFileTailerListener(FileTailerListener l)
	{
		_listeners.add(l);
	}

	public synchronized void removeFileTailerListener(FileTailerListener l)
	{
		_listeners.remove(l);
	}

	/**
	 * A StopTailingException from one listener skips the remaining listeners for that line.
	 */
	protected synchronized void fireNewLogFileLine(final File file, final String line) throws StopTailingException
	{
		Iterator<FileTailerListener> i = _listeners.iterator();

		while (i.hasNext()) 
		{
			FileTailerListener l = i.next();
			l.newFileLine(file, line);
		}
	}

	@Override
	public void run()
	{
		String reasonForStopping = "";

		RandomAccessFile file = null;
		// Without startAtBeginning, only lines written after this point are reported.
		long filePointer = _startAtBeginning? 0: _file.length();
		try
		{
			_logger.log("Tail of file '" + _file.getAbsolutePath() + "' started at " + new Date());

			//If we have timed out and the file does not exist
			final boolean fileFound = waitForFileExists(_file);
			if (fileFound) 
			{
				file = new RandomAccessFile(_file, "r");
			}
			else
			{
				reasonForStopping = "Tail timed out, waited " + _timeOutInterval + "ms for file to appear.";
			}

			// If the file never appeared, file stays null; the loop still runs until the guard,
			// which waitForFileExists already stopped, says to end.
			long lastModified = _file.lastModified();
			while (_keepTailingGuard.shouldKeepTailing())
			{
				try
				{
					long fileLength = _file.length();

					//If our file has shrunk underneath us then start reading again
					if(fileLength < filePointer)
					{
						// Reopens after truncation or rotation; with startAtBeginning the new
						// content is read from offset 0.
						if (file != null) file.close();
						file = new RandomAccessFile(_file, "r");
						filePointer = _startAtBeginning? 0: _file.length();
					}

					//If the file has changed - then read the new lines
					if (fileLength > filePointer || lastModified != _file.lastModified())
					{
						file.seek(filePointer);
						String line = file.readLine();
						while (line != null)
						{
							fireNewLogFileLine(_file, line);
							line = file.readLine();
						}

						// Saving the pointer after the last read line keeps each line from being
						// reported twice.
						filePointer = file.getFilePointer();
						lastModified = _file.lastModified();
					}

					sleep(_sampleInterval);

					//If we have timed out
					if (hasTimedOut())
					{
						reasonForStopping = "Tail timed out after " + _timeOutInterval + "ms.";
						_keepTailingGuard.stopTailing(StopTailingReason.TIMED_OUT);
						break;
					}
				}
				catch (StopTailingException e)  
				{
					//The guard decides whether tailing continues; the lines read so far are not read again
					filePointer = file.getFilePointer();
					lastModified = _file.lastModified();
				} 
				catch (BuildException e) 
				{
					//Ensure that cause of failure is logged
					if (file != null) file.close();
					throw e;
				} 
				catch (InterruptedException e)
				{
					//An interrupt ends the tail
					break;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					//A read error is tried again at the next sample, until the timeout
					if (hasTimedOut()) _keepTailingGuard.stopTailing(StopTailingReason.ERROR_ENCOUNTERED);
					else try { sleep(_sampleInterval); } catch (InterruptedException ie) { break; }
				} 
			}

			if (file != null) file.close();
		}
		catch (BuildException e) 
		{
			//Ensure that cause of failure is logged
			throw e;
		} 
		catch (IOException e) 
		{
			_keepTailingGuard.stopTailing(StopTailingReason.ERROR_ENCOUNTERED);
			throw new BuildException(e);
		}
		catch (Exception e) 
		{
			_keepTailingGuard.stopTailing(StopTailingReason.ERROR_ENCOUNTERED);
			//ignore
		}

		if (reasonForStopping.length() == 0)
		{
			_logger.log("Ending tail of file '" + _file.getAbsolutePath() + "'");
		}
		else
		{
			_logger.log(reasonForStopping);
		}
	}	

	/**
	 * True once the time since construction exceeds the timeout interval; with a zero interval it
	 * turns true almost at once.
	 */
	private boolean hasTimedOut() 
	{
		return ((System.currentTimeMillis() - _startTime) > _timeOutInterval);
	}

	/**
	 * Waits for file to exists
	 * 
	 * @param file the file that we are waiting on.
	 * @return a boolean value denoting whether the file found
	 */
	private boolean waitForFileExists(File file)
	{
		boolean result = true;
		boolean firstTime = true;
		while (!file.exists())
		{
			if (firstTime)
			{
				_logger.log("File '" + _file.getName() + "' not found, will wait " + _timeOutInterval + "ms to see if it appears...");
				firstTime = false;
			}

			try 
			{
				sleep(_sampleInterval);
			} 
			catch (InterruptedException e)
			{
				//Ignore
			}

			if (hasTimedOut())
			{
				_keepTailingGuard.stopTailing(StopTailingReason.TIMED_OUT_FILE_EXISTS);
				result = false;
				break;
			}

		}

		return result;
	}
}
