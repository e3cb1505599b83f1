package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

/**
 *  This class is used by the JSP10Servlet class to perform a simple parse of
 *  an tag that the JSP 1.0 specification indicates can have runtime embedded
 *  expressions. Currently, this class only parses the "href=" string for the
 *  anchor tag to indicate the value of an expression when encoded into the
 *  form of a URL.<br><br>
 *
 *  Instances of this class are only intended to be used once to store
 *  references to the parsed portions of an anchor tag used within a JSP page.
 *
 *  @see seldabex.servletexec.JSP10Servlet
 *  @see seldabex.servletexec.JSP10Tag
 */
final public class JSP10AnchorTag extends JSP10Tag {
	/**
	 * Starts true and is cleared only when the scan runs out of tag text, so format() prints the
	 * whole tag verbatim when no href is found.
	 */
	private boolean foundhref = true;
	private int hrefValueBegin;
	private int hrefValueEnd;


	/**
	 *  Parses an anchor tag passed as a string into an instance for this class.
	 *
	 *  @param req         HttpServletRequest object, required to interpret some
	 *                     JSP tags.
	 *  @param parsedPage  JSP10ParsedPage object storing information about the
	 *                     JSP page being processed.
	 *  @param filedata    String containing the JSP page.
	 *  @param nextpos     int indicating the current position in filedata at
	 *                     which to start parse.  The character at this point
	 *                     must be a non whitespace char which is the beginning
	 *                     of an anchor tag.
	 *
	 *  @return            int denoting the ending position of the anchor tag
	 *                     parsed within filedata.  Also returns -1 for bad
	 *                     syntax encountered in the JSP page.
	 */
	final public int parse( HttpServletRequest req,
	                        JSP10ParsedPage parsedPage,
	                        String filedata,
	                        int nextpos ) {
		char endchar;

		this.filedata = filedata;
		bodyBegin = nextpos;
		// Look for '>'.
		bodyEnd = filedata.indexOf( '>', bodyBegin + "<a".length() );
		if ( bodyEnd == -1 ) {
			System.out.println( "JSP10Servlet:  failed to find end of anchor tag('>')" );
			return -1;
		}

		// Look through tag attribute-value pairs for the href value.
		hrefValueBegin = bodyBegin + "<a".length();
		// Runs at most once through to the value; every path ends in break or return, so only the
		// first "href" is rewritten.
		while ( true ) {
			// Look for the href string.
			if ( filedata.regionMatches( true, hrefValueBegin, "href", 0, 4 ) == false ) {
				hrefValueBegin++;
				// Gives up once fewer than 4 characters remain before the '>', leaving foundhref
				// false rather than returning -1.
				if ( hrefValueBegin + 4 > bodyEnd ) {
					// Didn't find an href, we can only handle those.
					foundhref = false;
					break;
				}
				continue;
			}
			hrefValueBegin += 4;

			// Look for '=' char.
			while ( filedata.charAt( hrefValueBegin ) != '=' ) {
				// Any characters between "href" and "=" are skipped.
				if ( hrefValueBegin > bodyEnd ) {
					// Didn't find remainder of an href, bad syntax.
					System.out.println( "JSP10Servlet:  a <a ...> tag is missing a href value(1)." );
					return -1;
				}
				hrefValueBegin++;
			}
			hrefValueBegin++;

			// Look for start of value.
			while ( filedata.charAt( hrefValueBegin ) == ' ' ) {
				if ( hrefValueBegin > bodyEnd ) {
					System.out.println( "JSP10Servlet:  a <a ...> tag is missing a href value(2)." );
					return -1;
				}
				hrefValueBegin++;
			}

			// A space marks an unquoted value; otherwise the opening quote is skipped and the same
			// quote ends the value.
			endchar = ' ';
			if ( filedata.charAt( hrefValueBegin ) == '"' ) {
				endchar = '"';
				hrefValueBegin++;
			}
			else if ( filedata.charAt( hrefValueBegin ) == '\'' ) {
				endchar = '\'';
				hrefValueBegin++;
			}

			// Look for end of value.
			hrefValueEnd = hrefValueBegin;
			// For <a href="x.jsp">, hrefValueBegin points at 'x' and hrefValueEnd at the closing
			// quote, so the substring is "x.jsp".
			while ( filedata.charAt( hrefValueEnd ) != endchar ) {
				// An unquoted value also ends at the closing '>'.
				if ( hrefValueEnd == bodyEnd && endchar == ' ' )
					break;
				if ( hrefValueEnd > bodyEnd ) {
					System.out.println( "JSP10Servlet:  a <a ...> tag has a bad href value." );
					return -1;
				}
				hrefValueEnd++;
			}
			break;
		}

		// Returns the position just after '>', where parsing of template text resumes.
		return bodyEnd + 1;
	}


	/**
	 *  Prints out Java source code which represents the anchor tag that was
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
		if ( foundhref ) {
			out.println( indent + "out.print( \""
			  + JSP10Tag.escapeTemplateData( filedata.substring( bodyBegin, hrefValueBegin ) )
			  + "\" );" );
			// The href text is escaped like template text, as it sits between quotes.
			out.println( indent + "out.print( response.encodeURL( \""
			  + JSP10Tag.escapeTemplateData( filedata.substring( hrefValueBegin, hrefValueEnd ) )
			  + "\" ) );" );
			// The closing quote and the rest of the tag up to and including '>' are printed as
			// template text.
			out.println( indent + "out.print( \""
			  + JSP10Tag.escapeTemplateData( filedata.substring( hrefValueEnd, bodyEnd + 1 ) )
			  + "\" );" );
		}
		else {
			out.println( indent + "out.print( \""
			  + JSP10Tag.escapeTemplateData( filedata.substring( bodyBegin, bodyEnd + 1 ) )
			  + "\" );" );
		}
	}
}
