package seldabex.servletexec;

import java.io.PrintStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 *       This is the base class for all of the tags found in a Model 1 JSP
 *       page.  This is everything between <% %> tags except for template 
 *       data which is represented by the class JSP10TemplateDataTag.
 *       parse() and format() are overridden in the derived classes; in
 *       this class they only provide default behaviour.
 *
 * @see         JSP10TemplateDataTag.java
 * @see         JSP10UseBeanTag.java
 * @see         JSP10ParsedPage
 */

public class JSP10Tag
{
  protected String filedata;
  protected int bodyBegin;
  protected int bodyEnd;
  protected Vector attrNames = new Vector ();
  protected Vector attrValues = new Vector ();

  /**
    *  Takes a reference to the source file, and an index that points to the
    *  beginning of the JSP tag.  Returns -1 if parsing failed, otherwise 
    *  it returns the index to the end of this tag.
    */

  public int parse ( HttpServletRequest req, JSP10ParsedPage parsedPage, String filedata, int nextpos )
  {
    this.filedata = filedata;
    
    return -1;
  }

/**
  *  Formats the Java tag for the target Servlet file.
  *  @param out a PrintStream pointing to the output JSP10Servlet.java file.
  */

  public void format ( PrintStream out, String indent )
  {
    System.out.println ( "JSP10Servlet:  JSP10Tag.format() should never be called." );
  }

/**
  *  Take the attribute string and parse out each of the attribute name/value
  *  pairs and place them into vector structures.  Returns false if it fails.
  */

  protected boolean extractAttributes ( String attrStr )
  {
    if ( attrStr != null && attrStr.length() > 0 )
    {
      int oldpos = 0;
      int newpos = 0;
      int i;

      String name;
      String value;

      while ( oldpos < attrStr.length() )
      {
        // first find attribute name

        if ( (newpos = attrStr.indexOf ( '=', oldpos )) == -1 )
          break;
        name = attrStr.substring ( oldpos, newpos ).trim();

        // make sure next char exists and is either a '\'' or a '"'

        oldpos = newpos+1;
        for ( i = oldpos; i < attrStr.length() && attrStr.charAt ( i ) == ' '; i++ )
          ;
        if ( i == attrStr.length() )
          break;
        char endChar = ' ';
        if ( attrStr.charAt ( i ) == '\"' )
          endChar = '\"';
        else if ( attrStr.charAt ( i ) == '\'' )
          endChar = '\'';
        else
        {
          System.out.println ( "JSP10Servlet:  JSP directive parameter values must be quoted." );
          return false;
        }
        oldpos = i+1;

        // now find attribute value closing char

        if ( (newpos = attrStr.indexOf ( endChar, oldpos )) == -1 )
        {
          value = attrStr.substring ( oldpos );
          oldpos = attrStr.length();
        }
        else
        {
          value = attrStr.substring ( oldpos, newpos );
          oldpos = newpos+1;
        }

        attrNames.addElement ( name );
        attrValues.addElement ( escapeAttribute ( value ) );
      }
    }
    else
    {
      System.out.println ( "JSP10Servlet:  JSP directive is missing parameters." );
      return false;
    }

    return true;
  }

/**
  *  Escapes characters in a string which will be used as the value for
  *  an attribute of a directive tag.
  */

  private static String escapeAttribute ( String s )
  {
    StringBuffer sb = new StringBuffer ( s.length() * 2 );

    for ( int i = 0 ; i < s.length() ; i++ )
    {
      char c = s.charAt ( i );
      switch (c)
      {
        case '%':
          if ( i+2 < s.length() && s.charAt ( i+1 ) == '\\' && s.charAt ( i+2 ) == '>' )
          {
            sb.append ( "%>" );
            i = i + 2;
          }
          else
          {
            sb.append ( c );
          }
          break;
        case '<':
          if ( i+2 < s.length() && s.charAt ( i+1 ) == '\\' && s.charAt ( i+2 ) == '%' )
          {
            sb.append ( "<%" );
            i = i + 2;
          }
          else
          {
            sb.append ( c );
          }
          break;
        case '\\':
          if ( i+1 < s.length() && s.charAt ( i+1 ) == '\'' )
          {
            sb.append ( "'" );
            i = i + 1;
          }
          else if ( i+1 < s.length() && s.charAt ( i+1 ) == '\"' )
          {
            sb.append ( "\"" );
            i = i + 1;
          }
          else
            sb.append ( c );
          break;
        default:
          sb.append ( c );
      }
    }

    return sb.toString();
  }

/**
  *  Escapes characters in a string of template data so that it can be
  *  written as a Java string literal in the generated servlet source.
  */

  protected static String escapeTemplateData ( String s )
  {
    char c;
    String uni;
    StringBuffer sb = new StringBuffer ( s.length() * 2 );

    for ( int i = 0 ; i < s.length() ; i++ )
    {
      c = s.charAt ( i );
      switch (c)
      {
        case '\\':
          sb.append ( "\\\\" );
          break;
        case '\"':
          sb.append ( "\\\"" );
          break;
        case '\n':
          sb.append ( "\\n" );
          break;
        case '\r':
          sb.append ( "\\r" );
          break;
        case '\t':
          sb.append ( "\\t" );
          break;
        case '<':
          if ( i+2 < s.length() && s.charAt ( i+1 ) == '\\' && s.charAt ( i+2 ) == '%' )
          {
            sb.append ( "<%" );
            i = i + 2;
          }
          else
          {
            sb.append ( c );
          }
          break;
        default:
          if ( (c > 31 && c < 127) || (c > 160 && c < 256) )
            sb.append ( c );
          else
          {
            uni = Integer.toHexString ( (int)c );
            if ( uni.length() == 1 )
              sb.append ( "\\u000" + uni );
            else if ( uni.length() == 2 )
              sb.append ( "\\u00" + uni );
            else if ( uni.length() == 3 )
              sb.append ( "\\u0" + uni );
            else
              sb.append ( "\\u" + uni );
          }
      }
    }

    return sb.toString();
  }

/**
  *  Escapes characters in an attribute value so that it can be written
  *  as a Java string literal in the generated servlet source.
  */

  protected static String escapeAttributeValue ( String s )
  {
    char c;
    String uni;
    StringBuffer sb = new StringBuffer ( s.length() * 2 );

    for ( int i = 0 ; i < s.length() ; i++ )
    {
      c = s.charAt ( i );
      switch (c)
      {
        case '\\':
          sb.append ( "\\\\" );
          break;
        case '\"':
          sb.append ( "\\\"" );
          break;
        case '\n':
          sb.append ( "\\n" );
          break;
        case '\r':
          sb.append ( "\\r" );
          break;
        case '\t':
          sb.append ( "\\t" );
          break;
        default:
          if ( c < 256 )
            sb.append ( c );
          else
          {
            uni = Integer.toHexString ( (int)c );
            if ( uni.length() == 1 )
              sb.append ( "\\u000" + uni );
            else if ( uni.length() == 2 )
              sb.append ( "\\u00" + uni );
            else if ( uni.length() == 3 )
              sb.append ( "\\u0" + uni );
            else
              sb.append ( "\\u" + uni );
          }
      }
    }

    return sb.toString();
  }
}
