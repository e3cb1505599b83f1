/*
 * Parses one `<jsp:include>` action out of the raw page text and later writes the Java statement
 * that performs it. `parse` starts at the tag's '<' and finds the tag's closing '>'. It then
 * requires exactly two attributes, page and flush, with flush equal to "true". It returns the
 * index just after the tag, or -1 after printing a message. `format` depends on that check and
 * emits a `pageContext.include` call built from the page value.
 */
package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

//
// class for <jsp:include> tags
//
//
public final class JSP10IncludeTag extends JSP10Tag {

  //
  // parse the <jsp:include> tags
  //
  //
  public int parse( HttpServletRequest req, JSP10ParsedPage parsedPage,
				    String filedata, int nextpos ) {
	int pos;
	boolean hasBody = false;
	String name1, name2, value1, value2;
	// value1 is reassigned from the attribute list before use, and flushVal stays null only on
	// paths that return early.
	String flushVal = value1 = null;

	this.filedata = filedata;
	// nextpos indexes the tag's '<', so the attribute text starts 12 characters later; for
	// example, nextpos 10 gives bodyBegin 22.
	bodyBegin = nextpos + "<jsp:include".length();
	pos = bodyBegin;

	for( ;; ) {
	  // find end of first tag
	  if ( (pos = filedata.indexOf( '>', pos )) == -1 ) {
		System.out.println( "JSP10Servlet:  failed to find end of include tag('>' or '/>')" );
		return -1;
	  }

	  char c = filedata.charAt( pos - 1 );
	  
	  // skip \> and %>, otherwise this is the end of the tag; /> means no body
	  if ( (c != '\\') && (c != '%') ) {
		   if ( (c != '/') )
		   	hasBody = true;
		   break;
	  }

	  // Steps past a skipped '>' so the next indexOf search goes beyond it; without this the loop
	  // would find the same '>' forever.
	  pos++;
	}

	// get attributes from jsp tag
	if ( !extractAttributes( filedata.substring( bodyBegin, pos ) ) )
      return -1;

	// The attribute vectors are filled by extractAttributes; both bounds together demand exactly
	// two attributes, in either order.
	if ( attrNames.size() < 2 ) {
      System.out.println( "JSP10Servlet:  include action must have a page and flush attribute." );
      return -1;
    }

    if ( attrNames.size() > 2 ) {
      System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute." );
      return -1;
    }

    name1 = (String)attrNames.elementAt( 0 );
    value1 = (String)attrValues.elementAt( 0 );
    name2 = (String)attrNames.elementAt( 1 );
    value2 = (String)attrValues.elementAt( 1 );

    if ( name1.equals( "page" ) ) {
      if ( name2.equals( "flush" ) )
        flushVal = value2;
      else {
        System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute not " + name2 + " attribute." );
        return -1;
      }
    }
    else if ( name1.equals( "flush" ) ) {
      if ( name2.equals( "page" ) )
        flushVal = value1;
      else {
        System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute not " + name2 + " attribute." );
        return -1;
      }
    }
    else {
      System.out.println( "JSP10Servlet:  include action can only have a page and flush attribute not " + name1 + " attribute." );
      return -1;
    }

    // The comparison is exact and case-sensitive, so "True" or "false" is rejected.
    if ( !flushVal.equals( "true" ) ) {
      System.out.println( "JSP10Servlet:  include action's flush attribute can only have a value of true not " + flushVal + "." );
      return -1;
    }

    // A self-closing tag ends at the '>' found above, so parsing resumes one character later.
    if ( !hasBody )
      return pos + 1;

	bodyBegin = pos + 1;

    if ( (bodyEnd = filedata.indexOf( "</jsp:include>", bodyBegin )) == -1 ) {
	  System.out.println( "JSP10Servlet:  failed to find end of include tag('</jsp:include>')" );
	  return -1;
	}
	// Together with the +1 below, this makes the return value the index just past the closing tag;
	// a match at 100 becomes 99, and 99 + 1 + 14 gives 114.
	bodyEnd--;		// back up one from the '<'

	// return position after tag
	return ( bodyEnd + 1 + "</jsp:include>".length() );
  }

  //
  // returns a formatted action for use with the Java program
  //
  //
  public void format( PrintStream out, String indent ) {
    // Relies on parse having accepted exactly page and flush, so whichever slot is not page holds
    // the page path.
    String name = (String)attrNames.elementAt( 0 );
    String path;

    if ( name.equals( "page" ) )
      path = (String)attrValues.elementAt( 0 );
    else
      path = (String)attrValues.elementAt( 1 );

    // A request-time value `<%= expr %>` loses its first three and last two characters, so `<%=
    // url %>` yields ` url `, which is emitted as Java code inside String.valueOf instead of as a
    // quoted literal.
    if ( path.startsWith( "<%=" ) ) {
      path = path.substring( 3, path.length() - 2 );
      out.println( indent + "pageContext.include( String.valueOf( " + path + " ) );" );
    }
    else
      out.println( indent + "pageContext.include( \"" + path + "\" );" );
  }
}
