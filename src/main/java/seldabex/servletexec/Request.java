/*
 * Turns the raw request head passed in by the web server into a servlet request. The constructor
 * splits the head into a request line and case-insensitive header lines, then finds the host's
 * ServerHostInfo and pulls out cookies. It strips a ";$sessionid$" id from the request line,
 * splits method, URL and protocol, and binds any existing session. The alias length and invoker
 * flag are set later through their setters and drive getServletPath, getPathInfo and
 * getServletName. Parameters are parsed on first lookup from the query string and, for
 * form-encoded POSTs, from the body that PostArgs completes with native reads.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The request handed to servlets. It is built from the raw request head
 * that the web server (or the debugger) passes in: the request line, the
 * header lines and the blank line that ends them.
 *
 * @see WAIRequest
 */
public class Request implements HttpServletRequest
{
	protected int pb;
	protected String remoteAddr;
	protected String remoteHost;
	protected String serverName;
	/**
	 * Stays -1 unless the full constructor sets it.
	 */
	protected int serverPort = -1;
	protected ServletInputStream sinput;
	/**
	 * Body bytes received so far; PostArgs appends bytes read natively until Content-Length is
	 * reached.
	 */
	protected byte[] postArgs;
	protected ServerHostInfo info;
	protected String docDir;
	/**
	 * After construction this is the request line without its ";$sessionid$" segment.
	 */
	protected String firstLine;
	protected String urlSessionId;
	protected String method;
	protected String url;
	protected String uri;
	protected String queryString;
	protected String protocol;
	protected boolean https;
	protected String remoteUser;
	protected boolean readPostGet = false;
	/**
	 * When set, parseParameters leaves the body unread; readPostGet records that parseParameters
	 * did read it.
	 */
	protected boolean readPostInput = false;
	/**
	 * Null until the first parameter lookup; each value is a String[] in arrival order,
	 * query-string values before body values.
	 */
	protected Hashtable parameters = null;

	// header lines, keyed by lower-case name; each a Vector of values
	private Hashtable headers = new Hashtable();
	/**
	 * One entry per distinct lower-case name, spelled as it first appeared and kept in order of
	 * first appearance.
	 */
	private Vector headerNames = new Vector();
	private Hashtable attributes = new Hashtable();
	/**
	 * -1 means no alias is known: the servlet path is then the whole URI and there is no path
	 * info.
	 */
	private int aliasLength = -1;
	private boolean invoker = false;
	private Cookie[] cookies;
	private String cookieSessionId;
	private String requestedSessionId;
	private boolean sessionIdFromCookie = false;
	private boolean sessionIdFromURL = false;
	/**
	 * Bound by SetSessionInfo or created by getSession.
	 */
	private SEHttpSession session;

	protected Request()
	{
	}

	public Request(int pb, String header, byte[] postArgs, String remAddr,
	               String remHost, String servName, int servPort,
	               String docDir, boolean https, String remUser)
	{
		this.pb = pb;
		remoteAddr = remAddr;
		remoteHost = remHost;
		serverName = servName;
		serverPort = servPort;
		this.docDir = docDir;
		this.https = https;
		remoteUser = remUser;
		this.postArgs = postArgs;
		// Created before parsing; setInputStream can replace it later with a piped stream.
		sinput = new SEInputStream(pb, this);

		// request line, then "Name: value" lines up to the blank line
		StringTokenizer st = new StringTokenizer(header == null ? "" : header, "\n", true);
		String line = null;
		String last = null;
		firstLine = "";
		boolean first = true;
		while (st.hasMoreTokens())
		{
			line = st.nextToken();
			if (line.equals("\n"))
				continue;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			if (first)
			{
				firstLine = line;
				first = false;
				continue;
			}
			if (line.length() == 0)
				break;
			// A line that begins with a space or tab continues the previous header: "X: a"
			// followed by " b" leaves the value "a b".
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null)
			{
				Vector v = (Vector)headers.get(last);
				int n = v.size() - 1;
				v.setElementAt((String)v.elementAt(n) + " " + line.trim(), n);
				continue;
			}
			int pos = line.indexOf(':');
			// Skips lines with no colon and lines whose name would be empty.
			if (pos <= 0)
				continue;
			String name = line.substring(0, pos).trim();
			// Keys are lower-cased so lookups ignore case; a repeated header adds a value to the
			// same Vector instead of a new name.
			last = name.toLowerCase();
			Vector v = (Vector)headers.get(last);
			if (v == null)
			{
				v = new Vector();
				headers.put(last, v);
				headerNames.addElement(name);
			}
			v.addElement(line.substring(pos + 1).trim());
		}

		// Must follow header parsing, because getServerHost reads the Host header, and must
		// precede ExtractCookies and SetSessionInfo, which use info.sessionContext.
		info = (ServerHostInfo)ServletExec.serverHosts.get(getServerHost());
		ExtractCookies();

		// The marker is 12 characters long; the next SESSIONIDLEN characters, clipped at the end
		// of the line, are the id, and marker plus id are cut out before the line is split.
		int beginId = firstLine.indexOf(";$sessionid$");
		if (beginId != -1)
		{
			int endId = beginId + 12 + SEHttpSessionContext.SESSIONIDLEN;
			if (endId > firstLine.length())
				endId = firstLine.length();
			urlSessionId = firstLine.substring(beginId + 12, endId);
			firstLine = firstLine.substring(0, beginId).concat(firstLine.substring(endId));
		}

		// Splits at the first two spaces: "GET /x HTTP/1.0" gives GET, /x and HTTP/1.0; "GET /x"
		// gives HTTP/0.9; a line with no space is all method with an empty URL.
		int fsp = firstLine.indexOf(' ');
		int nsp = (fsp == -1) ? -1 : firstLine.indexOf(' ', fsp + 1);
		if (fsp == -1)
		{
			method = firstLine;
			url = "";
			protocol = "HTTP/0.9";
		}
		else if (nsp == -1)
		{
			method = firstLine.substring(0, fsp);
			url = firstLine.substring(fsp + 1);
			protocol = "HTTP/0.9";
		}
		else
		{
			method = firstLine.substring(0, fsp);
			url = firstLine.substring(fsp + 1, nsp);
			protocol = firstLine.substring(nsp + 1);
		}
		int pos = url.indexOf('?');
		// A URL that starts with '?' has pos 0, so it is kept whole as the URI with no query
		// string.
		if (pos > 0)
		{
			uri = url.substring(0, pos);
			queryString = url.substring(pos + 1);
		}
		else
		{
			uri = url;
			queryString = null;
		}
		// Runs last because it needs info, cookieSessionId and urlSessionId.
		SetSessionInfo();
	}

	//------------------------------------------------------------------------
	// engine members

	public String URI()
	{
		return uri;
	}

	public void setURI(String uri)
	{
		this.uri = uri;
	}

	public String URL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public boolean getInvoker()
	{
		return invoker;
	}

	public void setInvoker(boolean invoker)
	{
		this.invoker = invoker;
	}

	public int getAliasLength()
	{
		return aliasLength;
	}

	public void setAliasLength(int len)
	{
		aliasLength = len;
	}

	/**
	 * The servlet name that follows the alias in the URI, or null.
	 */
	public String getServletName()
	{
		// A name exists only when a '/' directly follows the alias; it runs to the next '/': with
		// alias length 8, "/servlet/Hello/extra" gives "Hello".
		if (aliasLength < 0 || uri.length() <= aliasLength + 1 || uri.charAt(aliasLength) != '/')
			return null;
		int end = uri.indexOf('/', aliasLength + 1);
		String name = (end == -1) ? uri.substring(aliasLength + 1) : uri.substring(aliasLength + 1, end);
		return name.length() == 0 ? null : name;
	}

	// length of the servlet path in the URI
	private int servletPathLength()
	{
		// Without an alias the whole URI is the servlet path; with the invoker,
		// "/servlet/Hello/extra" gives 8 + 1 + 5 = 14, so the path is "/servlet/Hello" and the
		// path info is "/extra".
		if (aliasLength < 0)
			return uri.length();
		if (!invoker)
			return Math.min(aliasLength, uri.length());
		String name = getServletName();
		if (name == null)
			return Math.min(aliasLength, uri.length());
		return aliasLength + 1 + name.length();
	}

	/**
	 * The key of ServletExec.serverHosts for the Host of this request;
	 * "default" for a host that has none.
	 */
	public String getServerHost()
	{
		String h = getHeader("host");
		if (h == null)
			h = getServerName();
		if (h == null)
			return "default";
		// Drops the port after the last colon, so "Shop:8080" becomes "shop"; "internal" and
		// unregistered hosts map to "default".
		int p = h.lastIndexOf(':');
		if (p != -1)
			h = h.substring(0, p);
		h = h.trim().toLowerCase();
		if (h.equals("internal") || ServletExec.serverHosts.get(h) == null)
			return "default";
		return h;
	}

	/**
	 * The whole POST body as a String, or null when there is none.
	 */
	public String PostArgs()
	{
		// A missing or unparsable Content-Length yields -1 here, so no body is returned.
		int len = getContentLength();
		if (len <= 0)
			return null;
		// Reads only the missing len - have bytes; once postArgs holds len bytes, later calls do
		// no native reads.
		if (postArgs == null || postArgs.length < len)
		{
			int have = (postArgs == null) ? 0 : postArgs.length;
			byte[] rest = readNative(len - have);
			if (rest != null)
			{
				byte[] all = new byte[have + rest.length];
				if (have > 0)
					System.arraycopy(postArgs, 0, all, 0, have);
				System.arraycopy(rest, 0, all, have, rest.length);
				postArgs = all;
			}
		}
		// Bytes are turned into a String with the platform default charset.
		return (postArgs == null) ? null : new String(postArgs);
	}

	// reads what the web server has not handed over yet
	private byte[] readNative(int len)
	{
		try
		{
			// Mac OS is checked before the server type; other server types get null, which leaves
			// postArgs as it was.
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
				return WSNativeLib.readHTTPData(pb, len);
			switch (ServletExec.context.getServerType())
			{
				case SEServletContext.IIS:
					return ISAPINativeLib.readClient(pb, len);
				case SEServletContext.NS:
					return NSAPINativeLib.readClient(pb, len);
				default:
					return null;
			}
		}
		catch (Throwable e)
		{
			System.out.println("ServletExec: Request.PostArgs() exception: " + e);
			return null;
		}
	}

	public byte[] PostArgsBytes()
	{
		// Gives an empty array instead of null; otherwise the field itself is returned.
		if (postArgs == null)
			return new byte[0];
		return postArgs;
	}

	/**
	 * Decodes the Basic authorization header into username and password.
	 */
	public boolean UsernamePassword(StringBuffer username, StringBuffer password)
	{
		String a = getHeader("authorization");
		if (a == null)
			return false;
		a = a.trim();
		// Needs the "Basic " prefix in any case; on any false return the caller's buffers are left
		// untouched.
		if (a.length() < 6 || !a.substring(0, 6).equalsIgnoreCase("Basic "))
			return false;
		String up = decodeBase64(a.substring(6).trim());
		// Splits at the first colon, so a password may itself contain colons.
		int pos = up.indexOf(':');
		if (pos == -1)
			return false;
		username.append(up.substring(0, pos));
		password.append(up.substring(pos + 1));
		return true;
	}

	private static String decodeBase64(String s)
	{
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer out = new StringBuffer();
		// Each alphabet character adds 6 bits, and a byte is emitted once 8 are pending; "QQ=="
		// gives 16, then 16 << 6 | 16 = 1040 with 12 bits, emitting (1040 >> 4) & 0xFF = 65, 'A'.
		// Padding and other characters are skipped.
		int bits = 0;
		int nbits = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int v = chars.indexOf(s.charAt(i));
			if (v == -1)
				continue;
			bits = (bits << 6) | v;
			nbits += 6;
			if (nbits >= 8)
			{
				nbits -= 8;
				out.append((char)((bits >> nbits) & 0xFF));
			}
		}
		return out.toString();
	}

	public void setInputStream(PipedInputStream in)
	{
		sinput = new SEPipedInputStream(in);
	}

	protected void ExtractCookies()
	{
		String c = getHeader("cookie");
		if (c == null)
			return;
		Vector v = new Vector();
		// Depends on info having been set, so it is called after the host lookup.
		String cookieName = (info != null && info.sessionContext != null) ?
		                    info.sessionContext.getCookieName() : null;
		// Splits on both ';' and ','; quoted values lose their quotes, and "$" attributes such as
		// $Path are dropped.
		StringTokenizer st = new StringTokenizer(c, ";,");
		while (st.hasMoreTokens())
		{
			String pair = st.nextToken().trim();
			int pos = pair.indexOf('=');
			if (pos <= 0)
				continue;
			String name = pair.substring(0, pos).trim();
			String value = pair.substring(pos + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			if (name.startsWith("$"))
				continue;
			try
			{
				v.addElement(new Cookie(name, value));
			}
			catch (IllegalArgumentException e)
			{
				// Names that the Cookie constructor rejects are dropped instead of failing the
				// request.
				continue;
			}
			// The first cookie with the session cookie's name supplies the session id.
			if (cookieSessionId == null && name.equals(cookieName))
				cookieSessionId = value;
		}
		// cookies stays null when the header holds no usable cookie.
		if (v.size() > 0)
		{
			cookies = new Cookie[v.size()];
			v.copyInto(cookies);
		}
	}

	/**
	 * Finds the session the client asks for and keeps its bookkeeping:
	 * not new, last accessed now, and whether it uses cookies or URLs.
	 */
	protected void SetSessionInfo()
	{
		if (info == null || info.sessionContext == null)
			return;
		SEHttpSessionContext ctx = info.sessionContext;
		SEHttpSession s = null;
		// A cookie id is tried first; a URL id replaces it only when there was no cookie id, or
		// when the cookie id finds no session but the URL id does.
		if (cookieSessionId != null)
		{
			requestedSessionId = cookieSessionId;
			sessionIdFromCookie = true;
			s = (SEHttpSession)ctx.getSession(cookieSessionId);
		}
		if (s == null && urlSessionId != null)
		{
			SEHttpSession u = (SEHttpSession)ctx.getSession(urlSessionId);
			if (requestedSessionId == null || u != null)
			{
				requestedSessionId = urlSessionId;
				sessionIdFromURL = true;
				sessionIdFromCookie = false;
				s = u;
			}
		}
		// An invalidated session, or sessions switched off, leaves no session bound, but
		// requestedSessionId still reports what the client sent.
		if (s != null && !s.getInvalidated() && ctx.getSessionsEnabled())
		{
			session = s;
			s.setNewSession(false);
			s.setLastAccessedTime(System.currentTimeMillis());
			// Settled once per session, by how the first later request carried the id: in a
			// cookie, or in the URL with rewriting as the context allows.
			if (!s.isCookieSupportDetermined())
			{
				if (sessionIdFromCookie)
				{
					s.setUsingCookies(true);
					s.setUsingURL(false);
				}
				else
				{
					s.setUsingCookies(false);
					s.setUsingURL(ctx.getUrlrewriting());
				}
				s.setCookieSupportDetermined(true);
			}
		}
	}

	//------------------------------------------------------------------------
	// HttpServletRequest

	public String getAuthType()
	{
		String a = getHeader("authorization");
		if (a != null && a.trim().regionMatches(true, 0, "Basic", 0, 5))
			return "Basic";
		return null;
	}

	public String getContextPath()
	{
		return "";
	}

	public Cookie[] getCookies()
	{
		return cookies;
	}

	public long getDateHeader(String name)
	{
		String st = getHeader(name);
		if (st == null)
			return -1;
		// Drops parameters after ';' before parsing; both a missing and an unparsable value give
		// -1.
		int pos = st.indexOf(';');
		if (pos > 0)
			st = st.substring(0, pos);
		try
		{
			return Date.parse(st);
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("ServletExec error: getDateHeader() " + e +
			                   ", argument = " + st);
			return -1;
		}
	}

	public String getHeader(String name)
	{
		Vector v = (Vector)headers.get(name.toLowerCase());
		if (v == null)
			return null;
		// With repeated headers, this is the first value.
		return (String)v.firstElement();
	}

	public Enumeration getHeaderNames()
	{
		return headerNames.elements();
	}

	public Enumeration getHeaders(String name)
	{
		Vector v = (Vector)headers.get(name.toLowerCase());
		// With no stored Vector, getHeader finds nothing either, so the result is empty; a found
		// Vector is enumerated directly, without a copy.
		if (v == null)
		{
			v = new Vector();
			String h = getHeader(name);
			if (h != null)
				v.addElement(h);
		}
		return v.elements();
	}

	public int getIntHeader(String name)
	{
		String st = getHeader(name);
		if (st == null)
			return -1;
		try
		{
			return Integer.parseInt(st.trim());
		}
		catch (NumberFormatException e)
		{
			System.out.println("ServletExec: getIntHeader() caught " +
			                   "NumberFormatException: " + e);
			return -1;
		}
	}

	public String getMethod()
	{
		return method;
	}

	public String getPathInfo()
	{
		// Null as well when the servlet path covers the whole URI.
		if (aliasLength < 0)
			return null;
		String rest = uri.substring(servletPathLength());
		return rest.length() == 0 ? null : rest;
	}

	public String getPathTranslated()
	{
		String p = getPathInfo();
		return (p == null) ? null : getRealPath(p);
	}

	public String getQueryString()
	{
		return queryString;
	}

	public String getRemoteUser()
	{
		// A user supplied by the web server takes precedence over the Basic authorization header.
		if (remoteUser != null)
			return remoteUser;
		StringBuffer user = new StringBuffer();
		if (UsernamePassword(user, new StringBuffer()))
			return user.toString();
		return null;
	}

	public String getRequestedSessionId()
	{
		return requestedSessionId;
	}

	public String getRequestURI()
	{
		return uri;
	}

	public String getServletPath()
	{
		return uri.substring(0, servletPathLength());
	}

	public HttpSession getSession(boolean create)
	{
		// An invalidated session is dropped; a new one is made only when create is true and the
		// host has a session context.
		if (session != null && !session.getInvalidated())
			return session;
		session = null;
		if (!create || info == null || info.sessionContext == null)
			return null;
		session = (SEHttpSession)info.sessionContext.createSession(new StringBuffer());
		return session;
	}

	public HttpSession getSession()
	{
		return getSession(true);
	}

	public Principal getUserPrincipal()
	{
		final String user = getRemoteUser();
		if (user == null)
			return null;
		return new Principal()
		{
			public String getName()
			{
				return user;
			}
		};
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		return sessionIdFromCookie;
	}

	public boolean isRequestedSessionIdFromURL()
	{
		return sessionIdFromURL;
	}

	public boolean isRequestedSessionIdFromUrl()
	{
		return sessionIdFromURL;
	}

	public boolean isRequestedSessionIdValid()
	{
		// The bound session must carry the id the client sent, so a session created during this
		// request does not count.
		return session != null && !session.getInvalidated() &&
		       session.getId().equals(requestedSessionId);
	}

	public boolean isUserInRole(String role)
	{
		return false;
	}

	//------------------------------------------------------------------------
	// ServletRequest

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public void setAttribute(String name, Object o)
	{
		// Null removes the entry, since a Hashtable cannot hold null values.
		if (o == null)
			attributes.remove(name);
		else
			attributes.put(name, o);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	public String getCharacterEncoding()
	{
		return Response.getCharSet(getContentType());
	}

	public int getContentLength()
	{
		String len = getHeader("content-length");
		if (len == null)
			return -1;
		try
		{
			return Integer.parseInt(len.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public String getContentType()
	{
		return getHeader("content-type");
	}

	public ServletInputStream getInputStream() throws IOException
	{
		return sinput;
	}

	public Locale getLocale()
	{
		Enumeration e = getLocales();
		// getLocales returns at least one element, so nextElement cannot run dry.
		return (Locale)e.nextElement();
	}

	public Enumeration getLocales()
	{
		Vector v = new Vector();
		String al = getHeader("accept-language");
		if (al != null)
		{
			// Keeps header order and drops q-values; "*" is skipped, and "en-US" becomes language
			// "en", country "US".
			StringTokenizer st = new StringTokenizer(al, ",");
			while (st.hasMoreTokens())
			{
				String lang = st.nextToken();
				int pos = lang.indexOf(';');
				if (pos != -1)
					lang = lang.substring(0, pos);
				lang = lang.trim();
				if (lang.length() == 0 || lang.equals("*"))
					continue;
				pos = lang.indexOf('-');
				if (pos == -1)
					v.addElement(new Locale(lang));
				else
					v.addElement(new Locale(lang.substring(0, pos), lang.substring(pos + 1)));
			}
		}
		// The default locale stands in when no usable language is given.
		if (v.size() == 0)
			v.addElement(Locale.getDefault());
		return v.elements();
	}

	public String getParameter(String name)
	{
		String[] values = getParameterValues(name);
		return (values == null) ? null : values[0];
	}

	public Enumeration getParameterNames()
	{
		parseParameters();
		return parameters.keys();
	}

	public String[] getParameterValues(String name)
	{
		parseParameters();
		return (String[])parameters.get(name);
	}

	private void parseParameters()
	{
		// Parses once; later calls reuse the table.
		if (parameters != null)
			return;
		parameters = new Hashtable();
		if (queryString != null)
			addParameters(queryString);
		String type = getContentType();
		// Only form-encoded POST bodies are parsed; their values are appended after any
		// query-string values of the same name.
		if ("POST".equals(getMethod()) && !readPostInput && type != null &&
		    type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
		{
			String body = PostArgs();
			if (body != null)
				addParameters(body);
			readPostGet = true;
		}
	}

	private void addParameters(String args)
	{
		Decoder d = new Decoder(args);
		NVPair pair;
		while ((pair = d.getNVPair()) != null)
		{
			// Each repeat of a name grows its array by one, so values keep the order the Decoder
			// yields them.
			String[] old = (String[])parameters.get(pair.name);
			String[] values;
			if (old == null)
				values = new String[1];
			else
			{
				values = new String[old.length + 1];
				System.arraycopy(old, 0, values, 0, old.length);
			}
			values[values.length - 1] = pair.value;
			parameters.put(pair.name, values);
		}
	}

	public String getProtocol()
	{
		return protocol;
	}

	public BufferedReader getReader() throws IOException
	{
		String enc = Response.convertCharSetToCharEncoding(getCharacterEncoding());
		// An absent charset, and one the JVM cannot load, both fall back to ISO8859_1.
		if (enc == null)
			enc = "ISO8859_1";
		try
		{
			return new BufferedReader(new InputStreamReader(getInputStream(), enc));
		}
		catch (UnsupportedEncodingException e)
		{
			return new BufferedReader(new InputStreamReader(getInputStream(), "ISO8859_1"));
		}
	}

	/**
	 * The file under the document root for a path of this site, or null
	 * when the path is outside it.
	 */
	public String getRealPath(String path)
	{
		if (docDir == null || path == null)
			return null;
		String FS = ServletExec.FS;
		String root = docDir.endsWith(FS) ? docDir : docDir + FS;
		// IIS resolves the path itself, before any decoding or root check here.
		if (ServletExec.context.getServerType() == SEServletContext.IIS)
			return ISAPINativeLib.getRealPath(pb, path);
		if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
			path = Decoder.decode(path);
		// After decoding, '/' becomes the platform separator and a leading separator is dropped so
		// the path joins under the root.
		path = path.replace('/', FS.charAt(0));
		String real;
		if (path.equals(FS))
			return root;
		if (path.startsWith(FS))
			real = root + path.substring(1);
		else
			real = root + path;
		try
		{
			String base = new java.io.File(root).getCanonicalPath();
			String canon = new java.io.File(real).getCanonicalPath();
			// A canonical path outside the root gives null: root "/docs/" with "/a/../../x"
			// resolves above "/docs" and is refused.
			if (!canon.equals(base) && !canon.startsWith(base.endsWith(FS) ? base : base + FS))
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		return real;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public RequestDispatcher getRequestDispatcher(String path)
	{
		if (info == null || path == null)
			return null;
		if (!path.startsWith("/"))
		{
			String base = getRequestURI();
			// Relative paths resolve against the directory of the request URI: "/app/page.html"
			// with "next" gives "/app/next".
			path = base.substring(0, base.lastIndexOf('/') + 1) + path;
		}
		return info.context.getRequestDispatcher(path);
	}

	public String getScheme()
	{
		return https ? "https" : "http";
	}

	public String getServerName()
	{
		if (serverName == null)
		{
			// Falls back to the Host header without its port; the result is null when that header
			// is missing too.
			String host = getHeader("host");
			if (host != null && host.indexOf(':') != -1)
				host = host.substring(0, host.indexOf(':'));
			return host;
		}
		return serverName;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public boolean isSecure()
	{
		return "https".equals(getScheme());
	}
}
