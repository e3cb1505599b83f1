package examplehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import seldabex.servletexec.DebuggerCase;
import seldabex.servletexec.ServerHostInfo;
import seldabex.servletexec.ServletExec;

/**
 * The engine behind the example native host as an IIS plug-in (server
 * type 0), its native calls going through the JNI stand-in: admin pages, a
 * servlet reading a late POST body through readClient, a session, a JSP page,
 * and the IIS security of the groups and resources pages, also once they are
 * read again.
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
		// Content-Length 9 is the length of "b=late+2!", the body and its "!" sent together.
		s.getOutputStream().write("b=late+2".concat("!").getBytes());
		r = new String(s.getInputStream().readAllBytes(), "ISO8859_1");
		s.close();
		assertTrue(r, body(r).startsWith("a=1 b=late 2! count=1"));
		int c = r.indexOf("Set-Cookie: sesessionid=");
		// c + 24 skips "Set-Cookie: sesessionid=", which is 24 characters; the id is the next 20.
		r = get("/servlet/Hello", "Cookie: sesessionid=" + r.substring(c + 24, c + 44) + "\r\n");
		// count=2 shows the session came back. Parameters are per request, so a and b are null.
		assertTrue(r, body(r).startsWith("a=null b=null count=2"));
		assertTrue(body(get("/t.jsp")).startsWith("jsp says 42"));

		// stored names are shown as the values they are
		r = post("/servlet/admin?SetGroups", "group=a%22b&users=c%3Cd");
		assertTrue(r, r.indexOf("name=\"group\" value=\"a&quot;b\"") != -1 && r.indexOf("value=\"c&lt;d\"") != -1);
		r = post("/servlet/admin?SetResources", "resource=R%22&groups=a%22b&users=c%3Cd");
		assertTrue(r, r.indexOf("name=\"resource\" value=\"R&quot;\"") != -1 && r.indexOf("value=\"a&quot;b\"") != -1);
		post("/servlet/admin?SetGroups", "group=staff&users=ann%2Cbob");
		post("/servlet/admin?SetResources", "resource=Hello&groups=staff&users=carl");
		// Hello now allows group staff (ann, bob) and user carl, so a request without credentials
		// is refused.
		assertTrue(get("/servlet/Hello").startsWith("HTTP/1.0 401"));
		// A query holding '/' and '?' still maps to the Hello resource.
		assertTrue(get("/servlet/Hello?next=/a?b=1").startsWith("HTTP/1.0 401"));
		assertTrue(get("/servlet/Hello", "Authorization: Basic ZGF2ZTp6\r\n").startsWith("HTTP/1.0 401"));	// dave:z
		assertTrue(get("/servlet/Hello", "Authorization: Basic YW5uOng=\r\n").startsWith("HTTP/1.0 200"));	// ann:x
		assertTrue(get("/servlet/Hello", "Authorization: Basic Y2FybDp5\r\n").startsWith("HTTP/1.0 200"));	// carl:y

		// three URL resources of different lengths, the same after their preferences are read
		// again as at a restart
		post("/servlet/admin?SetGroups", "group=g1&users=ann&group=g2&users=zed");
		post("/servlet/admin?SetResources", "resource=%2Fservlet%2FHello&groups=&users=carl" +
		     "&resource=%2Fservlet%2FNone&groups=g1&users=&resource=%2Fservlet&groups=g2&users=");
		// Columns are Hello, None, Other. carl passes only through the exact /servlet/Hello entry,
		// ann through g1 on None, and zed through g2 on the /servlet prefix for Other.
		String rules = "carl:+-- ann:-+- zed:--+ ";
		assertEquals(rules, passes());
		ServerHostInfo info = (ServerHostInfo)ServletExec.serverHosts.get("default");
		// Same folder and allow list, so the rules can only come from the stored preferences.
		ServletExec.serverHosts.put("default", new ServerHostInfo(null, info.getServletsFolder(), "default", "", "", info.allow, null));
		assertEquals(rules, passes());
	}

	/** Which of Hello, None and Other each user passes on, as + or -. */
	private static String passes() throws Exception
	{
		String[] users = { "carl", "ann", "zed" };
		String[] servlets = { "Hello", "None", "Other" };
		String r = "";
		for (int u = 0; u < users.length; u++)
		{
			r += users[u] + ":";
			for (int i = 0; i < servlets.length; i++)
			{
				// Every user sends the password "pw", so the results differ by user name only.
				String auth = Base64.getEncoder().encodeToString((users[u] + ":pw").getBytes());
				r += get("/servlet/" + servlets[i], "Authorization: Basic " + auth + "\r\n").startsWith("HTTP/1.0 401") ? "-" : "+";
			}
			r += " ";
		}
		return r;
	}
}
