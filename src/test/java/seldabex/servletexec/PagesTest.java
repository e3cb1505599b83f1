/*
 * Runs the debugger from the base class and writes pages into its root to check each page engine's
 * output. It covers a JSP page with directives, a declaration, page and session beans, include,
 * forward and an error page, plus recompiling after an edit and showing compile errors. It also
 * checks the plugin tag, JHTML and *.oldjsp pages, TemplateServlet behind a prefix alias, and
 * UploadServlet chained before a servlet that reads the form fields.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * JSP 1.0, JHTML and *.oldjsp pages, TemplateServlet and UploadServlet, as
 * the debugger serves them.
 */
public class PagesTest extends DebuggerCase
{
	/**
	 * property="*" fills p from the name and age parameters. The session bean's body sets name
	 * only when that bean is created. fwd diverts to fwd.jsp, and boom reaches err.jsp through the
	 * thrown exception.
	 */
	static final String MAIN =
		"<%@ page import=\"java.util.*, seldabex.servletexec.PageBean\" contentType=\"text/html; charset=iso-8859-1\" errorPage=\"err.jsp\" %>" +
		"<%! int twice(int x) { return 2 * x; } %>" +
		"<jsp:useBean id=\"p\" scope=\"page\" class=\"seldabex.servletexec.PageBean\"/>" +
		"<jsp:setProperty name=\"p\" property=\"*\"/>" +
		"<jsp:useBean id=\"s\" scope=\"session\" class=\"seldabex.servletexec.PageBean\">" +
		"<jsp:setProperty name=\"s\" property=\"name\" value=\"sess\"/></jsp:useBean>" +
		"<% for (int i = 0; i < 3; i++) { %>i=<%= i %>\t<% } %>" +
		"twice=<%= twice(21) %> name=<jsp:getProperty name=\"p\" property=\"name\"/> age=<jsp:getProperty name=\"p\" property=\"age\"/>" +
		" s=<jsp:getProperty name=\"s\" property=\"name\"/>" +
		"<% if (request.getParameter(\"boom\") != null) throw new IllegalStateException(\"page blew up\"); %>" +
		"<% if (request.getParameter(\"fwd\") != null) { %><jsp:forward page=\"fwd.jsp\"/><% } %>" +
		" <jsp:include page=\"inc.jsp\" flush=\"true\"/>";

	@Test
	public void jspPageDirectivesBeansIncludeForwardAndErrorPage() throws Exception
	{
		write(new File(root, "jsp/main.jsp"), MAIN);
		write(new File(root, "jsp/inc.jsp"), "included <%= 1 + 1 %>");
		write(new File(root, "jsp/fwd.jsp"), "forwarded to <%= request.getRequestURI() %>");
		write(new File(root, "jsp/err.jsp"), "<%@ page isErrorPage=\"true\" %>error page: <%= exception.getMessage() %>");

		String r = get("/jsp/main.jsp?name=Ann&age=33");
		assertTrue(r, r.indexOf("Content-type: text/html; charset=iso-8859-1") != -1);
		// Three tab-ended i= items, twice(21) = 42, Ann and 33 from the query, sess from the
		// session bean, then inc.jsp's "included 2".
		assertEquals("i=0\ti=1\ti=2\ttwice=42 name=Ann age=33 s=sess included 2", body(r));
		assertEquals("forwarded to /jsp/fwd.jsp", body(get("/jsp/main.jsp?fwd=1")));
		assertEquals("error page: page blew up", body(get("/jsp/main.jsp?boom=1")));
	}

	@Test
	public void editedPageIsRecompiledAndSyntaxErrorsAreShown() throws Exception
	{
		File page = new File(root, "edit.jsp");
		write(page, "first");
		assertEquals("first", body(get("/edit.jsp")));
		write(page, "second");
		// Moving the time 5 s ahead makes the edit newer than the first compile even when both
		// writes fall in the same timestamp tick.
		page.setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("second", body(get("/edit.jsp")));

		write(new File(root, "bad.jsp"), "<% int x = ; %>");
		String r = get("/bad.jsp");
		assertTrue(r, r.indexOf("error: illegal start of expression") != -1);

		// a plugin whose code base is a Windows-style path
		write(new File(root, "plug.jsp"), "<jsp:plugin type=\"applet\" code=\"A.class\" codebase=\"applets\\classes\">" +
		      "<jsp:params><jsp:param name=\"dir\" value=\"C:\\data\"/></jsp:params></jsp:plugin>");
		r = get("/plug.jsp");
		// The backslashes in the code base and in the param value come out as written.
		assertTrue(r, r.indexOf("<PARAM name=\"java_codebase\" value=\"applets\\classes\">") != -1 &&
		           r.indexOf("<PARAM name=\"dir\" value=\"C:\\data\">") != -1);
	}

	@Test
	public void jhtmlAndOldjspPages() throws Exception
	{
		write(new File(root, "p.jhtml"), "<java type=import>java.util.Vector</java><java>Vector v = new Vector(); v.addElement(\"x\");</java>" +
		      "<b title=`v.size()`>size</b> <java type=print>v.elementAt(0)</java>");
		// The import lets the block use Vector; the backquoted expression fills the attribute with
		// 1, and the print tag writes x.
		assertEquals("<b title=1>size</b> x", body(get("/p.jhtml")));
		write(new File(root, "legacy.oldjsp"), "old <%= 6 * 7 %>");
		write(new File(root, "incold.jsp"), "incl: <jsp:include page=\"legacy.oldjsp\" flush=\"true\"/>");
		assertEquals("old 42", body(get("/legacy.oldjsp")));
		// An *.oldjsp page can also be pulled in by a JSP include.
		assertEquals("incl: old 42", body(get("/incold.jsp")));
	}

	@Test
	public void templateServletThroughPrefixAlias() throws Exception
	{
		write(new File(root, "tmpl/default.template"), "<html><head><subst data=HEAD/></head><body><h1><subst data=TITLE/></h1><subst data=BODY/></body></html>");
		// The trailing backslash continues the TITLE line and the next line's leading blanks are
		// dropped, giving "Site Title".
		write(new File(root, "tmpl/default.definitions"), "# site\nTITLE=Site \\\n Title\n");
		write(new File(root, "tmpl/sub/page.html"), "<html><head><title>T</title></head><body><p>inner</p></body></html>");
		post("/servlet/admin?SetAliases", "servletAlias=%2Ftmpl&servletNames=TemplateServlet&servletAlias=*.jsp&servletNames=JSP10Servlet");
		// The page's head and body fill HEAD and BODY in default.template.
		assertEquals("<html><head><title>T</title></head><body><h1>Site Title</h1><p>inner</p></body></html>",
		             body(get("/tmpl/sub/page.html")));
		String r = get("/tmpl/a&b.html");
		assertTrue(r, r.startsWith("HTTP/1.0 404") && r.indexOf("a&amp;b.html)") != -1);
	}

	@Test
	public void uploadServletStoresFilesByteForByte() throws Exception
	{
		compile("Fields", "import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n" +
			"public class Fields extends HttpServlet { public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n" +
			" res.getWriter().print(\"note=\" + req.getParameter(\"note\") + \" success=\" + req.getParameter(\"success\")); } }\n");
		// UploadServlet runs first in the chain and Fields second, printing the note and the
		// success parameter.
		post("/servlet/admin?SetAliases", "servletAlias=%2Fup&servletNames=UploadServlet%2CFields&servletAlias=*.jsp&servletNames=JSP10Servlet");
		byte[] binary = new byte[5000];
		for (int i = 0; i < binary.length; i++)
			binary[i] = (byte)(i * 7 + (i >> 8));
		byte[] plain = new byte[4095];
		Arrays.fill(plain, (byte)'x');

		assertEquals("note=before success=true", body(upload("a.bin", binary, true)));
		assertTrue(Arrays.equals(binary, Files.readAllBytes(new File(root, "upload/a.bin").toPath())));
		// With fileLast false the note follows the file and must still be read.
		assertEquals("note=before success=true", body(upload("b.txt", plain, false)));
		assertTrue(Arrays.equals(plain, Files.readAllBytes(new File(root, "upload/b.txt").toPath())));

		// a file name as the user's system gives it, shown on the servlet's own page
		String r = post("/servlet/UploadServlet", "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; " +
			"filename=\"R&D+1 100%.txt\"\r\n\r\nrd\r\n--XyZ--\r\n");
		// The name is HTML-escaped on the page but used as given for the stored file.
		assertTrue(r, r.indexOf("<tr><td>R&amp;D+1 100%.txt</td>") != -1);
		assertEquals("rd", new String(Files.readAllBytes(new File(root, "upload/R&D+1 100%.txt").toPath())));
		// A GET with no form is reported as a failed upload.
		assertTrue(get("/servlet/UploadServlet").indexOf("<h1>Upload Failed</h1>") != -1);
	}

	// a form with the note field, the file name field and the file; the file last unless noteLast
	private String upload(String name, byte[] data, boolean fileLast) throws Exception
	{
		String b = "--XyZ";
		String note = b + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nbefore\r\n";
		// The filename header gives a Windows path with doubled backslashes, yet the file is
		// stored as upload/<name>.
		String head = (fileLast ? note : "") + b + "\r\nContent-Disposition: form-data; name=\"uploadFileName\"\r\n\r\n" + name + "\r\n" +
			b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c:\\\\tmp\\\\" + name + "\"\r\n" +
			"Content-Type: application/octet-stream\r\n\r\n";
		String tail = "\r\n" + (fileLast ? "" : note) + b + "--\r\n";
		// ISO-8859-1 turns each byte into one char and http() turns it back, so the bytes sent
		// equal data and Content-Length from body.length() is the byte count.
		String body = head + new String(data, "ISO8859_1") + tail;
		return post("/up", "multipart/form-data; boundary=XyZ", body);
	}
}
