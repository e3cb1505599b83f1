package examplehost;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import seldabex.servletexec.DebuggerCase;

/**
 * The engine behind the example WAI host, as an Apache plug-in (server
 * type 6): admin pages, a servlet with parameters and a session, a JSP page.
 */
public class WAIHostTest extends DebuggerCase
{
	/**
	 * Having the same name as DebuggerCase.startDebugger, this hides it, so JUnit runs only this
	 * one and the debugger's own start() never runs.
	 */
	@BeforeClass
	public static void startDebugger() throws Exception
	{
		newHome();
		compile("Hello", HELLO);
		write(new File(root, "t.jsp"), "jsp says <%= 6 * 7 %>");
		startHost("examplehost.WAIHost", "apache");
	}

	@Test
	public void servesAdminServletsWithSessionsAndJsp() throws Exception
	{
		String r = get("/servlet/admin");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.indexOf("<frameset") != -1);
		assertTrue(r, r.indexOf("Server: Example Web Server ServletExecApache/2.2") != -1);

		r = post("/servlet/Hello?a=1", "b=2");
		assertTrue(r, body(r).startsWith("a=1 b=2 count=1"));
		int c = r.indexOf("Set-Cookie: sesessionid=");
		// Offset 24 is the length of "Set-Cookie: sesessionid="; the id is the 20 characters after
		// it.
		r = get("/servlet/Hello", "Cookie: sesessionid=" + r.substring(c + 24, c + 44) + "\r\n");
		assertTrue(r, body(r).startsWith("a=null b=null count=2"));

		assertTrue(body(get("/t.jsp")).startsWith("jsp says 42"));
	}
}
