/*
 * Starts one debugger for the class through the base class's start-up, then checks it over HTTP:
 * the admin frameset, its image and help pages, each admin page, forms stored as preference files,
 * static files, a compiled servlet's parameters and session, and error replies. All tests share
 * that running debugger and its home folder. Settings posted by one test, such as URL rewriting or
 * the error page, stay in force for the tests that run after it.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The debugger from its start: admin pages, static files, servlets by
 * class name, sessions and the error page.
 */
public class DebuggerTest extends DebuggerCase
{
	@Test
	public void rootWithoutIndexShowsAdminFramesetWithGifAndHelp() throws Exception
	{
		String r = get("/");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(r, r.indexOf("<frameset") != -1);
		assertTrue(get("/servlet/admin").indexOf("<frameset") != -1);

		r = get("/servlet/admin.gif");
		assertTrue(r.indexOf("Content-type: image/gif") != -1);
		assertTrue(body(r).startsWith("GIF89a"));
		// http() decodes the reply as ISO-8859-1, one char per byte, so the body's length is the
		// gif's byte count.
		assertEquals(getClass().getClassLoader().getResourceAsStream("servletexec_admin.gif").available(),
		             body(r).length());
		assertTrue(get("/servlet/configure-help.html").indexOf("</HTML>") != -1);
		assertTrue(get("/servlet/servers-help.html").indexOf("</HTML>") != -1);
	}

	@Test
	public void everyAdminPageOpens() throws Exception
	{
		String[] pages = { "contents", "servlets", "aliases", "filters", "security", "logging",
			"viewlogs", "session", "servers", "vmsettings", "classpath", "register", "about",
			"help", "groups", "resources", "shutdown" };
		for (int i = 0; i < pages.length; i++)
		{
			String r = get("/servlet/admin?" + pages[i] + ".html");
			assertTrue(pages[i] + ": " + r, r.startsWith("HTTP/1.0 200 OK\r\n"));
			// The reply is upper-cased so the closing tag is found in either case.
			assertTrue(pages[i], r.toUpperCase().indexOf("</HTML>") != -1);
		}
	}

	@Test
	public void postedAdminFormIsStoredInThePreferences() throws Exception
	{
		// %2F arrives decoded, so the rule is stored as /hi=Hello.
		post("/servlet/admin?SetAliases", "servletAlias=%2Fhi&servletNames=Hello");
		File rules = new File(home, "ServletExec Data/default/rules.properties");
		assertTrue(new String(Files.readAllBytes(rules.toPath())).indexOf("/hi=Hello") != -1);
		assertTrue(get("/servlet/admin?aliases.html").indexOf("/hi") != -1);
	}

	@Test
	public void staticFilesAndMissingOnes() throws Exception
	{
		write(new File(root, "docs/page.html"), "<p>static</p>");
		String r = get("/docs/page.html");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(r.indexOf("Content-type: text/html") != -1);
		assertEquals("<p>static</p>", body(r));
		assertTrue(get("/docs/none.html").startsWith("HTTP/1.0 404"));
		write(new File(root, "docs/index.html"), "<p>index</p>");
		assertEquals("<p>index</p>", body(get("/docs/")));

		// a request line without a path is closed at once, and serving goes on
		assertEquals("", http("GET\r\n\r\n"));
		assertEquals("<p>static</p>", body(get("/docs/page.html")));
	}

	@Test
	public void servletSeesParametersAndKeepsSession() throws Exception
	{
		compile("Hello", HELLO);
		// a comes from the query string and b from the form body, where + decodes to a space.
		String r = post("/servlet/Hello?a=1", "b=two+words");
		assertTrue(r, body(r).startsWith("a=1 b=two words count=1"));
		int c = r.indexOf("Set-Cookie: sesessionid=");
		assertTrue(r, c != -1);
		// "Set-Cookie: sesessionid=" is 24 chars long, so the 20 chars after it are taken as the
		// session id.
		String id = r.substring(c + 24, c + 44);

		r = get("/servlet/Hello", "Cookie: sesessionid=" + id + "\r\n");
		assertTrue(r, body(r).startsWith("a=null b=null count=2"));
		// A request that brings its session cookie gets no new cookie.
		assertTrue(r, r.indexOf("Set-Cookie") == -1);

		// with URL rewriting on, encodeURL carries the id of a new session
		post("/servlet/admin?SetSession", "urlrewriting=true");
		r = get("/servlet/Hello");
		String link = body(r).substring(body(r).indexOf("link=") + 5);
		assertTrue(link, link.startsWith("/servlet/Hello;$sessionid$"));
		// Following the link alone, with no cookie, finds the session the previous request made,
		// so the count goes to 2.
		r = get(link);
		assertTrue(r, body(r).startsWith("a=null b=null count=2"));
	}

	@Test
	public void throwingServletGetsStackTracePage() throws Exception
	{
		compile("Hello", HELLO);
		String r = get("/servlet/Hello?boom=1");
		assertTrue(r, r.startsWith("HTTP/1.0 500 Internal Server Error\r\n"));
		assertTrue(r, r.indexOf("javax.servlet.ServletException: boom requested") != -1);
		assertTrue(get("/servlet/NoSuchServlet").startsWith("HTTP/1.0 404"));

		// the host's error page, once set on the servers page
		write(new File(root, "err.html"), "custom error page");
		// The servers form names the default host with its Servlets folder, and its errorPage
		// replaces the stack-trace page for later failures.
		post("/servlet/admin?SetServers", "serverHostName=default&servletsFolder=" + servlets.getPath() +
		     "&username=&password=&allow=&errorPage=/err.html");
		assertEquals("custom error page", body(get("/servlet/Hello?boom=1")));
	}
}
