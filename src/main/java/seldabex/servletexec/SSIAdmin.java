/*
 * Serves the SSI administration pages from one entry point. admin checks HTTP Basic credentials,
 * copies the servlet's host, counter tables and file cache into static fields, then picks a page
 * by the exact query string. The page builders read those statics, so they run only inside the
 * synchronized admin call that filled them. Counter edits arrive as request parameters and go
 * through SetCounters; file-cache edits arrive as a raw POST body that SetFileCache decodes pair
 * by pair, saves and redraws. Whether the caller matched the global admin login or the servlet's
 * own login decides if the cache size is editable.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//----------------------------------------------------------------------------
//
// SSI Administration Support
//
//----------------------------------------------------------------------------

final public class SSIAdmin
{
	/**
	 * Set on each admin call from the User-Agent header; starts true and keeps the previous call's
	 * value when the header is absent.
	 */
	private static boolean javaScriptEnabled = true;

	/**
	 * These statics hold per-request values: each is overwritten at the start of every admin call
	 * and read by the page builders below, which is why admin is synchronized.
	 */
	private static String serverHost;
	private static Hashtable cntValues;
	private static Hashtable cntZeros;
	private static SSIFileCache ssiFileCache;
	/**
	 * Suffix appended to "/ssiadmin" in every link and form action, so the pages post back to this
	 * same handler.
	 */
	private static String alias;
	/**
	 * True when the caller matched the global admin login or no global login is configured, and
	 * false for the servlet's own login; ReturnFileCache shows an editable size box only when
	 * true.
	 */
	private static boolean rootuser;

	/**
	 * Holds the class lock for the whole request, so another request cannot replace the shared
	 * statics while a page is being written.
	 */
	public static synchronized void admin( SSIServlet ssiServlet, HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
    {
		ServletOutputStream output = res.getOutputStream();
		String queryArgs = req.getQueryString();

		StringBuffer username = new StringBuffer();
		StringBuffer password = new StringBuffer();


		serverHost   = ssiServlet.serverHost;
		cntValues    = ssiServlet.counters.cntValues;
		cntZeros     = ssiServlet.counters.cntZeros;

		ssiFileCache = ssiServlet.fileCache;


		alias  = ServletExec.getSSISuffixAlias( ssiServlet.info );
		// The alias minus its first character is what follows "/ssiadmin" in the generated URLs.
		alias = alias.substring(1);   // drop the leading character


		// determine if we should use JavaScript

		String agent = req.getHeader("user-agent");

		if (agent != null)
		{
			// Only a match after the first character counts: an agent string that starts with
			// "MSIE" leaves JavaScript enabled.
			int msie = agent.indexOf("MSIE");
			if (msie > 0)
				javaScriptEnabled = false;
			else  
				javaScriptEnabled = true;
		}


		// check username and password if NT authentication not used

		if (ServletExec.username.length() > 0)  // authentication required
		{
			// UsernamePassword fills the two buffers from the request's credentials; false means
			// none could be read, so the 401 with a Basic challenge makes the browser prompt.
			if (((Request)req).UsernamePassword(username,password) == false)   // no/invalid authorization
			{
				res.setStatus(401);
				res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");

				output.print("ServletExec Admin Authorization Failed. (no username/password)");
				return;
			}

			// The global login is tried first: the name must match, and the password is compared
			// only when the server is not IIS on Windows NT; on that combination a matching name
			// alone is accepted.
			if ((ServletExec.username.equals(username.toString())) &&
                ((ServletExec.context.getServerType() == SEServletContext.IIS && ServletExec.OS.equalsIgnoreCase("Windows NT")) ||
                    ServletExec.password.equals(password.toString())))
                    
			{
				rootuser = true;
			}

			else if ((ssiServlet.info.username.length() > 0) &&
                ssiServlet.info.username.equals(username.toString()) &&
                ((ServletExec.context.getServerType() == SEServletContext.IIS && ServletExec.OS.equalsIgnoreCase("Windows NT")) ||
                    ssiServlet.info.password.equals(password.toString())))
            {
				// The servlet's own login is tried only if it has a non-empty username, with the
				// same IIS-on-NT password rule; success gives a limited admin.
				rootuser = false;
			}

			else  // no/invalid authorization
			{
				// Neither login matched, so the same 401 challenge lets the browser retry.
				res.setStatus(401);
				res.setHeader("WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");

				output.print("ServletExec Admin Authorization Failed. (username = "+username+")");
				return;
			}

  		}

		else rootuser = true;   // no admin username configured


		// Dispatch is on the whole query string, compared ignoring case, and a missing query
		// string serves the frameset; "SetCounters" and "SetFileCache" are the form targets that
		// the page methods build.
		if ((queryArgs == null) || queryArgs.equalsIgnoreCase("default.html"))
			ReturnDefault(res,output);

		else if (queryArgs.equalsIgnoreCase("contents.html"))
			ReturnContents(res,output);

		else if (queryArgs.equalsIgnoreCase("counters.html"))
			ReturnCounters(res,output);

		else if (queryArgs.equalsIgnoreCase("SetCounters"))
			SetCounters(req,res,output);

		else if (queryArgs.equalsIgnoreCase("filecache.html"))
			ReturnFileCache(res,output);

		else if (queryArgs.equalsIgnoreCase("SetFileCache"))
			SetFileCache(res,output,((Request)req).PostArgs());

		else
		{
			// Unknown queries still get the frameset and are logged to standard output.
			ReturnDefault(res,output);
			System.out.println("ServletExec: Received bad SSI admin. request: " +queryArgs);
		}
	}

//----------------------------------------------------------------------------
	private static void ReturnDefault( HttpServletResponse response, ServletOutputStream output)
		throws IOException
    {
		response.setContentType("text/html");

		output.print("<html><head><title>SSIServlet Administration</title></head>");

		// Two frames: a 145-pixel contents list on the left and a main frame that starts on the
		// counters page; links in the contents page target "main" through its base tag.
		output.print("<frameset cols=\"145, *\">");
		output.print("<frame src=\"/ssiadmin"+alias+"?contents.html\"\tname=\"contents\">");
		output.print("<frame src=\"/ssiadmin"+alias+"?counters.html\"\tname=\"main\">");

		output.print("</frameset>");
		output.print("</html>");


	}
//----------------------------------------------------------------------------
	private static void ReturnContents( HttpServletResponse response, ServletOutputStream output)
		throws IOException
	{
		response.setContentType("text/html");

		output.print("<html><head><base target=\"main\"></head>");
		output.print("<h1>Contents</h1>");
		output.print("<p><a href=\"/ssiadmin"+alias+"?counters.html\">\tCounters</a>");
		output.print("<p><a href=\"/ssiadmin"+alias+"?filecache.html\">\tFile Cache</a>");
		output.print("</html>");
	}
//----------------------------------------------------------------------------
	private static void ReturnCounters( HttpServletResponse response, ServletOutputStream output)
		throws IOException
	{
		response.setContentType("text/html");

		String posturl = "/ssiadmin"+alias;

        // StandardHeader gets the SetCounters URL as its form target, so every Zero or Remove
        // button posts back through admin.
        output.print(AdminServlet.StandardHeader(posturl+"?SetCounters","SSI Counters",serverHost));

		output.print("<CENTER><TABLE WIDTH=\"100%\" BORDER=1 CELLSPACING=4 CELLPADDING=2>");

		output.print("<th>Name</th>");
		output.print("<th>Value</th>");
		output.print("<th>Last Zeroed</th>");
		output.print("<th>Commands</th>");


		String name;
		String value;
		Date zeroed;
		Enumeration enumeration = cntValues.keys();

		// An empty table goes to the message branch; both branches close the table before the help
		// text.
		if (cntValues.size() > 0 && enumeration != null)
		{
			while (enumeration.hasMoreElements())
			{
				name    = (String) enumeration.nextElement();
				value   = (String) cntValues.get(name);
				// A counter without a zero date prints as "null" in the Last Zeroed column,
				// because string concatenation turns a null Date into that text.
				zeroed  = (Date) cntZeros.get(name);

				output.print("<tr>");

				output.print("<td>"+escapeHtml(name)+"</td>");
				output.print("<td>"+escapeHtml(value)+"</td>");
				output.print("<td>"+zeroed+"</td>");

				// Both buttons use the counter's name as the field name, and a browser submits
				// only the clicked button, so SetCounters receives name=Zero or name=Remove.
				output.print("<td><input type=\"Submit\" name=\""+escapeHtml(name)+"\" value=\"Zero\">");
				output.print("&nbsp;<input type=\"Submit\" name=\""+escapeHtml(name)+"\" value=\"Remove\"></td>");

				output.print("</tr>");

			}

			output.print("</table>");
        }

		else
		{
			output.print("</table>");
			output.print("---- no SSI counters exist ----");
		}

        output.print("</CENTER><H3>Quick Help:</H3>");
        output.print("<UL><LI>counters are created by the <TT>#counter</TT> SSI command");
        output.print("<LI>counters can be reset to 0 (zero) or removed using the commands on this page</UL>");
        output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");

	}
//----------------------------------------------------------------------------
	private static String escapeHtml( String s)
	{
		// Replaces the five HTML-special characters with entities, e.g. "a<b" becomes "a&lt;b";
		// null passes through unchanged and prints as "null" when concatenated.
		if (s == null)
			return null;

		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '&':  sb.append("&amp;");  break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
//----------------------------------------------------------------------------
	private static void SetCounters( HttpServletRequest request, HttpServletResponse response, ServletOutputStream output)
		throws IOException
	{
		String counter, action;
		Enumeration enumeration;

		// Every parameter name is treated as a counter name and its value as the action; any value
		// other than zero or remove, including an empty one, is ignored.
		enumeration = request.getParameterNames();
		if (enumeration != null)
		{
			while (enumeration.hasMoreElements())
			{
				counter = (String) enumeration.nextElement();

				action = request.getParameter(counter);

				if (action != null && action.length() > 0)
				{
					if (action.equalsIgnoreCase("zero"))
					{
						// Zero stores the string "0" and stamps the reset time, the same form
						// SSICounters uses for a new counter.
						cntValues.put(counter,"0");
						cntZeros.put(counter,new Date());
					}
					else if (action.equalsIgnoreCase("remove"))
					{
						// Remove drops the name from both tables, so it leaves the list until an
						// SSI page reads the counter again and recreates it.
						cntValues.remove(counter);
						cntZeros.remove(counter);
					}
				}
			}
		}

		// Redraws the list so the change shows at once.
		ReturnCounters(response,output);
	}
//----------------------------------------------------------------------------
	private static void ValidNumScript(ServletOutputStream output)
		throws IOException
	{
		// Writes a JavaScript function that returns true only for a non-empty string of the digits
		// 0 to 9 whose value lies within RangeMin..RangeMax, e.g. "512" with range 1..1024 is true
		// and "5k" is false.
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


	private static void ReturnFileCache( HttpServletResponse response, ServletOutputStream output)
		throws IOException
	{
		response.setContentType("text/html");

		String posturl = "/ssiadmin"+alias;

		output.print(AdminServlet.StandardHeader(posturl+"?SetFileCache", "SSI File Cache", serverHost));

		output.print("<CENTER><TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>");

		output.print("<TR>");
			output.print("<TD ALIGN=RIGHT WIDTH=\"40%\"><B>File Cache:</B></TD>");

			// The radio pair shows the current setting, and the checked one is resubmitted as
			// filecacheenabled.
			if (ssiFileCache.fileCacheEnabled)
			{
				output.print("<td><input type=radio name=\"filecacheenabled\" value=\"true\" checked>Enabled ");
				output.print("<input type=radio name=\"filecacheenabled\" value=\"false\">Disabled</td>");
			}
			else
			{
				output.print("<td><input type=radio name=\"filecacheenabled\" value=\"true\">Enabled ");
				output.print("<input type=radio name=\"filecacheenabled\" value=\"false\" checked>Disabled</td>");
			}

		output.print("</tr>");

		output.print("<tr>");
			output.print("<TD ALIGN=RIGHT><B>File Cache Size:</B></td>");

			// Size is held in bytes and shown in K by integer division, e.g. 204800 shows as 200;
			// only root users get an input field, and others see plain text.
			if ( rootuser)
				output.print("<td><input type=text size=8 name=\"filecachemaxsize\" value=\"" +(ssiFileCache.fileCacheMaxSize/1024)+ "\"> K Bytes</td>");
			else
				output.print("<td>"+(ssiFileCache.fileCacheMaxSize/1024)+" K Bytes</td>");

		output.print("</tr>");

		output.print("</table>");

		output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\"> ");
		output.print("<INPUT TYPE=reset>");
		// This button's name is "Flush Cache", which SetFileCache matches as a field name when it
		// is pressed.
		output.print("<p><input type=\"Submit\" name=\"Flush Cache\" value=\"Flush Cache\"></CENTER>");

		output.print("<H3>Quick Help:</H3>");
		output.print("<UL><LI>when SSI file caching is enabled, SSI pages are retained in memory");
		output.print("<LI>when an SSI page is modified, the file cache should be flushed so the modified page will be read</UL>");
		output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
	}
//----------------------------------------------------------------------------
	private static void SetFileCache( HttpServletResponse response, ServletOutputStream output, String postArgs)
		throws IOException
    {
		// A null body skips all changes and saving and just redraws the form.
		if (postArgs != null)
		{
			Decoder dec = new Decoder(postArgs);
			NVPair nvp;

			// Pairs are applied in body order, and the preferences are written once after all of
			// them.
			while ((nvp = dec.getNVPair()) != null)
			{
				if (nvp.name.equalsIgnoreCase("filecacheenabled"))
				{
					if (nvp.value.equalsIgnoreCase("true"))
						ssiFileCache.fileCacheEnabled = true;
					else
					{
						// Disabling also empties the cache vector.
						ssiFileCache.fileCacheEnabled = false;
						ssiFileCache.fileCache.removeAllElements();     // Flush the cache
					}
				}

				else if (nvp.name.equalsIgnoreCase("filecachemaxsize"))
				{
					try
					{
						// The form value is in K: it is clamped to MIN_CACHE..MAX_CACHE first and
						// then turned into bytes, e.g. "200" inside the range becomes 204800.
						ssiFileCache.fileCacheMaxSize = Integer.parseInt(nvp.value);
						if ( ssiFileCache.fileCacheMaxSize < SSIFileCache.MIN_CACHE)
							ssiFileCache.fileCacheMaxSize = SSIFileCache.MIN_CACHE; // really min value

						else if ( ssiFileCache.fileCacheMaxSize > SSIFileCache.MAX_CACHE)
							ssiFileCache.fileCacheMaxSize = SSIFileCache.MAX_CACHE; // really max value


						ssiFileCache.fileCacheMaxSize = ssiFileCache.fileCacheMaxSize * 1024;

						// drop cached entries while the cached size exceeds the limit

						while (ssiFileCache.fileCacheSize > ssiFileCache.fileCacheMaxSize && !ssiFileCache.fileCache.isEmpty())
						{
							// Evicts from the end of the vector. Each entry counts as its content
							// length plus its filename length plus 4, so a 1000-byte file named
							// "a.shtml" frees 1011.
							SSIFileCacheInfo fc = (SSIFileCacheInfo)ssiFileCache.fileCache.lastElement();
							ssiFileCache.fileCache.removeElement(fc);
							ssiFileCache.fileCacheSize -= fc.file.length + (fc.filename.length() + 4);
						}
					}
					catch (NumberFormatException e)
					{
						System.out.println("ServletExec: Illegal File Cache Max Size in preferences: "+e);
						System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
						e.printStackTrace();
						// On a non-numeric value the limit becomes 102400 bytes, the 100K named in
						// the message, and no eviction runs.
						ssiFileCache.fileCacheMaxSize = 102400;
					}
				}

				else if (nvp.name.equalsIgnoreCase("Flush Cache"))
				{
					ssiFileCache.fileCache.removeAllElements(); 
					System.out.println("ServletExec:  Flushed SSIServlet File Cache.");
				}

				else if (nvp.name.equalsIgnoreCase("Submit")) {}
				else
				{
					// The Submit button's own pair is ignored; any other name is only logged.
					System.out.println("ServletExec: Received an unknown Server Setting: "+nvp.name+"="+nvp.value);
				}
			}
			// Saves the settings through SSIFileCache after the loop has applied every pair.
			ssiFileCache.WriteFileCachePrefs();
		} // end if(postArgs)

		ReturnFileCache(response,output);
	}
} // end of class
