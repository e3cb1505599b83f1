package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

/**
 *  This class is used by the JSP10Servlet class to parse a JSP getProperty
 *  action tag.
 *
 *  @see seldabex.servletexec.JSP10Servlet
 *  @see seldabex.servletexec.JSP10Tag
 */
final public class JSP10GetPropertyTag extends JSP10Tag {
	/**
	 * Both stay null until storeAttributes fills them; each may be set only once.
	 */
	private String beanName = null;
	private String property = null;

	/**
	 *  Parses a getProperty tag passed as a string into an instance for this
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
	 *                     of a getProperty tag.
	 *
	 *  @return            int denoting the ending position of the getProperty
	 *                     tag parsed within filedata.  The methods returns -1
	 *                     for bad syntax encountered in the JSP page.
	 */
	final public int parse( HttpServletRequest req,
	                        JSP10ParsedPage parsedPage,
	                        String filedata,
	                        int nextpos ) {
		boolean hasBody = false;
		int pos;
		char c;

		this.filedata = filedata;
		bodyBegin = nextpos + "<jsp:getProperty".length();
		pos = bodyBegin;
		// Look for either "/>" or ">".
		while ( true ) {
			pos = filedata.indexOf( '>', pos );
			if ( pos == -1 ) {
				System.out.println( "JSP10Servlet:  failed to find end of getProperty tag('>' or '/>')" );
				return -1;
			}
			// Make sure this is the first > found outside of the
			// attribute values.
			c = filedata.charAt( pos - 1 );
			// Same end-of-tag rule as forward: a '>' after '\\' or '%' is inside an attribute, and
			// "/>" means no body.
			if ( c != '\\' && c != '%' ) {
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

		// Set attributes for getProperty action.
		if ( storeAttributes() == false ) {
			return -1;
		}

		if ( hasBody == false ) {
			return pos + 1;
		}

		// Look for </jsp:getProperty>
		bodyBegin = pos + 1;
		bodyEnd = filedata.indexOf( "</jsp:getProperty>", bodyBegin );
		if ( bodyEnd == -1 ) {
			System.out.println( "JSP10Servlet:  failed to find end of getProperty tag('</jsp:getProperty>')" );
			return -1;
		}
		bodyEnd = bodyEnd - 1;

		return bodyEnd + 1 + "</jsp:getProperty>".length();
	}


	/**
	 *  Prints out Java source code which represents the getProperty tag that was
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
		// The bean name is emitted as a bare Java identifier, the property as a string literal.
		out.println( indent + "out.print( JSP10Servlet.getProperty( "
		           + beanName
		           + ", \""
		           + property
		           + "\" ) );" );
	}

	/**
	 *  Sets attributes for getProperty action filling in instance variables
	 *  beanName and property.
	 */
	 final private boolean storeAttributes() {
		String name, value;

		// Needs both "name" and "property", each exactly once; any other attribute name fails the
		// tag.
		if ( attrNames.size() == 0 ) {
			System.out.println( "JSP10Servlet:  getProperty action must have an attribute." );
			return false;
		}

		for ( int i = 0; i < attrNames.size(); i++ ) {
			name = (String) attrNames.elementAt( i );
			value = (String) attrValues.elementAt( i );
			if ( name.equals( "name" ) ) {
				if ( beanName != null ) {
					System.out.println( "JSP10Servlet:  getProperty can only have"
					    + " 1 name attribute." );
					return false;
				}
				beanName = value;
			}
			else if ( name.equals( "property" ) ) {
				if ( property != null ) {
					System.out.println( "JSP10Servlet:  getProperty can only have"
					    + " 1 property attribute." );
					return false;
				}
				property = value;
			}
			else {
				System.out.println( "JSP10Servlet:  getProperty doesn't recognize "
					+ name + " attribute." );
				return false;
			}
	    }

		if ( beanName == null ) {
			System.out.println( "JSP10Servlet:  getProperty must have an name"
			    + " attribute." );
			return false;
		}

		if ( property == null ) {
			System.out.println( "JSP10Servlet:  getProperty must have a"
			    + " property attribute." );
			return false;
		}

		return true;
	}
}
