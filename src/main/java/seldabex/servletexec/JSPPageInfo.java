package seldabex.servletexec;

import javax.servlet.GenericServlet;

/**
 * This class represents a JSP Page
 */

public final class JSPPageInfo
{
  public GenericServlet servlet;
  public long lastModified;
  public long pageCheckTime;
  public byte[] filedata;

  /**
   * Create a JSPPage holding a loaded servlet
   */

  public JSPPageInfo( GenericServlet servlet, long lastModified, int pageCheckSeconds, byte[] filedata )
  {
    this.servlet = servlet;
    this.lastModified = lastModified;
    // pageCheckTime is an absolute time in milliseconds; e.g. 30 seconds puts it 30000 ms past
    // creation.
    pageCheckTime = System.currentTimeMillis()+(pageCheckSeconds*1000);
    this.filedata = filedata;
  }

  /**
   * Create a JSPPage without a servlet
   */

  public JSPPageInfo( long lastModified, byte[] filedata )
  {
    // Without a servlet, pageCheckTime stays 0.
    this.lastModified = lastModified;
    this.filedata = filedata;
  }
}
