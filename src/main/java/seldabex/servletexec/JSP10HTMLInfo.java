package seldabex.servletexec;

/**
 *  This class contains the begin and end positions of a template text section
 *  within the JSP page.  It is used while parsing a JSP.
 *
 *  @see seldabex.servletexec.JSP10Servlet
 *  @see seldabex.servletexec.JSP10Tag
 */
final public class JSP10HTMLInfo {
	/**
	 * Offsets into the JSP page text for a template section; parse code uses inclusive ends like
	 * bodyEnd.
	 */
	public int begin, end;

	/**
	 *  Sets begin and end instance variables upon construction.
	 *
	 *  @param begin  int giving start of region.
	 *  @param end    int giving end of region.
	 */
	public JSP10HTMLInfo( int begin, int end ) {
		this.begin = begin;
		this.end = end;
	}
}
