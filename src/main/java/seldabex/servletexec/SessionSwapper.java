package seldabex.servletexec;

/**
* This class is the HTTP session swapper thread.
*/
final public class SessionSwapper extends Thread
{

	SEHttpSessionContext sessionContext;

	/**	*** Function: seldabex.servletexec.SessionSwapper.SessionSwapper
	*			DESC: Constructor
	*			PROG: 1) save sessionContext
	*				  2) set priority
	*				  3) start the thread
	*
	* @param		context the house keeping object to store session
	* 									 data needed for its life here to come
	* @see			java.lang.Thread
	* @see			seldabex.servletexec.SEHttpSessionContext
	*/
	public SessionSwapper(SEHttpSessionContext context)
	{

		// Save context for run method
		this.sessionContext = context;

		// Set to a low priority thread
		setPriority(MIN_PRIORITY);

		// Start it running
		start();
	}

	/**	*** Function: seldabex.servletexec.SessionSwapper.run
	*			DESC: The running code
	*			PROG: 1) loop forever
	*					a) suspend the thread if the sessions are not enabled
	*					b) sleep for the swap interval
	*					c) if the number of sessions in memory is greater
	*					   than the max sessions in mem, removes the oldest
	*					   sess until they are within limits
	* @see			java.lang.Thread
	*/
	public void run()
	{
		while(true)
		{
			try
			{
				// Re-checks after each notify, because a notify does not prove sessions were
				// enabled; the check and the wait hold the lock that the notify takes.
				synchronized (this)
				{
					while(!sessionContext.getSessionsEnabled())
					{
						wait();
					}
				}

				// Sleeps before every check, so the first swap happens one interval after start.
				Thread.sleep(sessionContext.getSwapinterval());
				
				while (sessionContext.getNumMemSessions() > sessionContext.getMaxresidents())
				{	
					sessionContext.swapOldestSession();
				}
			} catch (ThreadDeath t)
			{
				return;
			} catch (Exception e)
			{
				//  Write error message and stack trace
				System.out.println("ServletExec: SessionSwapper.run() exception: " + e);
				e.printStackTrace();
			} catch (Error e1)	// Something happened we didn't expect
			{
				System.out.println("ServletExec: SessionSwapper.run() error: " + e1);
				e1.printStackTrace();
			}
		}
	}

}
