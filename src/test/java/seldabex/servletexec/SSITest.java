package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server-side includes: servlet tags, counters, the file cache and the SSI
 * admin pages; and a servlet tag in a JHTML page.
 */
public class SSITest extends DebuggerCase
{
	static final String GREET =
		"import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n" +
		"public class Greet extends HttpServlet {\n" +
		" public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n" +
		"  res.getWriter().print(\"[who=\" + req.getParameter(\"who\") + \" greeting=\" + getInitParameter(\"greeting\") + \"]\");\n" +
		" }\n}\n";

	@BeforeClass
	public static void startDebugger() throws Exception
	{
		newHome();
		// counters saved where the time zone's name is one that Date cannot read back, and a
		// last key without a value
		String day = new File(root, "day.shtml").getPath() + File.separator + "daycnt";
		write(new File(home, "ServletExec Data/default/ssicounters.properties"), day + ".value=5\n" + day +
		      ".zero=Sun Dec 13 07:20:04 CET 2026\nbroken.value=\n");
		start();
	}

	@Test
	public void servletTagsAreReplacedByTheirOutput() throws Exception
	{
		compile("Greet", GREET);
		write(new File(root, "tags.shtml"), "<p>A</p>\n<servlet name=Greet>\n<param name=who value=\"Ann Lee\">\nfallback\n</servlet>\n" +
		      "<p>B</p>\n<SERVLET CODE=\"Greet.class\" greeting='Good day'></SERVLET>\n<p>C</p>");
		String r = get("/tags.shtml");
		assertTrue(r, r.indexOf("Content-type: text/html") != -1);
		assertEquals("<p>A</p>\n[who=Ann Lee greeting=null]\n<p>B</p>\n[who=null greeting=Good day]\n<p>C</p>", body(r));
	}

	@Test
	public void countersCountAndAreSavedOnDestroy() throws Exception
	{
		write(new File(root, "count.shtml"), "<!--#counter var=\"totalcnt\" --> <!--#counter var=\"visits\" increment=\"no\" -->");
		assertEquals("1 0", body(get("/count.shtml")));
		assertEquals("2 0", body(get("/count.shtml")));
		ServerHostInfo info = (ServerHostInfo)ServletExec.serverHosts.get("default");
		info.context.getServlet("SSIServlet").destroy();
		SSICounters saved = new SSICounters("default");
		assertEquals("2", saved.cntValues.get(new File(root, "count.shtml").getPath() + File.separator + "totalcnt"));

		write(new File(root, "day.shtml"), "<!--#counter var=\"daycnt\" -->");
		assertEquals("6", body(get("/day.shtml")));
	}

	@Test
	public void adminPagesShowAndChangeCountersAndCache() throws Exception
	{
		write(new File(root, "cached.shtml"), "old <!--#counter var=\"hits\" -->");
		assertEquals("old 1", body(get("/cached.shtml")));
		String r = get("/ssiadmin.shtml?counters.html");
		assertTrue(r, r.indexOf("<td>hits</td><td>1</td>") != -1);
		r = post("/ssiadmin.shtml?SetCounters", "hits=Zero");
		assertTrue(r, r.indexOf("<td>hits</td><td>0</td>") != -1);

		// the cached page is served until the cache is flushed
		write(new File(root, "cached.shtml"), "new");
		assertEquals("old 1", body(get("/cached.shtml")));
		post("/ssiadmin.shtml?SetFileCache", "Flush+Cache=Flush+Cache");
		assertEquals("new", body(get("/cached.shtml")));
		r = post("/ssiadmin.shtml?SetFileCache", "filecacheenabled=false&filecachemaxsize=50&Submit=Submit");
		assertTrue(r, r.indexOf("value=\"false\" checked") != -1);
	}

	@Test
	public void jhtmlPageRunsItsServletTag() throws Exception
	{
		compile("Greet", GREET);
		write(new File(root, "tag.jhtml"), "<java>int n = 6 * 7;</java>n=<java type=print>n</java>, <servlet name=Greet><param name=who value=Bob></servlet>.");
		assertEquals("n=42, [who=Bob greeting=null].", body(get("/tag.jhtml")));
	}
}
