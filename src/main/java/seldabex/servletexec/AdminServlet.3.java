package seldabex.servletexec;
import java.io.IOException;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public final class AdminServlet extends HttpServlet {
  /**
   * This flag is static, so one value gates every request to every instance of this servlet.
   */
  private static boolean rootuser = false;
  
  /**
   * Shuts ServletExec down and writes a confirmation page. Server types 4, 6 and 5 each get their
   * own wording, and every other type gets the generic text.
   */
  private static void Shutdown(Response response, JSOutputStream output, String arg_string, ServerHostInfo hostinfo)
  throws IOException {

  // Without admin rights the method answers 401 with a Basic challenge for the "ServletExec Admin"
  // realm, then returns before anything else happens.
  if (!rootuser) {
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
    output.print("ServletExec Admin Authorization Failed. (not admin user)");
    return;
  }

  // Shutdown is requested before any page text is written, so the confirmation that follows
  // reports a shutdown already under way.
  ServletExec.Shutdown();
  response.setContentType("text/html");

  if (ServletExec.context.getServerType() == 4) {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec WAI Application",hostinfo.serverHost));
	output.print("<CENTER><p>The ServletExec WAI application has been shutdown.</CENTER>");
  }
  else if (ServletExec.context.getServerType() == 6) {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec Apache Application",hostinfo.serverHost));
    output.print("<CENTER><p>The ServletExec Apache application has been shutdown.</CENTER>");
  }
  else if (ServletExec.context.getServerType() == 5) {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec Debugger",hostinfo.serverHost));
    output.print("<CENTER><p>The ServletExec Debugger has been shutdown.</CENTER>");
  }
  else {
    output.print(StandardHeader("/servlet/admin?Shutdown","Shutdown ServletExec Application",hostinfo.serverHost));
    output.print("<CENTER><p>The ServletExec application has been shutdown.</CENTER>");
  }

  // These closing tags must match what StandardHeader leaves open, since this method opens no
  // table or form of its own.
  output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
}

/**
 * Writes the VM settings page. The fields shown depend on the server type, the OS name,
 * ServletExec.javaVM and whether java.version starts with "1.1".
 */
private static void ReturnVMSettings(Response response, JSOutputStream output)
throws IOException {

  if (!rootuser) {
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    response.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
    output.print("ServletExec Admin Authorization Failed. (not admin user)");
    return;
  }

  response.setContentType("text/html");

  // On Mac OS, outside the Debugger, the page is headed as a classpath-only page with its own
  // first argument. Every other case uses the VM Settings variant.
  if (ServletExec.OS.equalsIgnoreCase("Mac OS") && ServletExec.context.getServerType() != 5) {
    output.print(StandardHeader("/servlet/admin?SetClasspath","Java Classpath",null));
  }
  else {
    output.print(StandardHeader("/servlet/admin?SetVMSettings","VM Settings",null));
  }

  output.print("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\"><TR>");

  // ---------------------------------------------------------------------
  // show Java VM and host information
  String jtmp = System.getProperty("java.vm.name");
  String java_stuff = null;
  // Some VMs report no java.vm.name, and then the name is left out. For example, java.version
  // "1.1.8" gives "1.1.8 from " followed by the vendor.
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
  // An empty java.compiler property is treated like a missing one and shown as "none".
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

  if ((ServletExec.context.getServerType() == 4) ||
  	  (ServletExec.context.getServerType() == 6) ||
  	  (ServletExec.context.getServerType() == 7)) {

      // Server types 4, 6 and 7 get a read-only page and return early. The closing string also
      // ends the table opened above, so the classpath form below is never written for them.
      output.print("<P><HR NOSHADE>");
      output.print("<EM><B>To modify the VM Settings or Classpath for ServletExec you must edit the script which was used to start ServletExec.</B></EM><p>");
      output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      return;

  }
  else if (ServletExec.context.getServerType() == 5) {
     // The Debugger lists the classpath one entry per line. For example, "a.jar:b.jar" with ":" as
     // the separator becomes "a.jar<br>b.jar<br>".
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

  // This closes the table opened at the top of the page for every type that did not return early.
  output.print("</table></center>");

  if (!(ServletExec.context.getServerType() == 5)) {

    output.print("<P><HR NOSHADE>");
    output.print("<EM><B>Changes on this page take affect only after a server restart.</B></EM><p>");

  }

  // The editable settings table is written only when the OS is not Mac OS and the server type is
  // not 5, so Mac OS pages show just the classpath fields.
  if (!ServletExec.OS.equalsIgnoreCase("Mac OS") && !(ServletExec.context.getServerType() == 5)) {

    // we don't support these features on MacOS or Debugger

    output.print("<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\"><TR>");

    // not offered for the Microsoft VM
    if (!(ServletExec.javaVM == 3)) {

      // stack sizes are only offered on a 1.1 VM
      if (System.getProperty("java.version").startsWith("1.1")) {

        output.print("<TD ALIGN=RIGHT NOWRAP><B>Native Stack Size:</B></td>");
        output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"nativeStackSize\" VALUE=\"" + ServletExec.nativeStackSize + "\" SIZE=10> K Bytes</TD>");
        output.print("</tr><tr>");

        output.print("<TD ALIGN=RIGHT NOWRAP><B>Java Stack Size:</B></td>");
        output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"javaStackSize\" VALUE=\"" + ServletExec.javaStackSize + "\" SIZE=10> K Bytes</TD>");
        output.print("</tr><tr>");

      }

      output.print("<TD ALIGN=RIGHT NOWRAP><B>Minimum Heap Size:</B></td>");
      output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"minHeapSize\" VALUE=\"" + ServletExec.minHeapSize + "\" SIZE=10> K Bytes</TD>");
      output.print("</tr><tr>");

      output.print("<TD ALIGN=RIGHT NOWRAP><B>Maximum Heap Size:</B></td>");
      output.print("<TD COLSPAN=2><INPUT TYPE=text NAME=\"maxHeapSize\" VALUE=\"" + ServletExec.maxHeapSize + "\" SIZE=10> K Bytes</TD>");
      output.print("</tr><tr>");

      // want verbose GC messages?
      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Verbose GC:</B></TD>");
      // Each pair of radios shares one name, so exactly one value is submitted. The checked radio
      // reflects the current setting.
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

      // Async GC and Verify appear only on a 1.1 VM. The row separator is written inside this test
      // so no empty row is left when they are skipped.
      if (System.getProperty("java.version").startsWith("1.1")) {

        output.print("</tr><tr>");

        output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Async GC:</B></TD>");
        // The field is named disableAsyncGC, so the meaning is inverted: the "Enabled" radio
        // submits "false" and the "Disabled" radio submits "true". It is checked when the flag is
        // false.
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
        // A verify value of 0 checks NONE and 2 checks ALL. Any other value, including 1, falls
        // through to REMOTE.
        if (ServletExec.verify == 0) {
          output.print("<td><input type=radio name=\"verify\" value=\"NONE\" checked>None ");
          output.print("<input type=radio name=\"verify\" value=\"REMOTE\">Remote");
          output.print("<input type=radio name=\"verify\" value=\"ALL\">All</td>");
        }
        else if (ServletExec.verify == 2) {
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
      // The previous row is still open here, so a new row is started before the VM choice.
      output.print("</tr><tr>");

      output.print("<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Java VM:</B></TD>");
      // A javaVM of 1 checks HOTSPOT, 2 checks IBM and 3 checks MICROSOFT. Any other value checks
      // CLASSIC, which the help text gives as the default.
      if (ServletExec.javaVM == 1) {
        output.print("<td><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ");
        output.print("<input type=radio name=\"javaVM\" value=\"HOTSPOT\" checked>Sun HotSpot ");
        output.print("<input type=radio name=\"javaVM\" value=\"IBM\">IBM");
        output.print("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>");
      }
      else if (ServletExec.javaVM == 2) {
        output.print("<td><input type=radio name=\"javaVM\" value=\"CLASSIC\">Sun Classic ");
        output.print("<input type=radio name=\"javaVM\" value=\"HOTSPOT\">Sun HotSpot ");
        output.print("<input type=radio name=\"javaVM\" value=\"IBM\" checked>IBM");
        output.print("<input type=radio name=\"javaVM\" value=\"MICROSOFT\">Microsoft</td>");
      }
      else if (ServletExec.javaVM == 3) {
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

  // Every type except 5 reaches this point, including Mac OS, so the classpath fields and help are
  // always offered there.
  if (!(ServletExec.context.getServerType() == 5)) {

    output.print("<P>Enter additional directories to add to the Java VM classpath, one per input field.<center>");

    // list the classpath
    for (int i=0; i < ServletExec.classpath.size(); i++) {
      // Each stored entry becomes its own field, and every field is named "path", so the form
      // submits them as repeated values in list order. The cast requires every element of
      // ServletExec.classpath to be a String.
      output.print("<P><input type=text size=65 name=\"path\" value=\"" + (String)ServletExec.classpath.elementAt(i) + "\">");
    }

    // add an input field
    output.print("<P><input type=text size=65 name=\"path\">");

    output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
    output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
    output.print("</CENTER>");

    output.print("<H3>Quick Help:</H3>");
    output.print("<UL>");

    // The help items repeat the same OS, javaVM and version tests as the settings table, so each
    // item describes a field that is actually on the page.
    if (!ServletExec.OS.equalsIgnoreCase("Mac OS")) {

      // Java 1.1 tuning option
      if (!(ServletExec.javaVM == 3)) {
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
      // This note appears only on Mac OS, where ":" separates directories within a path.
      output.print("<LI>use \":\" as the file separator in directory paths");
    }

    output.print("</UL>");

  }

  // These tags close the page for every type that did not return early.
  output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");

}

}
