/*
 * Compiles a jsp:plugin element into Java statements that print an HTML OBJECT element with a
 * nested EMBED element. parse finds the end of the opening tag, checks the type, code and codebase
 * attributes, and hands the body up to the closing tag to parseBody. parseBody walks that body for
 * jsp:params sections, which parseParams and parseParam split into the parallel paramNames and
 * paramValues vectors, and for one jsp:fallback section, which is kept raw in fallback. format
 * reads those vectors and the inherited attribute vectors afterwards, so it relies on parse having
 * returned a position rather than -1.
 */
package seldabex.servletexec;

import java.io.PrintStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a class that encapsulates the &lt;jsp:plugin&gt; action.
 */

public final class JSP10PluginTag extends JSP10Tag {
  /**
   * Filled in step with paramValues by parseParam, so index j of each vector holds one name/value
   * pair; every jsp:params section in the body adds to the same two vectors.
   */
  protected Vector paramNames = new Vector();
  protected Vector paramValues = new Vector();
  /**
   * Raw text between jsp:fallback tags; stays null when there is none, and format then emits
   * nothing in NOEMBED.
   */
  protected String fallback = null;

  /**
   * Parses from the filedata starting from nextpos for a plugin tag.
   * This calls parseBody to parse the body of the tag.
   *
   * @param filedata char buffer of the jsp page data
   * @param nextpos next position to begin searching from
   * @return position of end of tag or -1 if failed
   */
  public int parse( HttpServletRequest req,
      JSP10ParsedPage parsedPage, String filedata, int nextpos ) {
    this.filedata = filedata;
    int pos;

    // Assumes nextpos is the index of the opening '<'; with nextpos 10, attribute text starts at
    // 21.
    bodyBegin = nextpos + "<jsp:plugin".length();
    pos = bodyBegin;
    // A '>' right after a backslash or '%' counts as part of the attribute text, for example the
    // end of a "<%= ... %>" value, so the search resumes one character later until a plain '>' is
    // found.
    while( true ) {
      pos = filedata.indexOf( '>', pos );
      if( pos == -1 ) {
        System.out.println( "JSP10Servlet:  " +
            "failed to find end of plugin tag('>')");
        return -1;
      }
      // pos is at least bodyBegin, which is past the tag name, so pos - 1 is always a valid index.
      char c = filedata.charAt( pos - 1 );
      if( c != '\\' && c != '%' )
        break;
      else
        pos++;
    }
    // A '/' before the '>' means "/>", and this action needs a body to hold its params and
    // fallback.
    if( filedata.charAt( pos - 1 ) == '/' ) {
      System.out.println( "JSP10Servlet:  " +
          "plugin tag must have a body(ie. can't close tag with '/>')");
      return -1;
    }
    // Only the text between the tag name and the closing '>' is passed, so the '>' itself is never
    // part of an attribute.
    if( !extractAttributes( filedata.substring( bodyBegin, pos ) ) )
      return -1;
    // Fewer than three names cannot hold the three required ones; the named checks below are still
    // needed because any three other attributes would pass this test.
    if( attrNames.size() < 3 ) {
      System.out.println( "JSP10Servlet:  " +
          "plugin action must have a type, code and codebase attribute." );
      return -1;
    }
    int i = attrNames.indexOf( "type" );
    if( i == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "plugin action must have a type attribute." );
      return -1;
    }
    else {
      String s = ( String )attrValues.elementAt( i );
      // The match is exact and case-sensitive, so "Applet" is rejected; format relies on this when
      // it treats any non-applet type as bean.
      if( !s.equals( "bean" ) && !s.equals( "applet" ) ) {
        System.out.println( "JSP10Servlet:  " +
              "plugin action's type attribute must have a value of bean or applet not " +
              s + "." );
        return -1;
      }
    }
    if( !attrNames.contains( "code" ) ) {
      System.out.println( "JSP10Servlet:  " +
          "plugin action must have a code attribute." );
      return -1;
    }
    if( !attrNames.contains( "codebase" ) ) {
      System.out.println( "JSP10Servlet:  " +
          "plugin action must have a codebase attribute." );
      return -1;
    }
    bodyBegin = pos + 1;
    // The first closing tag after the opening tag ends the body.
    bodyEnd = filedata.indexOf( "</jsp:plugin>", bodyBegin );
    if( bodyEnd == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find end of plugin tag('</jsp:plugin>')");
      return -1;
    }
    if( !parseBody( filedata.substring( bodyBegin, bodyEnd ) ) )
      return -1;
    // Returns the index just past the closing tag; with bodyEnd 100, the closing tag is 13
    // characters long and parsing resumes at 113.
    return bodyEnd + "</jsp:plugin>".length();
  }

  /**
   * Parses the body of a jsp:plugin action.
   * This processes each jsp:params and jsp:fallback tag.
   *
   * @param body body of the plugin tag
   * @return true if success or false if parse failed
   */
  public boolean parseBody( String body ) {
    // pos marks the end of the last handled section and is used only as the loop bound; nextpos is
    // the scanning cursor, and the loop really ends when no further '<' is found.
    int pos = 0, nextpos = 0;
    boolean foundTag;

    while( pos < body.length() ) {
      nextpos = body.indexOf( '<', nextpos );
      if( nextpos == -1 )
        break;
      foundTag = false;
      // The first argument false makes the tag match case-sensitive.
      if( body.regionMatches( false, nextpos, "<jsp:params>", 0,
          "<jsp:params>".length() ) ) {
        foundTag = true;
        pos = nextpos + "<jsp:params>".length();
        // The closing tag is searched from pos, so each section ends at its own closing tag.
        nextpos = body.indexOf( "</jsp:params>", pos );
        if( nextpos == -1 ) {
          System.out.println( "JSP10Servlet:  " +
              "failed to find end of params tag('</jsp:params>')");
          return false;
        }
        // The text between the params tags is parsed as it stands; one bad param fails the whole
        // plugin.
        if( !parseParams( body.substring( pos, nextpos ) ) )
          return false;
        nextpos += "</jsp:params>".length();
        pos = nextpos;
      }
      else if( body.regionMatches( false, nextpos, "<jsp:fallback>", 0,
          "<jsp:fallback>".length() ) ) {
        foundTag = true;
        pos = nextpos + "<jsp:fallback>".length();
        // Also searched from pos.
        nextpos = body.indexOf( "</jsp:fallback>", pos );
        if( nextpos == -1 ) {
          System.out.println( "JSP10Servlet:  " +
              "failed to find end of params tag('</jsp:fallback>')");
          return false;
        }
        // The second fallback section is rejected only after its closing tag is found.
        if( fallback != null ) {
          System.out.println( "JSP10Servlet:  " +
              "plugin action can only contain one fallback tag.");
          return false;
        }
        // Stored unescaped; format escapes it when it writes it out.
        fallback = body.substring( pos, nextpos );
        nextpos += "</jsp:fallback>".length();
        pos = nextpos;
      }
      // Any '<' that starts neither section is skipped one character at a time, so text outside
      // the two sections is ignored.
      if( !foundTag )
        nextpos++;
    }
    return true;
  }

  /**
   * This parses jsp:params tag.
   *
   * @param params body of the jsp:params tag
   * @return true if parse succeeded or false if failed
   */
  public boolean parseParams( String params ) {
    int pos = 0, nextpos = 0;

    while( pos < params.length() ) {
      // Each param element runs from this marker to the next "/>", so the parameter must be
      // written in self-closing form.
      nextpos = params.indexOf( "<jsp:param", nextpos );
      if( nextpos == -1 )
        break;
      pos = nextpos + "<jsp:param".length();
      nextpos = params.indexOf( "/>", pos );
      if( nextpos == -1 ) {
        System.out.println( "JSP10Servlet:  " +
            "failed to find end of param tag('/>')");
        return false;
      }
      if( !parseParam( params.substring( pos, nextpos ) ) )
        return false;
      // Moves past the two characters of "/>" so the next search starts after this element.
      nextpos += 2;
      pos = nextpos;
    }
    return true;
  }

  /**
   * This parses a jsp:param tag.
   *
   * @param param body of the jsp:param tag
   * @return true if parse succeeded or false if failed
   */
  public boolean parseParam( String param ) {
    int npos, nposend, vpos, vposend;
    String temp;

    // Expects the form name=X value=Y in that order: the first '=' ends the name keyword and the
    // second '=' ends the value keyword.
    npos = param.indexOf( '=' );
    if( npos == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find name attribute in param tag(1) - " + param );
      return false;
    }
    if( !param.substring( 0, npos ).trim().equals( "name" ) ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find name attribute in param tag(2) - " + param );
      return false;
    }
    vpos = param.indexOf( '=', npos + 1 );
    if( vpos == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find value attribute in param tag(1) - " + param );
      return false;
    }
    // With name="color" value="red", temp is "color" with its quotes followed by value, the quoted
    // name runs to the closing quote at index 6, and "color" is stored.
    temp = param.substring( npos + 1, vpos ).trim();
    int start = 0;
    if( temp.charAt( 0 ) == '"' ) {
        start = 1;
      nposend = temp.indexOf( '"', 1 );
    }
    else if( temp.charAt( 0 ) == '\'' ) {
        start = 1;
        nposend = temp.indexOf( '\'', 1 );
    }
    else
      nposend = temp.indexOf( ' ' );
    if( nposend == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find value for name attribute in param tag - " + param );
      return false;
    }
    paramNames.addElement( temp.substring( start, nposend ) );
    // Whatever follows the name must be exactly the word value, so extra attributes between the
    // two are rejected.
    if( !temp.substring( nposend + 1 ).trim().equals( "value" ) ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find value attribute in param tag(2) - " + param );
      return false;
    }
    // Everything after the second '=' is the value text, trimmed; for "red" in quotes, vposend is
    // 4 and substring(1, 4) gives red.
    temp = param.substring( vpos + 1 ).trim();
    start = 0;
    if( temp.charAt( 0 ) == '"' ) {
      start = 1;
      vposend = temp.indexOf( '"', 1 );
    }
    else if( temp.charAt( 0 ) == '\'' ) {
      start = 1;
      vposend = temp.indexOf( '\'', 1 );
    }
    else
      vposend = temp.length() - 1;
    if( vposend == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find value for value attribute in param tag - " + param );
      return false;
    }
    if( start == 0 )
      paramValues.addElement( temp );
    else
      paramValues.addElement( temp.substring( start, vposend ) );
    return true;
  }

  /**
   * This formats the object tag for the JSP plugin.
   *
   * @param out output stream for class file
   * @param indent indentation spaces for the class file
   */
  public void format( PrintStream out, String indent ) {

    // Version placed in the generated MIME type strings unless a jreversion attribute supplies
    // another.
    String version = "1.1";
    // every value goes into a Java string literal of the generated servlet
    for( int j = 0; j < attrValues.size(); j++ )
      attrValues.setElementAt( escapeTemplateData( ( String )attrValues.elementAt( j ) ), j );
    for( int j = 0; j < paramNames.size(); j++ ) {
      paramNames.setElementAt( escapeTemplateData( ( String )paramNames.elementAt( j ) ), j );
      paramValues.setElementAt( escapeTemplateData( ( String )paramValues.elementAt( j ) ), j );
    }
    // indexOf finds the first occurrence, so for any repeated attribute the first value is the one
    // used here and below.
    int i = attrNames.indexOf( "jreversion" );
    if( i != -1 )
      version = ( String )attrValues.elementAt( i );

    // this generates the OBJECT section
    out.println( indent + "out.print( \"<OBJECT classid=" +
        "\\\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\\\"\" );" );
    // Each optional attribute is written only when present; the \\\" sequence in this source
    // becomes \" in the generated Java, which prints a plain double quote into the HTML.
    i = attrNames.indexOf( "align" );
    if( i != -1 )
      out.println( indent + "out.print( \" align=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    i = attrNames.indexOf( "height" );
    if( i != -1 )
      out.println( indent + "out.print( \" height=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    i = attrNames.indexOf( "hspace" );
    if( i != -1 )
      out.println( indent + "out.print( \" hspace=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    i = attrNames.indexOf( "name" );
    if( i != -1 )
      out.println( indent + "out.print( \" name=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    i = attrNames.indexOf( "vspace" );
    if( i != -1 )
      out.println( indent + "out.print( \" vspace=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    i = attrNames.indexOf( "title" );
    if( i != -1 )
      out.println( indent + "out.print( \" title=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    i = attrNames.indexOf( "width" );
    if( i != -1 )
      out.println( indent + "out.print( \" width=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    // The iepluginurl value becomes the OBJECT codebase, which is separate from the codebase
    // attribute that becomes the java_codebase PARAM.
    i = attrNames.indexOf( "iepluginurl" );
    if( i != -1 )
      out.println( indent + "out.print( \" codebase=\\\"" +
          attrValues.elementAt( i ) + "\\\"\" );" );
    // Closes the OBJECT start tag before the PARAM elements are printed.
    out.println( indent + "out.println( \">\" );" );

    // this generates the PARAM sections
    i = attrNames.indexOf( "code" );
    // parse has confirmed code, codebase and type exist, so these lookups cannot return -1.
    out.println( indent + "out.println( \"<PARAM name=\\\"java_code\\\"" +
        " value=\\\"" + attrValues.elementAt( i ) +
        "\\\">\" );" );
    i = attrNames.indexOf( "codebase" );
    out.println( indent + "out.println( \"<PARAM name=\\\"java_codebase\\\"" +
        " value=\\\"" + attrValues.elementAt( i ) +
        "\\\">\" );" );
    i = attrNames.indexOf( "type" );
    // Any type other than applet can only be bean, since parse allowed no other value.
    if( ( ( String )attrValues.elementAt( i ) ).equals( "applet" ) )
      out.println( indent + "out.println( \"<PARAM name=\\\"type\\\"" +
          " value=\\\"application/x-java-applet;version=" + version +
          "\\\">\" );" );
    else
      out.println( indent + "out.println( \"<PARAM name=\\\"type\\\"" +
          " value=\\\"application/x-java-bean;version=" + version +
          "\\\">\" );" );
    i = attrNames.indexOf( "archive" );
    if( i != -1 )
      out.println( indent + "out.println( \"<PARAM name=\\\"archive\\\"" +
          " value=\\\"" + attrValues.elementAt( i ) +
          "\\\">\" );" );
    // A name attribute is written twice: as an OBJECT attribute above and as a PARAM here.
    i = attrNames.indexOf( "name" );
    if( i != -1 )
          out.println( indent + "out.println( \"<PARAM name=\\\"name\\\"" +
              " value=\\\"" + attrValues.elementAt( i ) +
              "\\\">\" );" );
    // Jsp:param pairs are emitted in the order they were parsed.
    for( int j = 0; j < paramNames.size(); j++ )
      out.println( indent + "out.println( \"<PARAM name=\\\"" +
          paramNames.elementAt( j ) + "\\\" value=\\\"" +
          paramValues.elementAt( j ) + "\\\">\" );" );

    // this generates the EMBED section
    out.println( indent + "out.println( \"<COMMENT>\" );" );
    // EMBED sits inside COMMENT so that one page carries both the OBJECT and the EMBED form of the
    // plugin.
    i = attrNames.indexOf( "type" );
    if( ( ( String )attrValues.elementAt( i ) ).equals( "applet" ) )
      out.println( indent + "out.print( \"<EMBED type=" +
          "\\\"application/x-java-applet;version=" + version + "\\\"\" );" );
    else
      out.println( indent + "out.print( \"<EMBED type=" +
          "\\\"application/x-java-bean;version=" + version + "\\\"\" );" );
    i = attrNames.indexOf( "code" );
    out.println( indent + "out.print( \" java_code=" +
        "\\\"" + attrValues.elementAt( i ) + "\\\"" +
        "\" );" );
    i = attrNames.indexOf( "codebase" );
    out.println( indent + "out.print( \" java_codebase=" +
        "\\\"" + attrValues.elementAt( i ) + "\\\"" +
        "\" );" );
    i = attrNames.indexOf( "align" );
    if( i != -1 )
      out.println( indent + "out.print( \" align=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "archive" );
    if( i != -1 )
      out.println( indent + "out.print( \" archive=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "height" );
    if( i != -1 )
      out.println( indent + "out.print( \" height=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "hspace" );
    if( i != -1 )
      out.println( indent + "out.print( \" hspace=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "name" );
    if( i != -1 )
      out.println( indent + "out.print( \" name=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "vspace" );
    if( i != -1 )
      out.println( indent + "out.print( \" vspace=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "title" );
    if( i != -1 )
      out.println( indent + "out.print( \" title=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    i = attrNames.indexOf( "width" );
    if( i != -1 )
      out.println( indent + "out.print( \" width=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    // The nspluginurl attribute maps to EMBED's pluginspage attribute.
    i = attrNames.indexOf( "nspluginurl" );
    if( i != -1 )
      out.println( indent + "out.print( \" pluginspage=" +
          "\\\"" + attrValues.elementAt( i ) + "\\\"" +
          "\" );" );
    // Each jsp:param also becomes an EMBED attribute named after the parameter, in parsed order.
    for( int j = 0; j < paramNames.size(); j++ )
      out.println( indent + "out.print( \" " + paramNames.elementAt( j ) +
          "=\\\"" + paramValues.elementAt( j ) + "\\\"\" );" );
    // Order matters: the EMBED start tag is closed, NOEMBED opened and only then COMMENT closed,
    // so the fallback text lies inside NOEMBED.
    out.println( indent + "out.println( \">\" );" );
    out.println( indent + "out.println( \"<NOEMBED>\" );" );
    out.println( indent + "out.println( \"</COMMENT>\" );" );
    // The fallback text is escaped as template data, as the values above were.
    if( fallback != null )
      out.println( indent + "out.println( \"" +
          JSP10Tag.escapeTemplateData( fallback ) + "\" );" );
    // NOEMBED and EMBED are closed after the fallback, then OBJECT last, matching the order in
    // which they were opened.
    out.println( indent + "out.println( \"</NOEMBED></EMBED>\" );" );
    out.println( indent + "out.println( \"</OBJECT>\" );" );
  }

}
