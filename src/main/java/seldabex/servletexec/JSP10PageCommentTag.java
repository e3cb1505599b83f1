package seldabex.servletexec;

import javax.servlet.http.HttpServletRequest;

//
// class for <%-- a comment --%> tag
//
//
public final class JSP10PageCommentTag extends JSP10Tag {

  //
  // parse the <%--
  //
  //
  public int parse( HttpServletRequest req, JSP10ParsedPage parsedPage,
				    String filedata, int nextpos ) {
	this.filedata = filedata;

	// The search starts after "<%--", so "<%--%>" is not taken as a closed comment.
	int pos = filedata.indexOf( "--%>", nextpos + "<%--".length() );
	if ( pos == -1 ) {
	  System.out.println( "JSP10Servlet:  failed to find end of comment tag" );
	  return -1;
	}

	// return the position after this tag
	return ( pos + "--%>".length() );
  }
}
