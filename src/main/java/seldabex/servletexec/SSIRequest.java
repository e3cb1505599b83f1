/*
 * Builds its own parameter table and a few location fields once, at construction, and passes every
 * other call listed here straight to the page's Request. Headers, session, attributes, body and
 * input stream are therefore the page's own objects, and an attribute the tag servlet sets can be
 * read on the page's request afterwards. Nothing is read lazily, so parameters the page gains
 * after construction are not seen here.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The request a servlet gets when an SSI or JHTML page runs it from a
 * &lt;servlet&gt; tag: the page's request, with the tag's &lt;param&gt; values
 * as parameters ahead of the page's own. Its URI, alias length and invoker
 * flag are its own, so a forward from the servlet leaves the page's request
 * as it was; everything else is the page's request.
 */
public class SSIRequest extends Request
{
	/**
	 * The page's request; every delegating method below reads or changes this object, not the
	 * fields of the wrapper.
	 */
	private Request req;

	/**
	 * The request must be a Request or the cast fails; params maps each tag parameter name to a
	 * String[] and may be null, which leaves the page's parameters alone.
	 */
	public SSIRequest(HttpServletRequest request, Hashtable params)
	{
		req = (Request)request;
		// Copied once, so later setAliasLength or setInvoker calls on this wrapper, such as a
		// forward makes, change only the wrapper.
		uri = req.URI();
		url = req.URL();
		setAliasLength(req.getAliasLength());
		setInvoker(req.getInvoker());
		info = req.info;
		docDir = req.docDir;
		queryString = req.getQueryString();

		// the tag's values first, then the page's
		parameters = new Hashtable();
		// Starts from the page's values under each of its names, so a name that only the page has
		// keeps exactly its values.
		Enumeration e = req.getParameterNames();
		while (e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			parameters.put(name, req.getParameterValues(name));
		}
		// A name in both gets the tag's values followed by the page's: tag p=[x,y] and page p=[a]
		// give [x,y,a]; a name only in the tag keeps just its own values.
		e = (params == null) ? null : params.keys();
		while (e != null && e.hasMoreElements())
		{
			String name = (String)e.nextElement();
			String[] tag = (String[])params.get(name);
			String[] page = (String[])parameters.get(name);
			String[] values = new String[tag.length + (page == null ? 0 : page.length)];
			System.arraycopy(tag, 0, values, 0, tag.length);
			if (page != null)
				System.arraycopy(page, 0, values, tag.length, page.length);
			parameters.put(name, values);
		}
	}

	/**
	 * Answers from the page's request at call time, not from the queryString field copied in the
	 * constructor.
	 */
	public String getQueryString() { return req.getQueryString(); }
	public String getHeader(String name) { return req.getHeader(name); }
	public Enumeration getHeaderNames() { return req.getHeaderNames(); }
	public Enumeration getHeaders(String name) { return req.getHeaders(name); }
	public long getDateHeader(String name) { return req.getDateHeader(name); }
	public int getIntHeader(String name) { return req.getIntHeader(name); }
	public Cookie[] getCookies() { return req.getCookies(); }
	public String getAuthType() { return req.getAuthType(); }
	public String getRemoteUser() { return req.getRemoteUser(); }
	/**
	 * The body comes from the page's request, so a tag servlet that reads it consumes the same
	 * stream the page would read.
	 */
	public ServletInputStream getInputStream() throws IOException { return req.getInputStream(); }
	public BufferedReader getReader() throws IOException { return req.getReader(); }
	/**
	 * The pipe is handed to the page's request, not stored on this wrapper.
	 */
	public void setInputStream(PipedInputStream in) { req.setInputStream(in); }
	public int getContentLength() { return req.getContentLength(); }
	public String getContentType() { return req.getContentType(); }
	public String getCharacterEncoding() { return req.getCharacterEncoding(); }
	public String PostArgs() { return req.PostArgs(); }
	public byte[] PostArgsBytes() { return req.PostArgsBytes(); }
	public boolean UsernamePassword(StringBuffer username, StringBuffer password) { return req.UsernamePassword(username, password); }
	public String getServerHost() { return req.getServerHost(); }
	public String getRealPath(String path) { return req.getRealPath(path); }
	public HttpSession getSession(boolean create) { return req.getSession(create); }
	public HttpSession getSession() { return req.getSession(); }
	public String getRequestedSessionId() { return req.getRequestedSessionId(); }
	public boolean isRequestedSessionIdFromCookie() { return req.isRequestedSessionIdFromCookie(); }
	public boolean isRequestedSessionIdFromURL() { return req.isRequestedSessionIdFromURL(); }
	public boolean isRequestedSessionIdFromUrl() { return req.isRequestedSessionIdFromUrl(); }
	public boolean isRequestedSessionIdValid() { return req.isRequestedSessionIdValid(); }
	public String getRemoteAddr() { return req.getRemoteAddr(); }
	public String getRemoteHost() { return req.getRemoteHost(); }
	public String getServerName() { return req.getServerName(); }
	public int getServerPort() { return req.getServerPort(); }
	public String getScheme() { return req.getScheme(); }
	public String getMethod() { return req.getMethod(); }
	public String getProtocol() { return req.getProtocol(); }
	public Locale getLocale() { return req.getLocale(); }
	public Enumeration getLocales() { return req.getLocales(); }
	/**
	 * Attributes live on the page's request, so the page and its tag servlets share one set.
	 */
	public Object getAttribute(String name) { return req.getAttribute(name); }
	public Enumeration getAttributeNames() { return req.getAttributeNames(); }
	public void setAttribute(String name, Object o) { req.setAttribute(name, o); }
	public void removeAttribute(String name) { req.removeAttribute(name); }
}
