package seldabex.servletexec;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The SE implementation of ServletContext.  Most methods in this class are stubs
 * that print a warning and return null.
 *
 */
public final class SEServletContext implements ServletContext {

    private String      serverInfo;
    /**
     * Holds one of the constants below, or -1 when the server info matches none of them.
     */
    private int         serverType;  // numerical server type, see below

    /**
     * Each type is derived from the server info string by setServerType; SESystemOutputStream uses
     * IIS and NS to route output to native debug calls.
     */
    public static final int
        IIS     = 0,
        ASIP    = 1,
        NS      = 2,
        WT      = 3,
        NSWAI   = 4,
        SE      = 5,
        APACHE  = 6,
        OOP     = 7;

    /**
    * Constructor.
    * <p>
    * Stores the server info String and derives the server type from it.
    * @param si
    */
    public SEServletContext(String si) {
        serverInfo = si;
        setServerType();
    }

    /**
        Not supported here; prints a warning and returns null.

        @param name         name of <code>Servlet</code>

        @return             <code>null</code>

        @exceptions         ServletException thrown if an exception occurs.
    */

    public Servlet getServlet(String name) throws ServletException {
        System.out.println("SEServletContext.getServlet() shouldn't be called!!!");

        return null;
    }

    /**
        Not supported here; prints a warning and returns null.

        @return             <code>null</code>
    */

    public Enumeration getServlets() {
        System.out.println("SEServletContext.getServlets() shouldn't be called!!!");

        return null;
    }

    /**
        Not supported here; prints a warning and returns null.

        @return             <code>null</code>
    */

    public Enumeration getServletNames() {
        System.out.println("SEServletContext.getServletNames() shouldn't be called!!!");

        return null;
    }

    /**
        Not supported here; prints a warning only.

        @param exception    an <code>Exception</code> object
        @param message      a <code>String</code> object specifying the error
    */

    public void log(Exception exception, String message) {
        System.out.println("SEServletContext.log() shouldn't be called!!!");
    }

    /**
        Not supported here; prints a warning only.

        @param message      a <code>String</code> object specifying the error
    */

    public void log(String message) {
        System.out.println("SEServletContext.log() shouldn't be called!!!");
    }

    /**
        Not supported here; prints a warning and returns null.
        HttpServletRequest.getRealPath() should be used instead.

        @return             <code>null</code>
    */

    public String getRealPath(String path) {
        System.out.println("SEServletContext.getRealPath() should never be called!!!");
        System.out.println("HttpServletRequest.getRealPath() should be used instead!!!");

        return null;
    }

    /**
        Get the MIME type of a specified file.

        @param  file filename whose suffix is looked up
        @return the mime type associated with that file or
                null if not known.
    */
    public String getMimeType(String file) {
        if (file == null) {
            return null;
        }

        int i = file.lastIndexOf('.');

        if (i >= 0) {
            // The suffix keeps its dot, so "a.HTML" looks up ".HTML", matched case-insensitively
            // against the stored suffixes.
            String suffix = file.substring(i);

            // The suffix and mimetype lists are parallel; the lock on suffix keeps the index
            // pairing steady during the lookup.
            synchronized (ServletExec.suffix) {
                for (i = 0; i < ServletExec.suffix.size(); i++) {
                    if (suffix.equalsIgnoreCase((String)ServletExec.suffix.elementAt(i))
                        && i < ServletExec.mimetype.size()) {
                        return (String)ServletExec.mimetype.elementAt(i);
                    }
                }
                return null;
            }
        }

        return null;
    }

    public String getServerInfo() {
        // Only IIS and NS hosts get the engine name appended, for example "Microsoft-IIS/4.0
        // ServletExec/2.2".
        if (serverType == IIS || serverType == NS) {
            return (serverInfo + ' ' + "ServletExec" + '/' + "2.2");
        }

        return serverInfo;
    }

    /**
        Set server information internally and recompute the server type.

        @param  si Servlet engine name that's exposed to end user.
    */
    public void setServerInfo(String si) {
        serverInfo = si;
        setServerType();
    }

    /**
     * serverInfo must not be null, or every test here throws NullPointerException.
     */
    private void setServerType() {
        // Order matters: the OOP and WAI/Apache suffixes are tested before the vendor prefixes, so
        // a Netscape string ending in "ServletExecWAI/2.2" becomes NSWAI, not NS.
        if (serverInfo.endsWith("ServletExecOOP/2.2")) {
            serverType = OOP;
        } else if (serverInfo.startsWith("Microsoft")) {
            serverType = IIS;
        } else if (serverInfo.startsWith("AppleShareIP")) {
            serverType = ASIP;
        } else if (serverInfo.endsWith("ServletExecWAI/2.2")) {
            serverType = NSWAI;
        } else if (serverInfo.endsWith("ServletExecApache/2.2")) {
            serverType = APACHE;
        } else if (serverInfo.startsWith("Netscape")) {
            serverType = NS;
        } else if (serverInfo.length() >= 19 && serverInfo.substring(13, 19).equals("Apache")) {
            serverType = WT;
        } else if (serverInfo.startsWith("Example Vendor")) {
            serverType = SE;
        } else {
            serverType = -1;
        }
    }

    /**
        Return server type internal information.
    */
    public int getServerType() {
        return serverType;
    }

    /**
        Not supported here; prints a warning and returns null.

        @param name                 a <code>String</code> specifying
                                    the name of the attribute

        @return                     <code>null</code>
    */

    public Object getAttribute(String name) {
        System.out.println("SEServletContext.getAttribute() shouldn't be called!!!");
        return null;
    }

    /**
        Not supported here; prints a warning and returns null.

        @return                     <code>null</code>
    */

    public Enumeration getAttributeNames() {
        System.out.println("SEServletContext.getAttributeNames() shouldn't be called!!!");
        return null;
    }

    /**
        Not supported here; prints a warning and returns null.

        @param uripath              a <code>String</code> specifying
                                    the URI to a subject
                                    in the server

        @return                     <code>null</code>
*/

    public ServletContext getContext(String uripath) {
        System.out.println("SEServletContext.getContext() shouldn't be called!!!");
        return null;
    }

    /**
    * Returns an int specifying the major version
    * of the servlet spec that the servlet
    * container supports.

    * @return                    an <code>int</code> specifying the
    *                            major version
    */

    public int getMajorVersion() { return 2; }

    /**
    * Returns an int specifying the minor version
    * of the servlet spec that the servlet
    * container supports.

    * @return                    an <code>int</code> specifying the
    *                            minor version
    */

    public int getMinorVersion() { return 1; }

    /**
    * Not supported here; prints a warning and returns null.

    * @param uripath               a <code>String</code> specifying
    *                                        the content

    * @return                         <code>null</code>
    */

    public URL getResource(String uripath)
    { System.out.println("SEServletContext.getResource() shouldn't be called!!!");
      return null; }

    /**
    * Not supported here; prints a warning and returns null.

    * @param uripath               a <code>String</code> specifying
    *                                        the content

    * @return                    <code>null</code>
    */

    public InputStream getResourceAsStream(String uripath)
    { System.out.println("SEServletContext.getResourceAsStream() shouldn't be called!!!");
      return null; }

     /**
    * Not supported here; prints a warning and returns null.

    * @param uripath               a <code>String</code> specifying
    *                                        the content

    * @return                  <code>null</code>
*/

    public RequestDispatcher getRequestDispatcher(String uripath)
    { System.out.println("SEServletContext.getRequestDispatcher() shouldn't be called!!!");
      return null; }

    /**
    * Not supported here; prints a warning only.

    * @param message               a <code>String</code> specifying
    *                            an error
    * @param throwable            a <code>Throwable</code>

    */

    public void log(String message, Throwable throwable)
    { System.out.println("SEServletContext.log() shouldn't be called!!!"); }

    /**
    * Not supported here; prints a warning only.

    * @param name                  a <code>String</code> name in context
    * @param o                     an <code>Object</code> to store
    */

    public void setAttribute(String name, Object o)
    { System.out.println("SEServletContext.setAttribute() shouldn't be called!!!");}

    /**
    * Not supported here; prints a warning only.

    * @param name                  a <code>String</code> name in context
    */
    public void removeAttribute(String name)
    { System.out.println("SEServletContext.removeAttribute() shouldn't be called!!!");}

    /**
    * Not supported here; prints a warning and returns null.
    */
    public String getInitParameter(String name)
    { System.out.println("SEServletContext.getInitParameter() shouldn't be called!!!");
      return null; }

    /**
    * Not supported here; prints a warning and returns null.
    */
    public Enumeration getInitParameterNames()
    { System.out.println("SEServletContext.getInitParameterNames() shouldn't be called!!!");
      return null; }

    /**
    * Not supported here; prints a warning and returns null.
    */
    public RequestDispatcher getNamedDispatcher(String name)
    { System.out.println("SEServletContext.getNamedDispatcher() shouldn't be called!!!");
      return null; }

}
