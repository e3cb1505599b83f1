package seldabex.servletexec;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings made on the admin pages outlive a restart: the first run is a
 * debugger in a JVM of its own, shut down on the admin Shutdown page; the
 * second is started in this one on the same home.
 */
public class RestartTest extends DebuggerCase
{
	@BeforeClass
	public static void startDebugger() throws Exception
	{
		newHome();
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		Process first = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
			"-Djava.security.manager=allow", "-cp", System.getProperty("java.class.path"),
			"seldabex.sedebugger.ServletExecDebugger", "-port", "" + port, "-home", home.getPath(),
			"-root", root.getPath() }).redirectErrorStream(true).redirectOutput(new File(home, "first.log")).start();
		waitUntilListening();
		post("/servlet/admin?SetServers", "serverHostName=default&servletsFolder=" + servlets.getPath() + "&username=&password=&allow=&errorPage=" +
		     "&serverHostName=B.Example&servletsFolder=" + new File(home, "b").getPath() + "&username=&password=&allow=&errorPage=");
		String filter = "mimeType=text%2Fx-b&servletName=Upper";
		http("POST /servlet/admin?SetFilters HTTP/1.0\r\nHost: B.Example\r\nContent-Length: " + filter.length() + "\r\n\r\n" + filter);
		post("/servlet/admin?Shutdown", "Shutdown=Shutdown");
		first.waitFor();
		start();
	}

	@Test
	public void virtualServerTypedWithCapitalsKeepsItsFilter() throws Exception
	{
		String r = http("GET /servlet/admin?filters.html HTTP/1.0\r\nHost: b.example\r\n\r\n");
		assertTrue(r, r.indexOf("value=\"text/x-b\"") != -1);
	}
}
