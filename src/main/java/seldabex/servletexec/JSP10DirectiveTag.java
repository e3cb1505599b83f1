package seldabex.servletexec;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 *  This class is used by the JSP10Servlet class to parse a JSP directive tag.
 *  The include and page directives are supported.
 *
 *  @see JSP10Servlet
 *  @see JSP10Tag
 */
final public class JSP10DirectiveTag extends JSP10Tag {
	private final static int INCLUDE = 1;
	private final static int PAGE = 2;
	private final static int TAGLIB = 3;
	private int directive;


	/**
	 *  Parses a directive tag passed as a string into an instance for this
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
	 *                     of a directive tag.
	 *
	 *  @return            int denoting the ending position of the directive
	 *                     tag parsed within filedata.  The method returns -1
	 *                     for bad syntax encountered in the JSP page.
	 */
	final public int parse( HttpServletRequest req,
	                        JSP10ParsedPage parsedPage,
	                        String filedata,
	                        int nextpos ) {
		int pos, beginDirective, endDirective;

		this.filedata = filedata;
		bodyBegin = nextpos + "<%@".length();
		beginDirective = bodyBegin;
		// Ignore leading spaces.
		while ( filedata.charAt( beginDirective ) == ' ' ) {
			beginDirective++;
		}
		// Case-sensitive match; the name is matched as a prefix, so "pageX" is accepted as page.
		if ( filedata.regionMatches( false, beginDirective, "include", 0, 7 )
		     == true ) {
			directive = INCLUDE;
			endDirective = beginDirective + 7;
		}
		else if ( filedata.regionMatches( false, beginDirective, "page", 0, 4 )
		           == true ) {
			directive = PAGE;
			endDirective = beginDirective + 4;
		}
		else if ( filedata.regionMatches( false, beginDirective, "taglib", 0, 6 )
		           == true ) {
			directive = TAGLIB;
			endDirective = beginDirective + 6;
			System.out.println( "JSP10Servlet:  taglib directive isn't supported." );
			// taglib is recognized only to report it as unsupported; parsing fails with -1.
			return -1;
		}
		else {
			System.out.println( "JSP10Servlet:  unrecognized directive." );
			return -1;
		}

		// Look for %>
		pos = filedata.indexOf( "%>", endDirective );
		if ( pos == -1 ) {
			System.out.println( "JSP10Servlet:  failed to find end of directive tag" );
			return -1;
		}
		bodyEnd = pos - 1;

		// Parse attributes(this fills in attrNames and attrValues).
		if ( extractAttributes(
		       filedata.substring( endDirective, pos )
		     ) == false ) {
			// Parse failed, should have printed error by now.
			return -1;
		}

		// Now we fill in the attributes for this directive.
		if ( directive == INCLUDE ) {
			if ( processIncludeDirective( req, parsedPage ) == false ) {
				return -1;
			}
		}
		else if ( directive == PAGE ) {
			if ( processPageDirective( parsedPage ) == false ) {
				return -1;
			}
		}

		return pos + "%>".length();
	}


	/**
	 *  Reads in the file specified by the include directive and parses this
	 *  file just as if the page to be parsed had actually contained it in the
	 *  first place.
	 */
	private boolean processIncludeDirective( HttpServletRequest req,
	                                         JSP10ParsedPage parsedPage ) {
		String name, temp, path;
		int pos;
		byte [] filebytes;

		// Set attributes for include directive.
		if ( attrNames.size() == 0 ) {
			System.out.println( "JSP10Servlet:  include directive must have an attribute." );
			return false;
		}
		else if ( attrNames.size() > 1 ) {
			System.out.println( "JSP10Servlet:  include directive can only have 1 attribute." );
			return false;
		}
		name = (String) attrNames.elementAt( 0 );
		if ( name.equals( "file" ) == false ) {
			System.out.println( "JSP10Servlet:  include directive can only have file attribute not "
			                    + name + " attribute." );
			return false;
		}
		path = (String) attrValues.elementAt( 0 );

		// A leading '/' means a path from the web root; anything else is relative to the folder of
		// the requesting page. An empty path throws here.
		if ( path.charAt( 0 ) == '/' ) {
			// Get real file for given path.
			path = req.getRealPath( path );
		}
		else {
			// Get JSP page's path and change it to the included file's path.
			temp = req.getRealPath( req.getRequestURI() );
			// Walks back to the last '/' or '\\' so either separator style works; with no
			// separator in the path this runs past index 0 and throws.
			pos = temp.length() - 1;
			while ( temp.charAt( pos ) != '/'
			     && temp.charAt( pos ) != '\\' ) {
				pos--;
			}
			path = temp.substring( 0, pos + 1 ) + path;
		}

		filebytes = JSP10Servlet.readFile( path );
		if ( filebytes == null ) {
			// Error printed by JSP10Servlet.readFile.
			return false;
		}
		// Parse now so state in parsedPage is still correct.
		if ( JSP10Servlet.parseFile( req, filebytes, parsedPage ) == false ) {
			// Parse failed, should have printed error by now.
			return false;
		}

		return true;
	}


	/**
	 *  Processes the page directive attributes filling in the JSP10ParsedPage
	 *  object with relevant info about the current JSP page.
	 */
	private boolean processPageDirective( JSP10ParsedPage parsedPage ) {
		String name, value, temp;
		StringTokenizer st;

		// Set attributes for page directive.
		if ( attrNames.size() == 0 ) {
			System.out.println( "JSP10Servlet:  page directive must have an attribute." );
			return false;
		}

		// Attributes are checked in order; the first bad one stops the whole directive with false.
		for ( int i = 0; i < attrNames.size(); i++ ) {
			name = (String) attrNames.elementAt( i );
			value = (String) attrValues.elementAt( i );
			if ( name.equals( "language" ) ) {
				// Single-valued attributes fail if already set, even by an earlier page directive
				// or included file, since parsedPage is shared.
				if ( parsedPage.lang != null ) {
					System.out.println( "JSP10Servlet:  JSP page can only have 1 language attribute." );
					return false;
				}
				if ( value.equals( "java" ) == false ) {
					System.out.println( "JSP10Servlet:  " + value + " language isn't supported." );
					return false;
				}
				parsedPage.lang = value;
			}
			else if ( name.equals( "extends" ) ) {
				if ( parsedPage.extend != null ) {
					System.out.println( "JSP10Servlet:  JSP page can only have 1 extends attribute." );
					return false;
				}
				parsedPage.extend = value;
			}
			else if ( name.equals( "import" ) ) {
				// Import lists are split on commas and trimmed, and may repeat across directives:
				// "java.util.*, java.io.*" adds two entries.
				st = new StringTokenizer( value, "," );
				while ( st.hasMoreTokens() ) {
					parsedPage.imports.addElement( st.nextToken().trim() );
				}
			}
			else if ( name.equals( "session" ) ) {
				// Boolean attributes change state only for the non-default value; any other text
				// leaves the default.
				if ( value.equals( "false" ) == true ) {
					parsedPage.session = false;
				}
			}
			else if ( name.equals( "buffer" ) ) {
				// "none" means no buffer (0); otherwise a trailing "kb" or "k", any case, is
				// dropped, so "8kb" gives 8.
				if ( value.equals( "none" ) == true ) {
					parsedPage.buffer = 0;
				}
				else {
					temp = value.toLowerCase();
					if ( temp.endsWith( "kb" ) == true ) {
						// The suffix is cut from the original value, not the lowercased copy, so
						// the case of the digits part is kept.
						temp = value.substring( 0, value.length()
						                           - "kb".length() );
					}
					else if ( temp.endsWith( "k" ) == true ) {
						temp = value.substring( 0, value.length()
						                           - "k".length() );
					}
					try {
						parsedPage.buffer = Integer.parseInt( temp );
					}
					catch ( Exception e ) {
						System.out.println( "JSP10Servlet:  page directive has invalid"
						                    + " buffer attribute value: " + value );
						return false;
					}
				}
			}
			else if ( name.equals( "autoFlush" ) ) {
				if ( value.equals( "false" ) == true ) {
					parsedPage.autoFlush = false;
				}
			}
			else if ( name.equals( "isThreadSafe" ) ) {
				if ( value.equals( "false" ) == true ) {
					parsedPage.isThreadSafe = false;
				}
			}
			else if ( name.equals( "info" ) ) {
				if ( parsedPage.info != null ) {
					System.out.println( "JSP10Servlet:  JSP page can only have 1 info attribute." );
					return false;
				}
				parsedPage.info = value;
			}
			else if ( name.equals( "isErrorPage" ) ) {
				if ( value.equals( "true" ) == true ) {
					parsedPage.isErrorPage = true;
				}
			}
			else if ( name.equals( "errorPage" ) ) {
				if ( parsedPage.errorPage != null ) {
					System.out.println( "JSP10Servlet:  JSP page can only have 1 errorPage attribute." );
					return false;
				}
				parsedPage.errorPage = value;
			}
			else if ( name.equals( "contentType" ) ) {
				if ( parsedPage.contentType != null ) {
					System.out.println( "JSP10Servlet:  JSP page can only have 1 contentType attribute." );
					return false;
				}
				parsedPage.contentType = value;
				// A charset in the contentType also sets the page encoding and flags it as
				// changed.
				temp = Response.getCharSet( value );
				if ( temp != null ) {
					parsedPage.encoding = Response.convertCharSetToCharEncoding( temp );
					parsedPage.encodingChanged = true;
				}
			}
			else {
				System.out.println( "JSP10Servlet:  page directive doesn't recognize "
				                    + name + " attribute." );
				return false;
			}
		}

		return true;
	}
}
