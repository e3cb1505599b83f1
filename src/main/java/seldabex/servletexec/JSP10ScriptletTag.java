package seldabex.servletexec;

import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a class that encapsulates the &lt;% ... %&gt; action.
 */

public final class JSP10ScriptletTag extends JSP10Tag {

  /**
   * Parses from the filedata starting from nextpos for a scriptlet
   * tag.
   *
   * @param filedata char buffer of the jsp page data
   * @param nextpos next position to begin searching from
   * @return position of end of tag or -1 if failed
   */
  public int parse( HttpServletRequest req, JSP10ParsedPage parsedPage,
      String filedata, int nextpos ) {
    this.filedata = filedata;
    // Body starts just after "<%"; the first "%>" ends the scriptlet, so "%\>" is used to write a
    // literal "%>" in the code.
    bodyBegin = nextpos + "<%".length();
    int pos = filedata.indexOf( "%>", bodyBegin );
    if( pos == -1 ) {
      System.out.println( "JSP10Servlet:  " +
          "failed to find end of scriptlet tag");
      return -1;
    }
    // bodyEnd is inclusive (the last character before "%>"), hence the +1 in format.
    bodyEnd = pos - 1;
    return pos + "%>".length();
  }

  /**
   * This formats the scriptlet tag by copying the substring for the tag
   * to the class file.
   *
   * @param out output stream for class file
   * @param indent indentation spaces for the class file
   */
  public void format( PrintStream out, String indent ) {
    out.println( indent +
        escapeScriptlet( filedata.substring( bodyBegin, bodyEnd + 1 ) ) );
  }

  private String escapeScriptlet( String s ) {
    StringBuffer sb = new StringBuffer( s.length() * 2 );

    for( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      switch( c ) {
        case '%':
          // Turns the escape "%\>" back into "%>" in the generated code; every other character is
          // copied unchanged.
          if( i + 2 < s.length() && s.charAt( i + 1 ) == '\\' &&
              s.charAt( i + 2 ) == '>' ) {
            sb.append( "%>" );
            i += 2;
          }
          else
            sb.append( c );
          break;
        default:
          sb.append( c );
      }
    }
    return sb.toString();
  }

}
