package seldabex.servletexec;

import java.io.PrintStream;

/**
 *            This class represents the template data sections of a 
 *            Model 1 JSP.  This is all of the source file that is 
 *            not between <% and %> tags.
 *
 * @see         JSP10Servlet.java
 */

final public class JSP10TemplateDataTag extends JSP10Tag
{
  /**
   * Covers filedata from begin through end inclusive; an end of -1 means the data runs to the end
   * of filedata.
   */
  public JSP10TemplateDataTag ( String filedata, int begin, int end )
  {
    this.filedata = filedata;
    this.bodyBegin = begin;
    this.bodyEnd = end;
  }

/**
  *  Formats the Java tag for the target Servlet file.
  *  @param out a PrintStream pointing to the output JSP10Servlet.java file.
  */

  public void format ( PrintStream out, String indent )
  {
    if ( this.bodyEnd == -1 )
      out.println ( indent + "out.print( \"" +
        escapeTemplateData ( filedata.substring ( this.bodyBegin ) ) + "\" );" );
    else
    {
      // An empty section, where begin is past end, writes no print statement at all.
      if ( this.bodyBegin > this.bodyEnd )
        return;
      out.println ( indent + "out.print( \"" +
        escapeTemplateData ( filedata.substring ( this.bodyBegin, this.bodyEnd+1 ) ) + "\" );" );
    }
  }
}
