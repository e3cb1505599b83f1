package seldabex.servletexec;

import java.io.IOException;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

public final class AdminServlet
extends HttpServlet
{

	private static boolean rootuser = false;

   private static void ReturnSecurity(Response res, JSOutputStream os,
                      ServerHostInfo si)
   throws IOException
   {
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
      		Decoder dec = new Decoder(PostData);
      		NVPair tuple;
      		// Clear out R/W directory security properties
      		si.readDirs.removeAllElements();
      		si.writeDirs.removeAllElements();
      		while ((tuple = dec.getNVPair()) != null) {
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

	si.WriteSecurityPrefs();
	};
	ReturnSecurity(res, os, si);
   };
   }
   private static void ReturnServlets(Response res,JSOutputStream os,ServerHostInfo si)
   throws IOException {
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
      os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Init Load Order:</B></TD><TD NOWRAP>");
      os.print("<input type=text name=\"loadatinit value=\"\" SIZE=5></td>");
      os.print(new StringBuffer("<TD ALIGN=CENTER NOWRAP><INPUT TYPE=checkbox ")
         .append("NAME=\"load").append(fc).append("\"").toString());
      os.print("><B>Loaded</B></TD>");
      os.print("<TD ALIGN=RIGHT NOWRAP><INPUT TYPE=submit VALUE=\"Submit\">");
      os.print("&nbsp;<INPUT TYPE=reset></TD></TR>");
      os.print("</TABLE><HR NOSHADE SIZE=3>");
      fc++;
      Vector cars = HashKeysToVector(si.servletsPrefs);
      for (int i=0;i<cars.size();i++) {
         String sName = (String) cars.elementAt(i);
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
         for (int j=0;j<cf.argNames.size();j++) {
            os.print(new StringBuffer(String.valueOf(String.valueOf(cf.argNames.elementAt(j))))
               .append("=").append(cf.argOps.elementAt(j))
               .append(cf.argValues.elementAt(j)).append(cf.argOps.elementAt(j))
               .toString());
            if (j+1 < cf.argNames.size()) os.print(",");
         }
         os.print("</TEXTAREA></TD></TR>");
         os.print("<TR><TD ALIGN=RIGHT NOWRAP><B>Init Load Order:</B></TD><TD NOWRAP>");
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
}
