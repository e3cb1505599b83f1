package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 *  This abstract class is extended by JSP classes to be a subclass of
 *  HttpJspPage and Servlet interfaces.  This class's methods provide default
 *  implementations of two HttpJspPage methods, jspInit() and jspDestroy(), so
 *  classes that inherit from this one don't need to implement them if not
 *  required by the JSP in question.<br>
 */
public abstract class JSP10HttpJspPage implements HttpJspPage {

	/**
	 *  ServletConfig object for this servlet.
	 */
	private ServletConfig config;

	/**
	 *  Returns the configuration object for this servlet
	 *
	 *  @return    ServletConfig object for this servlet
	 *
	 *  @see       javax.servlet.Servlet#getServletConfig()
	 */
	public final ServletConfig getServletConfig() {
		return config;
	}

	/**
	 *  Returns servlet info.
	 *
	 *  @return    String denoting that this is a JSP generated servlet.
	 *
	 *  @see       javax.servlet.Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "A JSP generated servlet.";
	}

	/**
	 *  jspInit default implementation allowing JSP to not declare one if not
	 *  required.
	 **/
	public void jspInit() {}

	/**
	 *  jspDestroy default implementation allowing JSP to not declare one if not
	 *  required.
	 **/
	public void jspDestroy() {}

	/**
	 *  This implements the Servlet init method by simply storing away the
	 *  ServletConfig and then calling the jspInit method.  JSPs that require
	 *  their own setup will implement the jspInit method instead.
	 *
	 *  @param       config Configuration object for this servlet.
	 *
	 *  @exception   ServletException Thrown for servlet run-time problems.
	 *
	 *  @see         javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	public final void init( ServletConfig config )
	throws ServletException {
		// The config is stored before jspInit runs so that getServletConfig() works inside
		// jspInit.
		this.config = config;
		jspInit();
	}

	/**
	 *  The Servlet classes destroy method within which we call jspDestroy.
	 *
	 *  @see         javax.servlet.Servlet#destroy()
	 */
	public final void destroy() {
		jspDestroy();
	}

	/**
	 *  Service implementation method which calls the JSPService method.
	 *
	 *  @param       req ServletRequest object which must be cast to an
	 *               HttpServletRequest for a JSP.
	 *
	 *  @param       rsp ServletResponse object which must be cast to an
	 *               HttpServletResponse for a JSP.
	 *
	 *  @exception   ServletException Thrown for servlet run-time problems.
	 *
	 *  @exception   IOException Thrown when any IO occurs within the servlet.
	 *
	 *  @see         javax.servlet.Servlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public final void service( ServletRequest req,
	                           ServletResponse rsp )
	throws ServletException, IOException {
		// The casts throw ClassCastException for non-HTTP requests or responses; these pages serve
		// HTTP only.
		_jspService( (HttpServletRequest)req, (HttpServletResponse)rsp );
	}


	/**
	 *  JSPService method which JSPs must implement and the rest of the engine
	 *  calls.
	 *
	 *  @param       req HttpServletRequest Object for current request.
	 *
	 *  @param       rsp HttpServletResponse Object for current request.
	 *
	 *  @exception   ServletException Thrown for servlet run-time problems.
	 *
	 *  @exception   IOException Thrown when any IO occurs within the servlet.
	 */
	public abstract void _jspService( final HttpServletRequest req,
	                                  final HttpServletResponse rsp )
		throws ServletException, IOException;
}
