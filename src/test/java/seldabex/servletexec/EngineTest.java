/*
 * Builds one debugger whose home folder is filled before it starts: a start-up servlet with quoted
 * init arguments, short swap and timeout intervals with room for one resident session, and the
 * Starter, Kit and Upper servlets. Tests drive admin forms and requests against it, and some read
 * engine state through ServletExec.serverHosts. Kit's do parameter picks the job, so most tests
 * only vary the query. All tests share the running debugger, which is why the security tests post
 * the open rules back afterwards.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs configured on the admin pages and run by the engine: configured and
 * remote servlets, chains, filters, aliases, the request dispatcher,
 * sessions, the servlet log, security rules and virtual hosts.
 */
public class EngineTest extends DebuggerCase
{
	static final String IMPORTS = "import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n";

	/**
	 * Dispatches on do. include flushes "[" first, so it comes before the Greeter output and
	 * static.txt. forward and fwdstatic hand the request on. read prints "denied" on a
	 * SecurityException. count keeps a per-session counter and can set the session's timeout or
	 * invalidate it. big prints n lines in a given type. Any other value reports the servlet path,
	 * the path info and the greeting init parameter.
	 */
	static final String KIT = IMPORTS +
		"public class Kit extends HttpServlet {\n" +
		" public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {\n" +
		"  String d = req.getParameter(\"do\");\n" +
		"  PrintWriter out = res.getWriter();\n" +
		"  if (\"include\".equals(d)) { out.print(\"[\"); out.flush();\n" +
		"   getServletContext().getRequestDispatcher(\"/servlet/Greeter\").include(req, res);\n" +
		"   getServletContext().getRequestDispatcher(\"/static.txt\").include(req, res); res.getWriter().print(\"]\"); }\n" +
		"  else if (\"forward\".equals(d)) getServletContext().getRequestDispatcher(\"/servlet/Greeter\").forward(req, res);\n" +
		"  else if (\"fwdstatic\".equals(d)) getServletContext().getRequestDispatcher(req.getParameter(\"f\")).forward(req, res);\n" +
		"  else if (\"read\".equals(d)) { try { FileInputStream f = new FileInputStream(req.getParameter(\"f\"));\n" +
		"   out.print(\"read \" + (char) f.read()); f.close(); } catch (SecurityException e) { out.print(\"denied\"); } }\n" +
		"  else if (\"log\".equals(d)) log(\"kit says \" + req.getParameter(\"msg\"));\n" +
		"  else if (\"count\".equals(d)) { HttpSession s = req.getSession(true);\n" +
		"   if (req.getParameter(\"max\") != null) s.setMaxInactiveInterval(Integer.parseInt(req.getParameter(\"max\")));\n" +
		"   Integer n = (Integer) s.getAttribute(\"n\"); n = new Integer(n == null ? 1 : n.intValue() + 1);\n" +
		"   s.setAttribute(\"n\", n); out.print(\"count=\" + n + \" id=\" + s.getId());\n" +
		"   if (req.getParameter(\"end\") != null) s.invalidate(); }\n" +
		"  else if (\"big\".equals(d)) { res.setContentType(req.getParameter(\"type\"));\n" +
		"   for (int i = 0; i < Integer.parseInt(req.getParameter(\"n\")); i++) out.print(\"line \" + i + \" of a big page\\n\"); }\n" +
		"  else out.print(\"path=\" + req.getServletPath() + \" info=\" + req.getPathInfo() + \" greeting=\" + getInitParameter(\"greeting\"));\n" +
		" }\n}\n";

	@BeforeClass
	public static void startDebugger() throws Exception
	{
		newHome();
		// a configured servlet loaded at start-up, and quick session swapping and timeouts
		write(new File(home, "ServletExec Data/default/servlets.properties"),
		      "servlets.startup=Greeter\nservlet.Greeter.code=Starter\nservlet.Greeter.initArgs=greeting=Hello,color=\"dark, blue\"\n");
		// Swapping and invalidation every 500 ms, with one session allowed in memory, let the swap
		// and timeout tests finish within seconds.
		write(new File(home, "ServletExec Data/default/session.properties"),
		      "session.swapinterval=500\nsession.maxresidents=1\nsession.inavalidationinterval=500\n");
		compile("Starter", IMPORTS + "public class Starter extends HttpServlet { public static String seen;\n" +
		        " public void init(ServletConfig c) throws ServletException { super.init(c); seen = getInitParameter(\"color\"); }\n" +
		        " public void service(HttpServletRequest req, HttpServletResponse res) throws IOException { res.getWriter().print(\"seen=\" + seen); } }\n");
		compile("Kit", KIT);
		// Upper reads the whole request body and writes it upper-cased, so it can end a chain or
		// act as a filter.
		compile("Upper", IMPORTS + "public class Upper extends HttpServlet {\n" +
		        " public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n" +
		        "  InputStream in = req.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream();\n" +
		        "  int c; while ((c = in.read()) != -1) b.write(c); res.setContentType(\"text/plain\");\n" +
		        "  res.getWriter().print(b.toString().toUpperCase()); } }\n");
		write(new File(root, "static.txt"), "static");
		start();
	}

	private static void aliases(String rules) throws Exception
	{
		post("/servlet/admin?SetAliases", rules + "&servletAlias=*.jsp&servletNames=JSP10Servlet");
	}

	@Test
	public void configuredServletsLoadAtStartupAndFromACodebase() throws Exception
	{
		// Loads Starter through the loader of the Greeter instance without initializing it and
		// reads its static field. The field holds "dark, blue" only if init ran at start-up with
		// the quoted argument intact.
		assertEquals("dark, blue", ((Class)Class.forName("Starter", false,
			((ServerHostInfo)ServletExec.serverHosts.get("default")).servlets.get("Greeter").getClass().getClassLoader()))
			.getField("seen").get(null));
		assertEquals("seen=dark, blue", body(get("/servlet/Greeter")));

		compile(new File(root, "classes"), "Remote", IMPORTS + "public class Remote extends HttpServlet {\n" +
		        " public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n" +
		        "  res.getWriter().print(\"remote via \" + getClass().getClassLoader().getClass().getName()); } }\n");
		// an archive that holds a subclass ahead of the servlet class
		compile(new File(home, "zip"), "ZBase", IMPORTS + "public class ZBase extends HttpServlet {\n" +
		        " public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n" +
		        "  res.getWriter().print(\"zipped with \" + new ZSub().getClass().getName()); } }\nclass ZSub extends ZBase { }\n");
		// ZSub is the first entry, so loading it needs ZBase from a later entry of the same
		// archive.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "classes/z.zip")));
		String[] entries = { "ZSub.class", "ZBase.class" };
		for (int i = 0; i < entries.length; i++)
		{
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(Files.readAllBytes(new File(home, "zip/" + entries[i]).toPath()));
		}
		zip.close();
		// Both code bases are URLs on the debugger's own port, so the classes are fetched from the
		// root folder over HTTP; one form posts both servlets.
		post("/servlet/admin?SetServlets", "servletName=Far&servletClass=Remote&servletCodeBase=http%3A%2F%2Flocalhost%3A" + port +
		     "%2Fclasses%2F&initargs=&loadatinit=&servletName=Zipped&servletClass=ZBase&servletCodeBase=http%3A%2F%2Flocalhost%3A" + port +
		     "%2Fclasses%2Fz.zip&initargs=&loadatinit=");
		assertEquals("remote via seldabex.servletexec.NetworkClassLoader", body(get("/servlet/Far")));
		assertEquals("zipped with ZSub", body(get("/servlet/Zipped")));
		assertTrue(get("/servlet/admin?servlets.html").indexOf("<input type=text name=\"loadatinit1\" value=\"\" SIZE=5>") != -1);
	}

	@Test
	public void chainPassesLargeOutputAndFilterTransformsItsType() throws Exception
	{
		// %2C joins Kit and Upper in a chain, so Kit's output becomes Upper's input.
		aliases("servletAlias=%2Fchain&servletNames=Kit%2CUpper");
		String r = get("/chain?do=big&n=1000&type=text/plain");
		assertTrue(r, body(r).startsWith("LINE 0 OF A BIG PAGE\nLINE 1 "));
		// Each line is "line ", the digits of i and " of a big page\n", 20 chars plus the digits.
		// The digits for 0 to 999 add up to 10 + 180 + 2700 = 2890, giving 20000 + 2890.
		assertEquals(1000 * 22 + 890, body(r).length());

		// Output of type text/x-lower now passes through Upper; text/plain output does not.
		post("/servlet/admin?SetFilters", "mimeType=text%2Fx-lower&servletName=Upper");
		assertEquals("LINE 0 OF A BIG PAGE\n", body(get("/servlet/Kit?do=big&n=1&type=text/x-lower")));
		assertEquals("line 0 of a big page\n", body(get("/servlet/Kit?do=big&n=1&type=text/plain")));
	}

	@Test
	public void aliasesGiveServletPathAndPathInfo() throws Exception
	{
		aliases("servletAlias=%2Fpre&servletNames=Kit&servletAlias=*.kit&servletNames=Kit&servletAlias=%2Fadm&servletNames=AdminServlet");
		// A prefix alias becomes the servlet path and the rest of the path becomes the path info.
		// An extension alias makes the whole path the servlet path. greeting is null because Kit
		// gets no init arguments.
		assertEquals("path=/pre info=/a/b greeting=null", body(get("/pre/a/b")));
		assertEquals("path=/x/y.kit info=null greeting=null", body(get("/x/y.kit")));
		assertEquals("path=/servlet/Kit info=/z greeting=null", body(get("/servlet/Kit/z")));
		assertTrue(get("/adm").indexOf("<frameset") != -1);
	}

	@Test
	public void dispatcherIncludesAndForwards() throws Exception
	{
		assertEquals("[seen=dark, bluestatic]", body(get("/servlet/Kit?do=include")));
		assertEquals("seen=dark, blue", body(get("/servlet/Kit?do=forward")));
		assertEquals("static", body(get("/servlet/Kit?do=fwdstatic&f=/static.txt")));
		char[] bytes = new char[256];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (char)i;
		// write() encodes as ISO-8859-1, so char i becomes byte i and the file holds all 256 byte
		// values, which the forward must return unchanged.
		write(new File(root, "bytes.bin"), new String(bytes));
		assertEquals(new String(bytes), body(get("/servlet/Kit?do=fwdstatic&f=/bytes.bin")));
	}

	@Test
	public void sessionsSwapAndComeBackAlsoAfterOffAndOn() throws Exception
	{
		File swap = new File(home, "ServletExec Data/default/sessionSwap");
		// Turning tracking off and then on again checks that the suspended swapper resumes.
		post("/servlet/admin?SetSession", "sessiontracking=false");
		Thread.sleep(1500);		// the swapper sees sessions off and suspends itself
		post("/servlet/admin?SetSession", "sessiontracking=true");
		// Each request without a cookie starts a new session, and only one may stay resident, so
		// the first must be swapped out to <id>.data.
		String first = id(get("/servlet/Kit?do=count"));
		get("/servlet/Kit?do=count");
		get("/servlet/Kit?do=count");
		for (int i = 0; i < 40 && !new File(swap, first + ".data").exists(); i++)
			Thread.sleep(100);
		assertTrue(new File(swap, first + ".data").exists());
		// count=2 shows the swapped session was read back with its counter.
		assertTrue(body(get("/servlet/Kit?do=count", "Cookie: sesessionid=" + first + "\r\n")).startsWith("count=2 "));
	}

	@Test
	public void invalidatedAndTimedOutSessionsAreGone() throws Exception
	{
		// end=1 invalidates the session after counting, so its id then starts a fresh session at
		// count=1.
		String id = id(get("/servlet/Kit?do=count&end=1"));
		assertTrue(body(get("/servlet/Kit?do=count", "Cookie: sesessionid=" + id + "\r\n")).startsWith("count=1 "));

		// max=1 gives a one-second timeout; with invalidation every 500 ms, the session is gone
		// 2.5 s later.
		id = id(get("/servlet/Kit?do=count&max=1"));
		Thread.sleep(2500);
		assertTrue(body(get("/servlet/Kit?do=count", "Cookie: sesessionid=" + id + "\r\n")).startsWith("count=1 "));
	}

	@Test
	public void persistentSessionsOutliveARestart() throws Exception
	{
		String id = id(get("/servlet/Kit?do=count"));
		ServerHostInfo info = (ServerHostInfo)ServletExec.serverHosts.get("default");
		// The default host's session context is shut down and replaced with a new one; the next
		// request must still find the session and raise its count to 2.
		info.sessionContext.Shutdown();
		info.sessionContext = new SEHttpSessionContext("default");
		assertTrue(body(get("/servlet/Kit?do=count", "Cookie: sesessionid=" + id + "\r\n")).startsWith("count=2 "));
	}

	private static String id(String reply)
	{
		// Takes the 20 chars after "id=" in a count reply, the length these tests assume for a
		// session id.
		return body(reply).substring(body(reply).indexOf("id=") + 3, body(reply).indexOf("id=") + 23);
	}

	@Test
	public void servletLogLinesReachTheLogAndTheViewLogsPage() throws Exception
	{
		get("/servlet/Kit?do=log&msg=hello+log");
		// Flushing the log buffer first makes the line reach Servlet.log before the file is read.
		post("/servlet/admin?ViewLogEntries", "Flush+Log+Buffer=Flush+Log+Buffer");
		String log = new String(Files.readAllBytes(new File(home, "ServletLogs/Servlet.log").toPath()));
		assertTrue(log, log.indexOf("Kit: kit says hello log") != -1);
		assertTrue(post("/servlet/admin?ViewLogEntries", "logfile=Servlet.log&entries=10").indexOf("kit&nbsp;says&nbsp;hello&nbsp;log") != -1);
	}

	@Test
	public void securityRulesGrantAndDenyFolders() throws Exception
	{
		File granted = new File(home, "granted/g.txt");
		File denied = new File(home, "denied/d.txt");
		write(granted, "G");
		write(denied, "D");
		// Reading is limited to the granted folder, so Kit's read in the other folder throws a
		// SecurityException.
		post("/servlet/admin?SetSecurity", "readDirs=" + granted.getParent() + "/&writeDirs=" + granted.getParent() + "/");
		assertEquals("read G", body(get("/servlet/Kit?do=read&f=" + granted.getPath())));
		assertEquals("denied", body(get("/servlet/Kit?do=read&f=" + denied.getPath())));
		post("/servlet/admin?SetSecurity", "readDirs=all&writeDirs=all");
		assertEquals("read D", body(get("/servlet/Kit?do=read&f=" + denied.getPath())));
	}

	@Test
	public void jdkPrivilegedWorkIsNotJudgedByServletAndManagerStays() throws Exception
	{
		File denied = new File(home, "denied/r.txt");
		write(denied, "D");
		compile("Rogue", IMPORTS + "public class Rogue extends HttpServlet {\n" +
		        " public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n" +
		        "  PrintWriter out = res.getWriter(); out.print(java.util.Currency.getInstance(\"EUR\") + \" \");\n" +
		        "  try { System.setSecurityManager(null); } catch (SecurityException e) { out.print(\"refused \"); }\n" +
		        "  try { new FileInputStream(req.getParameter(\"f\")).close(); out.print(\"read\"); } catch (SecurityException e) { out.print(\"denied\"); } } }\n");
		// Reading is limited to the granted folder and property reads are off. Rogue still gets
		// EUR from Currency, whose JDK data loading is not judged against the servlet, but it
		// cannot remove the security manager or read the denied file.
		post("/servlet/admin?SetSecurity", "propertiesRead=false&readDirs=" + home.getPath() + "/granted/&writeDirs=all");
		String r = get("/servlet/Rogue?f=" + denied.getPath());
		// The open rules are posted back before the assertion, so a failure leaves no restrictive
		// rules for later tests.
		post("/servlet/admin?SetSecurity", "propertiesRead=true&readDirs=all&writeDirs=all");
		assertEquals(r, "EUR refused denied", body(r));
	}

	@Test
	public void virtualHostAnswersByHostHeader() throws Exception
	{
		File vh = new File(home, "vh");
		compile(vh, "Who", IMPORTS + "public class Who extends HttpServlet { public void service(HttpServletRequest req, HttpServletResponse res)\n" +
		        " throws IOException { res.getWriter().print(\"who on the second host\"); } }\n");
		post("/servlet/admin?SetServers", "serverHostName=default&servletsFolder=" + servlets.getPath() + "&username=&password=&allow=&errorPage=" +
		     "&serverHostName=vhost.test&servletsFolder=" + vh.getPath() + "&username=&password=&allow=&errorPage=");
		// The Host header matches vhost.test ignoring case and port; the default host has no Who
		// and answers 404.
		assertEquals("who on the second host", body(http("GET /servlet/Who HTTP/1.0\r\nHost: VHOST.test:80\r\n\r\n")));
		assertTrue(get("/servlet/Who").startsWith("HTTP/1.0 404"));

		// a prefix alias made on the virtual server's own aliases page
		String rules = "servletAlias=%2Fwho&servletNames=Who";
		// Sent raw with Host vhost.test and no Content-Type, so the alias is set on the virtual
		// host only and /who stays 404 on the default host.
		http("POST /servlet/admin?SetAliases HTTP/1.0\r\nHost: vhost.test\r\nContent-Length: " + rules.length() + "\r\n\r\n" + rules);
		assertEquals("who on the second host", body(http("GET /who HTTP/1.0\r\nHost: vhost.test\r\n\r\n")));
		assertTrue(get("/who").startsWith("HTTP/1.0 404"));
	}
}
