package seldabex.servletexec;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public final class AdminServlet extends HttpServlet
{
	private static boolean rootuser=false;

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
			ServletExec.classpath.removeAllElements();
			while( (nvp=dec.getNVPair())!=null )
			{
				if( nvp.name.equalsIgnoreCase("nativeStackSize") )
				{
					try 
					{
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
						ServletExec.verify = 0;
					else if( nvp.value.equalsIgnoreCase("ALL") )
						ServletExec.verify = 2;
					else ServletExec.verify = 1;
				}
				else if( nvp.name.equalsIgnoreCase("javaVM") )
				{
					if( nvp.value.equalsIgnoreCase("HOTSPOT") )
						ServletExec.javaVM = 1;
					else if( nvp.value.equalsIgnoreCase("IBM") )
						ServletExec.javaVM = 2;
					else if( nvp.value.equalsIgnoreCase("MICROSOFT") )
						ServletExec.javaVM = 3;
					else
						ServletExec.javaVM = 0;
				}
				else if( nvp.name.equalsIgnoreCase("path") && nvp.value.length()>0 )
				{
					ServletExec.classpath.addElement(nvp.value.trim());
				}
			}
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

		if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
		{
			output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Root Directory:</B></TD>");
			output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"rootFolder\" SIZE=50></TD></TR>");
		}

		output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Servlets Directory:</B></TD>");
		output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"servletsFolder\" SIZE=50></TD></TR>");
		output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Username:</B></TD>");
		output.print( "<TD><INPUT TYPE=text NAME=\"username\" SIZE=15></TD>");

		if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType()!=0)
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
		
		
		for( Enumeration enumeration = ServletExec.serverHosts.keys(); enumeration!=null && enumeration.hasMoreElements();)
		{
			serverHost = (String)enumeration.nextElement();
			if( !serverHost.equalsIgnoreCase("internal") )
			{
				info = (ServerHostInfo)ServletExec.serverHosts.get(serverHost);
				output.print( "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=5 CELLPADDING=0>");
				output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Server Name:</B></TD>");
				output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"serverHostName\" VALUE=\""+serverHost+"\" SIZE=30></TD></TR>");

				if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
				{
					output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Root Directory:</B></TD>");
					output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"rootFolder\" VALUE=\":"+DecodeDirString(info.getRootFolder())+"\" SIZE=50></TD></TR>");
				}

				output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Servlets Directory:</B></TD>");
				output.print( "<TD COLSPAN=4><INPUT TYPE=text NAME=\"servletsFolder\" VALUE=\""+DecodeDirString(info.getServletsFolder())+"\" SIZE=50></TD></TR>");

				String uname = info.username;
				if( ServletExec.context.getServerType()==5 ) uname = "";
				output.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>User Name:</B></TD>");
				output.print( "<TD><INPUT TYPE=text NAME=\"username\" VALUE=\""+uname+"\" SIZE=15></TD>");

				String passw = info.password;
				if( ServletExec.context.getServerType()==5 ) passw = "";
				if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType()!=0)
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
		if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
		{
			output.print( "<LI>use \":\" as the file separator in directory paths; relative paths must begin with the file separator");
			output.print( "<LI>the <U>root directory</U> must be specified as a relative path from the web server's root directory");
			output.print( "<LI>the <U>servlets directory</U> may be specified as an absolute path, or a relative path from the web server's root directory");
		}
		else
		{
			output.print( "<LI>the <U>servlets directory</U> must be specified as an absolute path");
		}
		if( ServletExec.OS.equalsIgnoreCase("Windows NT") && ServletExec.context.getServerType()==0)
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
			Vector keep = new Vector();
			keep.addElement("internal");

			// stops at the first field that does not start a server entry
			while( (serverHost=decoder.getNVPair()) != null && serverHost.name.equalsIgnoreCase("serverHostName") )
			{
				rootFolder = null;
				password = new NVPair("","");
				if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
				{
					rootFolder = decoder.getNVPair();
				}
				servletsFolder = decoder.getNVPair();
				username = decoder.getNVPair();
				if (!ServletExec.OS.equalsIgnoreCase("Windows NT") || ServletExec.context.getServerType()!=0)
					password = decoder.getNVPair();
				allow = decoder.getNVPair();
				errorPage = decoder.getNVPair();
				
				// username & password are not required
				if( serverHost.value.length() > 0 && 
					(ServletExec.context.getServerType()==4 || 
					ServletExec.context.getServerType()==6 || 
					ServletExec.context.getServerType()==7 || 
					!ServletExec.OS.equalsIgnoreCase("Mac OS")  || rootFolder.value.length() > 0 ) && servletsFolder.value.length()>0 )
				{	
					if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
					{
						if( rootFolder.value.charAt(0) != ':' )
							rootFolder.value = ":"+rootFolder.value;
						rootFolder.value = EncodeDirString(rootFolder.value,false);
						if( !rootFolder.value.endsWith(ServletExec.FS) )
							rootFolder.value = rootFolder.value + ServletExec.FS;
					}
					servletsFolder.value = EncodeDirString(servletsFolder.value,true);
					if( !servletsFolder.value.endsWith(ServletExec.FS) )
						servletsFolder.value = servletsFolder.value + ServletExec.FS;
					if( ServletExec.serverHosts.containsKey(serverHost.value.toLowerCase()) )
					{
						info = (ServerHostInfo)ServletExec.serverHosts.get(serverHost.value.toLowerCase());
						if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
						{
							info.setRootFolder(rootFolder.value);
						}
						info.setServletsFolder(servletsFolder.value);
						if( ServletExec.context.getServerType()!=5 )
						{
							info.setUsername(username.value);
							info.setPassword(password.value);
						}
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
						if( ServletExec.context.getServerType()==5 )
						{
							username.value = "";
							password.value = "";
						}

						String allowStr;
						if( allow.value != null && allow.value.length() != 0 )
							allowStr = allow.value;
						else
							allowStr = null;

						if ((ServletExec.context.getServerType() != 4) && (ServletExec.context.getServerType() != 6) && (ServletExec.context.getServerType() != 7) && ServletExec.OS.equalsIgnoreCase("Mac OS"))
						{
							info = new ServerHostInfo(
								rootFolder.value,
								servletsFolder.value,
								serverHost.value,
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
								serverHost.value,
								username.value,
								password.value,
								ServletExec.DecodeAllow(allowStr),
								errorPage.value );
						}

						ServletExec.serverHosts.put(  serverHost.value.toLowerCase(),info);
					}
					keep.addElement(serverHost.value.toLowerCase());
				}
			}

			// delete entries that aren't needed
			Enumeration enumeration = ServletExec.serverHosts.keys();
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

			ServletExec.WriteServerPrefs();
		}

		ReturnServers(response,output);
	}
}
