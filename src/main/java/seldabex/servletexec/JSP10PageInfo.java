/*
 * Per-page cache record: the loaded page servlet, its source modification time, and when the page
 * should next be checked.
 */
package seldabex.servletexec;

import javax.servlet.jsp.HttpJspPage;

//
// class for page Info
//
//
public final class JSP10PageInfo {
  public HttpJspPage servlet;
  public long lastModified;
  public long pageCheckTime;

  public JSP10PageInfo( HttpJspPage servlet, long lastModified,
	                                 int pageCheckSeconds ) {
    this.servlet = servlet;
	this.lastModified = lastModified;

	// Absolute time in milliseconds; for example, 30 seconds yields current time plus 30000.
	pageCheckTime = System.currentTimeMillis() + ( pageCheckSeconds * 1000 );
  }

  /**
   * This form leaves servlet null and pageCheckTime zero.
   */
  public JSP10PageInfo( long lastModified ) {
	this.lastModified = lastModified;
  }
}
