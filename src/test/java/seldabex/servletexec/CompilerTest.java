package seldabex.servletexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * JSP pages compiled by an external compiler, jikes, named in the init
 * arguments of a servlet configured on the servlets page.
 */
public class CompilerTest extends DebuggerCase
{
	@Test
	public void jikesCompilerGetsItsArgumentsAndAllItsOutputIsRead() throws Exception
	{
		// a jikes on the path of a folder with a space, that hands its arguments to javac
		File jikes = new File(home, "bin dir/jikes");
		// The quotes keep the JDK path whole if it has spaces, and "$@" passes each argument on
		// unchanged.
		write(jikes, "#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/javac\" -nowarn \"$@\"\n");
		jikes.setExecutable(true);
		// A plus is a space in form encoding, so the compiler path arrives with its space.
		post("/servlet/admin?SetServlets", "servletName=JikesPages&servletClass=seldabex.servletexec.JSP10Servlet&servletCodeBase=" +
		     "&initargs=compiler%3D" + jikes.getPath().replace(" ", "+") + "&loadatinit=");
		post("/servlet/admin?SetAliases", "servletAlias=*.jk&servletNames=JikesPages&servletAlias=*.jsp&servletNames=JSP10Servlet");
		write(new File(root, "ok.jk"), "jikes <%= 6 * 7 %>");
		assertEquals("jikes 42", body(get("/ok.jk")));

		// a page with errors enough to fill the compiler's output pipe
		StringBuffer bad = new StringBuffer("<% ");
		for (int i = 0; i < 300; i++)
			bad.append("int v" + i + " = \"s\"; ");
		write(new File(root, "bad.jk"), bad + "%>");
		// This message shows up only if the debugger read the compiler's output to its end.
		assertTrue(get("/bad.jk").indexOf("error: incompatible types") != -1);
	}
}
