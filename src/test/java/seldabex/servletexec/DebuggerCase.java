package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;

import seldabex.sedebugger.ServletExecDebugger;

/**
 * Starts the debugger, as its main does, on a new home folder and a free
 * port, and talks HTTP/1.0 to it. Each test class runs in a JVM of its own.
 */
public abstract class DebuggerCase
{
	/**
	 * These are static and shared by all tests of a class; each class gets a new home.
	 */
	protected static File home;
	protected static File root;
	protected static File servlets;
	protected static int port;

	/** A servlet with parameters and a session, as a first-time user writes one. */
	protected static final String HELLO =
		"import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n" +
		"public class Hello extends HttpServlet {\n" +
		" public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {\n" +
		"  if (req.getParameter(\"boom\") != null) throw new ServletException(\"boom requested\");\n" +
		"  res.setContentType(\"text/plain\");\n" +
		"  HttpSession s = req.getSession(true);\n" +
		"  Integer n = (Integer) s.getValue(\"n\");\n" +
		"  n = new Integer(n == null ? 1 : n.intValue() + 1);\n" +
		"  s.putValue(\"n\", n);\n" +
		"  PrintWriter out = res.getWriter();\n" +
		"  out.print(\"a=\" + req.getParameter(\"a\") + \" b=\" + req.getParameter(\"b\") + \" count=\" + n);\n" +
		"  out.print(\" link=\" + res.encodeURL(\"/servlet/Hello?x=1\"));\n" +
		" }\n}\n";

	@BeforeClass
	public static void startDebugger() throws Exception
	{
		newHome();
		start();
	}

	/** A new home folder; a test class may fill it before it starts the debugger. */
	protected static void newHome() throws IOException
	{
		home = Files.createTempDirectory("sehome").toFile();
		root = new File(home, "root");
		servlets = new File(home, "Servlets");
	}

	protected static void start() throws IOException
	{
		// Port 0 asks the system for a free port; the socket is closed so the debugger can bind
		// it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		ServletExecDebugger.main(new String[] { "-port", "" + port, "-home", home.getPath(),
		                                        "-root", root.getPath() });
	}

	/** Starts an example host's main, in a thread, on a free port and waits until it listens. */
	protected static void startHost(String className, String type) throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		final Method main = Class.forName(className).getMethod("main", new Class[] { String[].class });
		final String[] args = { "-port", "" + port, "-home", home.getPath(), "-root", root.getPath(), "-type", type };
		Thread host = new Thread()
		{
			public void run()
			{
				try
				{
					main.invoke(null, new Object[] { args });
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		// A daemon thread, so a host main that never returns does not keep the JVM alive.
		host.setDaemon(true);
		host.start();
		// The host starts in another thread, so without this wait the first request could come
		// before it listens.
		waitUntilListening();
	}

	/** Waits until something listens on the port, ten seconds at the most. */
	protected static void waitUntilListening() throws InterruptedException
	{
		// It makes 100 tries 100 ms apart, about ten seconds; after that it returns anyway and the
		// first request fails.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				new Socket("localhost", port).close();
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
	}

	/** Sends a raw request and returns the whole reply. */
	protected static String http(String request) throws IOException
	{
		Socket s = new Socket("localhost", port);
		// A reply that never ends fails the test after a minute instead of hanging it.
		s.setSoTimeout(60000);
		OutputStream out = s.getOutputStream();
		// ISO8859_1 maps each char from 0 to 255 to one byte, so binary bodies and Content-Length
		// stay exact.
		out.write(request.getBytes("ISO8859_1"));
		out.flush();
		InputStream in = s.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// The reply ends only when the server closes the connection, as HTTP/1.0 allows.
		while ((n = in.read(b)) != -1)
			buf.write(b, 0, n);
		s.close();
		return buf.toString("ISO8859_1");
	}

	protected static String get(String path, String headers) throws IOException
	{
		// Each extra header must end with CRLF; the last CRLF is the empty line that ends the
		// head.
		return http("GET " + path + " HTTP/1.0\r\nHost: localhost\r\n" + headers + "\r\n");
	}

	protected static String get(String path) throws IOException
	{
		return get(path, "");
	}

	protected static String post(String path, String type, String body) throws IOException
	{
		return http("POST " + path + " HTTP/1.0\r\nHost: localhost\r\nContent-Type: " + type +
		            "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	protected static String post(String path, String body) throws IOException
	{
		return post(path, "application/x-www-form-urlencoded", body);
	}

	protected static String body(String reply)
	{
		// This returns everything after the first empty line; with no such line it returns the
		// reply from index 3.
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	protected static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO8859_1"));
		out.close();
	}

	/** Compiles a servlet source into a folder, the Servlets folder by default. */
	protected static void compile(File dir, String className, String source) throws IOException
	{
		File src = new File(home, "src/" + className + ".java");
		write(src, source);
		// The test's own classpath supplies the servlet API; a nonzero result means compile
		// errors.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
			"-classpath", System.getProperty("java.class.path"), "-d", dir.getPath(), src.getPath());
		if (rc != 0)
			throw new IOException("compile failed: " + className);
	}

	protected static void compile(String className, String source) throws IOException
	{
		compile(servlets, className, source);
	}
}
