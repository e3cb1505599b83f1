package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public final class AdminServlet extends HttpServlet
{
  // keep track of whether the user requesting the admin function
  // is a root user or not
  private static boolean rootuser;

  // ReturnRegister ---------------------------------------------------------
  private static void
  ReturnRegister(Response res,
                 JSOutputStream out,
                 boolean passwordMatch,
                 boolean serialValid,
                 String serial) throws IOException
  {
    res.setContentType("text/html");
    out.print(StandardHeader("/servlet/admin?SetRegister", "Register ServletExec", null)); // HTML Header

    out.print("<CENTER>");
    out.print("<P><TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>");

    // mode 2: registered
    if (ServletExec.mode == 2) {
      String serialNum = ServletExec.serial;

      // server type 5: debugger
      if (ServletExec.context.getServerType() == 5)
        serialNum = "-- ServletExec Debugger --";

      out.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Serial Number:</b></TD>");
      out.print("<TD>" + serialNum + "</TD></TR>");
      out.print("<TR><TD ALIGN=RIGHT><b>Mode:</b></TD><TD>Registered</TD></TR>");
      out.print("</TABLE>");
    }
    else {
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

        if (ServletExec.context.getServerType() == 0)
          out.print("<LI>IIS Security");

        out.print("</UL></FONT></TD></TR></TABLE>");
      }
      out.print("<p><input type=\"Submit\" name=\"Register\" value=\"Register\">");
    }
    out.print("<P><HR NOSHADE>");

    if (ServletExec.mode == 0) {
      out.print("<P><FONT COLOR=#FF0000>");
      if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0)
        out.print("In Demo mode, ServletExec does not support admin username.");
      else
        out.print("In Demo mode, ServletExec does not support admin username/password.");
      out.print("</FONT>");
    }
    // mode 1: lite
    else if (ServletExec.mode == 1) {
      out.print("<P><FONT COLOR=#FF0000>");
      if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0)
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
    String uname = ServletExec.username;
    String passw = ServletExec.password;

    if (ServletExec.context.getServerType() == 5) {
      uname = "";
      passw = "";
    }

    out.print("<TR><TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Admin Username:</b></TD>");
    out.print("<TD><input type=text size=15 name=\"rootusername\" value=\"" + encodeAttribute(uname) + "\"></TD></TR>");

    if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType() != 0) {
      out.print("<TR><TD ALIGN=RIGHT NOWRAP><b>Admin Password:</b></TD>");
      out.print("<TD><input type=password size=15 name=\"rootpassword\" value=\"" + encodeAttribute(passw) + "\"></TD></TR>");
      out.print("<TR><TD ALIGN=RIGHT NOWRAP>Confirm Password:</TD>");
      out.print("<TD><input type=password size=15 name=\"confirmpassword\" value=\"" + encodeAttribute(passw) + "\"></TD></TR>");
    }
    out.print("<TR><TD ALIGN=RIGHT NOWRAP><b>Allowed IPs:</b></TD>");
    out.print("<TD><input type=text size=15 name=\"allow\" value=\"" + ServletExec.EncodeAllow(ServletExec.allow) + "\"></TD></TR>");

    out.print("</TABLE>");
    out.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");

    out.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");

    out.print("<H3>Quick Help:</H3>");
    out.print("<UL>");
    if (ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType() == 0)
      out.print("<LI>the admin <U>username</U> must match a Windows NT username");
    out.print("<LI>the <U>Allowed IPs</U> are comma-separated IP addresses which can contain '*' characters</UL>");
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }

  // SetRegister --------------------------------------------------------------
  private static void
  SetRegister(Response res, JSOutputStream out, String postArgs) throws IOException
  {
    boolean regcommand = false;
    boolean passwordMatch = false;
    boolean serialValid = false;

    NVPair rootusername = null;
    NVPair rootpassword = new NVPair("", "");
    NVPair confirmpassword = new NVPair("", "");
    NVPair serial = null;
    NVPair allow = null;

    // for Debug mode, jump straight to the return
    if (ServletExec.context.getServerType() == 5) {
      ReturnRegister(res, out, true, true, null);
      return;
    }

    // check to make sure this user is root
    if (!rootuser)
    {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
      out.print("ServletExec Admin Authorization Failed. (not admin user)");
      return;
    }

    if (postArgs != null)
    {
      Decoder dec = new Decoder(postArgs);
      NVPair temp;

      // grab the following NVPair from the dec string
      while ((temp = dec.getNVPair()) != null) {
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
        passwordMatch = true;
        StringBuffer b1 = new StringBuffer();
        StringBuffer b2 = new StringBuffer();
        StringBuffer b3 = new StringBuffer();
        StringBuffer plat = new StringBuffer();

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
        serialValid = true;
        if (ServletExec.mode != 2)
          passwordMatch = true;
        else if (rootpassword.value.equals(confirmpassword.value)) {
          passwordMatch = true;

          ServletExec.username = rootusername.value;
          ServletExec.password = rootpassword.value;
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
    res.setContentType("text/html");

    if (ServletExec.context.getServerType() == 5)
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
    DisplayViewLogsForm(res, out, info, 25, "Servlet.log");
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }

  // DisplayViewLogsForm -------------------------------------------------
  private static void
  DisplayViewLogsForm(Response res, JSOutputStream out, ServerHostInfo info, int entries, String viewLog) throws IOException
  {
    res.setContentType("text/html");
    out.print(StandardHeader("/servlet/admin?ViewLogEntries", "View Logs", info.serverHost));

    out.print("<TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>");
    out.print("<TR>");
    out.print("<TD ALIGN=RIGHT WIDTH=\"40%\"><B>Log File:</B></TD>");
    out.print("<td><select name=\"logfile\">");

    // List the entire Servlet-log's.
    boolean servletLogExists = false;
    File f = new File(info.logger.slogName);
    if (f.exists()) {
      servletLogExists = true;
      if (viewLog.equals("Servlet.log"))
        out.print("<option selected>Servlet.log");
      else
        out.print("<option>Servlet.log");
    }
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
    out.print("<td><input type=text size=8 name=\"entries\" value=\"" + entries + "\"> <B>Entries</B></td>");
    out.print("</tr>");
    out.print("<tr><td colspan=2 align=center>");
    out.print("<input type=\"Submit\" value=\"View Log File\"> <INPUT TYPE=\"reset\">");
    out.print("</td></tr>");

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

  private static String encodeAttribute(String s) {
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
            entries = 25;
          }
        }
        else if (nvp.name.equalsIgnoreCase("Flush Log Buffer")) {
          info.logger.FlushBuffer();
          flush = true;
        }
      }
    }
    if (entries <= 0)
      entries = 25;

    // redisplay the form
    if (logfile == null)
      DisplayViewLogsForm(res, out, info, entries, "Servlet.log");
    else
      DisplayViewLogsForm(res, out, info, entries, logfile);

    if (logfile != null && !flush) {
      // now display the specified logfile

      // NOTE: we don't verify if the user has the authority to view
      // the requested log, since the form only includes the logs
      // that the user may legally view

      out.print("<HR NOSHADE>");
      try {
        FileReader fr;
        boolean selog = false;

        // only plain log file names, no paths
        if (logfile.indexOf("..") >= 0 || logfile.indexOf('/') >= 0 || logfile.indexOf('\\') >= 0)
          throw new IOException("invalid log file name");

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
        boolean dspEntry  = false;
        while ((line = br.readLine()) != null) {
          if (line.length() != 0 && line.charAt(0) == '[')  {
            if (selog && !rootuser
                && line.length() >= 31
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
        out.print("<B>The last " + entries + " entries of " + encodeHTML(logfile) + " could not be displayed.</B><P>");
        out.print("The following exception was caught: " + encodeHTML(String.valueOf(e)));
        System.out.println("ServletExec: exception occurred in ViewLogEvents - " + e);
        e.printStackTrace();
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
    res.setContentType("text/html");

    if (ServletExec.context.getServerType() == 4)
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec WAI Application", info.serverHost));
    else if (ServletExec.context.getServerType() == 6)
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec Apache Application", info.serverHost));
    else if (ServletExec.context.getServerType() == 5)
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec Debugger", info.serverHost));
    else
      out.print(StandardHeader("/servlet/admin?Shutdown", "Shutdown ServletExec Application", info.serverHost));

    out.print("<CENTER>");
    out.print("<p><input type=\"Submit\" name=\"Shutdown\" value=\"Shutdown\">");
    out.print("</CENTER>");
    out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
  }
}
