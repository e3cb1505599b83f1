package examplehost;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import seldabex.servletexec.DebuggerCase;

/**
 * The engine behind the example native host as an IIS plug-in (server
 * type 0), its native calls going through the JNI stand-in: admin pages, a
 * servlet reading a late POST body through readClient, a session, a JSP page,
 * and the IIS security of the groups and resources pages.
 */
public class NativeHostTest extends DebuggerCase
{
	@BeforeClass
	public static void startDebugger() throws Exception
	{
		newHome();
		compile("Hello", HELLO);
		write(new File(root, "t.jsp"), "jsp says <%= 6 * 7 %>");
		startHost("examplehost.NativeHost", "iis");
	}

	@Test
	public void servesAdminServletsSessionsJspAndIISSecurity() throws Exception
	{
		String r = get("/servlet/admin");
		assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.indexOf("<frameset") != -1);
		assertTrue(r, r.indexOf("Server: Microsoft-IIS/4.0") != -1);

		// the body comes after the head, so the engine reads it through readClient
		Socket s = new Socket("localhost", port);
		s.getOutputStream().write(("POST /servlet/Hello?a=1 HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n" +
		                           "Content-Length: 9\r\n\r\n").getBytes());
		Thread.sleep(300);
		s.getOutputStream().write("b=late+2".concat("!").getBytes());
		r = new String(s.getInputStream().readAllBytes(), "ISO8859_1");
		s.close();
		assertTrue(r, body(r).startsWith("a=1 b=late 2! count=1"));
		int c = r.indexOf("Set-Cookie: sesessionid=");
		r = get("/servlet/Hello", "Cookie: sesessionid=" + r.substring(c + 24, c + 44) + "\r\n");
		assertTrue(r, body(r).startsWith("a=null b=null count=2"));
		assertTrue(body(get("/t.jsp")).startsWith("jsp says 42"));

		post("/servlet/admin?SetGroups", "group=staff&users=ann%2Cbob");
		post("/servlet/admin?SetResources", "resource=Hello&groups=staff&users=carl");
		assertTrue(get("/servlet/Hello").startsWith("HTTP/1.0 401"));
		assertTrue(get("/servlet/Hello", "Authorization: Basic ZGF2ZTp6\r\n").startsWith("HTTP/1.0 401"));	// dave:z
		assertTrue(get("/servlet/Hello", "Authorization: Basic YW5uOng=\r\n").startsWith("HTTP/1.0 200"));	// ann:x
		assertTrue(get("/servlet/Hello", "Authorization: Basic Y2FybDp5\r\n").startsWith("HTTP/1.0 200"));	// carl:y
	}
}
