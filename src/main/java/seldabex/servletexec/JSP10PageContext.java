/*
 * Holds the per-request state of a generated JSP page: the servlet, request, response, optional
 * session, application context and a buffered JSP10JspWriter. `initialize` must run before any
 * other method, because the others dereference the fields it sets. Attributes live in four scopes.
 * Page scope is a private Hashtable. Request, session and application scopes delegate to the
 * servlet objects, and session operations do nothing when no session was requested. `forward` and
 * `include` turn page-relative paths into absolute ones and dispatch through the application
 * context. `handlePageException` either writes an inline HTML error report or forwards to the
 * configured error page, but only if the writer has not yet sent output.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

//
// PageContext for JSP 1.0
//
//
public final class JSP10PageContext extends PageContext {
  private Servlet servlet;
  private ServletRequest request;
  private ServletResponse response;
  private String errorPageURL;
  /**
   * Decides in initialize whether a session is fetched; when false, session stays null.
   */
  private boolean needsSession;
  /**
   * Passed unchanged to JSP10JspWriter, which reads it as kilobytes; 0 makes the writer
   * unbuffered.
   */
  private int bufferSize;
  private boolean autoFlush;
  private ServletConfig config;
  private ServletContext application;
  private HttpSession session = null;
  /**
   * Everything the page prints goes through this writer; forward and handlePageException depend on
   * its clear() refusing once data has been flushed.
   */
  private JspWriter writer;
  /**
   * Page-scope store; Hashtable rejects null names and values with a NullPointerException.
   */
  private Hashtable pageAttributes = new Hashtable();

  //  
  // constructor
  //  
  //              
  JSP10PageContext() {
  }

  //  
  // initialize
  //  
  //              
  public final void initialize( Servlet servlet, ServletRequest request, 
										ServletResponse response, 
									    String errorPageURL, 
										boolean needsSession, 
										int bufferSize, boolean autoFlush )
									throws IOException, 
							        IllegalStateException, 
									IllegalArgumentException {
	// Every field set here is read by later calls, so this must precede any attribute, writer or
	// dispatch method.
	this.servlet = servlet;
	this.request = request;
	this.response = response;
	this.errorPageURL = errorPageURL;
	this.needsSession = needsSession;
	this.bufferSize = bufferSize;
	this.autoFlush = autoFlush;

	// get ServletConfig and ServletContext                                        
	config = servlet.getServletConfig();                                                                       
	// The application context backs APPLICATION_SCOPE and supplies the request dispatchers used by
	// forward and include.
	application = config.getServletContext();                                                                  
	
	// get HttpSession if needed                                                          
	if ( needsSession == true )                                               
	  session = ( (HttpServletRequest)request ).getSession();                                               
	
	// get writer                                           
	writer = new JSP10JspWriter( ( (HttpServletResponse)response ).getWriter(), bufferSize, autoFlush );									
  }

  //  
  // release
  //  
  //  
  public final void release() {
  }

  //  
  // set attribute              
  //  
  //
  public final void setAttribute( String name, Object attribute ) {
    pageAttributes.put( name, attribute );
  }
  
  //  
  // set attribute              
  //  
  //
  public final void setAttribute( String name, Object o, int scope ) {
	// Dispatches on the four scope constants; any other scope value stores nothing.
	if ( scope == PAGE_SCOPE )
      setAttribute( name, o );
	else
      if ( scope == REQUEST_SCOPE)
        request.setAttribute( name, o );
	  else
        if ( scope == SESSION_SCOPE) {
		  // Without a session, a session-scope store is silently dropped.
		  if ( session != null )
            session.putValue( name, o );
		}
	    else
          if ( scope == APPLICATION_SCOPE)
            application.setAttribute( name, o );
  }
  
  //  
  // get attribute              
  //  
  //
  public final Object getAttribute( String name ) {
    return ( pageAttributes.get( name ) );
  }

  //  
  // get attribute              
  //  
  //
  public final Object getAttribute( String name, int scope ) {
	if ( scope == PAGE_SCOPE )
      return getAttribute( name );
	else
      if ( scope == REQUEST_SCOPE)
        return request.getAttribute( name );
	  else
        if ( scope == SESSION_SCOPE) {
		  if ( session != null )
            return session.getValue( name );
		}
	    else
          if ( scope == APPLICATION_SCOPE)
            return application.getAttribute( name );

	// Also reached for SESSION_SCOPE when no session was requested.
	return null;
  }
  
  //  
  // find attribute              
  //  
  //
  public final Object findAttribute( String name ) {
    // Returns the first non-null hit in page, request, session, application order, so a page
    // attribute hides a request attribute of the same name.
    Object value = null;
	
	// check page scope first
	if ( (value = getAttribute( name )) != null )
	  return value;

    // check request scope
	if ( (value = request.getAttribute( name )) != null )
	  return value;

	// check session scope
	if ( session != null ) {
      if ( (value = session.getValue( name )) != null )
	    return value;
	}

	// check application scope last
	return( application.getAttribute( name ) );
  }

  //  
  // remove attribute              
  //  
  //
  public final void removeAttribute( String name ) {
    pageAttributes.remove( name );
  }

  //  
  // remove attribute; request scope attributes are left alone
  //  
  //
  public final void removeAttribute( String name, int scope ) {
	if ( scope == PAGE_SCOPE )
      removeAttribute( name );
	else
        if ( scope == SESSION_SCOPE) {
		  if ( session != null )
            session.removeValue( name );
		}
	    else
          if ( scope == APPLICATION_SCOPE)
            application.removeAttribute( name );
  }

  //  
  // get attributes scope              
  //  
  //
  public final int getAttributesScope( String name ) {
	// Searches in the same order as findAttribute, so the scope reported is the one whose value
	// findAttribute would return.
	if ( getAttribute( name ) != null )
	    return PAGE_SCOPE;

    // check request scope
	if ( request.getAttribute( name ) != null )
	    return REQUEST_SCOPE;

	// check session scope
	if ( session != null ) {
      if ( session.getValue( name ) != null )
	    return SESSION_SCOPE;
	}

	// check application scope last
	if ( application.getAttribute( name ) != null )
	    return APPLICATION_SCOPE;

	// 0 means the name was found in no scope; it matches none of the four scope constants.
	return 0;
  }

  //  
  // get attributes enumeration              
  //  
  //
  public final Enumeration getAttributeNamesInScope( int scope ) {
	if ( scope == PAGE_SCOPE )
      return pageAttributes.keys();
	else
      if ( scope == REQUEST_SCOPE)
        return request.getAttributeNames();
	  else
        if ( scope == SESSION_SCOPE) {
		  if ( session != null ) {
            // The session API returns an array of names, so they are copied into a Vector to
            // produce the required Enumeration.
            String[] s = session.getValueNames();
            Vector v = new Vector( s.length );
            for ( int i = 0; i < s.length; i++ )
              v.addElement( s[i] );
            return v.elements();
          }
		}
	    else
          if ( scope == APPLICATION_SCOPE)
	        return application.getAttributeNames();

	// Reached for an unknown scope or for session scope with no session.
	return null;
  }

  //  
  // getOut              
  //  
  //
  public final JspWriter getOut() {
    return ( writer );
  }

  //  
  // getSession              
  //  
  //
  public final HttpSession getSession() {
    return ( session );
  }

  //  
  // getPage              
  //  
  //
  public final Object getPage() {
    return ( servlet );
  }

  //  
  // getRequest              
  //  
  //
  public final ServletRequest getRequest() {
    return ( request );
  }

  //  
  // getResponse              
  //  
  //
  public final ServletResponse getResponse() {
    return ( response );
  }

  //  
  // getException              
  //  
  //
  public final Exception getException() {
    // The exception is never exposed here; handlePageException passes it to an error page as a
    // request attribute.
    return ( null );
  }

  //  
  // getServletConfig              
  //  
  //
  public final ServletConfig getServletConfig() {
    return ( config );
  }

  //  
  // getServletContext              
  //  
  //
  public final ServletContext getServletContext() {
    return ( application );
  }

  //  
  // forward to a JSP page              
  //  
  //
  public final void forward( String relativeUrlPath )
						       			 throws ServletException, 
										        IOException {
    try {
	  // clear() throws once any buffered output has been flushed to the client, and a forward is
	  // then impossible, so the failure is rethrown as IllegalStateException.
	  writer.clear();
    }
    catch ( IOException e ) {
	  throw new IllegalStateException( 
	                "forward failed because some data has already been written to the client" );
    }

    // If the path doesn't start with a forward slash
    // resolve it against the directory of the request URI.

    if ( relativeUrlPath.charAt( 0 ) != '/' ) {
      // Example: request URI /app/dir/page.jsp and path other.jsp give /app/dir/other.jsp, because
      // everything up to the last '/' is kept.
      String temp = ( (HttpServletRequest)request ).getRequestURI();
	  int pos = temp.lastIndexOf( '/' );
	  relativeUrlPath = temp.substring( 0, pos + 1 ) + relativeUrlPath;
    }

    // A null dispatcher is turned into IllegalArgumentException rather than being dereferenced.
    RequestDispatcher rd = application.getRequestDispatcher( relativeUrlPath );
    if ( rd == null )
  	  throw new IllegalArgumentException( "forward failed to get dispatcher for: "  + relativeUrlPath );

    rd.forward( request, response );
  }

  //  
  // include              
  //  
  //
  public final void include( String relativeUrlPath )
						       			 throws ServletException, 
										        IOException {
	// Flushing first writes the page's buffered output to the response before the included
	// resource writes its own, which keeps the two in document order.
	writer.flush();

    // If the path doesn't start with a forward slash
    // resolve it against the directory of the request URI.

    if ( relativeUrlPath.charAt( 0 ) != '/' ) {
      // Uses the same resolution as forward; an absolute path starting with '/' is used unchanged.
      String temp = ( (HttpServletRequest)request ).getRequestURI();
	  int pos = temp.lastIndexOf( '/' );
	  relativeUrlPath = temp.substring( 0, pos + 1 ) + relativeUrlPath;
    }

    RequestDispatcher rd = application.getRequestDispatcher( relativeUrlPath );
    if ( rd == null )
  	  throw new IllegalArgumentException( "include failed to get dispatcher for: "  +  relativeUrlPath);

    rd.include( request, response );
  }

  //  
  // handle a page exception              
  //  
  //
  public final void handlePageException( Exception e ) 
											throws ServletException, 
											       IOException {
	Throwable t;

    // dig out target exception
    if ( e instanceof InvocationTargetException )
      t = ( (InvocationTargetException)e ).getTargetException();
	else
      t = e;

	// The trace always goes to standard error, even when the error page cannot be sent.
	t.printStackTrace();

	// error page can only be sent if no data has been
	// sent to the client
    try {
	  // Discards the page's unsent buffered output; if anything was already flushed, clear()
	  // throws and the method gives up, printing a note.
	  writer.clear();
    }
    catch ( IOException ee ) {
      System.out.println( "JSP10Servlet: error page couldn't be sent because some data" );
      System.out.println(  "JSP10Servlet: has already been sent to the client." );
	  return;
    }

    // Both a null URL and the literal text "null" mean no error page is configured, so an inline
    // report is written instead.
    if ( (errorPageURL == null) || errorPageURL.equals( "null" ) ) {
      writer.println( "<html><head><title>An Error Occurred</title></head><body>" );
      // The message and stack trace are HTML-escaped so that characters such as '<' inside them do
      // not break the generated page; a null message prints as "null".
      writer.println( "<p>An error occurred: " + escapeHtml( String.valueOf( t.getMessage() ) ) + "<br>" );
      writer.println( "<pre>" );
      StringWriter trace = new StringWriter();
      PrintWriter tracePrinter = new PrintWriter( trace );
      t.printStackTrace( tracePrinter );
      tracePrinter.flush();
      writer.print( escapeHtml( trace.toString() ) );
      writer.println( "</pre>" );
      writer.println( "</body></html>" );
    }
    else {
	  // The exception is stored under the standard JSP request attribute so the error page can
	  // read it after the forward.
	  request.setAttribute( "javax.servlet.jsp.jspException", t );
      forward( errorPageURL );
    }
  }

  //  
  // escape text for inclusion in HTML              
  //  
  //
  private static String escapeHtml( String s ) {
    // Escapes the five HTML-special characters; e.g. "a<b" becomes "a&lt;b".
    StringBuffer sb = new StringBuffer( s.length() );
    // Copies the string one character at a time, replacing only the five listed characters; all
    // others pass through unchanged.
    for ( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      switch ( c ) {
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '&': sb.append( "&amp;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }
}
