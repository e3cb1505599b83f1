package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

/**
 *  This class is used by the JSP10Servlet class to perform a simple parse of
 *  an tag that the JSP 1.0 specification indicates doesn't have any re-parsing
 *  semantics.  This class only stores the offsets for the start and end of the
 *  text in the original filedata.
 *
 *  @see seldabex.servletexec.JSP10Servlet
 *  @see seldabex.servletexec.JSP10Tag
 */
final public class JSP10ExpressionTag extends JSP10Tag {

	/**
	 *  Parses an expression tag passed as a string into an instance for this
	 *  class.
	 *
	 *  @param req         HttpServletRequest object, required to interpret some
	 *                     JSP tags.
	 *  @param parsedPage  JSP10ParsedPage object storing information about the
	 *                     JSP page being processed.
	 *  @param filedata    String containing the JSP page.
	 *  @param nextpos     int indicating the current position in filedata at
	 *                     which to start parse.  The character at this point
	 *                     must be a non whitespace char which is the beginning
	 *                     of an expression tag.
	 *
	 *  @return            int denoting the ending position of the expression
	 *                     tag parsed within filedata.  The method returns -1
	 *                     for bad syntax encountered in the JSP page.
	 */
	final public int parse( HttpServletRequest req,
	                        JSP10ParsedPage parsedPage,
	                        String filedata,
	                        int nextpos ) {
		int pos;

		this.filedata = filedata;
		// bodyBegin is just past "<%="; bodyEnd is the inclusive last char before "%>".
		bodyBegin = nextpos + "<%=".length();
		// Look for %>
		pos = filedata.indexOf( "%>", bodyBegin );
		if ( pos == -1 ) {
			System.out.println( "JSP10Servlet:  failed to find end of expression tag" );
			return -1;
		}
		bodyEnd = pos - 1;

		return pos + "%>".length();
	}


	/**
	 *  Prints out Java source code which represents the expression tag that was
	 *  parsed into an instance of this class.
	 *
	 *  @param out     PrintStream object which receives the Java source for
	 *                 this tag.
	 *  @param indent  String giving the leading indentation to use for the
	 *                 tag.  This provides a clean look for the generated
	 *                 servlet source.
	 *
	 */
	final public void format( PrintStream out, String indent ) {
		// Wrapping in String.valueOf lets the expression be of any type, including primitives and
		// null.
		out.println( indent + "out.print( String.valueOf( "
		             + filedata.substring( bodyBegin, bodyEnd + 1 )
		             + " ) );" );
	}
}
