package seldabex.servletexec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The rules Request applies to the raw request head that the front end
 * hands to ServletExec.ProcessRequest.
 */
public class RequestTest extends DebuggerCase
{
	private Request request(String head)
	{
		String docDir = root.getPath() + File.separator;
		return new Request(0, head + "\r\n", null, "127.0.0.1", "localhost", "localhost", port,
		                   docDir, false, null);
	}

	@Test
	public void servletPathAndPathInfoFollowTheAlias()
	{
		Request r = request("GET /servlet/Foo/a/b?x=1 HTTP/1.0\r\n");
		r.setAliasLength(8);
		assertEquals("Foo", r.getServletName());
		r.setInvoker(true);
		assertEquals("/servlet/Foo", r.getServletPath());
		assertEquals("/a/b", r.getPathInfo());

		r = request("GET /app/a HTTP/1.0\r\n");
		r.setAliasLength(4);
		assertEquals("/app", r.getServletPath());
		assertEquals("/a", r.getPathInfo());

		r = request("GET /d/p.jsp HTTP/1.0\r\n");
		assertEquals("/d/p.jsp", r.getServletPath());
		assertNull(r.getPathInfo());

		r = request("GET /servlet/ HTTP/1.0\r\n");
		r.setAliasLength(8);
		assertNull(r.getServletName());
	}

	@Test
	public void sessionIdIsCutFromTheUrl()
	{
		Request r = request("GET /page.jsp;$sessionid$01234567890123456789?x=1 HTTP/1.1\r\n");
		assertEquals("/page.jsp", r.URI());
		assertEquals("/page.jsp?x=1", r.URL());
		assertEquals("x=1", r.getQueryString());
		assertEquals("01234567890123456789", r.getRequestedSessionId());
		assertTrue(r.isRequestedSessionIdFromURL());
		assertFalse(r.isRequestedSessionIdValid());
	}

	@Test
	public void parametersFromQueryAndFormBody()
	{
		Request r = new Request(0, "POST /x?y=a+b&y=%41&z HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
		                        "content-length: 5\r\n\r\n", "y=c&w".getBytes(), "127.0.0.1", "localhost",
		                        "localhost", port, root.getPath() + File.separator, false, null);
		assertArrayEquals(new String[] { "a b", "A", "c" }, r.getParameterValues("y"));
		assertEquals("", r.getParameter("z"));
		assertEquals("", r.getParameter("w"));
		assertNull(r.getParameter("none"));
		assertEquals("application/x-www-form-urlencoded", r.getHeader("CONTENT-TYPE"));
	}

	@Test
	public void hostsAndPathsStayInBounds()
	{
		assertEquals("default", request("GET / HTTP/1.0\r\nHost: Unknown.Example:8080\r\n").getServerHost());
		assertEquals("default", request("GET / HTTP/1.0\r\nHost: internal\r\n").getServerHost());
		Request r = request("GET / HTTP/1.0\r\n");
		assertTrue(r.getRealPath("/").endsWith(File.separator));
		assertEquals(new File(root, "d/p q.jsp").getPath(), r.getRealPath("/d/p%20q.jsp"));
		assertNull(r.getRealPath("/../x"));
	}

	@Test
	public void basicAuthorization()
	{
		StringBuffer user = new StringBuffer();
		StringBuffer pass = new StringBuffer();
		// "admin:se cret" in base64
		Request r = request("GET / HTTP/1.0\r\nAuthorization: Basic YWRtaW46c2UgY3JldA==\r\n");
		assertTrue(r.UsernamePassword(user, pass));
		assertEquals("admin", user.toString());
		assertEquals("se cret", pass.toString());
		assertEquals("admin", r.getRemoteUser());
		assertFalse(request("GET / HTTP/1.0\r\n").UsernamePassword(user, pass));
	}
}
