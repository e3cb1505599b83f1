package seldabex.servletexec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

/**
 * Background thread that batches log lines in a Vector. When it is woken, it writes them to the
 * file and rolls the file over once it passes slogRolloverLimit.
 */
public final class Logger extends Thread
{
	/**
	 * Headroom added to slogBufferLimit for the buffer's capacity. For example, a limit of 40
	 * gives a capacity of 140. PrefChanged compares capacity against this sum to spot a changed
	 * limit.
	 */
	public static final int			LOGBUF_BUFFER = 100;

	// preferences
	public boolean					slogEnabled = true;
	public int						slogBufferLimit = 40;
	/**
	 * Rollover size in bytes: 100*1024 = 102400.
	 */
	public int						slogRolloverLimit = 100*1024;
	public String					slogName;

	private File 					slogFile = null;
	private RandomAccessFile		slog = null;
	private Vector					slogBuffer = null;
	private boolean					running = false;

/*****************************************************************************/
// Constructor
public Logger(String slogName)
{
	this.slogName = slogName;
}

/*****************************************************************************/
// Start
public void Start()
{	
	// The thread starts even when logging is disabled, so PrefChanged can enable logging later
	// without starting it again.
	start();		// start the Thread

	if (slogEnabled)
	{
		StartServletLog();
	}
}

/*****************************************************************************/
// start the Servlet.log, opening the file for append
public void StartServletLog()
{
	try
	{
		slogFile = new File(slogName);

		// Opening with "rw" keeps the existing contents, and the seek below makes new lines
		// append.
		slog = new RandomAccessFile(slogFile, "rw");
		if (slogFile.exists() && slogFile.length() > 0)
		{
			slog.seek(slogFile.length());
		}

		slogBuffer = new Vector(slogBufferLimit + LOGBUF_BUFFER);
		ServletLog("Logging started");
	}
	catch (Exception e)
	{
		System.out.println("ServletExec: StartServletLog exception: " + e);
		e.printStackTrace();
	}
}

/*****************************************************************************/
// Preferences changed
public void PrefChanged()
{
	if (slogEnabled)
	{
		// slogFile is null before the first start and after Shutdown.
		if (slogFile == null || slogBuffer == null)	// logging was not enabled, or did not start
		{
			StartServletLog();
		}
		else if (slogBuffer.capacity() != slogBufferLimit + LOGBUF_BUFFER)
		{
			// Flush first so queued lines are not lost with the old buffer.
			WriteToLog();
			slogBuffer = new Vector(slogBufferLimit + LOGBUF_BUFFER);
		}			
	}
	else
	{
		Shutdown();
	}
}

/*****************************************************************************/
// ServletLog()
// Write an informational message to Servlet.log
public void ServletLog(String msg)
{
	// With no buffer (not started or shut down), messages are dropped.
	if (slogEnabled && slogBuffer != null) 
	{
	//	write to buffer
		slogBuffer.addElement("[" + new Date() + "] " + msg);
		// Wake the writer only when it is idle and the limit is passed. With a limit of 40, the
		// 41st line triggers it.
		if (!running && slogBuffer.size() > slogBufferLimit)
		{
			// notify must be called while holding this object's monitor.
			synchronized (this)
			{
				notify();
			}
		}
	}
}

/*****************************************************************************/
// FlushBuffer to make sure that messages are up to date
public void FlushBuffer()
{
	if (!running)
	{
		synchronized (this)
		{
			notify();
		}
	}
}

/*****************************************************************************/
// RolloverServletLog
// Rollover the Servlet.log, starting with Servlet.log.1
public void RolloverServletLog()
{
	try
	{
		//	close the Servlet.log, if it is open
		slog.close();
		slog = null;

		//	find an available name for the next log,
		// starting with Servlet.log.1
		File f;
		int i = 1;
		// Picks the first unused suffix. If .1 and .2 exist, the old log becomes .3.
		while ((f = new File(slogName + "." + i)).exists())
		{
			i++;			// find an available name
		}

		//	log name available, rollover now!
		slogFile.renameTo(f);
		  
		//	restart the Servlet.log, and seek to the end of the file
		slogFile = new File(slogName);

		slog = new RandomAccessFile(slogFile, "rw");
		// If the reopened file still has content, the rename did not happen, so writing continues
		// at the end of the old file.
		if (slogFile.exists() && slogFile.length() > 0)
		{
			slog.seek(slogFile.length());
			System.out.println("ServletExec: failed to roll over Servlet.log.");
		}
	}
	catch (IOException e)
	{
		System.out.println("ServletExec: RolloverServletLog caught IOException: " + e.getMessage());
		e.printStackTrace();
	}
}

/*****************************************************************************/
// Write out the buffered logging info
private void WriteToLog() 
{
	try
	{
		String s;
		// Each line is removed only after it is written, so a failed write leaves it queued.
		while (slogBuffer != null && slogBuffer.size() > 0)
		{
			s = (String) slogBuffer.firstElement();
		
			slog.writeBytes(s + ServletExec.NL);

			slogBuffer.removeElementAt(0);

			// The size is checked after every line, so a file passes the limit by at most one line
			// before rolling over.
			if (slogFile.length() > slogRolloverLimit)
			{
				 RolloverServletLog();
			}
		}
	}
	catch (IOException e)
	{
        System.out.println("ServletExec: WriteToLog IOException: " + e);
		e.printStackTrace();
	}
	catch (Exception e)
	{
        System.out.println("ServletExec: WriteToLog Exception: " + e);
		e.printStackTrace();
	}
	catch (Error e)
	{
        System.out.println("ServletExec: WriteToLog Error: " + e);
		e.printStackTrace();
	}
}

/*****************************************************************************/
// run
//      Flush the buffer each time the thread is notified
public void run() 
{
	while (true)
	{
		// running tells ServletLog and FlushBuffer that a flush is already under way, so they skip
		// notify.
		running = false;

		try
		{
			synchronized (this)
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
			
		}
	
		// An interrupt falls through here as well and also causes a flush.
		running = true;

		WriteToLog();
	}
}

/*****************************************************************************/
// Shutdown
// close the log and destroy buffers
public void	Shutdown()
{
	if (slogFile != null)
	{
		// Queued lines go out before the final "Logging stopped" line.
		WriteToLog();

		//	write the final logging message here.
		try
		{
			slog.writeBytes("[" + new Date() + "] Logging stopped" + ServletExec.NL);
			slog.close();
			// Clearing these makes later ServletLog calls drop messages and lets PrefChanged start
			// logging again.
			slogFile = null;
			slog = null;
			slogBuffer = null;
		}
		catch (IOException e)
		{
			System.out.println("ServletExec: Caught IOException: " + e.getMessage());
			e.printStackTrace();
		}
	}
}

}
