package seldabex.servletexec;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet
{
   private static boolean javaScriptEnabled = true;

   private static boolean rootuser;
   
   private static void SetServlets (Response response, 
									JSOutputStream output, 
									String postArgs, 
									ServerHostInfo info)
		throws IOException
   {
      if (postArgs != null)
      {
	 Decoder dec = new Decoder (postArgs);
	 NVPair name = null;
	 boolean done = false;
	 boolean getName = true;
	 Hashtable tempOrder = new Hashtable();
	 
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
	       
	       if (initargs.value != null && initargs.value.length() > 0)
		  ServerHostInfo.ExtractInitArgs (initargs.value, names, values, ops);
	       
				// remove .class extension
	       if (cname.value.endsWith (".class"))
		  cname.value = cname.value.substring (0, cname.value.length() - 6);
	       
				// a positive load order means the servlet is loaded at init
	       String loadatinitVal;
	       try
	       {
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
	       
	       JSServletConfig config = new JSServletConfig (info.context,
							     cname.value,
							     cbase.value,
							     loadatinitVal,
							     names, values, ops);
	       
	       info.servletsPrefs.put (name.value, config);
	    }

				// check for 'load' or 'unload'
	    boolean loaded = info.servlets.containsKey (name.value);

	    NVPair load = dec.getNVPair();
   
	    if (load != null && load.name.startsWith ("load"))
	    {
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
      
      info.WriteServletsPrefs();
      ReturnServlets (response, output, info);
   }

   private static void ReturnAliases (Response response, JSOutputStream output, ServerHostInfo info) throws IOException
   {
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

      // server type 4: aliases are configured in obj.conf
      if (ServletExec.context.getServerType() == 4 )
      {
	 output.print ("<P><B>Note:</B> after being configured on this page,  ");
	 output.print ("a directive for each Servlet Alias must be added in <TT>obj.conf</TT> ");
	 output.print ("for the default object, using the following format:");
	 output.print ("<UL>NameTrans fn=\"assign-name\" from=\"&lt;servlet alias&gt;\" name=\"servletexec\"</UL>");
	 output.print ("where &lt;servlet alias&gt; is the Alias defined on this page. For example:");
	 output.print ("<UL>NameTrans fn=\"assign-name\" from=\"*.shtml\" name=\"servletexec\"</UL>");
	 output.print ("The web server must then be restarted for the changes to take affect.");
      }
      
      // server type 6: aliases are configured in httpd.conf
      if (ServletExec.context.getServerType() == 6 )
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

      // server type 7: aliases are configured in the web server's own file
      if (ServletExec.context.getServerType() == 7 )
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
	 Decoder dec = new Decoder (postArgs);
	 
	 info.prefixAliases.removeAllElements();
	 info.prefixServlets.removeAllElements();
	 info.suffixAliases.removeAllElements();
	 info.suffixServlets.removeAllElements();
	 
	 
	 NVPair alias;
	 while ((alias = dec.getNVPair()) != null && alias.name.equalsIgnoreCase ("servletAlias"))
	 {
	    NVPair servletNames = dec.getNVPair();
	    if (alias.value.length() > 0 && servletNames.value.length() > 0)
	    {
	       StringTokenizer st = new StringTokenizer (servletNames.value, ",");
	       Vector names = new Vector();
	       while (st.hasMoreTokens())
					   names.addElement (st.nextToken().trim());
	       
				// suffix alias - longer aliases go first
	       if (alias.value.charAt(0) == '*')
	       {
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
	 
	 info.WriteAliasesPrefs();
      }
      
      ReturnAliases (response, output, info);
   }

   private static void ReturnFilters (Response response, JSOutputStream output, ServerHostInfo info) throws IOException
   {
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
      output.print ("<td><input type=text size=8 name=\"slogroll\" value=\"" + info.logger.slogRolloverLimit/1024 + "\"> K Bytes</td>");
      output.print ("</tr>");

      output.print ("</table>");
      
      if (javaScriptEnabled)
	 output.print ("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\" " +
		       "onClick=\"return confirmSubmit( this.form )\">");
      else
	 output.print ("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      
      output.print ("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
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
   
}
