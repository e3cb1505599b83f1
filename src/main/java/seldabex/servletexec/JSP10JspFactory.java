/*
 * Creates page contexts for generated pages and releases them. `getPageContext` builds a new
 * JSP10PageContext and initializes it with the caller's request, response and buffer settings.
 * `releasePageContext` hands it back to the context's own release method.
 */
package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

//
// JSP factory class
//
//
public final class JSP10JspFactory extends JspFactory {

  //  
  // constructor
  //  
  //              
  JSP10JspFactory() {
  }

  //  
  // creates page context              
  //  
  //
  public final PageContext getPageContext( Servlet servlet,
	  								       ServletRequest request,
										   ServletResponse response,
										   String errorPageURL,
										   boolean needsSession,
										   int buffer,
										   boolean autoflush ) {
    // Each call returns a new context, so no page state is shared between requests.
    JSP10PageContext pc = new JSP10PageContext();

    try {										   
      // An IOException from initialize is caught here, and the context is returned regardless.
      pc.initialize( servlet, request, response, errorPageURL, needsSession,
										   buffer, autoflush );
    }
    catch ( IOException ee ) {
    }
	return( pc );
  }

  //  
  // release page context              
  //  
  //
  public final void releasePageContext( PageContext pc ) {
	pc.release();
  }

  //  
  // engine info            
  //  
  //
  public final JspEngineInfo getEngineInfo() {
	// A new engine info object is created on each call; it reports version "1.0".
	return( new JSP10JspEngineInfo() );
  }
}
