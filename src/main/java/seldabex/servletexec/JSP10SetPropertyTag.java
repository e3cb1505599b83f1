/*
 * Compiles a jsp:setProperty element into one Java statement or block for the generated servlet.
 * parse finds the end of the start tag with the same rule as the other tags, treats a missing '/'
 * before '>' as the start of a body, and has storeAttributes check the attributes and copy them
 * into four fields. If there is a body, parse skips past its closing tag. format then uses those
 * fields to emit a call to JSP10Servlet.setProperties or JSP10Servlet.setProperty.
 */
package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a class that encapsulates the &lt;jsp:setProperty&gt; action.
 */

public final class JSP10SetPropertyTag extends JSP10Tag {
  /**
   * Each of the four fields is set at most once by storeAttributes; beanName and property are
   * non-null after a successful parse.
   */
  private String beanName = null;
  private String property = null;
  private String param = null;
  private String propValue = null;

  /**
   * Parses from the filedata starting from nextpos for a setProperty tag.
   *
   * @param filedata char buffer of the jsp page data
   * @param nextpos next position to begin searching from
   * @return position of end of tag or -1 if failed
   */
  public int parse( HttpServletRequest req, JSP10ParsedPage parsedPage,
      String filedata, int nextpos ) {
    int pos;
    boolean hasBody = false;

    this.filedata = filedata;
    bodyBegin = nextpos + "<jsp:setProperty".length();
    pos = bodyBegin;
    while( true ) {
      pos = filedata.indexOf( '>', pos );
      if( pos == -1 ) {
        System.out.println( "JSP10Servlet:  " +
            "failed to find end of setProperty tag('>' or '/>')");
        return -1;
      }
      char c = filedata.charAt( pos - 1 );
      if( c != '\\' && c != '%' )
        break;
      else
        pos++;
    }
    // Without a '/' before the '>' the tag has a body, so its closing tag must be found further
    // on.
    if( filedata.charAt( pos - 1 ) != '/' )
      hasBody = true;
    if( !extractAttributes( filedata.substring( bodyBegin, pos ) ) )
      return -1;
    if( !storeAttributes() )
      return -1;
    // A self-closing tag ends at the '>' found above, so the next parse starts right after it.
    if( !hasBody )
      return pos + 1;
    bodyBegin = pos + 1;
    bodyEnd = filedata.indexOf( "</jsp:setProperty>", bodyBegin );
    if( bodyEnd == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find end of setProperty tag('</jsp:setProperty>')" );
      return -1;
    }
    // bodyEnd becomes the index of the last body character; with the closing tag at 200, bodyEnd
    // is 199 and the return is 199 + 1 + 18 = 218.
    bodyEnd--;
    return bodyEnd + 1 + "</jsp:setProperty>".length();
  }

  /**
   * Accepts only name, property, param and value, each at most once; name and property are
   * required, and param and value cannot both appear.
   */
  private boolean storeAttributes() {
    String name, value;

    if( attrNames.size() == 0 ) {
      System.out.println( "JSP10Servlet:  " +
          "setProperty action must have an attribute." );
      return false;
    }
    for( int i = 0; i < attrNames.size(); i++ ) {
      name = ( String )attrNames.elementAt( i );
      value = ( String )attrValues.elementAt( i );
      if( name.equals( "name" ) ) {
        if( beanName != null ) {
          System.out.println( "JSP10Servlet:  " +
              "setProperty can only have 1 name attribute." );
          return false;
        }
        else
          beanName = value;
      }
      else if( name.equals( "property" ) ) {
        if( property != null ) {
          System.out.println( "JSP10Servlet:  " +
              "setProperty can only have 1 property attribute." );
          return false;
        }
        else
          property = value;
      }
      else if( name.equals( "param" ) ) {
        if( param != null ) {
          System.out.println( "JSP10Servlet:  " +
              "setProperty can only have 1 param attribute." );
          return false;
        }
        else
          param = value;
      }
      else if( name.equals( "value" ) ) {
        if( propValue != null ) {
          System.out.println( "JSP10Servlet:  " +
              "setProperty can only have 1 propValue attribute." );
          return false;
        }
        else
          propValue = value;
      }
      else {
        System.out.println( "JSP10Servlet:  " +
            "setProperty doesn't recognize " + name + " attribute." );
        return false;
      }
    }
    if( beanName == null ) {
      System.out.println( "JSP10Servlet:  " +
          "setProperty must have an name attribute." );
      return false;
    }
    if( property == null ) {
      System.out.println( "JSP10Servlet:  " +
          "setProperty must have a property attribute." );
      return false;
    }
    if( param != null && propValue != null ) {
      System.out.println( "JSP10Servlet:  " +
          "setProperty cannot have a param and value attribute." );
      return false;
    }
    return true;
  }

  /**
   * This formats the setProperty tag into a call to JSP10Servlet setProperty
   * calls to translate the bean setProperty.
   *
   * @param out output stream for class file
   * @param indent indentation spaces for the class file
   */
  public void format( PrintStream out, String indent ) {

    // The bean name is written into the Java code as an identifier, without quotes.
    if( property.equals( "*" ) ) {
      out.println( indent + "JSP10Servlet.setProperties( " +
          beanName + ", request );" );
    }
    else if( propValue != null ) {
      // The braces scope na_jsp_value, so several setProperty blocks in the same generated method
      // do not declare the same variable twice.
      out.println( indent + "{" );
      if( propValue.startsWith( "<%=" ) ) {
        // Strips the leading "<%=" and the last two characters, so "<%= x+1 %>" becomes " x+1 ",
        // which is then passed to String.valueOf.
        propValue = propValue.substring( 3, propValue.length() - 2 );
        out.println( indent + "    String na_jsp_value = " +
            "String.valueOf( " + propValue + " );" );
      }
      else
        out.println( indent + "    String na_jsp_value = \"" +
            JSP10Tag.escapeAttributeValue( propValue ) + "\";" );
      out.println( indent + "    JSP10Servlet.setProperty( " +
          beanName + ", \"" + property + "\", na_jsp_value );" );
      out.println( indent + "}" );
    }
    else {
      // With no param attribute, the request parameter has the property's name: property="age"
      // reads request.getParameterValues("age").
      if( param == null )
        param = property;
      out.println( indent + "JSP10Servlet.setProperty( " +
          beanName + ", \"" + property + "\", request.getParameterValues( " +
            "\"" + param + "\" ) );" );
    }
  }

}
