package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

/**
 *  This class is used by the JSP10Servlet class to parse a JSP forward action
 *  tag.  The JSP specification requires that this tag be supported by
 *  conforming JSP implementations.
 *
 *  @see seldabex.servletexec.JSP10Servlet
 *  @see seldabex.servletexec.JSP10Tag
 */
final public class JSP10ForwardTag extends JSP10Tag {

	/**
	 *  Parses a forward tag passed as a string into an instance for this class.
	 *
	 *  @param req         HttpServletRequest object, required to interpret some
	 *                     JSP tags.
	 *  @param parsedPage  JSP10ParsedPage object storing information about the
	 *                     JSP page being processed.
	 *  @param filedata    String containing the JSP page.
	 *  @param nextpos     int indicating the current position in filedata at
	 *                     which to start parse.  The character at this point
	 *                     must be a non whitespace char which is the beginning
	 *                     of a forward tag.
	 *
	 *  @return            int denoting the ending position of the forward tag
	 *                     parsed within filedata.  The methods returns -1 for
	 *                     bad syntax encountered in the JSP page.
	 */
	final public int parse( HttpServletRequest req,
	                        JSP10ParsedPage parsedPage,
	                        String filedata,
	                        int nextpos ) {
		boolean hasBody = false;
		int pos;
		char c;

		this.filedata = filedata;
		// Attributes start right after "<jsp:forward"; the first '>' not preceded by '\\' or '%'
		// ends the start tag.
		bodyBegin = nextpos + "<jsp:forward".length();
		pos = bodyBegin;
		// Look for either "/>" or ">".
		while ( true ) {
			pos = filedata.indexOf( '>', pos );
			if ( pos == -1 ) {
				System.out.println( "JSP10Servlet:  failed to find end of forward tag('>' or '/>')" );
				return -1;
			}
			// Make sure this is the first > found outside of the
			// attribute values.
			c = filedata.charAt( pos - 1 );
			// A '>' after '\\' or '%' is taken to be inside an attribute value, such as "<%= x
			// %>", and skipped.
			if ( c != '\\' && c != '%' ) {
				// A '/' before '>' marks an empty tag "/>"; any other char means a body and a
				// closing tag must follow.
				if ( c != '/' ) {
					hasBody = true;
				}
				break;
			}
			// Must be in a tag's attribute value, look for next
			// occurence.
			pos = pos + 1;
		}

		// Parse attributes(this fills in attrNames and attrValues).
		if ( extractAttributes(
		       filedata.substring( bodyBegin, pos )
		     ) == false ) {
			// Parse failed, should have printed error by now.
			return -1;
		}

		// Set attributes for forward action, only need page member.
		if ( attrNames.size() == 0 ) {
			System.out.println( "JSP10Servlet:  forward action must have an attribute." );
			return -1;
		}
		else if ( attrNames.size() > 1 ) {
			System.out.println( "JSP10Servlet:  forward action can only have 1 attribute." );
			return -1;
		}
		String name = (String) attrNames.elementAt( 0 );
		if ( name.equals( "page" ) == false ) {
			System.out.println( "JSP10Servlet:  forward action can only have page attribute not "
			                    + name + " attribute." );
			return -1;
		}

		if ( hasBody == false ) {
			return pos + 1;
		}

		// Look for </jsp:forward>
		bodyBegin = pos + 1;
		bodyEnd = filedata.indexOf( "</jsp:forward>", bodyBegin );
		if ( bodyEnd == -1 ) {
			System.out.println( "JSP10Servlet:  failed to find end of forward tag('</jsp:forward>')" );
			return -1;
		}
		// bodyEnd is inclusive, one char before "</jsp:forward>", and the return value is the
		// position after that closing tag.
		bodyEnd = bodyEnd - 1;

		return bodyEnd + 1 + "</jsp:forward>".length();
	}


	/**
	 *  Prints out Java source code which represents the forward tag that was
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
		// The "if ( true )" wrapper lets the generated "return" compile even when statements
		// follow it.
		out.println( indent + "if ( true )" );
		out.println( indent + "{" );
		String path = (String) attrValues.elementAt( 0 );
		// A value written as "<%= expr %>" loses the 3-char opening and 2-char closing markers and
		// becomes a runtime expression.
		if ( path.startsWith( "<%=" ) == true ) {
			path = path.substring( 3, path.length() - 2 );
			out.println( indent + "    pageContext.forward( String.valueOf( " + path + " ) );" );
		}
		else {
			// A literal page path is inserted between quotes without escaping.
			out.println( indent + "    pageContext.forward( \"" + path + "\" );" );
		}
		out.println( indent + "    return;" );
		out.println( indent + "}" );
	}
}
