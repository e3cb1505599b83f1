/*
 * Gathers the status, headers, cookies and content type that servlets set, and turns them into
 * HTTP header text through getResponseHeader. Writers and the error, redirect and stack-trace
 * pages all write into the one JSOutputStream created by the constructor. The header is withheld
 * during a chain stage (setInChain) or when getFilter finds a filter servlet for the content type;
 * reset and getPipedInput hand the pipe between stages to that stream. headerSent marks the
 * response committed, which then blocks filters and new cookies and, unless
 * ServletExec.bufferResponse is set, further headers, errors and redirects. Static helpers map
 * status codes to reason phrases and MIME charsets to Java encoding names.
 */
package seldabex.servletexec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The response handed to servlets. It owns the request's one JSOutputStream,
 * builds the HTTP response header that JSOutputStream sends before the body,
 * decides whether the body goes through a MIME filter, and keeps the state of
 * a servlet chain between its stages.
 *
 * @see JSOutputStream
 */
public class Response implements HttpServletResponse
{
	/**
	 * Filled on first use by reasonFor, or by an explicit InitStatusMsgs call.
	 */
	private static Hashtable statusMsgs = new Hashtable();

	private Request req;
	/**
	 * When false, getResponseHeader produces no header at all.
	 */
	private boolean sendHdr;
	/**
	 * Extra header lines from the caller, copied first; a Date, Server or MIME-Version line among
	 * them suppresses the default one.
	 */
	private String rspHeader;
	private ServerHostInfo info;
	private JSOutputStream output;

	private int status = 200;
	/**
	 * Null means the reason phrase comes from the status table.
	 */
	private String statusMsg = null;
	private String contentType = null;
	/**
	 * -1 means no Content-length line is sent.
	 */
	private int contentLength = -1;
	private Locale locale = null;
	/**
	 * Parallel to headerValues: the same index holds one header's name and value.
	 */
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();
	private Vector cookies = new Vector();
	private boolean allowFilter = true;
	private boolean inChain = false;
	private boolean headerSent = false;
	private PrintWriter writer = null;

	public Response(int pb, Request req, boolean sendHdr, String rspHeader, ServerHostInfo info)
	{
		this.req = req;
		this.sendHdr = sendHdr;
		this.rspHeader = rspHeader;
		this.info = info;
		output = new JSOutputStream(pb, this);
	}

	/**
	 * Fills the table of reason phrases for the status line.
	 */
	public static void InitStatusMsgs()
	{
		String[] msgs = {
			"100", "Continue", "101", "Switching Protocols",
			"200", "OK", "201", "Created", "202", "Accepted",
			"203", "Non-Authoritative Information", "204", "No Content",
			"205", "Reset Content", "206", "Partial Content",
			"300", "Multiple Choices", "301", "Moved Permanently",
			"302", "Moved Temporarily", "303", "See Other", "304", "Not Modified",
			"305", "Use Proxy",
			"400", "Bad Request", "401", "Unauthorized", "402", "Payment Required",
			"403", "Forbidden", "404", "Not Found", "405", "Method Not Allowed",
			"406", "Not Acceptable", "407", "Proxy Authentication Required",
			"408", "Request Timeout", "409", "Conflict", "410", "Gone",
			"411", "Length Required", "412", "Precondition Failed",
			"413", "Request Entity Too Large", "414", "Request-URI Too Long",
			"415", "Unsupported Media Type", "416", "Requested Range Not Satisfiable",
			"417", "Expectation Failed",
			"500", "Internal Server Error", "501", "Not Implemented",
			"502", "Bad Gateway", "503", "Service Unavailable",
			"504", "Gateway Timeout", "505", "HTTP Version Not Supported" };
		// The array alternates code and phrase; calling again only overwrites the same keys.
		for (int i = 0; i < msgs.length; i += 2)
			statusMsgs.put(Integer.valueOf(msgs[i]), msgs[i + 1]);
	}

	private static String reasonFor(int sc)
	{
		if (statusMsgs.isEmpty())
			InitStatusMsgs();
		String msg = (String)statusMsgs.get(Integer.valueOf(sc));
		// An unknown code falls back to its class: 299 uses 200's "OK", 599 uses 500's phrase, and
		// 600 finds nothing and gives "Unknown".
		if (msg == null)
			msg = (String)statusMsgs.get(Integer.valueOf(sc - sc % 100));
		return (msg == null) ? "Unknown" : msg;
	}

	/**
	 * The charset parameter of a content type, or null.
	 */
	public static String getCharSet(String contentType)
	{
		if (contentType == null)
			return null;
		java.util.StringTokenizer st = new java.util.StringTokenizer(contentType, ";");
		// Skips the media type so that only the parameters are searched; "text/html;
		// charset=\"UTF-8\"" gives UTF-8, and an empty value gives null.
		if (st.hasMoreTokens())
			st.nextToken();
		while (st.hasMoreTokens())
		{
			String p = st.nextToken().trim();
			int pos = p.indexOf('=');
			if (pos == -1 || !p.substring(0, pos).trim().equalsIgnoreCase("charset"))
				continue;
			String v = p.substring(pos + 1).trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
				v = v.substring(1, v.length() - 1);
			return v.length() == 0 ? null : v;
		}
		return null;
	}

	/**
	 * The Java encoding name for a MIME charset name; names it does not know
	 * are returned unchanged.
	 */
	public static String convertCharSetToCharEncoding(String charset)
	{
		if (charset == null)
			return null;
		String cs = charset.trim().toLowerCase();
		String[] map = {
			"iso-8859-1", "ISO8859_1", "iso8859-1", "ISO8859_1", "iso_8859-1", "ISO8859_1",
			"latin1", "ISO8859_1", "l1", "ISO8859_1",
			"utf-8", "UTF8", "utf8", "UTF8", "us-ascii", "ASCII", "ascii", "ASCII",
			"shift_jis", "SJIS", "shift-jis", "SJIS", "sjis", "SJIS", "x-sjis", "SJIS",
			"ms_kanji", "SJIS", "euc-jp", "EUC_JP", "x-euc-jp", "EUC_JP",
			"iso-2022-jp", "ISO2022JP", "euc-kr", "EUC_KR", "iso-2022-kr", "ISO2022KR",
			"big5", "Big5", "gb2312", "GB2312", "koi8-r", "KOI8_R", "utf-16", "UTF-16" };
		for (int i = 0; i < map.length; i += 2)
			if (cs.equals(map[i]))
				return map[i + 1];
		// Covers a single trailing digit only: "iso-8859-5" gives ISO8859_5, while "iso-8859-15"
		// is 11 characters long and comes back unchanged.
		if (cs.startsWith("iso-8859-") && cs.length() == 10)
			return "ISO8859_" + cs.charAt(9);
		if (cs.startsWith("windows-125") && cs.length() == 12)
			return "Cp125" + cs.charAt(11);
		// Unknown names come back exactly as passed, neither trimmed nor lower-cased.
		return charset;
	}

	//------------------------------------------------------------------------
	// engine members

	/**
	 * The whole HTTP response header, blank line included, when it is to be
	 * sent now; null without a header, in a chain stage or under a filter.
	 */
	public String getResponseHeader()
	{
		if (!sendHdr || inChain || getFilter() != null)
			return null;
		// A repeat call returns null, unless buffering is on, in which case the header is rebuilt
		// and returned again.
		if (headerSent && !ServletExec.bufferResponse)
			return null;
		headerSent = true;

		StringBuffer hdr = new StringBuffer();
		// The status line always names HTTP/1.0, whatever protocol the request used.
		hdr.append("HTTP/1.0 " + status + " " + (statusMsg != null ? statusMsg : reasonFor(status)) + "\r\n");
		String pre = "";
		if (rspHeader != null)
		{
			java.util.StringTokenizer st = new java.util.StringTokenizer(rspHeader, "\r\n");
			while (st.hasMoreTokens())
			{
				String line = st.nextToken();
				if (line.trim().length() > 0)
					hdr.append(line + "\r\n");
			}
			// A leading "\n" lets "\ndate:" match a Date line even when it is the first line of
			// rspHeader.
			pre = "\n" + rspHeader.toLowerCase();
		}
		if (pre.indexOf("\ndate:") == -1)
			hdr.append("Date: " + httpDate(System.currentTimeMillis(), "EEE, dd MMM yyyy HH:mm:ss 'GMT'") + "\r\n");
		if (pre.indexOf("\nserver:") == -1)
			hdr.append("Server: " + ascii(ServletExec.context.getServerInfo()) + "\r\n");
		if (pre.indexOf("\nmime-version:") == -1)
			hdr.append("MIME-Version: 1.0\r\n");
		// Order: caller lines, defaults, content type and length, servlet headers, servlet
		// cookies, then the session cookie.
		if (contentType != null)
			hdr.append("Content-type: " + ascii(contentType) + "\r\n");
		if (contentLength >= 0)
			hdr.append("Content-length: " + contentLength + "\r\n");
		for (int i = 0; i < headerNames.size(); i++)
			hdr.append(ascii((String)headerNames.elementAt(i)) + ": " +
			           ascii((String)headerValues.elementAt(i)) + "\r\n");
		for (int i = 0; i < cookies.size(); i++)
			hdr.append("Set-Cookie: " + ascii(cookieText((Cookie)cookies.elementAt(i))) + "\r\n");
		Cookie sc = sessionCookie();
		if (sc != null)
			hdr.append("Set-Cookie: " + ascii(cookieText(sc)) + "\r\n");
		hdr.append("\r\n");
		return hdr.toString();
	}

	// the cookie that carries a session made by this request
	private Cookie sessionCookie()
	{
		HttpSession hs = req.getSession(false);
		if (!(hs instanceof SEHttpSession))
			return null;
		SEHttpSession s = (SEHttpSession)hs;
		// Only a live session that is still new gets a cookie.
		if (s.getInvalidated() || !s.isNew())
			return null;
		SEHttpSessionContext ctx = s.getSESessionContext();
		if (ctx == null || !ctx.getCookiesEnabled() ||
		    (s.isCookieSupportDetermined() && !s.isUsingCookies()))
			return null;
		// A servlet-set cookie with the session cookie's name takes precedence, so none is added.
		for (int i = 0; i < cookies.size(); i++)
			if (((Cookie)cookies.elementAt(i)).getName().equals(ctx.getCookieName()))
				return null;
		Cookie c = new Cookie(ctx.getCookieName(), s.getId());
		c.setComment(ctx.getCookieComment());
		if (ctx.getCookieDomain() != null)
			c.setDomain(ctx.getCookieDomain());
		c.setMaxAge(ctx.getCookieMaxAge());
		c.setPath(ctx.getCookiePath());
		c.setSecure(ctx.getCookieSecure());
		return c;
	}

	private static String cookieText(Cookie c)
	{
		StringBuffer buf = new StringBuffer();
		if (c.getVersion() == 0)
		{
			buf.append(c.getName() + "=" + c.getValue());
			if (c.getMaxAge() >= 0)
				buf.append("; expires=" + httpDate(System.currentTimeMillis() + c.getMaxAge() * 1000L,
				                                   "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'"));
			if (c.getPath() != null)
				buf.append("; path=" + c.getPath());
			if (c.getDomain() != null)
				buf.append("; domain=" + c.getDomain());
		}
		else
		{
			// Version 1 cookies quote the value and give Max-Age in seconds instead of an expiry
			// date.
			buf.append(c.getName() + "=\"" + c.getValue() + "\"; Version=1");
			if (c.getComment() != null)
				buf.append("; Comment=\"" + c.getComment() + "\"");
			if (c.getDomain() != null)
				buf.append("; Domain=" + c.getDomain());
			if (c.getMaxAge() >= 0)
				buf.append("; Max-Age=" + c.getMaxAge());
			if (c.getPath() != null)
				buf.append("; Path=" + c.getPath());
		}
		if (c.getSecure())
			buf.append("; secure");
		return buf.toString();
	}

	private static String httpDate(long time, String format)
	{
		// Locale.US keeps day and month names English; GMT matches the literal in the patterns.
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(time));
	}

	// header text must be single-byte ASCII on one line
	private static String ascii(String s)
	{
		if (s == null)
			return "";
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Anything outside ' ' to '~', including CR and LF, becomes a space, so a value cannot
			// break the header into extra lines.
			buf.append((c < ' ' || c > '~') ? ' ' : c);
		}
		return buf.toString();
	}

	/**
	 * The name of the filter servlet for this response's content type, or
	 * null.
	 */
	public String getFilter()
	{
		// No filter once the header is sent, when filtering is disallowed, or before a content
		// type is set.
		if (!allowFilter || headerSent || info == null || contentType == null)
			return null;
		String mt = contentType;
		int i = mt.indexOf(';');
		if (i >= 0)
			mt = mt.substring(0, i);
		mt = mt.trim();
		String f = info.servletFilters.getProperty(mt);
		if (f == null)
		{
			// When the exact media type is not a key, the keys are scanned ignoring case, and the
			// last match wins.
			Enumeration e = info.servletFilters.keys();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				if (key.equalsIgnoreCase(mt))
					f = info.servletFilters.getProperty(key);
			}
		}
		// An empty filter name counts as no filter.
		return (f == null || f.length() == 0) ? null : f;
	}

	public void setAllowFilter(boolean allow)
	{
		allowFilter = allow;
	}

	public void setInChain(boolean b)
	{
		inChain = b;
		// The output stream is told as well, so it knows about the chain stage too.
		output.setInChain(b);
	}

	/**
	 * Ends one stage: sends what is left and closes the pipe, if any. The
	 * response stays usable.
	 */
	public void close() throws IOException
	{
		// The writer is flushed first so its buffered characters reach the stream before that
		// stream closes.
		if (writer != null)
			writer.flush();
		output.close();
	}

	public void flush() throws IOException
	{
		if (writer != null)
			writer.flush();
		output.flush();
	}

	/**
	 * Gets ready for the next stage of a chain or filter: a new pipe and a
	 * new writer. Status, headers and content type stay.
	 */
	public void reset()
	{
		output.reset();
		writer = null;
		// The next stage's body length is unknown, so the old length is cleared; dropping the
		// writer makes the next getWriter wrap the stream again.
		contentLength = -1;
	}

	public PipedInputStream getPipedInput()
	{
		return output.getPipedInput();
	}

	public String getStatus()
	{
		return String.valueOf(status);
	}

	public Request getRequest()
	{
		return req;
	}

	/**
	 * Sends a page with the stack trace of t to the client.
	 */
	public void sendStackTrace(Throwable t)
	{
		try
		{
			// Filter and chain are switched off so the error page goes straight to the client with
			// its own header.
			setAllowFilter(false);
			setInChain(false);
			output.reset();
			if (writer != null)
				writer.flush();
			// Status and content type change only while they can still reach the client; otherwise
			// the page is appended to what was already sent.
			if (!headerSent || ServletExec.bufferResponse)
			{
				status = 500;
				statusMsg = null;
				contentType = "text/html";
				contentLength = -1;
			}
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			output.print("<html><head><title>500 Internal Server Error</title></head><body><h1>" +
			             ServletExec.IEMsg + "</h1><pre>" + escape(sw.toString()) + "</pre></body></html>");
			output.flush();
		}
		catch (Throwable e)
		{
			System.out.println("ServletExec: Response.sendStackTrace() exception: " + e);
		}
	}

	private static String escape(String s)
	{
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<')
				buf.append("&lt;");
			else if (c == '>')
				buf.append("&gt;");
			else if (c == '&')
				buf.append("&amp;");
			else if (c > '~')
				buf.append("&#" + (int)c + ";");
			else
				buf.append(c);
		}
		return buf.toString();
	}

	//------------------------------------------------------------------------
	// ServletResponse

	public JSOutputStream getOutputStream()
	{
		return output;
	}

	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
		{
			OutputStream os = new FilterOutputStream(output)
			{
				// Forwards whole blocks, where FilterOutputStream would write them byte by byte.
				public void write(byte[] b, int off, int len) throws IOException
				{
					output.write(b, off, len);
				}

				// Closing the writer only flushes, so the shared output stream stays open for
				// later stages.
				public void close() throws IOException
				{
					flush();
				}
			};
			try
			{
				// The encoding comes from the content type at this moment, so setContentType must
				// come before the first getWriter.
				writer = new PrintWriter(new OutputStreamWriter(os, getCharacterEncoding()));
			}
			catch (UnsupportedEncodingException e)
			{
				writer = new PrintWriter(new OutputStreamWriter(os, "ISO8859_1"));
			}
		}
		return writer;
	}

	public void setContentType(String type)
	{
		contentType = type;
	}

	public void setContentLength(int len)
	{
		contentLength = len;
	}

	public String getCharacterEncoding()
	{
		String enc = convertCharSetToCharEncoding(getCharSet(contentType));
		return (enc == null) ? "ISO8859_1" : enc;
	}

	public void flushBuffer() throws IOException
	{
		flush();
	}

	public int getBufferSize()
	{
		// Only reported; setBufferSize does not change it.
		return ServletExec.bufferResponse ? Integer.MAX_VALUE : 4096;
	}

	public void setBufferSize(int size)
	{
	}

	public boolean isCommitted()
	{
		return headerSent;
	}

	public void setLocale(Locale loc)
	{
		locale = loc;
	}

	public Locale getLocale()
	{
		return (locale == null) ? Locale.getDefault() : locale;
	}

	//------------------------------------------------------------------------
	// HttpServletResponse

	public void setStatus(int sc)
	{
		status = sc;
		statusMsg = null;
	}

	public void setStatus(int sc, String sm)
	{
		status = sc;
		statusMsg = sm;
	}

	public void setHeader(String name, String value)
	{
		// Content-Type and Content-Length live in their own fields; an unparsable length is
		// ignored.
		if (name.equalsIgnoreCase("Content-Type"))
		{
			setContentType(value);
			return;
		}
		if (name.equalsIgnoreCase("Content-Length"))
		{
			try
			{
				setContentLength(Integer.parseInt(value.trim()));
			}
			catch (NumberFormatException e)
			{
			}
			return;
		}
		// Runs backwards so that each removal does not shift entries not yet checked; every
		// earlier value of the name, in any case, is removed.
		for (int i = headerNames.size() - 1; i >= 0; i--)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
			{
				headerNames.removeElementAt(i);
				headerValues.removeElementAt(i);
			}
		addHeader(name, value);
	}

	public void addHeader(String name, String value)
	{
		// These two headers are single-valued, so adding one replaces the current value.
		if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Length"))
		{
			setHeader(name, value);
			return;
		}
		headerNames.addElement(name);
		headerValues.addElement(value);
	}

	public void setDateHeader(String name, long date)
	{
		setHeader(name, httpDate(date, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
	}

	public void addDateHeader(String name, long date)
	{
		addHeader(name, httpDate(date, "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
	}

	public void setIntHeader(String name, int value)
	{
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value)
	{
		addHeader(name, String.valueOf(value));
	}

	public boolean containsHeader(String name)
	{
		if (name.equalsIgnoreCase("Content-Type"))
			return contentType != null;
		if (name.equalsIgnoreCase("Content-Length"))
			return contentLength >= 0;
		for (int i = 0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
				return true;
		return false;
	}

	public void addCookie(Cookie cookie)
	{
		// Cookies added after the header is sent are dropped.
		if (!headerSent)
			cookies.addElement(cookie);
	}

	/**
	 * Puts ";$sessionid$" and the session id into a URL of this site when
	 * the session is tracked by URL rewriting.
	 */
	public String encodeURL(String url)
	{
		if (url == null)
			return null;
		HttpSession hs = req.getSession(false);
		if (!(hs instanceof SEHttpSession))
			return url;
		SEHttpSession s = (SEHttpSession)hs;
		if (s.getInvalidated())
			return url;
		SEHttpSessionContext ctx = s.getSESessionContext();
		if (ctx == null || !ctx.getSessionsEnabled())
			return url;
		// URLs already carrying an id, empty URLs and fragment-only URLs are returned as they are.
		if (url.indexOf(";$sessionid$") != -1 || url.length() == 0 || url.charAt(0) == '#')
			return url;

		boolean protocolSwitch = false;
		int colon = url.indexOf(':');
		int end = firstOf(url, "/?#", 0);
		// A colon counts as a scheme only before the first '/', '?' or '#'; anything else is
		// treated as a path on this site.
		if (colon != -1 && (end == -1 || colon < end))
		{
			String scheme = url.substring(0, colon);
			if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
				return url;
			if (!url.startsWith("//", colon + 1))
				return url;
			int hostEnd = firstOf(url, "/?#", colon + 3);
			String host = url.substring(colon + 3, hostEnd == -1 ? url.length() : hostEnd);
			// The default port comes from the scheme; the host and port in the URL must both match
			// this request, otherwise the URL is left alone.
			int port = scheme.equalsIgnoreCase("https") ? 443 : 80;
			int pc = host.indexOf(':');
			if (pc != -1)
			{
				try
				{
					port = Integer.parseInt(host.substring(pc + 1));
				}
				catch (NumberFormatException e)
				{
					return url;
				}
				host = host.substring(0, pc);
			}
			if (!host.equalsIgnoreCase(req.getServerName()) || port != req.getServerPort())
				return url;
			protocolSwitch = !scheme.equalsIgnoreCase(req.getScheme());
		}
		// Rewrites when URL rewriting is on and the session uses it or is not settled yet, or when
		// the scheme changes and protocol-switch rewriting is on.
		boolean rewrite = (ctx.getUrlrewriting() &&
		                   (s.isUsingUrlRewriting() || !s.isCookieSupportDetermined())) ||
		                  (protocolSwitch && ctx.getProtocolswitchrewriting());
		if (!rewrite)
			return url;
		// The id goes before any query or fragment: "/a/b?x=1" becomes "/a/b;$sessionid$" + id +
		// "?x=1".
		int pos = firstOf(url, "?#", 0);
		if (pos == -1)
			pos = url.length();
		return url.substring(0, pos) + ";$sessionid$" + s.getId() + url.substring(pos);
	}

	private static int firstOf(String s, String chars, int from)
	{
		for (int i = from; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) != -1)
				return i;
		return -1;
	}

	public String encodeUrl(String url)
	{
		return encodeURL(url);
	}

	public String encodeRedirectURL(String url)
	{
		return encodeURL(url);
	}

	public String encodeRedirectUrl(String url)
	{
		return encodeURL(url);
	}

	public void sendError(int sc) throws IOException
	{
		sendError(sc, null);
	}

	public void sendError(int sc, String msg) throws IOException
	{
		// After commit this throws, unless buffering lets the response still change.
		if (headerSent && !ServletExec.bufferResponse)
			throw new IllegalStateException("the response has been committed");
		setStatus(sc, msg);
		// A host error page, when ReturnErrorPage provides one, replaces the built-in page.
		if (info != null && info.ReturnErrorPage(null, req, this))
			return;
		// sendError(404) with no message shows "404 Not Found".
		String phrase = (msg != null) ? msg : reasonFor(sc);
		setContentType("text/html");
		output.print("<html><head><title>" + sc + " " + escape(phrase) + "</title></head><body><h1>" +
		             sc + " " + escape(phrase) + "</h1></body></html>");
	}

	public void sendRedirect(String location) throws IOException
	{
		if (headerSent && !ServletExec.bufferResponse)
			throw new IllegalStateException("the response has been committed");
		String abs = location;
		int colon = location.indexOf(':');
		int end = firstOf(location, "/?#", 0);
		// A location without a scheme is made absolute; the port is left out for http on 80 and
		// https on 443.
		if (colon == -1 || (end != -1 && end < colon))
		{
			String port = "";
			if (!(req.getScheme().equals("http") && req.getServerPort() == 80) &&
			    !(req.getScheme().equals("https") && req.getServerPort() == 443))
				port = ":" + req.getServerPort();
			String path = location;
			if (!path.startsWith("/"))
			{
				String base = req.getRequestURI();
				path = base.substring(0, base.lastIndexOf('/') + 1) + path;
			}
			abs = req.getScheme() + "://" + req.getServerName() + port + path;
		}
		setStatus(302);
		setHeader("Location", abs);
		setContentType("text/html");
		output.print("<html><body>This document has moved <a href=\"" + abs + "\">here</a>.</body></html>");
	}
}
