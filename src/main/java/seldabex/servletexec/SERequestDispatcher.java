package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see javax.servlet.RequestDispatcher
 */
public final class SERequestDispatcher implements RequestDispatcher {

   private String       uripath;

   private String       servletPath;

   private String       pathInfo;

   private String       queryString;

   private ServerHostInfo info;

   private Vector       servletNames;

   private boolean      invoker;

   /**
    * -1 means no alias length was given or it failed to parse, and then the request's alias length
    * is left alone.
    */
   private int          prefixLen = -1;

   /**
    * Constructs an implementation of RequestDispatcher.
    * 
    * 
    * @param match
    *            java.lang.String - the URI path on this servlet container the
    *            dispatcher was retrieved for, possibly with a query string
    * @param servletNames
    *            java.util.Vector - the name of the servlet retrieved by the
    *            dispatcher
    * @param info
    *            ServerHostInfo. Container information.
    */
   public SERequestDispatcher(String match, String servletPath,
         String pathInfo, ServerHostInfo info, Vector servletNames,
         String invoker, String prefixLenStr) {

      // Only the first '?' splits the URI; any later '?' stays in the query string.
      int separation = match.indexOf('?');
      if (separation != -1) {
          // if match string is string containing url queries
    	  // then pull the query string out and use it.
         uripath = match.substring(0, separation);
         queryString = match.substring(separation + 1);
      } else {
         uripath = match;
         queryString = null;
      }

      this.servletPath = servletPath;
      this.pathInfo = pathInfo;
      this.info = info;
      this.servletNames = servletNames;
      // A null invoker string throws NullPointerException, and so does a null prefixLenStr below.
      if (invoker.equals("true")) {
        this.invoker = true;
      } else {
        this.invoker = false;
      }
      if (prefixLenStr.length() > 0) {
        try {
          // A value that is not a number is ignored, so prefixLen stays -1.
          prefixLen = Integer.parseInt(prefixLenStr);
        } catch (Exception e) {
        }
      }
   }

   public void forward(ServletRequest request, ServletResponse response)
         throws ServletException, IOException {

      // if it wasn't static content handled by the container ...
      if (servletNames != null) {
         // Only the first servlet name is used; an empty vector throws
         // ArrayIndexOutOfBoundsException.
         String name = (String) servletNames.elementAt(0);

         Servlet servlet = info.context.getServlet(name);
      	 if ((servlet == null) && (invoker == true))
             // if this servlet is not in our pool!
             servlet = info.context.loadUnconfiguredServlet(name);

      	 if (servlet != null) {
            // SSIRequest is checked before Request; any other request type fails the cast to
            // Request.
            if (request instanceof SSIRequest) {

               // save request vars from original request
               String origURI = ((SSIRequest) request).URI();
               String origURL = ((SSIRequest) request).URL();
               boolean origInv = ((SSIRequest) request).getInvoker();
               // Saves the path fields so that the caller's request is the same again after the
               // dispatch.
               int origLen = ((SSIRequest) request).getAliasLength();
               // set the request vars for this internal dispatch
               ((SSIRequest) request).setURI(uripath);
               String query = (queryString != null) ? queryString : ((SSIRequest) request).getQueryString();
               ((SSIRequest) request).setURL(query == null ? uripath : uripath + "?" + query);
               ((SSIRequest) request).setInvoker(invoker);
               if (prefixLen != -1) {
                  ((SSIRequest) request).setAliasLength(prefixLen);
               }

               // If service throws, the saved values below are never put back, and the request
               // keeps the dispatched URI.
               servlet.service(request, response);
               
                // reset to original vars
               ((SSIRequest) request).setURI(origURI);
               ((SSIRequest) request).setURL(origURL);
               ((SSIRequest) request).setInvoker(origInv);
               ((SSIRequest) request).setAliasLength(origLen);
            } else {

               // save request vars from original request
               String origURI = ((Request) request).URI();
               String origURL = ((Request) request).URL();
               boolean origInv = ((Request) request).getInvoker();
               int origLen = ((Request) request).getAliasLength();
               // set the request vars for this internal dispatch
               ((Request) request).setURI(uripath);
               String query = (queryString != null) ? queryString : ((Request) request).getQueryString();
               ((Request) request).setURL(query == null ? uripath : uripath + "?" + query);
               ((Request) request).setInvoker(invoker);
               if (prefixLen != -1) {
                  ((Request) request).setAliasLength(prefixLen);
               }

               servlet.service(request, response);

			   // reset to original vars
               ((Request) request).setURI(origURI);
               ((Request) request).setURL(origURL);
               ((Request) request).setInvoker(origInv);
               ((Request) request).setAliasLength(origLen);
            }
         } else
            System.out.println("ServletExec:  failed to get servlet: " + name);
      } else {
         // forward to static content by copying the file to the response
         String path = request.getRealPath(uripath);
               
         if (path != null) {
           File f = new File(path);
           // An empty file counts as a failure and produces the 500 error page.
           if (f.exists() && f.canRead() && f.length() > 0) {
             // determine mime type
             String mimeType = info.context.getMimeType(uripath);
              if (mimeType != null)
                response.setContentType(mimeType);
            
              try {
                // The bytes are copied as they are, so binary files come through whole. If an
                // exception occurs, the stream is not closed and the 500 error is written after
                // any partial output.
                FileInputStream fr = new FileInputStream(f);
                ServletOutputStream pw = response.getOutputStream();
                 byte[] cbuf = new byte[4096];
                int bytes_read;
                 while ((bytes_read = fr.read(cbuf,0,4096)) != -1)
                   pw.write(cbuf,0,bytes_read);
                fr.close();
                return;
              } catch (Exception ex) {
              }
           }
           System.out.println("ServletExec:  failed to forward uripath: "+uripath+", "+path);
         } else {
            System.out
                  .println("ServletExec:  failed to determine real path: "
                        + uripath);
         }

         ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		 String errorString = "Error.  The server encountered an unexpected condition which prevented it from fulfilling the request.";
         response.getWriter().print(errorString);
      }
   }

   public void include(ServletRequest request, ServletResponse response)
         throws ServletException, IOException {

      // if it wasn't static content that was included ...
      if (servletNames != null) {

         String name = (String) servletNames.elementAt(0);

         // set attribute for the request uri on behalf of the caller
         request.setAttribute("javax.servlet.include.request_uri", uripath);
         if (servletPath != null && servletPath.length() > 0)
            request.setAttribute("javax.servlet.include.servlet_path",
                  servletPath);
         if (pathInfo != null && pathInfo.length() > 0)
            request.setAttribute("javax.servlet.include.path_info", pathInfo);
         if (queryString != null && queryString.length() > 0)
            request.setAttribute("javax.servlet.include.query_string",
                  queryString);

         // JSP includes go to JSP10Servlet, which takes the page from the
         // include request URI attribute set above.
         if (name.equals("JSPServlet")) {
           JSP10Servlet JSPServlet = (JSP10Servlet) info.context
                  .getServlet("JSPServlet");

            if (JSPServlet != null) {
               JSPServlet.service((HttpServletRequest) request,
                     (HttpServletResponse) response);
            } else {
               System.out.println("ServletExec:  failed to get servlet: "
                     + "JSPServlet");
            }
         } else {

            // any other servlet ...
            Servlet servlet = info.context.getServlet(name);

	        if ((servlet == null) && (invoker == true))
               // if this servlet is not in our pool!
               servlet = info.context.loadUnconfiguredServlet(name);

            if (servlet != null)
               servlet.service(request, response);
            else
               System.out.println("ServletExec:  failed to get servlet: "
                     + name);

         }
         ((Request) request).removeAttribute("javax.servlet.include.request_uri");
         ((Request) request).removeAttribute("javax.servlet.include.servlet_path");
         ((Request) request).removeAttribute("javax.servlet.include.path_info");
         ((Request) request).removeAttribute("javax.servlet.include.query_string");

      } else {
         
         // include static content by copying the file to the response
         String path = request.getRealPath(uripath);

         if (path != null) {
            File f = new File(path);

            // Unlike forward, a failed static include only logs the error and writes no error
            // status or body.
            if (f.exists() && f.canRead() && f.length() > 0) {
               try {
                  FileReader fr = new FileReader(f);
                  PrintWriter pw = response.getWriter();

                  char[] cbuf = new char[4096];
                  int bytes_read;

                  while ((bytes_read = fr.read(cbuf, 0, 4096)) != -1)
                     pw.write(cbuf, 0, bytes_read);

                  fr.close();
                  return;
               } catch (Exception ex) {
               }
            }
            System.out.println("ServletExec:  failed to include uripath: "
                  + uripath + ", " + path);
         } else {
            System.out
                  .println("ServletExec:  failed to determine real path: "
                        + uripath);
         }
         // a failed include only logs the error
      }
   }

}
