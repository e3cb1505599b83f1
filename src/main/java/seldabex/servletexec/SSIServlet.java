/*
 * Serves SSI pages. service takes its text either from the file behind the URI, through a shared
 * byte cache, or from the output piped by a servlet ahead of it, and processPage copies that text
 * while putting servlet output and counter values in place of the tags. ssiTagHandler and
 * parseJHTMLServletTag take single tags from the web server or from a JHTML page and reach the
 * same runServletTag and counterText. Servlets given by a code attribute are built once per name
 * or code and init parameters, kept in tagServlets, and destroyed with this servlet.
 * setServletHostInfo must be called before init, because init reads the host's name from info.
 */
package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//----------------------------------------------------------------------------
//
// Server-Side Includes
//
// Copies a page and puts in place of each
//
//   <servlet name=N code=C codebase=U initName=v ...>
//   <param name=p value=v> ...
//   </servlet>
//
// the output of that servlet, and in place of each
//
//   <!--#counter var="name" [increment="no"] [show="zerodate"] -->
//
// the value (or the date it was last set to zero) of that counter.
//
//----------------------------------------------------------------------------

public class SSIServlet extends HttpServlet
{
	/**
	 * Tags are matched against a lower-case copy of the text, so these must stay lower-case; the
	 * trailing blank stops a word such as <servlets from matching.
	 */
	private static final String ServletBegin = "<servlet ";
	private static final String ServletEnd   = "</servlet>";
	private static final String CounterBegin = "<!--#counter";
	private static final String CounterEnd   = "-->";

	// read by SSIAdmin
	String         serverHost;
	SSICounters    counters;
	SSIFileCache   fileCache;
	ServerHostInfo info;

	// servlets made from tags, by name or code and init parameters
	private Hashtable tagServlets = new Hashtable();

	public SSIServlet()
	{
	}

	/**
	 * Must run before init, since init reads info.serverHost and would fail on a null info.
	 */
	public void setServletHostInfo(ServerHostInfo hostInfo)
	{
		info = hostInfo;
	}

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		serverHost = info.serverHost;
		counters   = new SSICounters(serverHost);
		fileCache  = new SSIFileCache(serverHost);
	}

	public String getServletInfo()
	{
		return "SSIServlet";
	}

	//------------------------------------------------------------------------------
	// destroy the servlet: save the counters
	//------------------------------------------------------------------------------
	public void destroy()
	{
		// Only servlets built from code attributes are destroyed here; configured ones found
		// through the host context are left to the context.
		counters.destroy();
		Enumeration e = tagServlets.elements();
		while (e.hasMoreElements())
			((GenericServlet)e.nextElement()).destroy();
		tagServlets.clear();
	}

	//------------------------------------------------------------------------------
	// service: an SSI page from the document root, or the piped output of the
	// servlet before this one
	//------------------------------------------------------------------------------
	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// The check is a prefix test, so every path beginning with /ssiadmin goes to the admin
		// pages and is never served as a page.
		String uri = ((Request)req).URI();
		if (uri.startsWith("/ssiadmin"))
		{
			SSIAdmin.admin(this, req, res);
			return;
		}

		byte[] page;
		ServletInputStream input = req.getInputStream();
		// A piped stream means a servlet ahead of this one produced the page, so its output is the
		// text; a null pipe reads as an empty page.
		if (input instanceof SEPipedInputStream)
		{
			page = readAll(input);
		}
		else
		{
			String filename = req.getRealPath(uri);
			File f = (filename == null) ? null : new File(filename);
			if (f == null || !f.isFile())
			{
				res.setStatus(404);
				// The host's error page, when it returns one, replaces the plain not-found text.
				if (!info.ReturnErrorPage(null, req, res))
					res.getOutputStream().print(ServletExec.FNFMsg);
				return;
			}
			// Lookup, read and insert run under one lock, so when two requests ask for an uncached
			// file the second finds the bytes the first cached.
			synchronized (fileCache)
			{
				// With no entries cached, the running size total is set back to zero.
				if (fileCache.fileCache.isEmpty())
					fileCache.fileCacheSize = 0;
				SSIFileCacheInfo fci = fileCache.cachedFileInfo(filename);
				if (fci != null)
					page = fci.file;
				else
				{
					FileInputStream in = new FileInputStream(f);
					page = readAll(in);
					in.close();
					fileCache.cacheFile(filename, page);
				}
			}
			// An empty file gets 204 and the no-content text instead of an empty HTML page; piped
			// input never reaches this check.
			if (page.length == 0)
			{
				res.setStatus(204);
				res.getOutputStream().print(ServletExec.NCMsg);
				return;
			}
		}

		res.setContentType("text/html");
		// ISO8859_1 maps each byte to one char and back, so the page's bytes reach the client
		// unchanged, whatever their real encoding, except where tags are replaced.
		processPage(req, res, new String(page, "ISO8859_1"));
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Stops at end of stream, which read reports as -1; a read returning 0 would stop it as
		// well.
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	// copies the page text and runs each servlet tag and counter command in it
	private void processPage(HttpServletRequest req, HttpServletResponse res, String page)
		throws ServletException, IOException
	{
		ServletOutputStream out = res.getOutputStream();
		// Searches run on the lower-case copy so tags match in any case, while the text written
		// and the tag text passed on are cut from the original.
		String lower = page.toLowerCase();
		int pos = 0;
		while (pos < page.length())
		{
			int s = lower.indexOf(ServletBegin, pos);
			int c = lower.indexOf(CounterBegin, pos);
			// Takes whichever tag starts first: a servlet tag at 40 and a counter at 12 give 12, a
			// counter; when one search gives -1, the other's position is used.
			int next = (s == -1) ? c : (c == -1 ? s : Math.min(s, c));
			if (next == -1)
				break;
			int end;
			if (next == s)
			{
				end = lower.indexOf(ServletEnd, next);
				// An opening tag with no end stops the scan; the copy after the loop then writes
				// the rest of the page, tag included, as plain text.
				if (end == -1)
					break;
				end += ServletEnd.length();
			}
			else
			{
				end = lower.indexOf(CounterEnd, next);
				if (end == -1)
					break;
				end += CounterEnd.length();
			}
			// The text between the previous tag and this one is written before the tag's output,
			// which keeps the page's order.
			write(out, page.substring(pos, next));
			if (next == s)
				runServletTag(req, res, page.substring(next, end));
			else
				write(out, counterText(req, page.substring(next + CounterBegin.length(),
				                                             end - CounterEnd.length())));
			pos = end;
		}
		write(out, page.substring(pos));
	}

	private static void write(ServletOutputStream out, String s) throws IOException
	{
		out.write(s.getBytes("ISO8859_1"));
	}

	// the value or zero date of a counter; attributes var, increment, show
	private String counterText(HttpServletRequest req, String command)
	{
		Hashtable attrs = parseAttributes(command);
		String name = take(attrs, "var");
		// A command without a var attribute is replaced by nothing.
		if (name == null)
			return "";
		boolean incr = !"no".equalsIgnoreCase(take(attrs, "increment"));
		// The counter is read with the increment flag before show is checked, so a zero-date
		// command also reads the counter with that flag.
		String value = counters.getCounterValue(req, name, incr);
		if ("zerodate".equalsIgnoreCase(take(attrs, "show")))
			return counters.getCounterZero(req, name).toString();
		return value;
	}

	//------------------------------------------------------------------------------
	// one tag handed over by the web server's own SSI: a servlet element, its
	// attributes alone, or a #counter command
	//------------------------------------------------------------------------------
	public void ssiTagHandler(HttpServletRequest req, HttpServletResponse rsp, String ssidata)
		throws ServletException, IOException
	{
		String tag = ssidata.trim();
		String lower = tag.toLowerCase();
		// Accepts the full comment form or a bare #counter command; the attributes run from after
		// #counter to the last -->, or to the end of the text when that --> is missing or lies
		// before #counter. Any other text is a servlet element, and attributes sent alone get
		// <servlet prefixed so they parse the same way.
		if (lower.startsWith(CounterBegin) || lower.startsWith("#counter"))
		{
			int start = lower.indexOf("#counter") + "#counter".length();
			int end = lower.lastIndexOf(CounterEnd);
			if (end < start)
				end = tag.length();
			write(rsp.getOutputStream(), counterText(req, tag.substring(start, end)));
		}
		else if (lower.startsWith(ServletBegin))
			runServletTag(req, rsp, tag);
		else
			runServletTag(req, rsp, ServletBegin + tag);
	}

	//------------------------------------------------------------------------------
	// a <servlet> element of a JHTML page
	//------------------------------------------------------------------------------
	public void parseJHTMLServletTag(HttpServletRequest request, HttpServletResponse response, String tag)
		throws ServletException, IOException
	{
		runServletTag(request, response, tag);
	}

	// runs the servlet of one <servlet ...> ... </servlet> element
	private void runServletTag(HttpServletRequest req, HttpServletResponse res, String tag)
		throws ServletException, IOException
	{
		int close = tag.indexOf('>');
		// ServletBegin.length() - 1 points at the blank after <servlet, so the attribute text runs
		// from there to the first >, or to the end when there is none.
		String open = tag.substring(ServletBegin.length() - 1, close == -1 ? tag.length() : close);
		// name, code and codebase are taken out, so every other attribute left in the table
		// becomes an init parameter of a servlet built from code.
		Hashtable initParams = parseAttributes(open);
		String name = take(initParams, "name");
		String code = take(initParams, "code");
		String codebase = take(initParams, "codebase");

		// <param name=p value=v>
		Hashtable params = new Hashtable();
		String lower = tag.toLowerCase();
		// Params are looked for only after the opening tag's >; without a > no params are read.
		int pos = close;
		while (pos != -1 && (pos = lower.indexOf("<param", pos)) != -1)
		{
			int end = tag.indexOf('>', pos);
			if (end == -1)
				break;
			// pos + 6 skips the six characters of <param.
			Hashtable p = parseAttributes(tag.substring(pos + 6, end));
			String pname = take(p, "name");
			if (pname != null)
			{
				String value = take(p, "value");
				// A repeated name appends: <param name=p value=a> then <param name=p value=b> give
				// p=[a,b]; a param without a value adds an empty string.
				String[] old = (String[])params.get(pname);
				String[] values = new String[(old == null) ? 1 : old.length + 1];
				if (old != null)
					System.arraycopy(old, 0, values, 0, old.length);
				values[values.length - 1] = (value == null) ? "" : value;
				params.put(pname, values);
			}
			pos = end;
		}

		GenericServlet servlet = getTagServlet(name, code, codebase, initParams);
		if (servlet == null)
		{
			// The error names the servlet by its name, or by code when there is no name.
			res.getOutputStream().print(ServletExec.FNFMsg + " (servlet name = " +
			                            (name != null ? name : code) + ")");
			return;
		}

		// Flushing first sends the page text written so far ahead of anything the servlet writes.
		res.getOutputStream().flush();
		SSIRequest ssiReq = new SSIRequest(req, params);
		// A SingleThreadModel servlet is locked on its instance, so requests reaching it through
		// these tags run its service one at a time.
		if (servlet instanceof SingleThreadModel)
		{
			synchronized (servlet)
			{
				servlet.service(ssiReq, res);
			}
		}
		else
			servlet.service(ssiReq, res);
		// what the servlet wrote through its writer goes out before the page's next text
		res.getWriter().flush();
	}

	// the servlet a tag names: a configured servlet by its name, else one made from its class
	private GenericServlet getTagServlet(String name, String code, String codebase, Hashtable initParams)
		throws ServletException
	{
		// Without code the tag refers to a servlet known to the host context; a tag with neither
		// name nor code gets null.
		if (code == null)
		{
			if (name == null)
				return null;
			GenericServlet servlet = (GenericServlet)info.context.getServlet(name);
			// a name that is not configured is a class name, as in /servlet/Name
			if (servlet == null)
				servlet = info.context.loadUnconfiguredServlet(name);
			return servlet;
		}
		// Foo.class becomes Foo, so both spellings load the same class under the same cache key.
		if (code.endsWith(".class"))
			code = code.substring(0, code.length() - 6);
		// The key joins the name, or the code, with the string form of the leftover attributes, so
		// the same class with other init parameters is built and cached on its own.
		String key = ((name != null) ? name : code) + initParams;
		// Lookup, build and insert run under one lock, so two requests that both use a tag for the
		// first time still build the servlet only once.
		synchronized (tagServlets)
		{
			GenericServlet servlet = (GenericServlet)tagServlets.get(key);
			if (servlet != null)
				return servlet;
			try
			{
				Class c;
				if (codebase != null && codebase.length() > 0)
				{
					// In Lite mode a tag with a codebase gets no servlet, and the caller writes
					// the not-found text.
					if (ServletExec.mode == ServletExec.LITE)
					{
						System.out.println("ServletExec:  ServletExec Lite doesn't support remote servlets.");
						return null;
					}
					c = new NetworkClassLoader(codebase).loadClass(code, true);
				}
				else
					c = new ServletClassLoader(info, info.getServletsFolder()).loadClass(code, true);
				servlet = (GenericServlet)c.newInstance();
				ServletExec.setServletName(servlet, (name != null) ? name : code);
				ServletExec.setServletHostInfo(servlet, info);
				// init gets the leftover attributes as its parameters; the servlet is cached only
				// after init returns, so one whose init throws is not kept and is built again on
				// the next request.
				servlet.init(new SSIConfig(info.context, initParams));
				tagServlets.put(key, servlet);
				return servlet;
			}
			catch (ClassNotFoundException e)
			{
				// Load failures are logged and give null, which the caller reports as not found.
				System.out.println("SSIServlet: servlet class not found: " + code);
			}
			catch (InstantiationException e)
			{
				System.out.println("SSIServlet: exception: " + e);
			}
			catch (IllegalAccessException e)
			{
				System.out.println("SSIServlet: exception: " + e);
			}
			return null;
		}
	}

	// name=value pairs; values in "", '' or up to the next blank
	private static Hashtable parseAttributes(String s)
	{
		// For name=A code="x y" flag the table holds name=A, code=x y and flag with an empty
		// value; a later repeat of a name replaces the earlier value, and keys keep the case they
		// were written in.
		Hashtable attrs = new Hashtable();
		int i = 0;
		int len = s.length();
		while (i < len)
		{
			// Blanks and slashes between attributes are skipped, so the / of a tag written as
			// <param ... /> adds nothing.
			while (i < len && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/'))
				i++;
			int start = i;
			while (i < len && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i)))
				i++;
			String name = s.substring(start, i);
			while (i < len && Character.isWhitespace(s.charAt(i)))
				i++;
			String value = "";
			if (i < len && s.charAt(i) == '=')
			{
				i++;
				while (i < len && Character.isWhitespace(s.charAt(i)))
					i++;
				// A quote with no closing match takes the rest of the text as the value.
				if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\''))
				{
					char q = s.charAt(i++);
					start = i;
					while (i < len && s.charAt(i) != q)
						i++;
					value = s.substring(start, i);
					i++;
				}
				else
				{
					start = i;
					while (i < len && !Character.isWhitespace(s.charAt(i)))
						i++;
					value = s.substring(start, i);
				}
			}
			// An empty name, as from a stray = at the start, is dropped.
			if (name.length() > 0)
				attrs.put(name, value);
		}
		return attrs;
	}

	// removes and returns the value of an attribute, its name in any case
	private static String take(Hashtable attrs, String name)
	{
		// Matching ignores case, so take(attrs, "code") also finds CODE; removing the entry is
		// what leaves only init parameters in runServletTag's table.
		Enumeration e = attrs.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			if (key.equalsIgnoreCase(name))
				return (String)attrs.remove(key);
		}
		return null;
	}
}
