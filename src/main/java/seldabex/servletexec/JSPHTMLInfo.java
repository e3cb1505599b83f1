package seldabex.servletexec;

/**
 * This class represents a block of template data from a Model 1 JSP page.
 *
 */

public final class JSPHTMLInfo
{
  // the class stores the start and end char in the area

  public int begin;
  /**
   * Holds character offsets of a template data block.
   */
  public int end;

  public JSPHTMLInfo ( int begin, int end )
  {
    this.begin = begin;
    this.end = end;
  }
}
