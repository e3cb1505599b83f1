package seldabex.servletexec;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AdminServlet extends HttpServlet {
	private static final int DEFAULT_ENTRIES = 25;
	private static final String DEFAULT_VIEWLOG = "Servlet.log";

	public static final int MIN_LOG = 10;
	public static final int MAX_LOG = 200;
	public static final int MIN_ROLL = 8;
	public static final int MAX_ROLL = 5000;

	private static boolean javaScriptEnabled = true;

	private static boolean rootuser;

	public static final String StandardFooter = "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>";

	public synchronized void service(HttpServletRequest req,
									 HttpServletResponse res) throws ServletException, IOException {
		Request request = (Request)req;
		Response response = (Response)res;
		JSOutputStream output = (JSOutputStream)res.getOutputStream();

		// get serverhost
		String serverHost;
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
		if ((agent = request.getHeader("user-agent")) != null &&
			agent.indexOf("MSIE") > 0)
			javaScriptEnabled = false;


		// handle requests

		if (queryArgs == null || queryArgs.equalsIgnoreCase("default.html")) {
			ReturnDefault(response, output);
		} else if (queryArgs.equalsIgnoreCase("contents.html")) {
			ReturnContents(response, output, info);

			// shutdown
		} else if (queryArgs.equalsIgnoreCase("shutdown.html")) {
			ReturnShutdown(response, output, info);
		} else if (queryArgs.equalsIgnoreCase("Shutdown")) {
			Shutdown(response, output, request.PostArgs(), info);

			// VM Settings or Classpath
		} else if (queryArgs.equalsIgnoreCase("vmsettings.html") ||
				   queryArgs.equalsIgnoreCase("classpath.html")) {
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
		StringBuffer username, password;

		// server type 5 always gets root access
		if (ServletExec.context.getServerType() == 5) {
			rootuser = true;
			return true;
		}

		// get/check root username/password
		username = new StringBuffer();
		password = new StringBuffer();
		if (ServletExec.username.length() > 0) {
			if (request.UsernamePassword(username, password) == false) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				response.setHeader("WWW-Authenticate",
								   "Basic realm=\"ServletExec Admin\"");
				output.print("ServletExec Admin Authorization Failed. (no username/password)");
				return false;
			}

			if (ServletExec.username.equals(username.toString()) &&
				((ServletExec.context.getServerType() == 0 &&
				  ServletExec.OS.equalsIgnoreCase("Windows NT")) ||
				 ServletExec.password.equals(password.toString())))
				rootuser = true;

				// if not root then check virtual server username/password
			else if (info.username.length() > 0 &&
					 info.username.equals(username.toString()) &&
					 ((ServletExec.context.getServerType() == 0 &&
					   ServletExec.OS.equalsIgnoreCase("Windows NT")) ||
					  info.password.equals(password.toString())))
				rootuser = false;
			else {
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
		response.setContentType("text/html");
		output.print("<html><head><title>ServletExec Admin</title></head>");
		output.print("<frameset cols=\"160, *\">");
		output.print("<frame src=\"/servlet/admin?contents.html\" name=\"contents\">");
		output.print("<frame src=\"/servlet/admin?");
		if (rootuser && ServletExec.mode != 2)
			output.print("register.html");
		else
			output.print("servlets.html");
		output.print("\" name=\"main\"> MARGINWIDTH=0 MARGINHEIGHT=0 NORESIZE");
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
			if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
				output.print("&nbsp;<A HREF=\"/servlet/admin?classpath.html\">Classpath</A><BR>");
			else
				output.print("&nbsp;<A HREF=\"/servlet/admin?vmsettings.html\">VM&nbsp;Settings</A><BR>");
			output.print("&nbsp;<A HREF=\"/servlet/admin?session.html\">Session&nbsp;Tracking</A>");
			if (ServletExec.context.getServerType() == 4 ||
				ServletExec.context.getServerType() == 6 ||
				ServletExec.context.getServerType() == 7 ||
				ServletExec.context.getServerType() == 5)
				output.print("<BR>&nbsp;<A HREF=\"/servlet/admin?shutdown.html\">Shutdown</A>");
			output.print("</FONT></B></TD></TR>");
		}
		if (ServletExec.context.getServerType() == 0) {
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
		String alias;

		response.setContentType("text/html");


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

		if ((alias = ServletExec.getSSISuffixAlias(info)) != null) {
			output.print("<P><HR><H2>Server-Side&nbsp;Includes (SSI)</H2>");
			output.print("<H3>Counters</H3>");
			output.print("Allows you to view, reset (to 0), and delete counters created by the ");
			output.print("<TT>#counter</TT> SSI command.");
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
				if (ServletExec.context.getServerType() != 4 &&
					ServletExec.context.getServerType() != 6 &&
					ServletExec.context.getServerType() != 7)
					output.print("Allows you to modify the default Java VM settings.");
				else
					output.print("Allows you to view the current Java VM settings.");
			}
			output.print("<H3>Session&nbsp;Tracking</H3>");
			output.print("Allows you to configure the Session Tracking feature.");
			if (ServletExec.context.getServerType() == 4) {
				output.print("<H3>Shutdown</H3>");
				output.print("Allows you to shutdown the ServletExec WAI application.");
			} else if (ServletExec.context.getServerType() == 6) {
				output.print("<H3>Shutdown</H3>");
				output.print("Allows you to shutdown the ServletExec Apache application.");
			} else if (ServletExec.context.getServerType() == 7) {
				output.print("<H3>Shutdown</H3>");
				output.print("Allows you to shutdown the ServletExec application.");
			}
		}

		if (ServletExec.context.getServerType() == 0) {
			output.print("<P><HR><H2>IIS&nbsp;Security</H2>");
			output.print("<H3>Groups</H3>");
			output.print("Allows you to assign Windows NT Users to a ServletExec Group.");
			output.print("<H3>Resources</H3>");
			output.print("Allows you to restrict access to servlets or servlet URLs to ");
			output.print("specific ServletExec Groups and/or Windows NT Users.");
		}

		output.print(StandardFooter);
	}

}
