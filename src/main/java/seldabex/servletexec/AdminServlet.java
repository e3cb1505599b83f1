/*
 * Serves the admin web pages of the servlet engine. service authenticates each request through
 * allowAdminRequest, then dispatches on the raw query string. Names ending in .html render a form.
 * Names beginning with Set parse the posted body with Decoder, update ServletExec statics or the
 * per-virtual-server ServerHostInfo, persist them through a Write...Prefs call, and redraw the
 * matching form. The static rootuser flag is set during authentication and read by most handlers
 * to hide or refuse admin-only features; service is synchronized, so one request at a time reads
 * that flag. Helpers at the end escape HTML, sort Hashtable keys, convert directory strings on Mac
 * OS and match client addresses against allow lists.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state, so every method except service is static and shares data only through
 * the static fields here and those of ServletExec.
 */
public final class AdminServlet extends HttpServlet {
	/**
	 * Entry count prefilled in the View Logs form. ViewLogEntries also falls back to it when the
	 * posted count is missing, not a number, zero or negative.
	 */
	private static final int DEFAULT_ENTRIES = 25;
	/**
	 * Log preselected in the View Logs drop-down when no log file was posted; it equals the option
	 * label written for the servlet log, so the selected test in DisplayViewLogsForm matches it.
	 */
	private static final String DEFAULT_VIEWLOG = "Servlet.log";

	/**
	 * Bounds that SetLogging clamps the posted log buffer limit into, so a posted 5 is stored as
	 * 10 and 500 as 200. LoggingScript repeats the same bounds as literals in the browser check,
	 * so both places must change together.
	 */
	public static final int MIN_LOG = 10;
	public static final int MAX_LOG = 200;
	/**
	 * Kilobyte bounds for the servlet log rollover limit. SetLogging clamps the posted value into
	 * them before multiplying by 1024, so a posted 3 is stored as 8192 bytes and a posted 9000 as
	 * 5120000.
	 */
	public static final int MIN_ROLL = 8;
	public static final int MAX_ROLL = 5000;

	/**
	 * Decides whether ReturnLogging emits the validation script and the onClick hook on Submit.
	 * service clears it when the user-agent header contains MSIE after its first character. Being
	 * static, the value carries over to every later request.
	 */
	private static boolean javaScriptEnabled = true;

	/**
	 * True for the main admin, for any caller when no admin username is configured, and always
	 * under the SE server type; false for a virtual-server admin. allowAdminRequest writes it on
	 * every request before any handler reads it.
	 */
	private static boolean rootuser;

	/**
	 * Closing markup for the tags opened by StandardHeader: cell, row, table, CENTER, FORM, BODY
	 * and HTML. Several methods write the same literal instead of this constant.
	 */
	public static final String StandardFooter = "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>";

	/**
	 * Synchronized, so only one admin request runs at a time; the static rootuser and
	 * javaScriptEnabled fields depend on that because they hold per-request state. The whole query
	 * string is compared case-insensitively against each command, so SERVLETS.HTML reaches the
	 * same page as servlets.html. Set commands are the form actions and receive the POST body from
	 * request.PostArgs().
	 */
	public synchronized void service(HttpServletRequest req,
									 HttpServletResponse res) throws ServletException, IOException {
		// The casts require the container's own Request, Response and JSOutputStream types; any
		// other implementation fails here with ClassCastException before any output is written.
		Request request = (Request)req;
		Response response = (Response)res;
		JSOutputStream output = (JSOutputStream)res.getOutputStream();

		// get serverhost
		String serverHost;
		// In mode 1 every request uses the configuration stored under default, whatever host the
		// client named. Otherwise the request's server host picks the ServerHostInfo that all
		// later handlers read and change.
		if (ServletExec.mode == 1)
			serverHost = "default";
		else
			serverHost = request.getServerHost();

		// get ServerHostInfo
		ServerHostInfo info = (ServerHostInfo)ServletExec.serverHosts.get(serverHost);

		// allow this admin request?
		if (allowAdminRequest(request, response, output, info) == false)
			return;


		// get request data
		String queryArgs = request.getQueryString();

		// get user-agent string, see if javascript is supported
		String agent;
		// indexOf must be greater than zero, so only a match after the first character clears the
		// flag. An agent string that begins with MSIE leaves javaScriptEnabled as it was.
		if ((agent = request.getHeader("user-agent")) != null &&
			agent.indexOf("MSIE") > 0)
			javaScriptEnabled = false;


		// handle requests

		if (queryArgs == null || queryArgs.equalsIgnoreCase("default.html")) {
			// A missing query string and the default page name both produce the frameset. Unknown
			// commands reach the same page through the final else.
			ReturnDefault(response, output);
		} else if (queryArgs.equalsIgnoreCase("contents.html")) {
			ReturnContents(response, output, info);

			// shutdown
		} else if (queryArgs.equalsIgnoreCase("shutdown.html")) {
			// The rootuser check for shutdown sits inside ReturnShutdown and Shutdown, not here,
			// so a virtual-server admin reaching these names gets a 401 body.
			ReturnShutdown(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("Shutdown")) {
			Shutdown(response, output, request.PostArgs(), info);

			// VM Settings or Classpath
		} else if (queryArgs.equalsIgnoreCase("vmsettings.html") ||
				   queryArgs.equalsIgnoreCase("classpath.html")) {
			// Both names render the same method, which picks the title and the form action from
			// the OS and server type. Both Set names likewise reach the same SetVMSettings
			// handler.
			ReturnVMSettings(response, output);
		} else if (queryArgs.equalsIgnoreCase("SetVMSettings") ||
				   queryArgs.equalsIgnoreCase("SetClasspath")) {
			SetVMSettings(response, output, request.PostArgs());

			// virtual servers
		} else if (queryArgs.equalsIgnoreCase("servers.html")) {
			ReturnServers(response, output);
		} else if (queryArgs.equalsIgnoreCase("SetServers")) {
			SetServers(response, output, request.PostArgs());

			// security
		} else if (queryArgs.equalsIgnoreCase("security.html")) {
			ReturnSecurity(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetSecurity")) {
			SetSecurity(response, output, request.PostArgs(), info);

			// servlets
		} else if (queryArgs.equalsIgnoreCase("servlets.html")) {
			ReturnServlets(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetServlets")) {
			SetServlets(response, output, request.PostArgs(), info);

			// aliases
		} else if (queryArgs.equalsIgnoreCase("aliases.html")) {
			ReturnAliases(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetAliases")) {
			SetAliases(response, output, request.PostArgs(), info);

			// filters
		} else if (queryArgs.equalsIgnoreCase("filters.html")) {
			ReturnFilters(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetFilters")) {
			SetFilters(response, output, request.PostArgs(), info);

			// logging
		} else if (queryArgs.equalsIgnoreCase("logging.html")) {
			ReturnLogging(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetLogging")) {
			SetLogging(response, output, request.PostArgs(), info);

			// help
		} else if (queryArgs.equalsIgnoreCase("help.html")) {
			ReturnHelp(response, output, info);

			// register
		} else if (queryArgs.equalsIgnoreCase("register.html")) {
			// First display of the register form: both flags are true, so no red error row
			// appears, and null leaves the serial input empty.
			ReturnRegister(response, output, true, true, null);
		} else if (queryArgs.equalsIgnoreCase("SetRegister")) {
			SetRegister(response, output, request.PostArgs());

			// about
		} else if (queryArgs.equalsIgnoreCase("about.html")) {
			ReturnAbout(response, output);

			// view logs
		} else if (queryArgs.equalsIgnoreCase("viewlogs.html")) {
			ReturnViewLogs(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("ViewLogEntries")) {
			ViewLogEntries(response, output, request.PostArgs(), info);

			// session tracking
		} else if (queryArgs.equalsIgnoreCase("session.html")) {
			ReturnSession(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetSession")) {
			SetSession(response, output, request.PostArgs(), info);

			// groups
		} else if (queryArgs.equalsIgnoreCase("groups.html")) {
			ReturnGroups(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetGroups")) {
			SetGroups(response, output, request.PostArgs(), info);

			// resources
		} else if (queryArgs.equalsIgnoreCase("resources.html")) {
			ReturnResources(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("SetResources")) {
			SetResources(response, output, request.PostArgs(), info);

			// unknown request
		} else {
			// Unrecognised commands still get the frameset page, and the raw query is printed to
			// standard output for diagnosis.
			ReturnDefault(response, output);
			System.out.println("ServletExec: Received bad admin. request: " +
							   queryArgs);
		}
	}



	// allow this admin request?
	private boolean allowAdminRequest(Request request, Response response,
									  JSOutputStream output,
									  ServerHostInfo info)
		throws IOException {
		// Access is decided in three steps. Under the SE server type the caller is root with no
		// further checks. When an admin username is configured, Basic credentials must match the
		// root pair or the virtual server's pair. Finally the client IP must pass the allow list
		// of whichever role matched. A false return means a body has already been written, so
		// service must stop.
		StringBuffer username, password;

		// the debugger (SE) always gets root access
		if (ServletExec.context.getServerType() == SEServletContext.SE) {
			rootuser = true;
			return true;
		}

		// get/check root username/password
		username = new StringBuffer();
		password = new StringBuffer();
		// An empty configured admin username switches credential checks off and makes every caller
		// root. The root IP allow list below still applies.
		if (ServletExec.username.length() > 0) {
			// The failure text says no username or password was found. The 401 status with a Basic
			// WWW-Authenticate header prompts the browser to ask for credentials and retry.
			if (request.UsernamePassword(username, password) == false) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setHeader("WWW-Authenticate",
								   "Basic realm=\"ServletExec Admin\"");
				output.print("ServletExec Admin Authorization Failed. (no username/password)");
				return false;
			}

			// On the IIS server type under Windows NT only the username is compared and the
			// password is ignored; elsewhere both must equal the stored root pair. For example,
			// stored root admin with password x and a request sending admin with password y fails
			// here on other platforms and falls to the virtual-server test.
			if (ServletExec.username.equals(username.toString()) &&
				((ServletExec.context.getServerType() == SEServletContext.IIS &&
				  ServletExec.OS.equalsIgnoreCase("Windows NT")) ||
				 ServletExec.password.equals(password.toString())))
				rootuser = true;

				// if not root then check virtual server username/password
			else if (info.username.length() > 0 &&
					 info.username.equals(username.toString()) &&
					 ((ServletExec.context.getServerType() == SEServletContext.IIS &&
					   ServletExec.OS.equalsIgnoreCase("Windows NT")) ||
					  info.password.equals(password.toString())))
				rootuser = false;
			else {
				// Neither the root pair nor the virtual server's pair matched, so a 401 is
				// returned and the submitted username is echoed in the body.
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setHeader("WWW-Authenticate",
								   "Basic realm=\"ServletExec Admin\"");
				output.print
					("ServletExec Admin Authorization Failed. (username = " +
					 username + ")");
				return false;
			}
		} else
			rootuser = true;

		// if root user do a root allow check, else do host allow check
		if (rootuser) {
			// Root is checked against ServletExec.allow and a virtual-server admin against that
			// server's info.allow. allowIP also accepts loopback and the local host's own address
			// whatever the list holds.
			if (allowIP(request.getRemoteAddr(), ServletExec.allow) ==
				false) {
				output.print
					("ServletExec Admin Authorization Failed For Admin User. (ip=" +
					 request.getRemoteAddr() + ")");
				return false;
			}
		} else if (allowIP(request.getRemoteAddr(), info.allow) == false) {
			output.print
				("ServletExec Admin Authorization Failed. (ip=" +
				 request.getRemoteAddr() + ")");
			return false;
		}


		return true;
	}



	// return default page
	private static void ReturnDefault(Response response,
									  JSOutputStream output) throws IOException {
		// Two frames: contents on the left and a frame named main on the right. The menu's base
		// target points at main. Both frame URLs loop back into service as new admin requests.
		response.setContentType("text/html");
		output.print("<html><head><title>ServletExec Admin</title></head>");
		output.print("<frameset cols=\"160, *\">");
		output.print("<frame src=\"/servlet/admin?contents.html\" name=\"contents\">");
		output.print("<frame src=\"/servlet/admin?");
		// A root user opens on the register page unless mode is 2; everyone else, and root in mode
		// 2, opens on the servlets page.
		if (rootuser && ServletExec.mode != 2)
			output.print("register.html");
		else
			output.print("servlets.html");
		output.print("\" name=\"main\"> MARGINWIDTH=0 MARGINHEIGHT=0 NORESIZE");
		// Shown only by browsers that cannot display frames.
		output.print("<NOFRAMES><BODY BGCOLOR=#FFFFFF><CENTER><H2>ServletExec Admin</H2></CENTER>");
		output.print("The ServletExec Admin pages require a frames-capable browser. We recommend one of the following:");
		output.print("<UL><A HREF=\"http://home.netscape.com/\">Netscape Navigator</A> (version 3.0 or higher)<BR>");
		output.print("<A HREF=\"http://www.microsoft.com/\">Microsoft Internet Explorer</A> (version 3.0 or higher)</UL>");
		output.print("Please download and install one of these browsers now.");
		output.print("</BODY></NOFRAMES></FRAMESET></HTML>");
	}



	// return contents page
	private static void ReturnContents(Response response,
									   JSOutputStream output,
									   ServerHostInfo info) throws IOException {
		String alias;

		// The menu depends on role and server type. Register, Logging and the Advanced section
		// appear only for root. The server-side includes section appears only when
		// getSSISuffixAlias returns an alias. The IIS security section appears only for the IIS
		// server type.
		response.setContentType("text/html");
		output.print("<html><head><base target=\"main\"></head>");
		output.print("<BODY BGCOLOR=#339966 LINK=#FFFFFF VLINK=#FFFFFF ALINK=#006600>");
		output.print("<CENTER><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=10>");
		output.print("<TR><TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>ServletExec</FONT><BR>");
		output.print("<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
		output.print("&nbsp;<A HREF=\"/servlet/admin?help.html\">Help</A><BR>");
		if (rootuser)
			output.print("&nbsp;<A HREF=\"/servlet/admin?register.html\">Register</A><BR>");
		output.print("&nbsp;<A HREF=\"/servlet/admin?about.html\">About</A><BR>");
		output.print("&nbsp;<A HREF=\"/servlet/admin?viewlogs.html\">View&nbsp;Logs</A>");
		output.print("</FONT></B></TD></TR>");
		output.print("<TR><TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>Servlets</FONT><BR>");
		output.print("<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
		output.print("&nbsp;<A HREF=\"/servlet/admin?servlets.html\">Configure</A><BR>");
		output.print("&nbsp;<A HREF=\"/servlet/admin?aliases.html\">Aliases</A><BR>");
		output.print("&nbsp;<A HREF=\"/servlet/admin?filters.html\">Filters</A><BR>");
		if (rootuser)
			output.print("&nbsp;<A HREF=\"/servlet/admin?logging.html\">Logging</A>");
		output.print("</FONT></B></TD></TR>");
		// The SSI admin link drops the alias's first character. A suffix alias such as *.shtml
		// yields /ssiadmin.shtml?counters.html.
		if ((alias = ServletExec.getSSISuffixAlias(info)) != null) {
			output.print("<TR><TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>Server-Side<BR>Includes</FONT><BR>");
			output.print("<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
			output.print("&nbsp;<A HREF=\"/ssiadmin" + alias.substring(1) +
						 "?counters.html\">Counters</A><BR>");
			output.print("&nbsp;<A HREF=\"/ssiadmin" + alias.substring(1) +
						 "?filecache.html\">File&nbsp;Cache</A>");
			output.print("</FONT></B></TD></TR>");
		}
		if (rootuser) {
			output.print("<TR><TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>Advanced</FONT><BR>");
			output.print("<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
			output.print("&nbsp;<A HREF=\"/servlet/admin?servers.html\">Virtual&nbsp;Servers</A><BR>");
			output.print("&nbsp;<A HREF=\"/servlet/admin?security.html\">Security</A><BR>");
			// Mac OS gets a Classpath link and other systems get VM Settings. service sends both
			// page names to ReturnVMSettings.
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
				output.print("&nbsp;<A HREF=\"/servlet/admin?classpath.html\">Classpath</A><BR>");
			else
				output.print("&nbsp;<A HREF=\"/servlet/admin?vmsettings.html\">VM&nbsp;Settings</A><BR>");
			output.print("&nbsp;<A HREF=\"/servlet/admin?session.html\">Session&nbsp;Tracking</A>");
			// Shutdown is listed only for the NSWAI, APACHE, OOP and SE server types.
			// ReturnShutdown itself checks only the role, not the server type.
			if (ServletExec.context.getServerType() == SEServletContext.NSWAI ||
				ServletExec.context.getServerType() == SEServletContext.APACHE ||
				ServletExec.context.getServerType() == SEServletContext.OOP ||
				ServletExec.context.getServerType() == SEServletContext.SE)
				output.print("<BR>&nbsp;<A HREF=\"/servlet/admin?shutdown.html\">Shutdown</A>");
			output.print("</FONT></B></TD></TR>");
		}
		// Shown to root and to virtual-server admins alike, but only when the host server type is
		// IIS.
		if (ServletExec.context.getServerType() == SEServletContext.IIS) {
			output.print("<TR><TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>IIS&nbsp;Security</FONT><BR>");
			output.print("<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
			output.print("&nbsp;<A HREF=\"/servlet/admin?groups.html\">Groups</A><BR>");
			output.print("&nbsp;<A HREF=\"/servlet/admin?resources.html\">Resources</A><BR>");
			output.print("</FONT></B></TD></TR>");
		}

		output.print("</TABLE></CENTER></body></html>");
	}




	// java script to validate integer numbers
	private static void ValidNumScript(JSOutputStream output)
		throws IOException {
		// Emits the JavaScript function isValidNum. It returns false for a null or empty string
		// and for any string holding a character other than the ten digits, so a minus sign or a
		// decimal point fails. Otherwise the string is compared to the bounds with >= and <=,
		// which JavaScript performs numerically. So 50 passes for 10 to 200, 5a fails the digit
		// scan, and 300 fails the range test.
		output.println("function isValidNum (InString, RangeMin, RangeMax)  {");
		output.println("\tif ((InString == null) || (InString == \"\")) ");
		output.println("\t\treturn (false); ");
		output.println("\tRefString=\"1234567890\";");
		output.println("\tfor (Count=0; Count < InString.length; Count++)  {");
		output.println("\t\tTempChar= InString.substring (Count, Count+1);");
		output.println("\t\tif (RefString.indexOf (TempChar, 0)==-1)  ");
		output.println("\t\t\treturn (false);");
		output.println("\t}");
		output.println("\tif((InString>=RangeMin) && (InString<=RangeMax))");
		output.println("\t\treturn (true);");
		output.println("\telse");
		output.println("\t\treturn (false);");
		output.println("}");
	}




	// Return help page.
	private static void ReturnHelp(Response response, JSOutputStream output,
								   ServerHostInfo info) throws IOException {
		// Sections are conditional. Register, Logging and Advanced text appears only for root. SSI
		// text appears only when an SSI suffix alias exists. IIS text appears only for the IIS
		// server type.
		response.setContentType("text/html");


		// An empty action still opens a form through StandardHeader, but this page writes no
		// submit button.
		output.print(StandardHeader("", "ServletExec Admin Help", null));
		output.print("The ServletExec Administration user interface gives you full control ");
		output.print("over the operation of ServletExec. ServletExec Admin features are accessed ");
		output.print("via the links at left. Each feature page contains Quick Help instructions. ");
		output.print("Brief descriptions of the ServletExec Admin features are provided below.");

		output.print("<P><HR><H2>ServletExec</H2>");
		output.print("<H3>Help</H3>Returns this page.");
		if (rootuser) {
			output.print("<H3>Register</H3>");
			output.print("Allows you to enter your serial number to register your copy of ServletExec ");
			output.print("(until you register, ServletExec operates in time-limited demo mode). Also ");
			output.print("allows you to set or change the admin username and password.");
			output.print("<P>Only the ServletExec admin user has access to this page. Admin users for ");
			output.print("individual virtual servers cannot access this page.");
		}
		output.print("<H3>About</H3>");
		output.print("Displays the current version of ServletExec.");
		output.print(" Also contains information for signing up for the ServletExec");
		output.print(" mailing list (our technical support forum).");
		output.print("<H3>View&nbsp;Logs</H3>");
		output.print("Allows you to view the log files which are generated by ServletExec.");

		output.print("<P><HR><H2>Servlets</H2>");
		output.print("<H3>Configure</H3>");
		output.print("Allows you to specify the names by which servlets are invoked; to define ");
		output.print("the code base from which remote servlets are loaded; to specify servlet ");
		output.print("initialization arguments; and to control the loading and unloading of individual ");
		output.print("servlets.");
		output.print("<H3>Aliases</H3>");
		output.print("Allows you to define prefix and suffix aliases for servlet names (servlets ");
		output.print("can then be invoked using these aliases instead of the servlet name). Allows ");
		output.print("you to define servlet chains that can be invoked using servlet aliases.");
		output.print("<H3>Filters</H3>");
		output.print("Allows you to associate servlets with MIME types. All HTTP responses ");
		output.print("with a specified MIME type are processed (filtered) by the specified servlet ");
		output.print("before being sent to the client.");
		if (rootuser) {
			output.print("<H3>Logging</H3>");
			output.print("Allows you to enable or disable servlet logging; to set the internal ");
			output.print("log buffer size; and set the log file rollover size.");
		}

		if (ServletExec.getSSISuffixAlias(info) != null) {
			output.print("<P><HR><H2>Server-Side&nbsp;Includes (SSI)</H2>");
			output.print("<H3>Counters</H3>");
			output.print("Allows you to view, reset (to 0), and delete counters created by the ");
			output.print("<TT>#counter</TT> SSI command.");
			// Root help mentions setting the cache size, which virtual-server admins are not told
			// about.
			if (rootuser) {
				output.print("<H3>File&nbsp;Cache</H3>");
				output.print("Allows you to enable or disable caching of SSI pages; to set the size ");
				output.print("of the SSI file cache; and flush the SSI file cache.");
			} else {
				output.print("<H3>File&nbsp;Cache</H3>");
				output.print("Allows you to enable or disable caching of SSI pages; and flush the SSI file cache.");
			}
		}

		if (rootuser) {
			output.print("<P><HR><H2>Advanced</H2>");
			output.print("Only the ServletExec admin user has access to Advanced features. Admin users for ");
			output.print("individual virtual servers cannot access these features.");
			output.print("<H3>Virtual&nbsp;Servers</H3>");
			output.print("Allows you to configure virtual servers for multi-hosting applications.");
			output.print("<H3>Security</H3>");
			output.print("Allows you to define privileges and restrictions for local servlets ");
			output.print("(remote servlets are always untrusted and have limited privileges).");
			if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
				output.print("<H3>Classpath</H3>");
				output.print("Allows you to add directories to the Java VM classpath.");
			} else {
				output.print("<H3>VM&nbsp;Settings</H3>");
				// For NSWAI, APACHE and OOP the text says settings can only be viewed. That
				// matches ReturnVMSettings, which returns before any editable field for those
				// server types.
				if (ServletExec.context.getServerType() != SEServletContext.NSWAI &&
					ServletExec.context.getServerType() != SEServletContext.APACHE &&
					ServletExec.context.getServerType() != SEServletContext.OOP)
					output.print("Allows you to modify the default Java VM settings.");
				else
					output.print("Allows you to view the current Java VM settings.");
			}
			output.print("<H3>Session&nbsp;Tracking</H3>");
			output.print("Allows you to configure the Session Tracking feature.");
			if (ServletExec.context.getServerType() == SEServletContext.NSWAI) {
				output.print("<H3>Shutdown</H3>");
				output.print("Allows you to shutdown the ServletExec WAI application.");
			} else if (ServletExec.context.getServerType() == SEServletContext.APACHE) {
				output.print("<H3>Shutdown</H3>");
				output.print("Allows you to shutdown the ServletExec Apache application.");
			} else if (ServletExec.context.getServerType() == SEServletContext.OOP) {
				output.print("<H3>Shutdown</H3>");
				output.print("Allows you to shutdown the ServletExec application.");
			}
		}

		if (ServletExec.context.getServerType() == SEServletContext.IIS) {
			output.print("<P><HR><H2>IIS&nbsp;Security</H2>");
			output.print("<H3>Groups</H3>");
			output.print("Allows you to assign Windows NT Users to a ServletExec Group.");
			output.print("<H3>Resources</H3>");
			output.print("Allows you to restrict access to servlets or servlet URLs to ");
			output.print("specific ServletExec Groups and/or Windows NT Users.");
		}

		output.print(StandardFooter);
	}


  // keep track of whether the user requesting the admin function
  // is a root user or not

  // ReturnRegister ---------------------------------------------------------
  private static void
  ReturnRegister(Response res,
                 JSOutputStream out,
                 boolean passwordMatch,
                 boolean serialValid,
                 String serial) throws IOException
  {
    // Posts to SetRegister. passwordMatch and serialValid add red error rows only when false. A
    // non-null serial refills the serial input after a failed registration.
    res.setContentType("text/html");
    out.print(StandardHeader("/servlet/admin?SetRegister", "Register ServletExec", null)); // HTML Header

    out.print("<CENTER>");
    out.print("<P><TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>");

    // mode 2: registered
    if (ServletExec.mode == 2) {
      // Mode 2 shows the stored serial as plain text and writes no Register button. The SE server
      // type shows a fixed label instead of the stored value.
      String serialNum = ServletExec.serial;

      // SE: the debugger
      if (ServletExec.context.getServerType() == SEServletContext.SE)
        serialNum = "-- ServletExec Debugger --";

      out.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Serial Number:</b></TD>");
      out.print("<TD>" + serialNum + "</TD></TR>");
      out.print("<TR><TD ALIGN=RIGHT><b>Mode:</b></TD><TD>Registered</TD></TR>");
      out.print("</TABLE>");
    }
    else {
      // In modes 0 and 1 the serial input and Register button appear. A refilled serial passes
      // through encodeAttribute, so quotes and angle brackets are written as entities and the
      // value stays inside its attribute.
      if (!serialValid) {
        out.print("<TR><TD COLSPAN=2 ALIGN=CENTER><FONT COLOR=#FF0000><B>");
        out.print("INVALID SERIAL NUMBER -- PLEASE TRY AGAIN");
        out.print("</B></FONT></TD></TR>");
      }
      out.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Serial Number:</b></TD>");
      if (serial == null)
        out.print("<TD><input type=text size=33 name=\"serial\"></TD></TR>");
      else
        out.print("<TD><input type=text size=33 name=\"serial\" value=\"" + encodeAttribute(serial) + "\"></TD></TR>");
      out.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Mode:</b></TD>");
      // mode 0: demo
      if (ServletExec.mode == 0) {
        // Mode 0 is labelled Demo; any other mode that is not 2 is labelled Lite and gets the list
        // of unsupported features.
        out.print("<TD>Demo</TD></TR>");
        out.print("</TABLE>");
        out.print("<FONT COLOR=#FF0000>");
        out.print("In Demo mode, ServletExec is fully functional for 100 requests.");
        out.print("<BR>After processing 100 requests, ServletExec changes to Lite mode.");
        out.print("</FONT>");
      }
      else {
        out.print("<TD>Lite</TD></TR></TABLE>");
        out.print("<TABLE BORDER=0><TR><TD>");
        out.print("<FONT COLOR=#FF0000>");
        out.print("In Lite mode, ServletExec does not support:");
        out.print("<UL><LI>Servlet Aliases");
        out.print("<LI>Servlet Chains");
        out.print("<LI>Servlet Filters");
        out.print("<LI>Remote Servlets");
        out.print("<LI>Server-Side Includes (SSI)");
        out.print("<LI>Multiple Virtual Servers");
        out.print("<LI>Session Tracking");
        out.print("<LI>TemplateServlet");
        out.print("<LI>UploadServlet");

        if (ServletExec.context.getServerType() == SEServletContext.IIS)
          out.print("<LI>IIS Security");

        out.print("</UL></FONT></TD></TR></TABLE>");
      }
      out.print("<p><input type=\"Submit\" name=\"Register\" value=\"Register\">");
    }
    out.print("<P><HR NOSHADE>");

    // In Demo and Lite modes the admin credential fields are still drawn below with a red note.
    // SetRegister stores them only in mode 2.
    if (ServletExec.mode == 0) {
      out.print("<P><FONT COLOR=#FF0000>");
      if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == SEServletContext.IIS)
        out.print("In Demo mode, ServletExec does not support admin username.");
      else
        out.print("In Demo mode, ServletExec does not support admin username/password.");
      out.print("</FONT>");
    }
    // mode 1: lite
    else if (ServletExec.mode == 1) {
      out.print("<P><FONT COLOR=#FF0000>");
      if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == SEServletContext.IIS)
        out.print("In Lite mode, ServletExec does not support admin username.");
      else
        out.print("In Lite mode, ServletExec does not support admin username/password.");
      out.print("</FONT>");
    }
    out.print("<P><TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>");
    if (!passwordMatch) {
      out.print("<TR><TD COLSPAN=2 ALIGN=CENTER><FONT COLOR=#FF0000><B>");
      out.print("PASSWORDS DID NOT MATCH -- PLEASE TRY AGAIN");
      out.print("</B></FONT></TD></TR>");
    }
    // Under the SE server type the stored admin credentials are not echoed into the form.
    String uname = ServletExec.username;
    String passw = ServletExec.password;

    if (ServletExec.context.getServerType() == SEServletContext.SE) {
      uname = "";
      passw = "";
    }

    out.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Admin Username:</b></TD>");
    out.print("<TD><input type=text size=15 name=\"rootusername\" value=\"" + encodeAttribute(uname) + "\"></TD></TR>");

    // The password and confirm inputs are left out on the IIS server type under Windows NT, where
    // allowAdminRequest ignores the password. SetRegister then keeps its empty default pairs for
    // both, so they compare equal and the password is stored empty.
    if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType() != SEServletContext.IIS) {
      out.print("<TR><TD ALIGN=RIGHT NOWRAP><b>Admin Password:</b></TD>");
      out.print("<TD><input type=password size=15 name=\"rootpassword\" value=\"" + encodeAttribute(passw) + "\"></TD></TR>");
      out.print("<TR><TD ALIGN=RIGHT NOWRAP>Confirm Password:</TD>");
      out.print("<TD><input type=password size=15 name=\"confirmpassword\" value=\"" + encodeAttribute(passw) + "\"></TD></TR>");
    }
    out.print("<TR><TD ALIGN=RIGHT NOWRAP><b>Allowed IPs:</b></TD>");
    // EncodeAllow turns the stored int array back into the comma-separated text that DecodeAllow
    // parses when the form is submitted.
    out.print("<TD><input type=text size=15 name=\"allow\" value=\"" + ServletExec.EncodeAllow(ServletExec.allow) + "\"></TD></TR>");

    out.print("</TABLE>");
    out.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");

    out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

    out.print("<H3>Quick Help:</H3>");
    out.print("<UL>");
    if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == SEServletContext.IIS)
      out.print("<LI>the admin <U>username</U> must match a Windows NT username");
    out.print("<LI>the <U>Allowed IPs</U> are comma-separated IP addresses which can contain '*' characters</UL>");
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }

  // SetRegister --------------------------------------------------------------
  private static void
  SetRegister(Response res, JSOutputStream out, String postArgs) throws IOException
  {
    // One form carries two submit buttons. A field named Register marks a registration attempt;
    // without it the post is treated as a Submit of admin credentials.
    boolean regcommand = false;
    boolean passwordMatch = false;
    boolean serialValid = false;

    // rootpassword and confirmpassword start as empty pairs, so the equality test below works when
    // the form had no password inputs. rootusername, serial and allow stay null unless posted.
    NVPair rootusername = null;
    NVPair rootpassword = new NVPair("", "");
    NVPair confirmpassword = new NVPair("", "");
    NVPair serial = null;
    NVPair allow = null;

    // for Debug mode, jump straight to the return
    if (ServletExec.context.getServerType() == SEServletContext.SE) {
      // The SE server type never changes registration or credentials; the form is simply redrawn
      // with no error rows.
      ReturnRegister(res, out, true, true, null);
      return;
    }

    // check to make sure this user is root
    if (!rootuser)
    {
      // Only root may register or change admin credentials, although service routes any
      // authenticated user here.
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print("ServletExec Admin Authorization Failed. (not admin user)");
      return;
    }

    // With no body, neither branch below runs and the form is redrawn with both flags false, so
    // both error rows appear when mode is not 2.
    if (postArgs != null)
    {
      Decoder dec = new Decoder(postArgs);
      NVPair temp;

      // grab the following NVPair from the dec string
      while ((temp = dec.getNVPair()) != null) {
        // A name posted twice keeps its last value, and unknown names such as Submit are ignored.
        if (temp.name.equals("serial"))
          serial = temp;
        else if (temp.name.equals("Register"))
          regcommand = true;
        else if (temp.name.equals("rootusername"))
          rootusername = temp;
        else if (temp.name.equals("rootpassword"))
          rootpassword = temp;
        else if (temp.name.equals("confirmpassword"))
          confirmpassword = temp;
        else if (temp.name.equals("allow"))
          allow = temp;
      }

      // Register was clicked, verify and register the serial
      if (regcommand) {
        // passwordMatch is forced true, so a registration attempt never shows the password error
        // row.
        passwordMatch = true;
        StringBuffer b1 = new StringBuffer();
        StringBuffer b2 = new StringBuffer();
        StringBuffer b3 = new StringBuffer();
        StringBuffer plat = new StringBuffer();

        // The serial must be exactly 32 characters long, decode through serialgen, and report the
        // platform UNIX ignoring case. Then mode becomes 2, the serial is kept and everything is
        // persisted with WriteServerPrefs. On any failure serialValid stays false and the typed
        // serial is echoed back.
        if (serial.value.length() == 32 && ServletExec.serialgen.decode(serial.value, b1, b2, b3, plat)
            && plat.toString().equalsIgnoreCase("UNIX")) {
          ServletExec.mode = 2;
          ServletExec.serial = serial.value;
          serialValid = true;
          ServletExec.WriteServerPrefs();
        }
      }
      // Submit was clicked, check admin parms
      else {
        // In modes other than 2 nothing is stored, and passwordMatch is set true so the form
        // redraws without an error. In mode 2 the username, password and allow list are written
        // only when the two password fields are equal.
        serialValid = true;
        if (ServletExec.mode != 2)
          passwordMatch = true;
        else if (rootpassword.value.equals(confirmpassword.value)) {
          passwordMatch = true;

          ServletExec.username = rootusername.value;
          ServletExec.password = rootpassword.value;
          // An empty allow field stores null. allowIP then skips the list and accepts only
          // loopback and the local host's own address for root.
          if (allow.value == null || allow.value.length() == 0)
            ServletExec.allow = null;
          else
            ServletExec.allow = ServletExec.DecodeAllow(allow.value);
          ServletExec.WriteServerPrefs();
        }
      }
    }
    // pass the serial back to refill the form in the return step
    if (regcommand)
      ReturnRegister(res, out, passwordMatch, serialValid, serial.value);
    else
      ReturnRegister(res, out, passwordMatch, serialValid, null);
  }

  // ReturnAbout ------------------------------------------------------------
  private static void ReturnAbout(Response res, JSOutputStream out) throws IOException
  {
    // Static page with version, contact and credits text. The SE server type changes only the
    // title.
    res.setContentType("text/html");

    if (ServletExec.context.getServerType() == SEServletContext.SE)
      out.print(StandardHeader("", "ServletExec Debugger 2.2", null));
    else
      out.print(StandardHeader("", "ServletExec 2.2", null));
    out.print("<P>Copyright &copy; 1997-1999 Sample Software Inc. All rights reserved.<BR>");
    out.print("<A HREF=\"http://www.vendor.example/\"><TT>http://www.vendor.example/</TT></A>");

    out.print("<P><H3>ServletExec Mailing List</H3>");

    out.print("<P>The ServletExec mailing list is a discussion forum for servlet developers. ");
    out.print("It's also where we provide technical support for ServletExec.</P>");
    out.print("<P>To sign up for the ServletExec mailing list, send email to:</P>");
    out.print("<UL><A HREF=\"mailto:list-requests@vendor.example\"><TT>list-requests@vendor.example</TT></A></UL>");
    out.print("<P>and include the following text in the message body:</P>");
    out.print("<UL><TT>subscribe servletexec</TT></UL>");
    out.print("<P>To unsubscribe from the ServletExec mailing list, include the following text in the message body:</P>");
    out.print("<UL><TT>unsubscribe servletexec</TT></UL>");

    out.print("<H3>Credits</H3>");
    out.print("ServletExec was developed by: ");
    out.print("<UL>Alex Morgan<BR>");
    out.print("Jamie Morgan<BR>");
    out.print("Chris Taylor<BR>");
    out.print("Dana Reed</UL>");

    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }

  // ReturnViewLogs ------------------------------------------------------
  private static void
  ReturnViewLogs(Response res, JSOutputStream out, ServerHostInfo info) throws IOException
  {
    // First view of the log page: the selection form with default values, then the closing markup.
    // No log file is read.
    DisplayViewLogsForm(res, out, info, DEFAULT_ENTRIES, DEFAULT_VIEWLOG);
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }

  // DisplayViewLogsForm -------------------------------------------------
  private static void
  DisplayViewLogsForm(Response res, JSOutputStream out, ServerHostInfo info, int entries, String viewLog) throws IOException
  {
    // Posts to ViewLogEntries. The drop-down lists only log files that exist on disk when the page
    // is built, and its option labels are the names ViewLogEntries maps back to paths.
    res.setContentType("text/html");
    out.print(StandardHeader("/servlet/admin?ViewLogEntries", "View Logs", info.serverHost));

    out.print("<TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>");
    out.print("<TR>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\"><B>Log File:</B></TD>");
    out.print("<td><select name=\"logfile\">");

    // List the entire Servlet-log's.
    boolean servletLogExists = false;
    // The servlet log path comes from this virtual server's logger. The option is always labelled
    // Servlet.log, whatever the file at that path is called.
    File f = new File(info.logger.slogName);
    if (f.exists()) {
      servletLogExists = true;
      if (viewLog.equals("Servlet.log"))
        out.print("<option selected>Servlet.log");
      else
        out.print("<option>Servlet.log");
    }
    // Rolled logs are probed from suffix 1 upward, and the scan stops at the first missing number.
    // With .1 and .2 present and .3 absent, two rolled options are listed, and a .4 would not be
    // offered.
    for (int x = 1;; x++) {
      f = new File(info.logger.slogName + "." + x);
      if (!f.exists())
        break;
      if (viewLog.equals("Servlet.log." + x))
        out.print("<option selected>Servlet.log." + x);
      else
        out.print("<option>Servlet.log." + x);
    }

    // List the entire ServletExec-log's.
    if (ServletExec.seLogPath != null) {
      // ServletExec logs are listed only when seLogPath is set. The file name is appended to
      // seLogPath with no separator in between, so that path has to end with one.
      f = new File(ServletExec.seLogPath + "ServletExec" + ".log");
      if (f.exists()) {
        if (viewLog.equals("ServletExec.log"))
          out.print("<option selected>ServletExec.log");
        else
          out.print("<option>ServletExec.log");
      }
      for (int x = 1;; x++) {
        f = new File(ServletExec.seLogPath + "ServletExec" + ".log." + x);
        if (!f.exists())
          break;
        if (viewLog.equals("ServletExec.log." + x))
          out.print("<option selected>ServletExec.log." + x);
        else
          out.print("<option>ServletExec.log." + x);
      }
    }
    // Only root users get access to the "Native" log.
    if (rootuser) {
      // The Native log is offered only to root. ViewLogEntries applies the same rule separately,
      // because a client can post any name regardless of the options shown.
      f = new File(ServletExec.seLogPath + "ServletExec" + "Native.log");
      if (f.exists()) {
        if (viewLog.equals("ServletExecNative.log"))
          out.print("<option selected>ServletExecNative.log");
        else
          out.print("<option>ServletExecNative.log");
      }
    }
    out.print("</select>");
    out.print("</tr>");
    out.print("<tr>");
    out.print("<td align=right><B>Display Last:</B></td>");
    // The entry count is echoed back, so a redisplay keeps the value the user last asked for.
    out.print("<td><input type=text size=8 name=\"entries\" value=\"" + entries + "\"> <B>Entries</B></td>");
    out.print("</tr>");
    out.print("<tr><td colspan=2 align=center>");
    out.print("<input type=\"Submit\" value=\"View Log File\"> <INPUT TYPE=\"reset\">");
    out.print("</td></tr>");

    // The flush button appears only when the servlet log exists. ViewLogEntries sees its field
    // name in the post, flushes the buffer and skips the display on that request.
    if (servletLogExists) {
      out.print("<tr><td colspan=2 align=center>");
      out.print("<input type=\"Submit\" name=\"Flush Log Buffer\" value=\"Flush Log Buffer\">");
      out.print("</td></tr>");
      out.print("<tr><td colspan=2 align=center>");
      out.print("<B>NOTE:</B>  the Servlet.log file may have entries cached in memory so you<br>should flush the log buffer before viewing this log file.");
      out.print("</td></tr>");
    }
    out.print("</table>");
  }

  /**
   * Escapes the five characters that can end or change a quoted HTML attribute value. For example,
   * a"b<c becomes a&quot;b&lt;c. A null input gives an empty string, so callers can pass unset
   * settings straight in.
   */
  static String encodeAttribute(String s) {
    if (s == null)
      return "";
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      switch (c) {
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '&': b.append("&amp;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c); break;
      }
    }
    return b.toString();
  }

  /**
   * Escapes markup characters for element text and turns each space into &nbsp;, so runs of spaces
   * in log lines keep their width. Any character above 0xFF becomes a question mark. Unlike
   * encodeAttribute it needs a non-null string and leaves quotes as they are.
   */
  private static String encodeHTML(String s) {
    StringBuffer b = new StringBuffer(s.length());

    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);

      switch (c) {
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '&': b.append("&amp;"); break;
        case ' ': b.append("&nbsp;"); break;
        default:
          if (c > 0x00ff)
            b.append("?");
          else
            b.append(c);
          break;
      }
    }

    return b.toString();
  }

  // ViewLogEntries ------------------------------------------------------
  private static void
  ViewLogEntries(Response res, JSOutputStream out, String postArgs, ServerHostInfo info) throws IOException
  {
    NVPair nvp;
    String logfile = null;
    // -1 stands for a count that was not posted. Any value that is not positive, including this
    // default, is replaced by DEFAULT_ENTRIES after parsing; a non-numeric value is replaced at
    // once in the catch.
    int entries = -1;
    boolean flush = false;

    if (postArgs != null)
    {
      Decoder dec = new Decoder(postArgs);
      while ((nvp = dec.getNVPair()) != null) {
        if (nvp.name.equalsIgnoreCase("logfile"))
          logfile = nvp.value;
        else if (nvp.name.equalsIgnoreCase("entries")) {
          try {
            entries = Integer.parseInt(nvp.value);
          }
          catch (NumberFormatException e) {
            entries = DEFAULT_ENTRIES;
          }
        }
        else if (nvp.name.equalsIgnoreCase("Flush Log Buffer")) {
          // The flush runs while the body is parsed, before anything is written. It sets flush so
          // the chosen file is not displayed on this request.
          info.logger.FlushBuffer();
          flush = true;
        }
      }
    }
    if (entries <= 0)
      entries = DEFAULT_ENTRIES;

    // redisplay the form
    if (logfile == null)
      DisplayViewLogsForm(res, out, info, entries, DEFAULT_VIEWLOG);
    else
      DisplayViewLogsForm(res, out, info, entries, logfile);

    // File content is shown only when a log was chosen and the request was not a flush.
    if (logfile != null && !flush) {
      // now display the specified logfile

      // NOTE: a user who is not root may view only the logs that
      // the form offers him, the servlet logs and ServletExec.log

      out.print("<HR NOSHADE>");
      // Declared outside the try so the finally block can close the reader even when opening or
      // reading fails.
      FileReader fr = null;
      try {
        boolean selog = false;

        // only plain log file names, no paths
        if (logfile.indexOf("..") >= 0 || logfile.indexOf('/') >= 0 || logfile.indexOf('\\') >= 0)
          throw new IOException("invalid log file name");
        // After the name checks above, a non-root user may open only names starting with
        // Servlet.log or ServletExec.log. Each rejection is thrown as an IOException and reported
        // through the catch below, like any read failure.
        if (!rootuser && !logfile.startsWith("Servlet.log") && !logfile.startsWith("ServletExec.log"))
          throw new IOException("not admin user");

        // A Servlet.log name maps onto the logger's own path: whatever follows those 11 characters
        // is appended, so Servlet.log.3 opens slogName plus .3. Every other name is opened
        // directly under seLogPath.
        if (logfile.startsWith("Servlet.log")) {
          // is it the base SERVLET.LOG?
          if (logfile.length() > 11)
            fr = new FileReader(info.logger.slogName + logfile.substring(11));
          else
            fr = new FileReader(info.logger.slogName);
        }
        else {
          if (logfile.startsWith("ServletExec.log"))
            selog = true;
          fr = new FileReader(ServletExec.seLogPath + logfile);
        }
        BufferedReader br = new BufferedReader(fr);
        String line;

        // fill vector with entries to display
        Vector lines = new Vector();
        // Visibility is decided per entry, not per line. A line starting with '[' begins an entry
        // and sets dspEntry; the lines after it that do not start with '[' inherit that value, so
        // multi-line entries are kept or skipped whole.
        boolean dspEntry  = false;
        while ((line = br.readLine()) != null) {
          if (line.length() != 0 && line.charAt(0) == '[')  {
            // For a non-root user reading a ServletExec log, an entry whose character at index 31
            // is '(' is hidden unless it contains this virtual server's name in parentheses
            // somewhere after the first character. Entries without '(' at that index stay visible.
            if (selog && !rootuser
                && line.length() > 31
                && line.charAt(31) == '('
                && line.indexOf("(" + info.serverHost + ")") <= 0) {
              dspEntry = false;
            }
            else  {
              dspEntry = true;
            }
          }
          if (dspEntry)
          {
            if (lines.size() == entries)
              lines.removeElementAt(0);
            lines.addElement(line);
          }
        }
        // render the lines from the vector
        out.print("<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=4 CELLPADDING=2>");
        out.print("<tr>");
        out.print("<td>");
        // Both the posted log name and the file's lines go through encodeHTML before being written
        // into the page.
        out.print("<B>Displaying the last " + entries + " entries of " + encodeHTML(logfile) + ".</B>");
        out.print("</td>");
        out.print("</tr>");
        for (int i = 0; i < lines.size(); ++i) {
          out.print("<tr><td>");
          out.print(encodeHTML((String)lines.elementAt(i)));
          out.print("</td></tr>");
        }
        out.print("</table>");
      }
      catch (Exception e) {
        // Any failure, including the name checks above, is reported on the page with the exception
        // text and also printed to standard output.
        out.print("<B>The last " + entries + " entries of " + encodeHTML(logfile) + " could not be displayed.</B><P>");
        out.print("The following exception was caught: " + encodeHTML(String.valueOf(e)));
        System.out.println("ServletExec: exception occurred in ViewLogEvents - " + e);
        e.printStackTrace();
      }
      finally {
        // Closing the FileReader releases the file; the BufferedReader wrapped around it holds no
        // file handle of its own.
        if (fr != null)
          fr.close();
      }
    }
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }

  // ReturnShutdown ---------------------------------------------------
  private static void ReturnShutdown(Response res, JSOutputStream out, ServerHostInfo info) throws IOException
  {
    // check to make sure this user is root
    if (!rootuser) {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print("ServletExec Admin Authorization Failed. (not admin user)");
      return;
    }
    // Renders only a confirmation form that posts to the Shutdown command; the title follows the
    // server type.
    res.setContentType("text/html");

    if (ServletExec.context.getServerType() == SEServletContext.NSWAI)
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec WAI Application", info.serverHost));
    else if (ServletExec.context.getServerType() == SEServletContext.APACHE)
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec Apache Application", info.serverHost));
    else if (ServletExec.context.getServerType() == SEServletContext.SE)
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec Debugger", info.serverHost));
    else
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec Application", info.serverHost));

    out.print("<CENTER>");
    out.print("<p><input type=\"Submit\" name=\"Shutdown\" value=\"Shutdown\">");
    out.print("</CENTER>");
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }


  
  /**
   * Shuts ServletExec down and writes a confirmation page. Server types NSWAI, APACHE and SE each get their
   * own wording, and every other type gets the generic text.
   */
  private static void Shutdown(Response response, JSOutputStream output, String arg_string, ServerHostInfo hostinfo)
  throws IOException {

  // The root check comes before ServletExec.Shutdown, so a virtual-server admin is refused before
  // the engine is touched.
  if (!rootuser) {
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
    output.print("ServletExec Admin Authorization Failed. (not admin user)");
    return;
  }

  // The engine is shut down first; the confirmation page is written afterwards through the same
  // response.
  ServletExec.Shutdown();
  response.setContentType("text/html");

  if (ServletExec.context.getServerType() == SEServletContext.NSWAI) {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec WAI Application",hostinfo.serverHost));
	output.print("<CENTER><p>The ServletExec WAI application has been shutdown.</CENTER>");
  }
  else if (ServletExec.context.getServerType() == SEServletContext.APACHE) {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec Apache Application",hostinfo.serverHost));
    output.print("<CENTER><p>The ServletExec Apache application has been shutdown.</CENTER>");
  }
  else if (ServletExec.context.getServerType() == SEServletContext.SE) {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec Debugger",hostinfo.serverHost));
    output.print("<CENTER><p>The ServletExec Debugger has been shutdown.</CENTER>");
  }
  else {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec Application",hostinfo.serverHost));
    output.print("<CENTER><p>The ServletExec application has been shutdown.</CENTER>");
  }

  output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
}

private static void ReturnVMSettings(Response response, JSOutputStream output)
throws IOException {

  // Only root sees VM settings or the classpath; everyone else gets a 401 with the standard
  // refusal text.
  if (!rootuser) {
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
    output.print("ServletExec Admin Authorization Failed. (not admin user)");
    return;
  }

  response.setContentType("text/html");

  // On Mac OS, except under SE, the page is titled Java Classpath and posts to SetClasspath;
  // service routes both form actions to SetVMSettings.
  if (ServletExec.OS.equalsIgnoreCase("Mac OS") && ServletExec.context.getServerType() != SEServletContext.SE) {
    output.print(StandardHeader("/servlet/admin?SetClasspath","Java Classpath",null));
  }
  else {
    output.print(StandardHeader("/servlet/admin?SetVMSettings","VM Settings",null));
  }

  output.print("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\"><TR>");

  // ---------------------------------------------------------------------
  // show Java VM and host information
  String jtmp = System.getProperty("java.vm.name");
  // java.vm.name may be absent, in which case only the version and vendor are shown.
  String java_stuff = null;
  if (jtmp == null) {
    java_stuff = System.getProperty("java.version") + " from " + System.getProperty("java.vendor");
  }
  else {
    java_stuff = jtmp + " " + System.getProperty("java.version") + " from " + System.getProperty("java.vendor");
  }
  output.print("<TD Align=right nowrap><b> Java VM:</b></td>" + "<td colspan=2>" + java_stuff + " </td></tr><tr>");
  jtmp = System.getProperty("java.vm.info");
  if (jtmp != null) {
    output.print("<TD Align=right nowrap><b> VM Info:</b></td>" + "<td colspan=2>" + jtmp + " </td></tr><tr>");
  }

  output.print("<TD Align=right nowrap><b> JITC:</b></td>");
  jtmp = System.getProperty("java.compiler");
  // An empty java.compiler property is shown as none, the same as an absent one.
  if (jtmp != null && jtmp.length() > 0) {
    output.print("<td colspan=2>" + jtmp);
  }
  else {
    output.print("<td colspan=2>none");
  }
  output.print(" </td></tr><tr>");

  output.print("<TD Align=right nowrap><b> Host:</b></td>" +
                   "<td colspan=2>" + System.getProperty("os.name") + " " + System.getProperty("os.version") +
                   " on " + System.getProperty("os.arch") + " </td></tr>");
  // ---------------------------------------------------------------------

  if ((ServletExec.context.getServerType() == SEServletContext.NSWAI) ||
  	  (ServletExec.context.getServerType() == SEServletContext.APACHE) ||
  	  (ServletExec.context.getServerType() == SEServletContext.OOP)) {

      // Server types NSWAI, APACHE and OOP get a read-only page and return early. The closing string also
      // ends the table opened above, so the classpath form below is never written for them.
      output.print("<P><HR NOSHADE>");
      output.print("<EM><B>To modify the VM Settings or Classpath for ServletExec you must edit the script which was used to start ServletExec.</B></EM><p>");
      output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      return;

  }
  else if (ServletExec.context.getServerType() == SEServletContext.SE) {
     // Under SE the classpath is read from the running VM's java.class.path and split on
     // path.separator, with one entry per line. Nothing on the page is editable.
     StringBuffer cp = new StringBuffer();
      StringTokenizer cp_st = new StringTokenizer(
                                               System.getProperty("java.class.path"),
                                               System.getProperty("path.separator"));

   	  while (cp_st.hasMoreTokens()) {
   		cp.append(cp_st.nextToken() + "<br>");
	  }

    output.print(
        "<TR><TD colspan=2 align=left><hr><p><b><u>ServletExec Debugger Environment</u></b></td></tr>");

    output.print(
    	"<TR><TD colspan=2 align=left><br>Setting the Java Virtual Machine parameters is not available within the ServletExec Debugger." +
    	"Here are some of the settings as defined by the current IDE working environment.  </td><td></td></tr><tr></tr>");

    output.print(
        "<TR><TD Align=right nowrap><b> Project Directory:</b></td>" +
            "<td>" + System.getProperty("user.dir") +
            "</td><td></td></tr>");

    output.print(
        "<TR><TD Align=right nowrap><b> Classpath:</b></td>" +
            "<td>" + cp +
            "</td><td></td></tr>");
  }

  output.print("</table></center>");

  if (!(ServletExec.context.getServerType() == SEServletContext.SE)) {

    output.print("<P><HR NOSHADE>");
    output.print("<EM><B>Changes on this page take affect only after a server restart.</B></EM><p>");

  }

  // The tuning form appears only outside Mac OS and SE. Fields inside it are filtered further by
  // VM and Java version, and SetVMSettings changes only settings whose fields are posted, so
  // hidden options keep their stored values.
  if (!ServletExec.OS.equalsIgnoreCase("Mac OS") && !(ServletExec.context.getServerType() == SEServletContext.SE)) {

    // we don't support these features on MacOS or Debugger

    output.print("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\"><TR>");

    // not offered for the Microsoft VM
    if (!(ServletExec.javaVM == ServletExec.MICROSOFT)) {

      // stack sizes are only offered on a 1.1 VM
      if (System.getProperty("java.version").startsWith("1.1")) {

        output.print("<TD ALIGN=RIGHT NOWRAP><B>Native Stack Size:</B></td>");
        output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"nativeStackSize\" VALUE=\"" + ServletExec.nativeStackSize + "\" SIZE=10> K Bytes</TD>");
        output.print("</tr><tr>");

        output.print("<TD ALIGN=RIGHT NOWRAP><B>Java Stack Size:</B></td>");
        output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"javaStackSize\" VALUE=\"" + ServletExec.javaStackSize + "\" SIZE=10> K Bytes</TD>");
        output.print("</tr><tr>");

      }

      // Heap sizes are offered on every VM except ServletExec.MICROSOFT, in kilobytes like the
      // stack sizes.
      output.print("<TD ALIGN=RIGHT NOWRAP><B>Minimum Heap Size:</B></td>");
      output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"minHeapSize\" VALUE=\"" + ServletExec.minHeapSize + "\" SIZE=10> K Bytes</TD>");
      output.print("</tr><tr>");

      output.print("<TD ALIGN=RIGHT NOWRAP><B>Maximum Heap Size:</B></td>");
      output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"maxHeapSize\" VALUE=\"" + ServletExec.maxHeapSize + "\" SIZE=10> K Bytes</TD>");
      output.print("</tr><tr>");

      // want verbose GC messages?
      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Verbose GC:</B></TD>");
      if (ServletExec.enableVerboseGC) {
        output.print("<td><input type=radio name=\"enableVerboseGC\" value=\"true\" checked>Enabled ");
        output.print("<input type=radio name=\"enableVerboseGC\" value=\"false\">Disabled</td>");
      }
      else {
        output.print("<td><input type=radio name=\"enableVerboseGC\" value=\"true\">Enabled ");
        output.print("<input type=radio name=\"enableVerboseGC\" value=\"false\" checked>Disabled</td>");
      }

      output.print("</tr><tr>");


      // want verbose VM messages?
      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Verbose:</B></TD>");
      if (ServletExec.verbose) {
        output.print("<td><input type=radio name=\"verbose\" value=\"true\" checked>Enabled ");
        output.print("<input type=radio name=\"verbose\" value=\"false\">Disabled</td>");
      }
      else {
        output.print("<td><input type=radio name=\"verbose\" value=\"true\">Enabled ");
        output.print("<input type=radio name=\"verbose\" value=\"false\" checked>Disabled</td>");
      }

      output.print("</tr><tr>");

      // want JITC on?
      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>JITC:</B></TD>");
      if (ServletExec.enableJITC) {
        output.print("<td><input type=radio name=\"enableJITC\" value=\"true\" checked>Enabled ");
        output.print("<input type=radio name=\"enableJITC\" value=\"false\">Disabled</td>");
      }
      else {
        output.print("<td><input type=radio name=\"enableJITC\" value=\"true\">Enabled ");
        output.print("<input type=radio name=\"enableJITC\" value=\"false\" checked>Disabled</td>");
      }

      output.print("</tr><tr>");

      // want class gc on?
      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Class GC:</B></TD>");
      if (ServletExec.enableClassGC) {
        output.print("<td><input type=radio name=\"enableClassGC\" value=\"true\" checked>Enabled ");
        output.print("<input type=radio name=\"enableClassGC\" value=\"false\">Disabled</td>");
      }
      else {
        output.print("<td><input type=radio name=\"enableClassGC\" value=\"true\">Enabled ");
        output.print("<input type=radio name=\"enableClassGC\" value=\"false\" checked>Disabled</td>");
      }

      if (System.getProperty("java.version").startsWith("1.1")) {

        output.print("</tr><tr>");

        output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Async GC:</B></TD>");
        // The radio values read the opposite way to their labels: Enabled posts
        // disableAsyncGC=false and Disabled posts true, matching the negative field name that
        // SetVMSettings stores directly.
        if (!ServletExec.disableAsyncGC) {
          output.print("<td><input type=radio name=\"disableAsyncGC\" value=\"false\" checked>Enabled ");
          output.print("<input type=radio name=\"disableAsyncGC\" value=\"true\">Disabled</td>");
        }
        else {
          output.print("<td><input type=radio name=\"disableAsyncGC\" value=\"false\">Enabled ");
          output.print("<input type=radio name=\"disableAsyncGC\" value=\"true\" checked>Disabled</td>");
        }

        output.print("</tr><tr>");

        // want to see the verify mode
        // VERIFY: possible values are "NONE", "REMOTE", or "ALL"
        output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Verify:</B></TD>");
        // Any verify value other than NONE or ALL is shown as Remote. SetVMSettings likewise
        // stores REMOTE for any posted value other than NONE or ALL.
        if (ServletExec.verify == ServletExec.NONE) {
          output.print("<td><input type=radio name=\"verify\" value=\"NONE\" checked>None ");
          output.print("<input type=radio name=\"verify\" value=\"REMOTE\">Remote");
          output.print("<input type=radio name=\"verify\" value=\"ALL\">All</td>");
        }
        else if (ServletExec.verify == ServletExec.ALL) {
          output.print("<td><input type=radio name=\"verify\" value=\"NONE\">None ");
          output.print("<input type=radio name=\"verify\" value=\"REMOTE\">Remote");
          output.print("<input type=radio name=\"verify\" value=\"ALL\" checked>All</td>");
        }
        else { // assume that the value will be set to remote
          output.print("<td><input type=radio name=\"verify\" value=\"NONE\">None ");
          output.print("<input type=radio name=\"verify\" value=\"REMOTE\" checked>Remote");
          output.print("<input type=radio name=\"verify\" value=\"ALL\">All</td>");
        }

      }

    } // end of if not Microsoft VM

    // we only support setting the Java VM default option for Windows
    if (ServletExec.OS.startsWith("Windows")) {
      output.print("</tr><tr>");

      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Java VM:</B></TD>");
      // Any javaVM value other than HOTSPOT, IBM or MICROSOFT is shown as Sun Classic. That is the
      // same fallback SetVMSettings applies to unknown posted values.
      if (ServletExec.javaVM == ServletExec.HOTSPOT) {
        output.print("<td><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ");
        output.print("<input type=radio name=\"javaVM\" value=\"HOTSPOT\" checked>Sun HotSpot ");
        output.print("<input type=radio name=\"javaVM\" value=\"IBM\">IBM");
        output.print("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>");
      }
      else if (ServletExec.javaVM == ServletExec.IBM) {
        output.print("<td><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ");
        output.print("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ");
        output.print("<input type=radio name=\"javaVM\" value=\"IBM\" checked>IBM");
        output.print("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>");
      }
      else if (ServletExec.javaVM == ServletExec.MICROSOFT) {
        output.print("<td><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ");
        output.print("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ");
        output.print("<input type=radio name=\"javaVM\" value=\"IBM\">IBM");
        output.print("<input type=radio name=\"javaVM\" value=\"MICROSOFT\" checked>Microsoft</td>");
      }
      else {
        output.print("<td><input type=radio name=\"javaVM\" value=\"CLASSIC\" checked>Sun Classic ");
        output.print("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ");
        output.print("<input type=radio name=\"javaVM\" value=\"IBM\">IBM");
        output.print("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>");
      }
    }

    output.print("</tr></table></center>");
    output.print("<P><HR NOSHADE>");

  }

  if (!(ServletExec.context.getServerType() == SEServletContext.SE)) {

    output.print("<P>Enter additional directories to add to the Java VM classpath, one per input field.<center>");

    // list the classpath
    for (int i=0; i < ServletExec.classpath.size(); i++) {
      // Each stored classpath entry becomes its own input named path. SetVMSettings empties the
      // list and rebuilds it from the non-empty path fields, so blanking an input removes that
      // entry and the extra empty input below adds a new one.
      output.print("<P><input type=text size=65 name=\"path\" value=\"" + (String)ServletExec.classpath.elementAt(i) + "\">");
    }

    // add an input field
    output.print("<P><input type=text size=65 name=\"path\">");

    output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
    output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
    output.print("</CENTER>");

    output.print("<H3>Quick Help:</H3>");
    output.print("<UL>");

    if (!ServletExec.OS.equalsIgnoreCase("Mac OS")) {

      // Java 1.1 tuning option
      if (!(ServletExec.javaVM == ServletExec.MICROSOFT)) {
        if (System.getProperty("java.version").startsWith("1.1")) {
          output.print("<LI><U>Native Stack Size</U> - the maximum native stack size of Java created threads (default=128K)");
          output.print("<LI><U>Java Stack Size</U> - the maximum Java stack size (default=400K)");
        }
        output.print("<LI><U>Minimum Heap Size</U> - the initial heap size (default=1024K)");
        output.print("<LI><U>Maximum Heap Size</U> - the maximum heap size (default=16384K or 16M)");
        output.print("<LI><U>Verbose GC</U> - whether garbage collection messages will appear (default=disabled)");
        output.print("<LI><U>Verbose</U> - whether Java VM messages will appear (default=disabled)");
        output.print("<LI><U>JITC</U> - enables/disables JITC if one is present (default=enabled)");
        output.print("<LI><U>Class GC</U> - enables/disables class garbage collection (default=enabled)");

        // java 1.1 async gc and verify option
        if (System.getProperty("java.version").startsWith("1.1")) {
           output.print("<LI><U>Async GC</U> - enables/disables async garbage collection (default=enabled)");
           output.print("<LI><U>Verify</U> - sets verify mode to none, remote or all (default=remote)");
        }
      }
      if (ServletExec.OS.startsWith("Windows")) {
        output.print("<LI><U>Java VM</U> - sets VM to Sun Classic, Sun HotSpot, IBM or Microsoft (default=Sun Classic)");
      }

    }

    output.print("<LI>classpath directories are used by the Java VM to search for class files");
    output.print("<LI>directories required by ServletExec are automatically included in the classpath and cannot be modified");
    output.print("<LI>you may want to enter additional directories to the classpath if, for example, your ");
    output.print("servlets share common class files (third-party libraries, perhaps)");
    output.print("<LI>classpath directories must be specified as absolute paths");

    // explain the Mac OS file separator
    if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
      output.print("<LI>use \":\" as the file separator in directory paths");
    }

    output.print("</UL>");

  }

  output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");

}



	private static void SetVMSettings(Response response, JSOutputStream output, String postArgs) throws IOException
	{
		// admin page are only available to the super admin
		if (!rootuser) 
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");	
			output.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;			
		}
		if(postArgs!=null)
		{
			Decoder dec=new Decoder(postArgs);
			NVPair nvp;
			// The classpath is emptied before parsing, so any posted body replaces the whole list.
			// A body without path fields leaves it empty.
			ServletExec.classpath.removeAllElements();
			while( (nvp=dec.getNVPair())!=null )
			{
				if( nvp.name.equalsIgnoreCase("nativeStackSize") )
				{
					try 
					{
						// A size must parse as an integer of at least 1. Otherwise the old value
						// stays and a message is printed. The same rule repeats for the other
						// three size fields.
						int size=Integer.parseInt(nvp.value);
						if( size >= 1 )
							ServletExec.nativeStackSize = size;
						else
							System.out.println("ServletExec: Illegal nativeStackSize value received: "+size);					
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal nativeStackSize value received: "+e.getMessage());	
						e.printStackTrace();
					}
				}
				else if( nvp.name.equalsIgnoreCase("javaStackSize") )
				{
					try 
					{
						int size=Integer.parseInt(nvp.value);
						if( size >= 1 )
							ServletExec.javaStackSize = size;
						else
							System.out.println("ServletExec: Illegal javaStackSize value received: "+size);					
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal javaStackSize value received: "+e.getMessage());	
						e.printStackTrace();
					}
				}
				else if( nvp.name.equalsIgnoreCase("minHeapSize") )
				{
					try 
					{
						int size=Integer.parseInt(nvp.value);
						if( size >= 1 )
							ServletExec.minHeapSize = size;
						else
							System.out.println("ServletExec: Illegal minHeapSize value received: "+size);					
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal minHeapSize value received: "+e.getMessage());	
						e.printStackTrace();
					}
				}
				else if( nvp.name.equalsIgnoreCase("maxHeapSize") )
				{
					try 
					{
						int size=Integer.parseInt(nvp.value);
						if( size >= 1 )
							ServletExec.maxHeapSize = size;
						else
							System.out.println("ServletExec: Illegal maxHeapSize value received: "+size);					
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal maxHeapSize value received: "+e.getMessage());	
						e.printStackTrace();
					}
				}
				else if( nvp.name.equalsIgnoreCase("enableVerboseGC") )
				{
					// Only a value of true, ignoring case, turns a flag on; any other value turns
					// it off. The remaining boolean fields follow the same rule.
					if( nvp.value.equalsIgnoreCase("true") )
						ServletExec.enableVerboseGC = true;
					else
						ServletExec.enableVerboseGC = false;
				}
				else if( nvp.name.equalsIgnoreCase("verbose") )
				{
					if( nvp.value.equalsIgnoreCase("true") )
						ServletExec.verbose = true;
					else
						ServletExec.verbose = false;
				}
				else if( nvp.name.equalsIgnoreCase("enableJITC") )
				{
					if( nvp.value.equalsIgnoreCase("true") )
						ServletExec.enableJITC = true;
					else
						ServletExec.enableJITC = false;
				}
				else if( nvp.name.equalsIgnoreCase("enableClassGC") )
				{
					if( nvp.value.equalsIgnoreCase("true") )
						ServletExec.enableClassGC = true;
					else
						ServletExec.enableClassGC = false;
				}
				else if( nvp.name.equalsIgnoreCase("disableAsyncGC") )
				{
					if( nvp.value.equalsIgnoreCase("true") )
						ServletExec.disableAsyncGC = true;
					else
						ServletExec.disableAsyncGC = false;
				}
				else if( nvp.name.equalsIgnoreCase("verify") )
				{
					if( nvp.value.equalsIgnoreCase("NONE") )
						ServletExec.verify = ServletExec.NONE;
					else if( nvp.value.equalsIgnoreCase("ALL") )
						ServletExec.verify = ServletExec.ALL;
					else ServletExec.verify = ServletExec.REMOTE;
				}
				else if( nvp.name.equalsIgnoreCase("javaVM") )
				{
					if( nvp.value.equalsIgnoreCase("HOTSPOT") )
						ServletExec.javaVM = ServletExec.HOTSPOT;
					else if( nvp.value.equalsIgnoreCase("IBM") )
						ServletExec.javaVM = ServletExec.IBM;
					else if( nvp.value.equalsIgnoreCase("MICROSOFT") )
						ServletExec.javaVM = ServletExec.MICROSOFT;
					else
						ServletExec.javaVM = ServletExec.CLASSIC;
				}
				else if( nvp.name.equalsIgnoreCase("path") && nvp.value.length()>0 )
				{
					// Values are trimmed before storing. Empty fields, such as the spare input
					// ReturnVMSettings always adds, are skipped.
					ServletExec.classpath.addElement(nvp.value.trim());
				}
			}
			// VM settings are persisted everywhere except Mac OS, and the classpath on every OS.
			// Both are written before the page is redrawn from the updated values.
			if (!ServletExec.OS.equalsIgnoreCase("Mac OS")) ServletExec.WriteVMSettingsPrefs();
			ServletExec.WriteClasspathPrefs();
		}
		ReturnVMSettings(response, output);			
	}

	private static void ReturnServers(Response response, JSOutputStream output) throws IOException
	{
		// admin page are only available to the super admin
		if (!rootuser) 
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");	
			output.print("ServletExec Admin Authorization Failed. (not admin user).");
			return;			
		}		
		String serverHost;
		ServerHostInfo info;

		// One blank block for a new server comes first, then one block per configured host except
		// internal. Every block uses the same field names, and SetServers reads them back by
		// position, so the field order here must stay in step with its getNVPair sequence.
		response.setContentType("text/html");
		output.print(StandardHeader("/servlet/admin?SetServers","Configure Virtual Servers",null));
		output.print("<P>Enter data into the top (blank) form to configure a new virtual server. ");
		output.print("Scroll down to edit existing servers. To delete a server, edit its data so that all text fields are blank. ");
		output.print("Quick Help is available at the bottom of the page.</P>");
		output.print("<CENTER>");
		if (ServletExec.mode == 1)
		{
			output.print("<FONT COLOR=#FF0000><B>");
			output.print("<P>ServletExec Lite does not support virtual servers.");
			output.print("<BR>Only the default virtual server should be configured.");
			output.print("</B></FONT>");
			output.print("<HR NOSHADE SIZE=3>");
		}	
		output.print( "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=5 CELLPADDING=0>");
		output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Server Name:</B></TD>");
		output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"serverHostName\" SIZE=30></TD></TR>");

		// The root directory field exists only on Mac OS and only for server types other than
		// NSWAI, APACHE and OOP. SetServers uses the same test to decide whether to read it.
		if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
		{
			output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Root Directory:</B></TD>");
			output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"rootFolder\" SIZE=50></TD></TR>");
		}

		output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Servlets Directory:</B></TD>");
		output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"servletsFolder\" SIZE=50></TD></TR>");
		output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Username:</B></TD>");
		output.print( "<TD><INPUT TYPE=text NAME=\"username\" SIZE=15></TD>");

		// The password field is left out on the IIS server type under Windows NT, and SetServers
		// skips reading it under the same test.
		if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType()!=SEServletContext.IIS)
		{
			output.print( "<TD ALIGN=RIGHT NOWRAP><B>Password:</B></TD>");
			output.print( "<TD><INPUT TYPE=text NAME=\"password\" SIZE=15></TD>");
		}

		output.print( "</TR><TR><TD ALIGN=RIGHT NOWRAP><B>Allowed IPs:</B></TD>");
		output.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"allow\" SIZE=25></TD>");
		output.print( "</TR><TR><TD ALIGN=RIGHT NOWRAP><B>Error Page:</B></TD>");
		output.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"errorPage\" SIZE=25></TD>");
		output.print( "<TD><INPUT TYPE=submit VALUE=\"Submit\">");
		output.print( "&nbsp;<INPUT TYPE=reset></TD></TR>");
		output.print( "</TABLE><HR NOSHADE SIZE=3>");
		
		
		// Blocks follow the Hashtable's key order, which is not sorted.
		for( Enumeration enumeration = ServletExec.serverHosts.keys(); enumeration!=null && enumeration.hasMoreElements();)
		{
			serverHost = (String)enumeration.nextElement();
			if( !serverHost.equalsIgnoreCase("internal") )
			{
				info = (ServerHostInfo)ServletExec.serverHosts.get(serverHost);
				output.print( "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=5 CELLPADDING=0>");
				output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Server Name:</B></TD>");
				output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"serverHostName\" VALUE=\""+serverHost+"\" SIZE=30></TD></TR>");

				if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
				{
					output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Root Directory:</B></TD>");
					// Folders are stored in encoded form. DecodeDirString turns them back into
					// colon paths on Mac OS for display and returns them unchanged elsewhere. The
					// root folder is also given a leading colon.
					output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"rootFolder\" VALUE=\":"+DecodeDirString(info.getRootFolder())+"\" SIZE=50></TD></TR>");
				}

				output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Servlets Directory:</B></TD>");
				output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"servletsFolder\" VALUE=\""+DecodeDirString(info.getServletsFolder())+"\" SIZE=50></TD></TR>");

				String uname = info.username;
				// Credentials are shown blank under the SE server type, and SetServers does not
				// overwrite stored ones there.
				if( ServletExec.context.getServerType()==SEServletContext.SE ) uname = "";
				output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>User Name:</B></TD>");
				output.print( "<TD><INPUT TYPE=text NAME=\"username\" VALUE=\""+uname+"\" SIZE=15></TD>");

				String passw = info.password;
				if( ServletExec.context.getServerType()==SEServletContext.SE ) passw = "";
				if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType()!=SEServletContext.IIS)
				{
					output.print( "<TD ALIGN=RIGHT NOWRAP><B>Password:</B></TD>");
					output.print( "<TD><INPUT TYPE=text NAME=\"password\" VALUE=\""+passw+"\" SIZE=15></TD>");
				}

				output.print( "</TR><TR><TD ALIGN=RIGHT NOWRAP><B>Allowed IPs:</B></TD>");
				output.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"allow\" VALUE=\""+ServletExec.EncodeAllow(info.allow)+"\" SIZE=25></TD>" );

				output.print( "</TR><TR><TD ALIGN=RIGHT NOWRAP><B>Error Page:</B></TD>");
				if( info.errorPage != null)
					output.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"errorPage\" VALUE=\""+info.errorPage+"\" SIZE=25></TD>" );
				else
					output.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"errorPage\" VALUE=\"\" SIZE=25></TD>" );


				output.print( "<TD><INPUT TYPE=submit VALUE=\"Submit\">");
				output.print( "&nbsp;<INPUT TYPE=reset></TD></TR>");
				output.print( "</TABLE><HR NOSHADE SIZE=3>");

			} 	
		}
		output.print( "</CENTER><H3>Quick Help:</H3>");
        output.print( "<UL><LI>the virtual <U>server name</U> must be the host name (for example: www.domain.com) and not the IP address");
		output.print( "<LI>the configuration for server name \"default\" is used for virtual servers that aren't configured");
		if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
		{
			output.print( "<LI>use \":\" as the file separator in directory paths; relative paths must begin with the file separator");
			output.print( "<LI>the <U>root directory</U> must be specified as a relative path from the web server's root directory");
			output.print( "<LI>the <U>servlets directory</U> may be specified as an absolute path, or a relative path from the web server's root directory");
		}
		else
		{
			output.print( "<LI>the <U>servlets directory</U> must be specified as an absolute path");
		}
		if( ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType()==SEServletContext.IIS)
		{
			output.print( "<LI>the <U>username</U> for a virtual server provides admin access to only that server");
			output.print( "<LI>the <U>username</U> for a virtual server must match a Windows NT username");
		}
		else
			output.print( "<LI>the <U>username</U> and <U>password</U> for a virtual server provides admin access to only that server");
		output.print( "<LI>the <U>Allowed IPs</U> are comma-separated IP addresses which can contain '*' characters");
        output.print( "<LI>the <U>Error Page</U> specifies a relative URL to be returned when an error occurs");
    	output.print( "</UL><A HREF=\"/servlet/servers-help.html\">More help</A> is available for configuring virtual servers.");
		
		output.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
	}


	private static void SetServers(Response response, JSOutputStream output, String postArgs) throws IOException
	{
		// admin page are only available to the super admin
		if (!rootuser) 
		{
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");	
			output.print("ServletExec Admin Authorization Failed. (not admin user)");
			return;			
		}		
		
		if( postArgs != null )
		{
			ServerHostInfo info;
			NVPair serverHost;
			NVPair rootFolder;
			NVPair servletsFolder;
			NVPair username;
			NVPair password;
			NVPair allow;
			NVPair errorPage;
			Decoder decoder = new Decoder(postArgs);
			// Collects the lower-cased host keys to retain. internal is always kept because the
			// form never lists it.
			Vector keep = new Vector();
			keep.addElement("internal");

			// stops at the first field that does not start a server entry
			while( (serverHost=decoder.getNVPair()) != null && serverHost.name.equalsIgnoreCase("serverHostName") )
			{
				// Fields after each serverHostName are read by position in the order ReturnServers
				// writes them. Optional fields are read only under the same OS and server-type
				// tests used when writing them; any mismatch would shift every later field.
				rootFolder = null;
				// Defaults to an empty pair for layouts that have no password field, so the stored
				// password becomes empty there.
				password = new NVPair("","");
				if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
				{
					rootFolder = decoder.getNVPair();
				}
				servletsFolder = decoder.getNVPair();
				username = decoder.getNVPair();
				if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType()!=SEServletContext.IIS)
					password = decoder.getNVPair();
				allow = decoder.getNVPair();
				errorPage = decoder.getNVPair();
				
				// username & password are not required
				if( serverHost.value.length() > 0 && 
					(ServletExec.context.getServerType()==SEServletContext.NSWAI || 
					ServletExec.context.getServerType()==SEServletContext.APACHE || 
					ServletExec.context.getServerType()==SEServletContext.OOP || 
					!ServletExec.OS.equalsIgnoreCase("Mac OS")  || rootFolder.value.length() > 0 ) && servletsFolder.value.length()>0 )
				{	
					// On Mac OS the root folder is given a leading colon, encoded relative to the
					// web root because makeAbsolute is false, and given a trailing separator. For
					// example, web becomes :web, then /web once encoded, then /web plus
					// ServletExec.FS.
					if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
					{
						if( rootFolder.value.charAt(0) != ':' )
							rootFolder.value = ":"+rootFolder.value;
						rootFolder.value = EncodeDirString(rootFolder.value,false);
						if( !rootFolder.value.endsWith(ServletExec.FS) )
							rootFolder.value = rootFolder.value + ServletExec.FS;
					}
					// The servlets folder is encoded with makeAbsolute true, so on Mac OS a
					// leading colon is replaced by ServletExec.WD. A trailing separator is added
					// on every OS.
					servletsFolder.value = EncodeDirString(servletsFolder.value,true);
					if( !servletsFolder.value.endsWith(ServletExec.FS) )
						servletsFolder.value = servletsFolder.value + ServletExec.FS;
					// Host names are lower-cased for both lookup and storage, so Alpha and alpha
					// address the same entry.
					if( ServletExec.serverHosts.containsKey(serverHost.value.toLowerCase()) )
					{
						info = (ServerHostInfo)ServletExec.serverHosts.get(serverHost.value.toLowerCase());
						if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
						{
							info.setRootFolder(rootFolder.value);
						}
						info.setServletsFolder(servletsFolder.value);
						// Under the SE server type the stored username and password are left
						// unchanged.
						if( ServletExec.context.getServerType()!=SEServletContext.SE )
						{
							info.setUsername(username.value);
							info.setPassword(password.value);
						}
						// An empty allow field clears the list to null, and an empty error page
						// clears that setting to null.
						if( allow.value != null && allow.value.length() != 0 )
							info.setAllow(allow.value);
						else
							info.setAllow(null);
						if( errorPage.value != null && errorPage.value.length() != 0 )
							info.setErrorPage(errorPage.value);
						else
							info.setErrorPage(null);	// no error page

					}
					else
					{
						// New entries get empty credentials under SE. The allow text is passed
						// through DecodeAllow, with null standing in for an empty field.
						if( ServletExec.context.getServerType()==SEServletContext.SE )
						{
							username.value = "";
							password.value = "";
						}

						String allowStr;
						if( allow.value != null && allow.value.length() != 0 )
							allowStr = allow.value;
						else
							allowStr = null;

						if ((ServletExec.context.getServerType() != SEServletContext.NSWAI) && (ServletExec.context.getServerType() != SEServletContext.APACHE) && (ServletExec.context.getServerType() != SEServletContext.OOP) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
						{
							info = new ServerHostInfo(
								rootFolder.value,
								servletsFolder.value,
								serverHost.value.toLowerCase(),
								username.value,
								password.value,
								ServletExec.DecodeAllow(allowStr),
								errorPage.value );
						}
						else
						{
							info = new ServerHostInfo(
								null,
								servletsFolder.value,
								serverHost.value.toLowerCase(),
								username.value,
								password.value,
								ServletExec.DecodeAllow(allowStr),
								errorPage.value );
						}

						ServletExec.serverHosts.put(  serverHost.value.toLowerCase(),info);
					}
					// Only rows with a name, a servlets folder and, where required, a root folder
					// are added to keep. A blanked row is left out and removed below, which is how
					// the page deletes a server.
					keep.addElement(serverHost.value.toLowerCase());
				}
			}

			// delete entries that aren't needed
			Enumeration enumeration = ServletExec.serverHosts.keys();
			// Every host not kept is shut down, removed from serverHosts, and has its preference
			// files and folder deleted. Deletion failures are only logged and do not stop the
			// request.
			while( enumeration.hasMoreElements() )
			{
				String host = (String)enumeration.nextElement();
				if( !keep.contains( host ) )
				{
					info = (ServerHostInfo)ServletExec.serverHosts.get(host);
					info.Shutdown();
					ServletExec.serverHosts.remove(host);
					
					// Delete the preference directory and file associated with the removed virtual server                               
                    try
                    {
                        File prefDir = new File(ServletExec.prefFolder + host);
                        String[] prefFiles = prefDir.list();
                        for (int i = 0;i < prefFiles.length; i++)               // delete each preference file
                        {
                            File f = new File(ServletExec.prefFolder + host + ServletExec.FS + prefFiles[i]);
                            if (f.delete() == false)
                            {
                                System.out.println("ServletExec:  Failed to delete preference file: " + ServletExec.prefFolder + host + ServletExec.FS + prefFiles[i]);                                 
                            }
                            
                        }

                        if (prefDir.delete() == false)  // delete the empty preference directory                                                 
                        {
                            System.out.println("ServletExec:  Failed to delete preference directory: " + ServletExec.prefFolder + host);                                 
                        }					                                               
                    } 
                    catch(Exception e)
                    {
                        System.out.println("ServletExec:  Exception occurred while deleting preference directory: " + ServletExec.prefFolder + host);
                        e.printStackTrace();                    
                    }
				}
			}
	
			// create the default server, servlets, if there are no configurations
			if( ServletExec.serverHosts.size()==1 )
			{
				// When only internal remains, a default host is recreated. Its four -1 values form
				// one allow entry in which each octet matches anything, so allowIP accepts every
				// address for it.
				int [] t = {-1,-1,-1,-1};
				info = new ServerHostInfo(
					ServletExec.FS,
					ServletExec.defServletsDir,
					"default",
					"",
					"",
					t,
					null );

				ServletExec.serverHosts.put("default",info);
			}

			// The whole server list is persisted once, after all changes and deletions.
			ServletExec.WriteServerPrefs();
		}

		ReturnServers(response,output);
	}




   private static void ReturnSecurity(Response res, JSOutputStream os,
                      ServerHostInfo si)
   throws IOException
   {
      // Non-root callers get only the 401 text. Unlike most handlers, the check is an if/else
      // rather than an early return.
      if(!rootuser) {
	    res.setStatus(401);
	    res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
	    os.print("ServletExec Admin Authorization Failed. (not admin user)");
	}
      else{
      res.setContentType("text/html");
      os.print(StandardHeader("/servlet/admin?SetSecurity",
                  "Servlet Security", si.serverHost));
      os.print("<P>These security settings apply only to local servlets. ");
      os.print("Remote servlets are always untrusted ");
      os.print("and have limited privileges. Quick Help is available at ");
      os.print("the bottom of the page.</P>");
      os.print("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 ");
      os.print("WIDTH=\"100%\">");
      os.print("<TR>");
      os.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Networking (Listen):");
      os.print("</B></TD>");
      // Each permission is a pair of radio buttons named as in SetSecurity's branches. The checked
      // button reflects the current flag on this ServerHostInfo.
      if (si.networkingListen) {
         os.print("<td><input type=radio name=\"networkingListen\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"networkingListen\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"networkingListen\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"networkingListen\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\">");
      os.print("<B>Networking (Connect):</B></TD>");
      if (si.networkingConnect) {
         os.print("<td><input type=radio name=\"networkingConnect\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"networkingConnect\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"networkingConnect\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"networkingConnect\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>System Properties (Read):</B></td>");
      if (si.propertiesRead) {
         os.print("<td><input type=radio name=\"propertiesRead\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"propertiesRead\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"propertiesRead\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"propertiesRead\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>System Properties (Write):</B></td>");
      if (si.propertiesWrite) {
         os.print("<td><input type=radio name=\"propertiesWrite\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"propertiesWrite\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"propertiesWrite\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"propertiesWrite\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>Start New Process:</B></td>");
      if (si.execute) {
         os.print("<td><input type=radio name=\"execute\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"execute\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"execute\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"execute\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>Load Dynamic Library:</B></td>");
      if (si.link) {
         os.print("<td><input type=radio name=\"link\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"link\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"link\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"link\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>Create Class Loader:</B></td>");
      if (si.classloader) {
         os.print("<td><input type=radio name=\"classloader\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"classloader\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"classloader\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"classloader\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>Set Factory:</B></td>");
      if (si.setFactory) {
         os.print("<td><input type=radio name=\"setfactory\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"setfactory\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"setfactory\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"setfactory\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>Print Job Access:</B></td>");
      if (si.printJobAccess) {
         os.print("<td><input type=radio name=\"printjobaccess\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"printjobaccess\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"printjobaccess\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"printjobaccess\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr><tr>");
      os.print("<TD ALIGN=RIGHT NOWRAP>");
      os.print("<B>Clipboard Access:</B></td>");
      if (si.clipboardAccess) {
         os.print("<td><input type=radio name=\"clipboardaccess\" ");
         os.print("value=\"true\" checked>Enabled ");
         os.print("<input type=radio name=\"clipboardaccess\" ");
         os.print("value=\"false\">Disabled</td>");
      } else {
         os.print("<td><input type=radio name=\"clipboardaccess\" ");
         os.print("value=\"true\">Enabled ");
         os.print("<input type=radio name=\"clipboardaccess\" ");
         os.print("value=\"false\" checked>Disabled</td>");
      }
      os.print("</tr></table>");
      os.print("<HR NOSHADE>");
      os.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      os.print("<TH>Read Directories & Files</TH>");
      // Stored directory entries are decoded for display, except the literal all, which is stored
      // and shown exactly as typed. SetSecurity mirrors that by not encoding all.
      for (int i=0; i<si.readDirs.size(); i++) {
         os.print("<tr>");
         if (((String) si.readDirs.elementAt(i)).equalsIgnoreCase("all")) {
            // Don't decode "all"
            os.print(new StringBuffer("<td><input type=text size=65 name=\"readDirs\" ")
                .append("value=\"")
                .append((String) si.readDirs.elementAt(i))
                .append("\"></td>")
                .toString());
         } else
            os.print(new StringBuffer("<td><input type=text size=65 name=\"readDirs\" ")
                .append("value=\"")
                .append(DecodeDirString((String) si.readDirs.elementAt(i)))
                .append("\"></td>")
                .toString());
         os.print("</tr>");
      }
      // One blank input is added so a new directory can be entered.
      os.print("<tr>");
      os.print("<td><input type=text size=65 name=\"readDirs\"></td>");
      os.print("</tr>");
      os.print("</table>");
      os.print("<HR NOSHADE>");
      os.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      os.print("<TH>Write/Delete Directories & Files</TH>");
      for (int i=0; i<si.writeDirs.size(); i++) {
         os.print("<tr>");
         if (((String) si.writeDirs.elementAt(i)).equalsIgnoreCase("all")) {
            // Don't decode "all"
            os.print(new StringBuffer("<td><input type=text size=65 name=\"writeDirs\" ")
                .append("value=\"")
                .append((String) si.writeDirs.elementAt(i))
                .append("\"></td>")
                .toString());
         } else
            os.print(new StringBuffer("<td><input type=text size=65 name=\"writeDirs\" ")
                .append("value=\"")
                .append(DecodeDirString((String) si.writeDirs.elementAt(i)))
                .append("\"></td>")
                .toString());
         os.print("</tr>");
      }
      os.print("<tr>");
      os.print("<td><input type=text size=65 name=\"writeDirs\"></td>");
      os.print("</tr>");
      os.print("</table>");
      os.print("<HR NOSHADE>");
      os.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      os.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");
      os.print("<H3>Quick Help:</H3>");
      os.print("<UL><LI><U>networking (listen)</U> allows servlets to ");
      os.print("listen for network connections");
      os.print("<LI><U>networking (connect)</U> allows servlets to ");
      os.print("open network connections");
      os.print("<LI><U>system properties (read)</U> allows servlets to ");
      os.print("read Java VM system properties");
      os.print("<LI><U>system properties (write)</U> allows servlets ");
      os.print("to write Java VM system properties");
      os.print("<LI><U>start new process</U> allows servlets ");
      os.print("to invoke external (native) processes");
      os.print("<LI><U>load dynamic library</U> allows servlets ");
      os.print("to load native libraries");
      os.print("<LI><U>create class loader</U> allows servlets ");
      os.print("to create custom class loaders");
      os.print("<LI><U>set factory</U> allows servlets ");
      os.print("to set socket and stream handler factories");
      os.print("<LI><U>print job access</U> allows servlets ");
      os.print("to initiate print job requests");
      os.print("<LI><U>clipboard access</U> allows servlets to access ");
      os.print("the system clipboard");
      os.print("<LI><U>read directories & files</U> specifies directories ");
      os.print("from which servlets");
      os.print(" may read files, or the names of files to which servlets have ");
      os.print("read access; directories must be specified as absolute paths;");
      os.print(" a value of &quot;all&quot; gives servlets");
      os.print(" unlimited access to directories and files");
      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         os.print("; use \":\" as the file separator in directory paths");
      os.print("<LI><U>write/delete directories & files</U> specifies ");
      os.print("directories from which servlets");
      os.print(" may write and delete files, or the names of files to ");
      os.print("which servlets have ");
      os.print("write/delete access; directories must be specified as ");
      os.print("absolute paths;");
      os.print(" a value of &quot;all&quot; gives servlets");
      os.print(" unlimited access to directories and files");
      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         os.print("; use \":\" as the file separator in directory paths");
      os.print("</UL>");
      os.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      }
   }
   private static void SetSecurity(Response res, JSOutputStream os,
                      String PostData, ServerHostInfo si)
   throws IOException
   {
      // Need to parse the security data
      if(!rootuser) {
	    res.setStatus(401);
	    res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
	    os.print("ServletExec Admin Authorization Failed. (not admin user)");
	}
      else{
	    if (PostData != null) {
      		// Both directory lists are emptied before parsing, so the posted inputs replace them
      		// entirely. Permission flags absent from the post keep their old values.
      		Decoder dec = new Decoder(PostData);
      		NVPair tuple;
      		// Clear out R/W directory security properties
      		si.readDirs.removeAllElements();
      		si.writeDirs.removeAllElements();
      		while ((tuple = dec.getNVPair()) != null) {
         // Only a value of true, ignoring case, enables a permission; any other value disables it.
         if (tuple.name.equalsIgnoreCase("networkingListen")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.networkingListen = true;
            else
               si.networkingListen = false;
         } else if (tuple.name.equalsIgnoreCase("networkingConnect")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.networkingConnect = true;
            else
               si.networkingConnect = false;
         } else if (tuple.name.equalsIgnoreCase("propertiesRead")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.propertiesRead = true;
            else
               si.propertiesRead = false;
         } else if (tuple.name.equalsIgnoreCase("propertiesWrite")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.propertiesWrite = true;
            else
               si.propertiesWrite = false;
         } else if (tuple.name.equalsIgnoreCase("execute")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.execute = true;
            else
               si.execute = false;
         } else if (tuple.name.equalsIgnoreCase("link")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.link = true;
            else
               si.link = false;
         } else if (tuple.name.equalsIgnoreCase("classloader")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.classloader = true;
            else
               si.classloader = false;
         } else if (tuple.name.equalsIgnoreCase("setfactory")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.setFactory = true;
            else
               si.setFactory = false;
         } else if (tuple.name.equalsIgnoreCase("printjobaccess")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.printJobAccess = true;
            else
               si.printJobAccess = false;
         } else if (tuple.name.equalsIgnoreCase("clipboardaccess")) {
            if (tuple.value.equalsIgnoreCase("true"))
               si.clipboardAccess = true;
            else
               si.clipboardAccess = false;
         } else if (tuple.name.equalsIgnoreCase("readDirs")) {
            // Blank inputs are skipped. Other entries are encoded with makeAbsolute true before
            // storing, which changes them only on Mac OS.
            if (tuple.value.length() > 0) {
               if (tuple.value.equalsIgnoreCase("all")) {
                  // Don't encode "all"
                  si.readDirs.addElement(tuple.value);
               } else {
                  si.readDirs.addElement(
                      EncodeDirString(tuple.value, true));
               }
            }
         } else if (tuple.name.equalsIgnoreCase("writeDirs")) {
            if (tuple.value.length() > 0) {
               if (tuple.value.equalsIgnoreCase("all")) {
                  // Don't encode "all"
                  si.writeDirs.addElement(tuple.value);
               } else {
                  si.writeDirs.addElement(
                     EncodeDirString(tuple.value, true));
               }
            }
         }
      };

	// Preferences are written only when a body was posted. The page is redrawn in both cases, and
	// ReturnSecurity repeats the root check.
	si.WriteSecurityPrefs();
	};
	ReturnSecurity(res, os, si);
   };
   }
   private static void ReturnServlets(Response res,JSOutputStream os,ServerHostInfo si)
   throws IOException {
      // fc numbers the form blocks from 1 and is appended to the loadatinit and load field names.
      // SetServlets matches those fields only by position and by the load prefix.
      int fc = 1;
      res.setContentType("text/html");
      os.print(StandardHeader("/servlet/admin?SetServlets",
                  "Configure Servlets", si.serverHost));
      os.print("<P>Enter data into the top (blank) form to configure a new ");
      os.print("servlet. Scroll down to edit existing servlets. To delete ");
      os.print("a servlet, edit its data so all text fields are blank. ");
      os.print("Quick Help is available at the bottom of the page.</P>");
      if (ServletExec.mode == 1) {
         os.print("<CENTER><FONT COLOR=#FF0000><B>");
         os.print("<P>ServletExec Lite does not support Remote Servlets so ");
         os.print("Code Base should not be used.");
         os.print("</B></FONT></CENTER><HR NOSHADE SIZE=3>");
      }
      // Print a blank "servlet edit form"
      os.print("<CENTER>");
      os.print("<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>");
      os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Servlet Name:</B></TD>");
      os.print("<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletName\" SIZE=50>");
      os.print("</TD></TR>");
      os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Servlet Class:</B></TD>");
      os.print("<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletClass\" ");
      os.print("SIZE=50></TD></TR>");
      os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Code Base:</B></TD>");
      os.print("<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletCodeBase\" ");
      os.print("SIZE=50></TD></TR>");
      os.print("<TR><TD ALIGN=RIGHT><B>Initialization<BR>Arguments:</B></TD>");
      os.print("<TD COLSPAN=3><TEXTAREA NAME=\"initargs\" ROWS=3 COLS=48 WRAP>"+
               "</TEXTAREA></TD></TR>");
      // Every block ends with a load order text field, a Loaded checkbox and its own Submit
      // button, all inside the single form.
      os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Init Load Order:</B></TD><TD NOWRAP>");
      os.print("<input type=text name=\"loadatinit" + fc + "\" value=\"\" SIZE=5></td>");
      os.print(new StringBuffer("<TD ALIGN=CENTER NOWRAP><INPUT TYPE=checkbox ")
         .append("NAME=\"load").append(fc).append("\"").toString());
      os.print("><B>Loaded</B></TD>");
      os.print("<TD ALIGN=RIGHT NOWRAP><INPUT TYPE=submit VALUE=\"Submit\">");
      os.print("&nbsp;<INPUT TYPE=reset></TD></TR>");
      os.print("</TABLE><HR NOSHADE SIZE=3>");
      fc++;
      // Existing servlets are listed in ascending name order through HashKeysToVector.
      Vector servletNames = HashKeysToVector(si.servletsPrefs);
      for (int i=0;i<servletNames.size();i++) {
         String sName = (String) servletNames.elementAt(i);
         JSServletConfig cf =
            (JSServletConfig) si.servletsPrefs.get(sName);
         os.print("<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 ");
         os.print("CELLPADDING=0>");
         os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Servlet Name:</B></TD>");
         os.print(new StringBuffer("<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletName\" VALUE=\"")
               .append(sName).append("\" SIZE=50></TD></TR>").toString());
         os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Servlet Class:</B></TD>");
         os.print(new StringBuffer("<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletClass\" ")
               .append("VALUE=\"")
               .append(cf.cName)
               .append("\" SIZE=50></TD></TR>")
               .toString());
         os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Code Base:</B></TD>");
         os.print(new StringBuffer("<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletCodeBase\" ")
               .append("VALUE=\"")
               .append(cf.cBase)
               .append("\" SIZE=50></TD></TR>")
               .toString());
         os.print("<TR><TD ALIGN=RIGHT><B>Initialization<BR>Arguments:</B></TD>");
         os.print("<TD COLSPAN=3><TEXTAREA NAME=\"initargs\" ROWS=3 ");
         os.print("COLS=48 WRAP>");
         // Init arguments are rebuilt as name, equals sign, op, value, op, with commas between
         // arguments. With an op of a double quote, name a and value x give a="x".
         for (int j=0;j<cf.argNames.size();j++) {
            os.print(new StringBuffer(String.valueOf(String.valueOf(cf.argNames.elementAt(j))))
               .append("=").append(cf.argOps.elementAt(j))
               .append(cf.argValues.elementAt(j)).append(cf.argOps.elementAt(j))
               .toString());
            if (j+1 < cf.argNames.size()) os.print(",");
         }
         os.print("</TEXTAREA></TD></TR>");
         os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Init Load Order:</B></TD><TD NOWRAP>");
         // A servlet loaded at init shows its 1-based position in initOrder, and SetServlets turns
         // these numbers back into the order. A servlet third in initOrder shows 3.
         if (cf.ldAtInit) {
            /* display as 1-index instead of 0-index */
            int loadorder = 1 + si.initOrder.indexOf(sName);
            os.print(new StringBuffer("<input type=text name=\"loadatinit")
               .append((fc)).append("\" value=\"").append(loadorder)
               .append("\" SIZE=5></td>").toString());
         } else {
            os.print(new StringBuffer("<input type=text name=\"loadatinit")
               .append(fc).append("\" value=\"\" SIZE=5>")
               .append("</td>").toString());
         }
         os.print(new StringBuffer("<TD ALIGN=CENTER NOWRAP><INPUT TYPE=checkbox ")
            .append("NAME=\"load").append(fc).append("\"").toString());
         // The checkbox reflects whether an instance currently sits in info.servlets, not what the
         // configuration says.
         if (si.servlets.containsKey(sName)) os.print(" CHECKED");
         os.print("><B>Loaded</B></TD>");
         os.print("<TD ALIGN=RIGHT NOWRAP><INPUT TYPE=submit VALUE=\"Submit\">");
         os.print("&nbsp;<INPUT TYPE=reset></TD></TR>");
         os.print("</TABLE><HR NOSHADE SIZE=3>");
         fc++;
      };
      os.print("</CENTER><H3>Quick Help:</H3>");
      os.print("<UL><LI><U>servlet name</U> is the name that will be used ");
      os.print("to invoke the servlet");
      os.print("<LI><U>servlet class</U> is the name of the class that "+
    		"contains the servlet's "+
    		"<TT>service()</TT> method; the class name must include " +
    		"full package information, and is case-sensitive");
      os.print("<LI><U>code base</U> specifies the directory or " +
         "<TT>.zip</TT> file that contains the class files for ");
      os.print("remote servlets; for example: ");
      os.print("<UL><TT>http://www.servletvendor.example/coolservlets/<BR>");
      os.print("http://www.servletvendor.example/servlets/coolservlet.zip</TT></UL>");
      os.print("code base is not used for local servlets");
      os.print("<LI>specify <U>initialization arguments</U> as a comma-");
      os.print("separated list of <TT>name=value</TT> pairs in the form:");
      os.print("<UL><TT>name1=value1, name2=value2, name3=value3</TT></UL>");
      os.print("<LI><U>init load order</U> specifies whether to load "+
    		"the servlet when ServletExec initializes " +
    		"and the order it should be loaded; if not, it's loaded the "+
    		"first time the servlet is invoked");
      os.print("<LI>the <U>loaded</U> checkbox indicates whether a servlet is ");
      os.print("currently loaded, and can be used to manually load and ");
      os.print("unload servlets");
      os.print("</UL><A HREF=\"/servlet/configure-help.html\">More help</A> is ");
      os.print("available for configuring servlets.");
      os.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   };



   
   private static void SetServlets (Response response, 
									JSOutputStream output, 
									String postArgs, 
									ServerHostInfo info)
		throws IOException
   {
      if (postArgs != null)
      {
	 // Rebuilds the whole servlet configuration. Blocks are read by position: servletName, class,
	 // code base, init args, load order, then an optional load checkbox.
	 Decoder dec = new Decoder (postArgs);
	 NVPair name = null;
	 boolean done = false;
	 boolean getName = true;
	 Hashtable tempOrder = new Hashtable();
	 
	 // Both tables are emptied first, so a blank block drops that servlet, which is how the page
	 // deletes one.
	 info.servletsPrefs.clear();
	 info.initOrder.removeAllElements();
	 while (!done)
	 {
				// get servlet name
	    if (getName)
	       name = dec.getNVPair();
	    
				// stop at the end of the servlet rows
	    if (name == null || !name.name.equalsIgnoreCase ("servletName"))
	    {
	       done = true;
	       break;
	    }
			
				// get underlying values
	    NVPair cname = dec.getNVPair();
	    NVPair cbase = dec.getNVPair();
	    NVPair initargs = dec.getNVPair();
	    NVPair loadatinit = dec.getNVPair();
	    
				// add servlet to config preferences table
	    if (name.value.length() > 0 && cname.value.length() > 0)
	    {
	       Vector names = new Vector();
	       Vector values = new Vector();
	       Vector ops = new Vector();
	       
	       // Init args are parsed only when present; otherwise the three vectors stay empty.
	       if (initargs.value != null && initargs.value.length() > 0)
		  ServerHostInfo.ExtractInitArgs (initargs.value, names, values, ops);
	       
				// remove .class extension
	       if (cname.value.endsWith (".class"))
		  cname.value = cname.value.substring (0, cname.value.length() - 6);
	       
				// a positive load order means the servlet is loaded at init
	       String loadatinitVal;
	       try
	       {
		  // The load order must parse as an integer above 0 to count. Zero, negatives, blanks or
		  // text mark the servlet as not loaded at init. Equal orders are all recorded in
		  // tempOrder under their own names.
		  Integer order = new Integer (loadatinit.value);
		  if (order.intValue() > 0)
		  {
		     tempOrder.put (name.value, order);
		     loadatinitVal = "yes";
		  } else
		     loadatinitVal = "no";
	       } catch (Exception e)
	       {
		  loadatinitVal = "no";
	       }
	       
	       // Built only for rows with both a name and a class; the Loaded checkbox below is
	       // processed for every row.
	       JSServletConfig config = new JSServletConfig (info.context,
							     cname.value,
							     cbase.value,
							     loadatinitVal,
							     names, values, ops);
	       
	       info.servletsPrefs.put (name.value, config);
	    }

				// check for 'load' or 'unload'
	    boolean loaded = info.servlets.containsKey (name.value);

	    // The checkbox is optional in the post. If the next pair starts with load it is the
	    // checked box. Otherwise it is already the next block's servletName, or null at the end,
	    // and it is carried over as name with getName false.
	    NVPair load = dec.getNVPair();
   
	    if (load != null && load.name.startsWith ("load"))
	    {
	       // A checked box loads the servlet only when it is not already loaded. A
	       // ServletException is printed and the loop continues.
	       if (!loaded)
	       {
		  try
		  {
		     info.context.loadConfiguredServlet (name.value);
		  } catch (ServletException e)
		  {
		     System.out.println ("ServletExec: Caught ServletException when loading " + name.value + ": " + e.getMessage());
		     e.printStackTrace();
		  }
	       }
	       getName = true;
	    } else
	    {
	       // An unchecked box unloads: the instance is removed from info.servlets and destroyed.
	       if (loaded)
	       {
		  GenericServlet servlet = (GenericServlet) info.servlets.remove (name.value);
		  
		  if (servlet != null)
		     servlet.destroy();
	       }
	       getName = false;
	       name = load;
	    }
	 }
	 
				// build the init order, moving every servlet with load order j in turn
	 for (int j = 1; tempOrder.size() > 0 && j != Integer.MAX_VALUE; j++)
	 {
	    // Orders are walked from 1 upward until tempOrder is empty. Each inner scan moves one
	    // servlet whose order is j, repeating while any remain, so equal orders end up adjacent.
	    // For example, a=2, b=1 and c=2 give b first, then a and c in Hashtable order; a gap such
	    // as 1 then 5 only costs empty passes.
	    while (tempOrder.contains (new Integer (j)))
	    {
	       Enumeration keys = tempOrder.keys();
	       
	       while (keys.hasMoreElements())
	       {
		  String servletname = (String) keys.nextElement();
		  Integer order = (Integer) tempOrder.get (servletname);
		  
		  if (order.intValue() == j)
		  {
		     info.initOrder.addElement (servletname);
		     tempOrder.remove (servletname);
		     break;
		  }
	       }
	    }
	 }
	 
      }
      
      // Servlet preferences are written even when no body was posted, then the page is redrawn.
      info.WriteServletsPrefs();
      ReturnServlets (response, output, info);
   }

   private static void ReturnAliases (Response response, JSOutputStream output, ServerHostInfo info) throws IOException
   {
      // Prefix aliases are listed before suffix aliases, each in stored longest-first order, all
      // under the same two field names. SetAliases re-sorts them on submit, so row order here does
      // not decide the result.
      response.setContentType ("text/html");

      output.print (StandardHeader ("/servlet/admin?SetAliases", "Servlet Aliases", info.serverHost));
      
      output.print ("<P>Enter data into the blank input fields at the top of the form to create a new servlet alias. ");
      output.print ("To delete a servlet alias, edit the alias and servlet name so that both fields are blank.</P>");
      
      // mode 1 is ServletExec Lite
      if(ServletExec.mode == 1)
      {
    	  output.print("<CENTER><FONT COLOR=#FF0000><B>");
      	  output.print("<P>ServletExec Lite does not support Servlet Aliases.");
    	  output.print("</B></FONT></CENTER>");
      }
      
      output.print ("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      output.print ("<th>Alias</th>");
      output.print ("<th>Servlet Name(s)</th>");
      output.print ("<tr>");
      output.print ("<td align=center><input type=text size=30 name=\"servletAlias\"></td>");
      output.print ("<td align=center><input type=text size=30 name=\"servletNames\"></td>");
      output.print ("</tr>");
      
      int size = info.prefixAliases.size();
      int j;
      for (j = 0; j < size; j++)
      {
	 String alias = (String) info.prefixAliases.elementAt (j);
	 Vector servletNames = (Vector) info.prefixServlets.elementAt (j);
	 output.print ("<tr>");
	 output.print ("<td align=center><input type=text size=30 name=\"servletAlias\" value=\"" + alias + "\"></td>");
	 output.print ("<td align=center><input type=text size=30 name=\"servletNames\" value=\"");
	 // A chain's servlet names are joined with commas, the separator SetAliases splits on.
	 for (int i = 0; i < servletNames.size(); i++)
	 {
	    output.print ((String) servletNames.elementAt (i));
	    if (i+1 < servletNames.size())
	       output.print (",");
	 }			    
	 output.print ("\"></td>");
	 output.print ("</tr>");
      }
      
      size = info.suffixAliases.size();
      for (j = 0; j < size; j++)
      {
	 String alias = (String) info.suffixAliases.elementAt (j);
	 Vector servletNames = (Vector) info.suffixServlets.elementAt (j);
	 output.print ("<tr>");
	 output.print ("<td align=center><input type=text size=30 name=\"servletAlias\" value=\"" + alias + "\"></td>");
	 output.print ("<td align=center><input type=text size=30 name=\"servletNames\" value=\"");
	 for (int i = 0; i < servletNames.size(); i++)
	 {
	    output.print ((String) servletNames.elementAt (i));
	    if (i+1 < servletNames.size())
	       output.print (",");
	 }			    
	 output.print ("\"></td>");
	 output.print ("</tr>");
      }
      
      output.print ("</TABLE><P><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      output.print ("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

      // NSWAI: aliases are configured in obj.conf
      if (ServletExec.context.getServerType() == SEServletContext.NSWAI )
      {
	 // The notes for NSWAI, APACHE and OOP describe web-server configuration needed in addition to
	 // the aliases saved here.
	 output.print ("<P><B>Note:</B> after being configured on this page,  ");
	 output.print ("a directive for each Servlet Alias must be added in <TT>obj.conf</TT> ");
	 output.print ("for the default object, using the following format:");
	 output.print ("<UL>NameTrans fn=\"assign-name\" from=\"&lt;servlet alias&gt;\" name=\"servletexec\"</UL>");
	 output.print ("where &lt;servlet alias&gt; is the Alias defined on this page. For example:");
	 output.print ("<UL>NameTrans fn=\"assign-name\" from=\"*.shtml\" name=\"servletexec\"</UL>");
	 output.print ("The web server must then be restarted for the changes to take affect.");
      }
      
      // APACHE: aliases are configured in httpd.conf
      if (ServletExec.context.getServerType() == SEServletContext.APACHE )
      {
	 output.print ("<P><B>Note:</B> after being configured on this page,  ");
	 output.print ("a command for each Servlet Alias must be added in <TT>httpd.conf</TT> ");
	 output.print ("using the following format for prefix aliases:");
	 output.print ("<UL>&lt;Location &lt;prefix alias&gt;&gt;<UL>SetHandler servlet-exec</UL>&lt;/Location&gt;</UL>");
	 output.print ("where &lt;prefix alias&gt; is the Alias defined on this page. For example:");
	 output.print ("<UL>&lt;Location /date&gt;<UL>SetHandler servlet-exec</UL>&lt;/Location&gt;</UL>");
	 output.print ("and the following format for suffix aliases:");
	 output.print ("<UL>AddHandler servlet-exec &lt;suffix alias&gt;</UL>");
	 output.print ("where &lt;suffix alias&gt; is the Alias defined on this page. For example:");
	 output.print ("<UL>AddHandler servlet-exec shtml</UL>");
	 output.print ("The web server must then be restarted for the changes to take affect.");
      }

      // OOP: aliases are configured in the web server's own file
      if (ServletExec.context.getServerType() == SEServletContext.OOP )
      {
	 output.print ("<P><B>Note:</B> after being configured on this page,  ");
	 output.print ("a directive for each Servlet Alias must be added to <TT>httpd.conf</TT> ");
	 output.print ("for Apache, <TT>obj.conf</TT> for Netscape servers and ");
	 output.print ("<TT>servletexec.properties</TT> for IIS.");
	 output.print ("The web server must then be restarted for the changes to take affect.");
      }

      output.print ("<H3>Quick Help:</H3>");
      output.print ("<UL><LI><U>servlet names</U> must be defined on the <A HREF=\"/servlet/admin?servlets.html\">Configure Servlets</A> page");
      output.print (      "<LI><U>servlet chains</U> can be created by entering multiple servlet names, ");
      output.print (         "separated by commas");
      output.print (      "<LI>a <U>suffix alias</U> is one that begins with '*'; any URL that ends with the suffix invokes ");
      output.print (         "the specified servlet or servlet chain");
      output.print (      "<LI>an alias which is not a suffix alias is a <U>prefix alias</U>; any URL that begins with ");
      output.print (         "the prefix invokes the specified servlet or servlet chain");
      output.print (      "<LI>if a URL matches both a prefix and suffix alias, only the servlet or servlet chain specified by the ");
      output.print (         "prefix alias is invoked (prefix aliases are checked before suffix aliases)</UL>");
      output.print ("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }
   
   private static void SetAliases (Response response, JSOutputStream output, String postArgs, ServerHostInfo info) throws IOException
   {
      if (postArgs != null)
      {
	 // All four vectors are emptied first. prefixAliases with prefixServlets, and suffixAliases
	 // with suffixServlets, are parallel by index and are always changed together.
	 Decoder dec = new Decoder (postArgs);
	 
	 info.prefixAliases.removeAllElements();
	 info.prefixServlets.removeAllElements();
	 info.suffixAliases.removeAllElements();
	 info.suffixServlets.removeAllElements();
	 
	 
	 NVPair alias;
	 // Pairs are read by position: each servletAlias is followed by its servletNames. Reading
	 // stops at the first other field, such as Submit.
	 while ((alias = dec.getNVPair()) != null && alias.name.equalsIgnoreCase ("servletAlias"))
	 {
	    NVPair servletNames = dec.getNVPair();
	    // Rows with an empty alias or empty names are dropped, which deletes them.
	    if (alias.value.length() > 0 && servletNames.value.length() > 0)
	    {
	       // Names are split on commas and trimmed; more than one name forms a chain.
	       StringTokenizer st = new StringTokenizer (servletNames.value, ",");
	       Vector names = new Vector();
	       while (st.hasMoreTokens())
					   names.addElement (st.nextToken().trim());
	       
				// suffix alias - longer aliases go first
	       if (alias.value.charAt(0) == '*')
	       {
		  // Keeps the list ordered longest first: the new alias goes before the first shorter one
		  // and after any of equal length. Inserting *.htm into *.html, *.js gives *.html, *.htm,
		  // *.js.
		  int size = info.suffixAliases.size();
		  int i;
		  for (i = 0; i < size; i++)
		  {
		     String temp = (String) info.suffixAliases.elementAt (i);

					// *.htm* should be inserted before -> *.htm
		     if (alias.value.length() > temp.length())
		     {
			info.suffixAliases.insertElementAt (alias.value, i);
			info.suffixServlets.insertElementAt (names, i);
			break;
		     }
		  }
		  // insert it at the end
		  if (i == size)
		  {
		     info.suffixAliases.addElement (alias.value);
		     info.suffixServlets.addElement (names);
		  }

	       }
	       else // prefix alias - longer aliases go first
	       {
		  // Prefix aliases always gain a leading slash, so date is stored as /date, and they are
		  // ordered by the same length rule as suffixes.
		  if (alias.value.charAt(0) != '/')
		     alias.value = '/' + alias.value;
					
		  int size = info.prefixAliases.size();
		  int i;
		  for (i = 0; i < size; i++)
		  {
		     String temp = (String) info.prefixAliases.elementAt (i);

					// /hello/world.html should be inserted before /hello.html
		     if (alias.value.length() > temp.length())
		     {
			info.prefixAliases.insertElementAt (alias.value, i);
			info.prefixServlets.insertElementAt (names, i);
			break;
		     }
		  }
		  // insert it at the end
		  if (i == size)
		  {
		     info.prefixAliases.addElement (alias.value);
		     info.prefixServlets.addElement (names);
		  }
	       }
	    }
	 }
	 
	 // Aliases are persisted only when a body was posted; the page is redrawn either way.
	 info.WriteAliasesPrefs();
      }
      
      ReturnAliases (response, output, info);
   }

   private static void ReturnFilters (Response response, JSOutputStream output, ServerHostInfo info) throws IOException
   {
      // One servlet per MIME type, held in a Hashtable, so existing rows come out in Hashtable
      // order.
      response.setContentType ("text/html");

      output.print (StandardHeader ("/servlet/admin?SetFilters", "Servlet Filters", info.serverHost));
      
      output.print ("<P>Enter data into the blank input fields at the top of the form to create a new servlet filter. ");
      output.print ("To delete a servlet filter, edit the MIME type and servlet name so that both fields are blank.</P>");
      
      // mode 1 is ServletExec Lite
      if(ServletExec.mode == 1)
      {
    	  output.print("<CENTER><FONT COLOR=#FF0000><B>");
      	  output.print("<P>ServletExec Lite does not support Servlet Filters.");
    	  output.print("</B></FONT></CENTER>");
      }
      
      output.print ("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      output.print ("<th>Mime Type</th>");
      output.print ("<th>Servlet Name</th>");
      output.print ("<tr>");
      output.print ("<td align=center><input type=text size=30 name=\"mimeType\"></td>");
      output.print ("<td align=center><input type=text size=30 name=\"servletName\"></td>");
      output.print ("</tr>");
      
      Enumeration enumeration = info.servletFilters.keys();
      if (enumeration != null)
      {
	 while (enumeration.hasMoreElements())
	 {
	    String mimeType = (String) enumeration.nextElement();
	    String servletName = (String) info.servletFilters.get (mimeType);
	 
	    output.print ("<tr>");
	    output.print ("<td><input type=text size=30 name=\"mimeType\" value=\"" + mimeType + "\"></td>");
	    output.print ("<td><input type=text size=30 name=\"servletName\" value=\"" + servletName + "\"></td>");
	    output.print ("</tr>");
	 }
      }
      
      output.print ("</table><p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      output.print ("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

      output.print ("<H3>Quick Help:</H3>");
      output.print ("<UL><LI><U>servlet names</U> must be defined on the <A HREF=\"/servlet/admin?servlets.html\">Configure Servlets</A> page");
      output.print (      "<LI>a servlet can be mapped to a MIME type (for example: text/html) to allow it to ");
      output.print (         "<U>filter</U> responses before they are sent to the client");
      output.print (      "<LI>only one servlet can be mapped to a specific MIME type");
      output.print (      "<LI>servlet chains cannot be mapped to MIME types</UL>");
      output.print ("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }

   private static void SetFilters (Response response, JSOutputStream output, String postArgs, ServerHostInfo info) throws IOException
   {
      if (postArgs != null)
      {
	 Decoder dec = new Decoder (postArgs);
	 
	 // The map is emptied and refilled from mimeType and servletName pairs read by position. A
	 // MIME type posted twice keeps the last servlet, and rows with either field blank are
	 // dropped.
	 info.servletFilters.clear();
	 NVPair mimeType;
	 while ((mimeType = dec.getNVPair()) != null && mimeType.name.equalsIgnoreCase ("mimeType"))
	 {
	    NVPair servletName = dec.getNVPair();
	    if (mimeType.value.length() > 0 && servletName.value.length() > 0)
					info.servletFilters.put (mimeType.value, servletName.value);
	 }
	 info.WriteFiltersPrefs();
      }
      
      ReturnFilters (response, output, info);
   }

   private static void LoggingScript (JSOutputStream output) throws IOException
   {
      // Emits isValidNum plus confirmSubmit, which the Submit button's onClick calls. The bounds
      // 10 to 200 and 8 to 5000 repeat MIN_LOG, MAX_LOG, MIN_ROLL and MAX_ROLL as literals.
      output.println ("<script language=\"JavaScript\">");
      output.println ("<!-- begin to hide script contents from old browsers");
      ValidNumScript (output);
      
      output.println ("function confirmSubmit( form )");
      output.println ("{");
      
      output.println ("    if ( isValidNum( form.slogbuf.value, 10, 200 ) == 0 )");
      output.println ("    {");
      output.println ("    \talert( 'Servlet Log Buffer Limit must be within the range 10 to 200.' );");
      output.println ("    \treturn (false);");
      output.println ("    }");

      output.println ("    if ( isValidNum( form.slogroll.value, 8, 5000 ) == 0 )");
      output.println ("    {");
      output.println ("    \talert( 'Servlet Log Rollover Limit must be within the range 8 to 5000.' );");
      output.println ("    \treturn (false);");
      output.println ("    }");

      output.println ("    return (true);");
      output.println ("}");
      output.println ("// end hiding script from old browsers -->");
      output.println ("</script>");
   }

   private static void ReturnLogging (Response response, JSOutputStream output, ServerHostInfo info) throws IOException
   {
      if (!rootuser)
      {
	 response.setStatus (401);
	 response.setHeader ("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
	 output.print ("ServletExec Admin Authorization Failed. (not admin user)");
	 return;
      }
      
      // Writes its own header instead of using StandardHeader, so the validation script can go
      // inside a HEAD element before the body.
      response.setContentType ("text/html");
      output.print ("<HTML>");
      
      if (javaScriptEnabled)
      {
	 output.print ("<HEAD>");
	 LoggingScript (output);
	 output.print ("</HEAD>");
      }
      
      output.print ("<BODY BGCOLOR=#FFFFFF>");
      output.print ("<form action=\"/servlet/admin?SetLogging\" method=\"POST\">");
      output.print ("<CENTER><IMG SRC=\"/servlet/admin.gif\" ALT=\"ServletExec Admin\" WIDTH=333 HEIGHT=50>");
      output.print ("<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=2 CELLPADDING=2>");
      // The virtual server name is added only when serverHosts holds more than two entries and
      // mode is not 1, the same rule StandardHeader uses.
      output.print ("<TR><TD><H2>Servlet Logging");
      
      // mode 1 is ServletExec Lite
      if (ServletExec.serverHosts.size() > 2 && ServletExec.mode != 1)
      	output.print ("<BR>&nbsp;&nbsp;for Virtual Server: " + info.serverHost);
      
      output.print ("</H2>");
      
      output.print ("<CENTER><TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>");
      output.print ("<TR>");
      output.print ("<TD ALIGN=RIGHT WIDTH=\"40%\"><B>Servlet Logging:</B></TD>");
      if (info.logger.slogEnabled)
      {
	 output.print ("<td><input type=radio name=\"slogenabled\" value=\"true\" checked>Enabled ");
	 output.print (    "<input type=radio name=\"slogenabled\" value=\"false\">Disabled</td>");
      } else
      {
	 output.print ("<td><input type=radio name=\"slogenabled\" value=\"true\">Enabled ");
	 output.print (    "<input type=radio name=\"slogenabled\" value=\"false\" checked>Disabled</td>");
      }
      output.print ("</tr>");
      
      output.print ("<tr>");
      output.print ("<TD ALIGN=RIGHT><B>Servlet Log Buffer Limit:</B></td>");
      output.print ("<td><input type=text size=8 name=\"slogbuf\" value=\"" + info.logger.slogBufferLimit + "\"> Log Entries</td>");
      output.print ("</tr>");

      output.print ("<tr>");
      output.print ("<TD ALIGN=RIGHT><B>Servlet Log Rollover Limit:</B></td>");
      // The rollover limit is stored in bytes and shown in kilobytes, so 8192 is shown as 8.
      output.print ("<td><input type=text size=8 name=\"slogroll\" value=\"" + info.logger.slogRolloverLimit/1024 + "\"> K Bytes</td>");
      output.print ("</tr>");

      output.print ("</table>");
      
      if (javaScriptEnabled)
	 output.print ("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\" " +
		       "onClick=\"return confirmSubmit( this.form )\">");
      else
	 output.print ("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      
      output.print ("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
      // This second button has no onClick, so it skips the script check. SetLogging flushes when
      // it sees this field name.
      output.print ("<p><input type=\"Submit\" name=\"Flush Log Buffer\" value=\"Flush Log Buffer\"></CENTER>");
      
      output.print ("<H3>Quick Help:</H3>");
      output.print ("<UL><LI>when <U>logging</U> is enabled, a Servlet.log file is created in the Servlet Logs directory");
      output.print (      "<LI>the <U>log buffer limit</U> specifies the number of log entries to buffer in memory before ");
      output.print (         "they are written to the Servlet.log file");
      output.print (      "<LI>the <U>log rollover limit</U> specifies the size in 1K bytes to which the Servlet.log file will ");
      output.print (         "grow before it is rolled over to a file named Servlet.log.x, where x is incremented by 1 for each rollover");
      output.print (      "<LI>the <U>flush log buffer</U> button can be used to flush the log entries buffered in memory ");
      output.print (         "and force them to be written to the Servlet.log file");
      output.print ("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }






	private static void SetLogging(Response response, JSOutputStream output,
				String postargs, ServerHostInfo sinfo) throws IOException
	{
		if (rootuser == false)
		{
			response.setStatus(401);
			response.setHeader("WWW-Authenticate",
										"Basic realm=\"ServletExec Admin\"");
			output.print("ServletExec Admin Authorization Failed."+
															" (not admin user)");
			return;
		}

		if (postargs != null)
		{
			Decoder dec = new Decoder(postargs);
			NVPair nvp;
			while ((nvp = dec.getNVPair()) != null)
			{
				// Fields absent from the post keep their current values.
				if (nvp.name.equalsIgnoreCase("slogenabled"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.logger.slogEnabled = true;
					}
					else
					{
						sinfo.logger.slogEnabled = false;
					}
				}
				else if (nvp.name.equalsIgnoreCase("slogbuf"))
				{
					try
					{
						// Clamped into MIN_LOG to MAX_LOG. Unparsable input sets MIN_LOG rather
						// than keeping the old value.
						sinfo.logger.slogBufferLimit =
														Integer.parseInt(nvp.value);
						if (sinfo.logger.slogBufferLimit < MIN_LOG)
						{
							sinfo.logger.slogBufferLimit = MIN_LOG;
						}
						else if (sinfo.logger.slogBufferLimit > MAX_LOG)
						{
							sinfo.logger.slogBufferLimit = MAX_LOG;
						}
					}
					catch (NumberFormatException mfe)
					{
						System.out.println("ServletExec: "+
								 "Illegal slogBufferLimit value received: "+
											mfe.getMessage());
						mfe.printStackTrace();
						sinfo.logger.slogBufferLimit = MIN_LOG;
					}
				}
				else if (nvp.name.equalsIgnoreCase("slogroll"))
				{
					try
					{
						// Clamped in kilobytes, then converted to bytes: a posted 10000 becomes
						// 5000 and is stored as 5120000. Unparsable input stores 8192.
						sinfo.logger.slogRolloverLimit =
														Integer.parseInt(nvp.value);
						if (sinfo.logger.slogRolloverLimit < MIN_ROLL)
						{
							sinfo.logger.slogRolloverLimit = MIN_ROLL;
						}
						else if (sinfo.logger.slogRolloverLimit > MAX_ROLL)
						{
							sinfo.logger.slogRolloverLimit = MAX_ROLL;
						}
						// the form value is in kilobytes
						sinfo.logger.slogRolloverLimit =
														sinfo.logger.slogRolloverLimit*1024;
					}
					catch (NumberFormatException mfe)
					{
						System.out.println("ServletExec: "+
								 "Illegal slogRolloverLimit value received: "+
											mfe.getMessage());
						mfe.printStackTrace();
						sinfo.logger.slogRolloverLimit =
														MIN_ROLL*1024;
					}
				}
				else if (nvp.name.equalsIgnoreCase("Flush Log Buffer"))
				{
					sinfo.logger.FlushBuffer();
				}
			}

			// Only after a post is the logger told through PrefChanged and the logging preferences
			// written.
			sinfo.logger.PrefChanged();
			sinfo.WriteLoggingPrefs();
		}
		ReturnLogging(response, output, sinfo);
	}


	private static void ReturnSession(Response response,
		JSOutputStream output, ServerHostInfo sinfo) throws IOException
	{
		if (rootuser == false)
		{
			response.setStatus(401);
			response.setHeader("WWW-Authenticate",
										"Basic realm=\"ServletExec Admin\"");
			output.print("ServletExec Admin Authorization Failed."+
															" (not admin user)");
			return;
		}
		// Each field shows the session context's current value. Intervals are stored in
		// milliseconds and shown in seconds; the invalidation time is shown in minutes, so 1800000
		// shows as 30.
		response.setContentType("text/html");
		output.print(
				AdminServlet.StandardHeader("/servlet/admin?SetSession",
					"Session Tracking", sinfo.serverHost));
		output.print("<P>Quick Help, Submit and Reset buttons are "+
													"at the bottom of the page.</P>");
		output.print("<CENTER>");
		if (ServletExec.mode == 1)
		{
			output.print("<FONT COLOR=#FF0000><B>");
			output.print("<P>ServletExec Lite does not support Session Tracking.");
			output.print("</B></FONT>");
			output.print("<HR NOSHADE>");
		}
		output.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">");
		output.print("<TR>");
		output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Session Tracking:</B></TD>");
		if (sinfo.sessionContext.getSessionsEnabled() == true)
		{
			output.print("<td><input type=radio name=\"sessiontracking\" value=\"true\" checked>Enabled ");
			output.print("<input type=radio name=\"sessiontracking\" value=\"false\">Disabled</td>");
		}
		else
		{
			output.print("<td><input type=radio name=\"sessiontracking\" value=\"true\">Enabled ");
			output.print("<input type=radio name=\"sessiontracking\" value=\"false\" checked>Disabled</td>");
		}
		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>URL Rewriting:</B></td>");
		if (sinfo.sessionContext.getUrlrewriting() == true)
		{
			output.print("<td><input type=radio name=\"urlrewriting\" value=\"true\" checked>Enabled ");
			output.print("<input type=radio name=\"urlrewriting\" value=\"false\">Disabled</td>");
		}
		else
		{
			output.print("<td><input type=radio name=\"urlrewriting\" value=\"true\">Enabled ");
			output.print("<input type=radio name=\"urlrewriting\" value=\"false\" checked>Disabled</td>");
		}
		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Protocol Switch Rewriting:</B></td>");
		if (sinfo.sessionContext.getProtocolswitchrewriting() == true)
		{
			output.print("<td><input type=radio name=\"protswitchrewriting\" value=\"true\" checked>Enabled ");
			output.print("<input type=radio name=\"protswitchrewriting\" value=\"false\">Disabled</td>");
		}
		else
		{
			output.print("<td><input type=radio name=\"protswitchrewriting\" value=\"true\">Enabled ");
			output.print("<input type=radio name=\"protswitchrewriting\" value=\"false\" checked>Disabled</td>");
		}
		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookies:</B></td>");
		if (sinfo.sessionContext.getCookiesEnabled() == true)
		{
			output.print("<td><input type=radio name=\"cookies\" value=\"true\" checked>Enabled ");
			output.print("<input type=radio name=\"cookies\" value=\"false\">Disabled</td>");
		}
		else
		{
			output.print("<td><input type=radio name=\"cookies\" value=\"true\">Enabled ");
			output.print("<input type=radio name=\"cookies\" value=\"false\" checked>Disabled</td>");
		}
		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Persistence:</B></td>");
		if (sinfo.sessionContext.getPersistence() == true)
		{
			output.print("<td><input type=radio name=\"persistence\" value=\"true\" checked>Enabled ");
			output.print("<input type=radio name=\"persistence\" value=\"false\">Disabled</td>");
		}
		else
		{
			output.print("<td><input type=radio name=\"persistence\" value=\"true\">Enabled ");
			output.print("<input type=radio name=\"persistence\" value=\"false\" checked>Disabled</td>");
		}

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Max Residents:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"maxresidents\" VALUE=\"");
		// Numbers are printed as they are; text values such as the swap directory and cookie
		// fields go through encodeAttribute.
		output.print(sinfo.sessionContext.getMaxresidents());
		output.print("\" SIZE=17></TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Swap Directory:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"swapdirectory\" VALUE=\"");
		output.print(encodeAttribute(sinfo.sessionContext.getSwapdirectory()));
		output.print("\" SIZE=17></TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Swap Interval:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"swapinterval\" VALUE=\"");
		output.print(sinfo.sessionContext.getSwapinterval()/1000);
		output.print("\" SIZE=10> Seconds</TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Invalidation Interval:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"inavalidationinterval\" VALUE=\"");
		output.print(sinfo.sessionContext.getInavalidationInterval()/1000);
		output.print("\" SIZE=10> Seconds</TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Invalidation Time:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"invalidationtime\" VALUE=\"");
		output.print(sinfo.sessionContext.getInvalidationtime()/60000);
		output.print("\" SIZE=10> Minutes</TD>");

		output.print("</tr></table></center>");

		output.print("<HR NOSHADE>");
		output.print("<P>If the use of cookies is enabled for Session Tracking"+
			" then the following information will be used to generate the session cookie.</P>");

		output.print("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">");
		output.print("<TR>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookie Name:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiename\" VALUE=\"");
		output.print(encodeAttribute(sinfo.sessionContext.getCookieName()));
		output.print("\" SIZE=35></TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookie Comment:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiecomment\" VALUE=\"");
		output.print(encodeAttribute(sinfo.sessionContext.getCookieComment()));
		output.print("\" SIZE=35></TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookie Domain:</B></td>");
		// A null cookie domain renders an input with no value attribute.
		if (sinfo.sessionContext.getCookieDomain() != null)
		{
			output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiedomain\" VALUE=\"");
			output.print(encodeAttribute(sinfo.sessionContext.getCookieDomain()));
			output.print("\" SIZE=35></TD>");
		}
		else
		{
			output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiedomain\" SIZE=35></TD>");
		}

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookie Max Age:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiemaxage\" VALUE=\"");
		output.print(sinfo.sessionContext.getCookieMaxAge());
		output.print("\" SIZE=35></TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookie Path:</B></td>");
		output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiepath\" VALUE=\"");
		output.print(encodeAttribute(sinfo.sessionContext.getCookiePath()));
		output.print("\" SIZE=35></TD>");

		output.print("</tr><tr>");
		output.print("<TD ALIGN=RIGHT NOWRAP><B>Cookie Secure:</B></td>");
		if (sinfo.sessionContext.getCookieSecure() == true)
		{
			output.print("<td><input type=radio name=\"cookiesecure\" value=\"true\" checked>True ");
			output.print("<input type=radio name=\"cookiesecure\" value=\"false\">False</td>");
		}
		else
		{
			output.print("<td><input type=radio name=\"cookiesecure\" value=\"true\">True ");
			output.print("<input type=radio name=\"cookiesecure\" value=\"false\" checked>False</td>");
		}

		output.print("</tr></table>");
		output.print("<HR NOSHADE>");
		output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
		output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

		output.print("<H3>Quick Help:</H3>");
		output.print("<UL><LI><U>Session Tracking</U> enables/disables session tracking (default=enabled)");
		output.print("<LI><U>URL Rewriting</U> enables/disables URL Rewriting for sending"+
							" session ID (default=disabled)");
		output.print("<LI><U>Protocol Switch Rewriting</U> enables/disables URL Rewriting on a "+
							"protocol switch (default=disabled)");
		output.print("<LI><U>Cookies</U> enables/disables use of Cookies for sending"+
							" session ID (default=enabled)");
		output.print("<LI><U>Persistence</U> enables/disables restoring of"+
							" sessions after a server restart (default=enabled)");
		output.print("<LI><U>Max Residents</U> the number of sessions allowed to"+
									" be in memory at one time (default=1024)");
		output.print("<LI><U>Swap Directory</U> directory where sessions are"+
									" stored when they are swapped out (default=sessionSwap)");
		output.print("<LI><U>Swap Interval</U> interval in seconds for checking if too many"+
													" sessions are in memory (default=10)");
		output.print("<LI><U>Invalidation Interval</U> interval in seconds for checking if"+
													" sessions are invalid (default=10)");
		output.print("<LI><U>Invalidation Time</U> time in minutes a session can be unused"+
													" before being invalidated (default=30)");
		output.print("<LI><U>Cookie Name</U> named used for session ID Cookie (default=sesessionid)");
		output.print("<LI><U>Cookie Comment</U> comment sent with session ID Cookie (default=ServletExec Session Tracking Cookie)");
		output.print("<LI><U>Cookie Domain</U> domain sent with session ID Cookie (default=&lt;blank&gt;)");
		output.print("<LI><U>Cookie Max Age</U> maximum age of the session ID Cookie (default=-1)");
		output.print("<LI><U>Cookie Path</U> path sent with session ID Cookie (default=/)");
		output.print("<LI><U>Cookie Secure</U> if true, secure field is sent"+
									" with session ID Cookie (default=false)");
		output.print("</UL>");

		output.print("</TD></TR></TABLE></CENTER>");
		output.print("</FORM>");
		output.print("</BODY></HTML>");
	}


	private static void SetSession(Response response, JSOutputStream output,
				String postargs, ServerHostInfo sinfo) throws IOException
	{
		if (rootuser == false)
		{
			response.setStatus(401);
			response.setHeader("WWW-Authenticate",
										"Basic realm=\"ServletExec Admin\"");
			output.print("ServletExec Admin Authorization Failed."+
															" (not admin user)");
			return;
		}

		if (postargs != null)
		{
			Decoder dec = new Decoder(postargs);
			NVPair nvp;
			while ((nvp = dec.getNVPair()) != null)
			{
				if (nvp.name.equalsIgnoreCase("sessiontracking"))
				{
					// In mode 1 any posted session-tracking value turns tracking off.
					if (ServletExec.mode == 1)
					{
						System.out.println("ServletExec:  ServletExec Lite"+
								" doesn't support Session Tracking.");
						sinfo.sessionContext.setSessionsEnabled(false);
					}
					else if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.sessionContext.setSessionsEnabled(true);
					}
					else
					{
						sinfo.sessionContext.setSessionsEnabled(false);
					}
				}
				else if (nvp.name.equalsIgnoreCase("urlrewriting"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.sessionContext.setUrlrewriting(true);
					}
					else
					{
						sinfo.sessionContext.setUrlrewriting(false);
					}
				}
				else if (nvp.name.equalsIgnoreCase("protswitchrewriting"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.sessionContext.setProtocolswitchrewriting(true);
					}
					else
					{
						sinfo.sessionContext.setProtocolswitchrewriting(false);
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookies"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.sessionContext.setCookiesEnabled(true);
					}
					else
					{
						sinfo.sessionContext.setCookiesEnabled(false);
					}
				}
				else if (nvp.name.equalsIgnoreCase("persistence"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.sessionContext.setPersistence(true);
					}
					else
					{
						sinfo.sessionContext.setPersistence(false);
					}
				}
				else if (nvp.name.equalsIgnoreCase("swapdirectory"))
				{
					// A blank text field keeps the stored value. The cookie domain is the
					// exception: blank clears it to null.
					if (nvp.value != null && nvp.value.length() > 0)
					{
						sinfo.sessionContext.setSwapdirectory(nvp.value);
					}
				}
				else if (nvp.name.equalsIgnoreCase("swapinterval"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						try
						{
							// Entered in seconds and stored in milliseconds, so 10 becomes 10000.
							// Zero, negative or non-numeric input keeps the old value.
							int interval = Integer.parseInt(nvp.value);
							if (interval > 0)
							{
								sinfo.sessionContext.setSwapinterval((interval*1000));
							}
						}
						catch (NumberFormatException mfe)
						{
							System.out.println("ServletExec: error parsing"+
										" Swap Interval: "+mfe);
							mfe.printStackTrace();
						}
					}
				}
				else if (nvp.name.equalsIgnoreCase("maxresidents"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						try
						{
							int interval = Integer.parseInt(nvp.value);
							if (interval > 0)
							{
								sinfo.sessionContext.setMaxresidents(interval);
							}
						}
						catch (NumberFormatException mfe)
						{
							System.out.println("ServletExec: error parsing"+
										" Max Residents: "+mfe);
							mfe.printStackTrace();
						}
					}
				}
				else if (nvp.name.equalsIgnoreCase("inavalidationinterval"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						try
						{
							int interval = Integer.parseInt(nvp.value);
							if (interval > 0)
							{
								sinfo.sessionContext.setInavalidationInterval((interval*1000));
							}
						}
						catch (NumberFormatException mfe)
						{
							System.out.println("ServletExec: error parsing"+
										" Invalidation Interval: "+mfe);
							mfe.printStackTrace();
						}
					}
				}
				else if (nvp.name.equalsIgnoreCase("invalidationtime"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						try
						{
							int time = Integer.parseInt(nvp.value);
							if (time > 0)
							{
								// Minutes are converted to milliseconds, so 30 becomes 1800000.
								sinfo.sessionContext.setInvalidationtime((time*60000));
							}
						}
						catch (NumberFormatException mfe)
						{
							System.out.println("ServletExec: error parsing"+
										" Invalidation Time: "+mfe);
							mfe.printStackTrace();
						}
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookiename"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						sinfo.sessionContext.setCookieName(nvp.value);
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookiecomment"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						sinfo.sessionContext.setCookieComment(nvp.value);
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookiedomain"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						sinfo.sessionContext.setCookieDomain(nvp.value);
					}
					else
					{
						sinfo.sessionContext.setCookieDomain(null);
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookiemaxage"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						try
						{
							// Any integer is accepted here, including zero and negatives.
							sinfo.sessionContext.setCookieMaxAge(Integer.parseInt(nvp.value));
						}
						catch (NumberFormatException mfe)
						{
							System.out.println("ServletExec: error parsing"+
										" Cookie Max Age: "+mfe);
							mfe.printStackTrace();
						}
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookiepath"))
				{
					if (nvp.value != null && nvp.value.length() > 0)
					{
						sinfo.sessionContext.setCookiePath(nvp.value);
					}
				}
				else if (nvp.name.equalsIgnoreCase("cookiesecure"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
					{
						sinfo.sessionContext.setCookieSecure(true);
					}
					else
					{
						sinfo.sessionContext.setCookieSecure(false);
					}
				}
			}

			// Session preferences are written only when a body was posted.
			sinfo.sessionContext.WriteSessionPrefs();
		}
		ReturnSession(response, output, sinfo);
	}


   private static void ReturnGroups(Response response, JSOutputStream output, ServerHostInfo info) throws IOException
      {
      Hashtable users;
      String groupname, usersStr;
      Vector alpha;
      int i;
      
      // Groups are listed by ascending name. Each group's users are the keys of its Hashtable,
      // joined with commas in sorted order.
      response.setContentType("text/html");
      output.print (StandardHeader("/servlet/admin?SetGroups", "Groups", info.serverHost));
      output.print("<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>");
      output.print("<CENTER>");
      if (ServletExec.mode == 1)
         {
         output.print("<FONT COLOR=#FF0000><B>");
         output.print("<P>ServletExec Lite does not support IIS Security.");
         output.print("</B></FONT>");
         output.print("<HR NOSHADE>");
         }
      output.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      output.print("<th>ServletExec Group</th>");
      output.print("<th>Windows NT Users</th>");
      output.print("<tr>");
      output.print("<td align=center><input type=text size=30 name=\"group\"></td>");
      output.print("<td align=center><input type=text size=30 name=\"users\"></td>");
      output.print("</tr>");
      alpha = HashKeysToVector(info.groups);
      for (i = 0; i < alpha.size(); i++)
         {
         groupname = (String)alpha.elementAt(i);
         users = (Hashtable)info.groups.get(groupname);
         usersStr = HashtableToString(users);
         output.print("<tr>");
         output.print(new StringBuffer("<td align=center><input type=text size=30 name=\"group\" value=\"").append(encodeAttribute(groupname)).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=30 name=\"users\" value=\"").append(encodeAttribute(usersStr)).append("\"></td>").toString());
         output.print("</tr>");
         }
      output.print("</table>");
      output.print("<HR NOSHADE>");
      output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");
      output.print("<H3>Quick Help:</H3>");
      output.print("<UL><LI><U>ServletExec Group</U> the name of the ServletExec group");
      output.print("<LI><U>Windows NT Users</U> list of comma separated Windows NT users");
      output.print("</UL>");
      output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      }

   private static void SetGroups(Response response, JSOutputStream output,
                        String postArgs, ServerHostInfo info) throws IOException
      {
      StringTokenizer st;
      String str;
      Hashtable users;
      NVPair group, usersNVP;
      
      if (postArgs != null)
         {
         Decoder dec = new Decoder(postArgs);
         // Groups are emptied and rebuilt from group and users pairs. Users are split on commas,
         // trimmed and stored as keys with empty values, so duplicates collapse. Rows with either
         // field blank are dropped.
         info.groups.clear();
         while (((group = dec.getNVPair()) != null) &&
                 group.name.equalsIgnoreCase("group"))
            {
            usersNVP = dec.getNVPair();
            if ((group.value.length() > 0) && (usersNVP.value.length() > 0))
               {
               st = new StringTokenizer(usersNVP.value, ",");
               users = new Hashtable();
               while (st.hasMoreTokens())
                  {
                  str = st.nextToken().trim();
                  users.put(str, "");
                  }
               info.groups.put(group.value, users);
               }
            }
      
         info.WriteGroupPrefs();
         }
      ReturnGroups(response, output, info);
      }

   private static void ReturnResources(Response response, JSOutputStream output, ServerHostInfo info) throws IOException
      {
      Vector alpha;
      Hashtable groups, users;
      String resource, groupsStr, usersStr;
      int i;
      
      response.setContentType("text/html");
      output.print (StandardHeader("/servlet/admin?SetResources", "Resources", info.serverHost));
      output.print("<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>");
      output.print("<CENTER>");
      if (ServletExec.mode == 1)
         {
         output.print("<FONT COLOR=#FF0000><B>");
         output.print("<P>ServletExec Lite does not support IIS Security.");
         output.print("</B></FONT>");
         output.print("<HR NOSHADE>");
         }
      output.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      output.print("<th>Resource</th>");
      output.print("<th>ServletExec Groups</th>");
      output.print("<th>Windows NT Users</th>");
      output.print("<tr>");
      output.print("<td align=center><input type=text size=15 name=\"resource\"></td>");
      output.print("<td align=center><input type=text size=15 name=\"groups\"></td>");
      output.print("<td align=center><input type=text size=15 name=\"users\"></td>");
      output.print("</tr>");
      // URL resources come first in stored longest-first order, then servlet-name resources in
      // ascending name order. urlResources, urlResourceGroups and urlResourceUsers are parallel by
      // index.
      for (i = 0; i < info.urlResources.size(); i++)
         {
         resource = (String)info.urlResources.elementAt(i);
         groups = (Hashtable)info.urlResourceGroups.elementAt(i);
         users = (Hashtable)info.urlResourceUsers.elementAt(i);
         groupsStr = HashtableToString(groups);
         usersStr = HashtableToString(users);
         output.print("<tr>");
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"resource\" value=\"").append(encodeAttribute(resource)).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"groups\" value=\"").append(encodeAttribute(groupsStr)).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"users\" value=\"").append(encodeAttribute(usersStr)).append("\"></td>").toString());
         output.print("</tr>");
         }
      alpha = HashKeysToVector(info.servletResourceGroups);
      for (i = 0; i < alpha.size(); i++)
         {
         resource = (String)alpha.elementAt(i);
         groups = (Hashtable)info.servletResourceGroups.get(resource);
         users = (Hashtable)info.servletResourceUsers.get(resource);
         groupsStr = HashtableToString(groups);
         usersStr = HashtableToString(users);
         output.print("<tr>");
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"resource\" value=\"").append(encodeAttribute(resource)).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"groups\" value=\"").append(encodeAttribute(groupsStr)).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"users\" value=\"").append(encodeAttribute(usersStr)).append("\"></td>").toString());
         output.print("</tr>");
         }
      output.print("</table>");
      output.print("<HR NOSHADE>");
      output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");
      output.print("<H3>Quick Help:</H3>");
      output.print("<UL><LI><U>Resource</U> a servlet name or a URL which invokes a servlet<br>");
      output.print("(NOTE:  for URLs, all URLs which begin with a configured URL are protected.)");
      output.print("<LI><U>ServletExec Groups</U> list of comma separated ServletExec groups");
      output.print("<LI><U>Windows NT Users</U> list of comma separated Windows NT users");
      output.print("</UL>");
      output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      }

   private static void SetResources(Response response, JSOutputStream output,
                        String postArgs, ServerHostInfo info) throws IOException
      {
      StringTokenizer st;
      NVPair resource, groupsNVP, usersNVP;
      Hashtable groups, users;
      String temp;
      int i, size;
      
      if (postArgs != null)
         {
         Decoder dec = new Decoder(postArgs);
         // All five containers are emptied and rebuilt. A row is kept when the resource is
         // non-empty and at least one of groups or users is non-empty.
         info.urlResources.removeAllElements();
         info.urlResourceUsers.removeAllElements();
         info.urlResourceGroups.removeAllElements();
         info.servletResourceUsers.clear ();
         info.servletResourceGroups.clear();
         while (((resource = dec.getNVPair()) != null) &&
                 resource.name.equalsIgnoreCase("resource"))
            {
            groupsNVP = dec.getNVPair();
            usersNVP = dec.getNVPair();
            if ((resource.value.length() > 0) &&
                ((groupsNVP.value.length() > 0) ||
                (usersNVP.value.length() > 0)))
               {
               st = new StringTokenizer(groupsNVP.value, ",");
               groups = new Hashtable();
               while (st.hasMoreTokens())
                  groups.put(st.nextToken().trim(), "");
               st = new StringTokenizer(usersNVP.value, ",");
               users = new Hashtable();
               while (st.hasMoreTokens())
                  users.put(st.nextToken().trim(), "");
               // A resource starting with a slash is a URL and goes into the longest-first
               // vectors, like prefix aliases. Anything else is a servlet name, keyed in the two
               // Hashtables.
               if (resource.value.charAt(0) == '/')
                  {
                  // URL resources are kept ordered longest first
                  size = info.urlResources.size();
                  for (i = 0; i < size; i++)
                     {
                     temp = (String)info.urlResources.elementAt(i);
                     if (resource.value.length() > temp.length())
                        {
                        info.urlResources.insertElementAt(resource.value, i);
                        info.urlResourceGroups.insertElementAt(groups, i);
                        info.urlResourceUsers.insertElementAt(users, i);
                        break;
                        }
                     }
                  if (i == size)
                     {   // Insert at end
                     info.urlResources.addElement(resource.value);
                     info.urlResourceGroups.addElement(groups);
                     info.urlResourceUsers.addElement(users);
                     }
                  }
               else
                  {
                  info.servletResourceGroups.put(resource.value, groups);
                  info.servletResourceUsers.put(resource.value, users);
                  }
               }
            }
         info.WriteResourcePrefs();
         }
      ReturnResources(response, output, info);
      }

   public static String HashtableToString(Hashtable h)
      {
      String str;
      Vector alpha;
      int i;
      boolean first;
      
      // Null gives an empty string. Otherwise the keys are joined with commas in ascending order
      // and the values are ignored, so keys b and a give a,b.
      if (h == null)
         return "";
      alpha = HashKeysToVector(h);
      str = "";
      first = true;
      for (i = 0; i < alpha.size(); i++)
         {
         if (first)
            {
            str = (String)alpha.elementAt(i);
            first = false;
            }
         else
            str = new StringBuffer(String.valueOf(str)).append(",").append(
               alpha.elementAt(i)).toString();
         }
      return str;
      }

   public static Vector HashKeysToVector(Hashtable h)
      {
      // Insertion sort with String.compareTo, which is case-sensitive, so B sorts before a. Each
      // key goes before the first larger one. Null gives an empty vector, and every key must be a
      // String.
      Vector alpha = new Vector();
      if (h == null)
         return alpha;
      Enumeration enumeration = h.keys();
      while (enumeration.hasMoreElements())
         {
         String key = (String)enumeration.nextElement();
         boolean inserted = false;
         for (int i = 0; i < alpha.size(); i++)
            {
            if (key.compareTo((String)alpha.elementAt(i)) < 0)
               {
               alpha.insertElementAt(key, i);
               inserted = true;
               break;
               }
            }
         if (!inserted)
            alpha.addElement(key);
         }
      return alpha;
      }

   public static String DecodeDirString(String dir)
      {
      int i;
      char highChar;
      char lowChar;
      char AsciiChar;
      StringBuffer decodedDir;

      // Works only on Mac OS; elsewhere the string is returned unchanged. A leading slash is
      // dropped, or else a colon is prepended. Then %hh becomes the character with that hex value
      // and each slash becomes a colon. For example, /Disk/My%20Dir decodes to Disk:My Dir.
      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
         decodedDir = new StringBuffer();
         if (dir.charAt(0) == '/')
            i = 1;
         else
            {
            decodedDir.append(':');
            i = 0;
            }
         for (; i < dir.length(); i++)
            {
            if (dir.charAt(i) == '%')
               {
               // Requires two characters after each percent sign. Hex digits are read in either
               // case; any other character is treated as a decimal digit by subtracting '0'.
               highChar = dir.charAt(i + 1);
               lowChar = dir.charAt(i + 2);
               if ((highChar >= 'A') && (highChar <= 'F'))
                  AsciiChar = (char)(highChar - 'A' + 10);
               else if ((highChar >= 'a') && (highChar <= 'f'))
                  AsciiChar = (char)(highChar - 'a' + 10);
               else
                  AsciiChar = (char)(highChar - '0');
               AsciiChar *= 16;
               if ((lowChar >= 'A') && (lowChar <= 'F'))
                  AsciiChar += (lowChar - 'A' + 10);
               else if ((lowChar >= 'a') && (lowChar <= 'f'))
                  AsciiChar += (lowChar - 'a' + 10);
               else
                  AsciiChar += (lowChar - '0');
               decodedDir.append(AsciiChar);
               i += 2;
               }
            else if (dir.charAt(i) == '/')
               decodedDir.append(':');
            else
               decodedDir.append(dir.charAt(i));
            }
         return decodedDir.toString();
         }
      else
         return dir;
      }

   private static String EncodeDirString(String dir, boolean makeAbsolute)
      {
      int i;
      StringBuffer encodedDir;
      
      // Works only on Mac OS. A leading colon marks a relative path: with makeAbsolute it is
      // replaced by ServletExec.WD, otherwise it stays and becomes a slash in the loop. Any other
      // start gets a slash prepended. Then colons become slashes and the listed unsafe characters
      // become %hh, so Disk:My Dir encodes to /Disk/My%20Dir, the reverse of DecodeDirString.
      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
         encodedDir = new StringBuffer();
         
         i = 0;
         if (dir.charAt(0) == ':')
            {
            if (makeAbsolute)
               {
               encodedDir.append(ServletExec.WD);
               i = 1;
               }
            }
         else
            encodedDir.append('/');
         for (; i < dir.length(); i++)
            {
            if ((dir.charAt(i) == ' ') ||
                (dir.charAt(i) == '#') ||
                (dir.charAt(i) == '%') ||
                (dir.charAt(i) == '/') ||
                ((dir.charAt(i) >= '<') && (dir.charAt(i) <= '@')) ||
                ((dir.charAt(i) >= '[') && (dir.charAt(i) <= '^')) ||
                (dir.charAt(i) == '`') ||
                ((dir.charAt(i) >= '{') && (dir.charAt(i) <= '~')) ||
                (dir.charAt(i) > 127))
               {
               encodedDir.append('%');
               // Hex digits come out in lowercase from Character.forDigit, and only the low eight
               // bits are written, so a space gives %20.
               encodedDir.append(Character.forDigit((dir.charAt(i) >> 4) & 0x000F, 16));
               encodedDir.append(Character.forDigit(dir.charAt(i) & 0x000F, 16));
               }
            else if (dir.charAt(i) == ':')
               encodedDir.append('/');
            else
               encodedDir.append(dir.charAt(i));
            }
         return encodedDir.toString();
         }
      else
         return dir;
      }

   public static String StandardHeader(String action, String title, String serverHost)
      {
      // Opens HTML, BODY, a POST form to action, a centered table and an H2 title left open.
      // Callers add content and close with StandardFooter or the same literal. A null serverHost,
      // two or fewer entries in serverHosts, or mode 1 leave out the virtual-server line.
      StringBuffer header = new StringBuffer("<HTML><BODY BGCOLOR=#FFFFFF>");
      header.append (new StringBuffer("<FORM ACTION=\"").append(action).append("\" METHOD=\"POST\">").toString());
      header.append ("<CENTER><IMG SRC=\"/servlet/admin.gif\" ALT=\"ServletExec Admin\" WIDTH=333 HEIGHT=50>");
      header.append ("<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      header.append (new StringBuffer("<TR><TD><H2>").append(title).toString());
      if ((serverHost != null) && (ServletExec.serverHosts.size() > 2) && (ServletExec.mode != 1))
         header.append(new StringBuffer("<BR>&nbsp;&nbsp;for Virtual Server: ").append(serverHost).toString());
      header.append ("</H2>");
      return header.toString();
      }

   public static boolean allowIP(Socket s, int[] allowedIPs)
      {
      // Uses the raw address bytes of the connected peer.
      return allowIP (s.getInetAddress().getAddress(), allowedIPs);
      }

   public static boolean allowIP(String ipStr, int[] allowedIPs)
      {
      int i;
      byte[] ip;

      // Parses four dot-separated decimal parts. A missing or non-numeric part returns false, and
      // parts beyond four are ignored. Each part is cast to byte, so 200 becomes -56, matching the
      // byte cast applied to the allow list.
      ip = new byte[4];
      StringTokenizer nums = new StringTokenizer(ipStr, ".");
      for (i = 0; i < 4; i++)
         {
         try
            {
            ip[i] = (byte)Integer.parseInt(nums.nextToken());
            }
         catch (Exception e)
            {
            return false;
            }
         }
      return allowIP(ip, allowedIPs);
      }

   public static boolean allowIP(byte[] ip, int[] allowedIPs)
      {
      int i;

      if (allowedIPs != null)
         {
         // -1 in an octet position matches any value
         for (i = 0; i < allowedIPs.length; i += 4)
            {
            if (((allowedIPs[i] == -1) ||
                 (ip[0] == (byte)allowedIPs[i])) &&
                ((allowedIPs[i + 1] == -1) ||
                 (ip[1] == (byte)allowedIPs[i + 1])) &&
                ((allowedIPs[i + 2] == -1) ||
                 (ip[2] == (byte)allowedIPs[i + 2])) &&
                ((allowedIPs[i + 3] == -1) ||
                 (ip[3] == (byte)allowedIPs[i + 3])))
               return true;
            }
         }

      // Always allow 127.0.0.1
      if ((ip[0] == (byte)127) &&
          (ip[1] == 0x00) &&
          (ip[2] == 0x00) &&
          (ip[3] == (byte)1))
         return true;

      try
         {
         // The host's own address is accepted too. A failed lookup is ignored and simply counts as
         // no match.
         byte[] localip = InetAddress.getLocalHost().getAddress();
         if ((ip[0] == localip[0]) &&
             (ip[1] == localip[1]) &&
             (ip[2] == localip[2]) &&
             (ip[3] == localip[3]))
            return true;
         }
      catch (Exception e)
         {
         // ignored
         }
      return false;
      }
}
