/*
 * Records a servlet, a last-modified time and the wall-clock time after which it is due for
 * another check.
 */
package seldabex.servletexec;

import javax.servlet.GenericServlet;

public final class JIPageInfo 
	{
	public GenericServlet servlet;
	public long lastModified;
	public long pageCheckTime;

	public JIPageInfo(GenericServlet servlet, long lastModified, int pageCheckSeconds)
		{
		this.servlet = servlet;
		this.lastModified = lastModified;
		// Seconds become an absolute millisecond deadline, e.g. 30 gives now plus 30000.
		pageCheckTime = System.currentTimeMillis() + (pageCheckSeconds * 1000);
		}
	}
