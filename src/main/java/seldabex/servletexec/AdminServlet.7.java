package seldabex.servletexec;

import java.io.IOException;
import javax.servlet.http.HttpServlet;

/**
 * Admin pages that render or change server settings. Each handler first checks the static rootuser
 * flag and sends a Basic-auth 401 challenge when it is false.
 */
public final class AdminServlet extends HttpServlet
{
	private static boolean rootuser;


	/**
	 * Escapes the five characters that could end or break a double-quoted HTML attribute, so
	 * stored values can be echoed into VALUE="...". The input is scanned once, so an existing
	 * entity is encoded again; for example, "a&amp;b" becomes "a&amp;amp;b". A null input is
	 * returned as null.
	 */
	private static String encodeAttribute(String s)
	{
		if (s == null)
		{
			return s;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}


	/**
	 * Applies the logging settings from a posted form body, then redraws the logging page. When
	 * postargs is null nothing is changed and the current settings are shown.
	 */
	private static void SetLogging(Response response, JSOutputStream output,
				String postargs, ServerHostInfo sinfo) throws IOException
	{
		// The check runs before postargs is decoded, so a non-admin request never changes any
		// logger setting.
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
			// Pairs are applied in the order they arrive, so a repeated name ends with its last
			// value. Unknown names are ignored.
			while ((nvp = dec.getNVPair()) != null)
			{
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
						sinfo.logger.slogBufferLimit =
														Integer.parseInt(nvp.value);
						// The buffer limit is clamped to 10..200, so 5 is stored as 10 and 500 as
						// 200.
						if (sinfo.logger.slogBufferLimit < 10)
						{
							sinfo.logger.slogBufferLimit = 10;
						}
						else if (sinfo.logger.slogBufferLimit > 200)
						{
							sinfo.logger.slogBufferLimit = 200;
						}
					}
					catch (NumberFormatException mfe)
					{
						System.out.println("ServletExec: "+
								 "Illegal slogBufferLimit value received: "+
											mfe.getMessage());
						mfe.printStackTrace();
						// A value that does not parse falls back to the lower bound of 10.
						sinfo.logger.slogBufferLimit = 10;
					}
				}
				else if (nvp.name.equalsIgnoreCase("slogroll"))
				{
					try
					{
						sinfo.logger.slogRolloverLimit =
														Integer.parseInt(nvp.value);
						// The value is clamped to 8..5000 in kilobytes and then converted to
						// bytes. For example, 100 is stored as 102400, and the largest value,
						// 5000, becomes 5120000.
						if (sinfo.logger.slogRolloverLimit < 8)
						{
							sinfo.logger.slogRolloverLimit = 8;
						}
						else if (sinfo.logger.slogRolloverLimit > 5000)
						{
							sinfo.logger.slogRolloverLimit = 5000;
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
						// A value that does not parse falls back to the minimum of 8 KB, which is
						// 8192 bytes.
						sinfo.logger.slogRolloverLimit =
														(8)*1024;
					}
				}
				else if (nvp.name.equalsIgnoreCase("Flush Log Buffer"))
				{
					// The flush happens when this pair is reached, before PrefChanged runs. Pairs
					// that come after it in the body have not been applied yet.
					sinfo.logger.FlushBuffer();
				}
			}

			// These calls run once, after every pair has been applied, even if no name was
			// recognized.
			sinfo.logger.PrefChanged();
			sinfo.WriteLoggingPrefs();
		}
		ReturnLogging(response, output, sinfo);
	}


	/**
	 * Draws the session settings form. The header posts it to ?SetSession, so every input name
	 * here must match a key that SetSession reads, including "inavalidationinterval".
	 */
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
		response.setContentType("text/html");
		output.print(
				AdminServlet.StandardHeader("/servlet/admin?SetSession",
					"Session Tracking", sinfo.serverHost));
		output.print("<P>Quick Help, Submit and Reset buttons are "+
													"at the bottom of the page.</P>");
		output.print("<CENTER>");
		// In mode 1 the form is still drawn, but SetSession forces session tracking off whatever
		// is submitted.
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
		// Intervals are stored in milliseconds and shown in whole seconds. Integer division
		// truncates, so 1500 ms shows as 1, and resubmitting it stores 1000.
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
		// The invalidation time is stored in milliseconds and shown in minutes. For example,
		// 1800000 shows as 30.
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
		// A null domain is drawn with no VALUE, so the field submits empty. SetSession then stores
		// null again, which keeps "no domain" stable across saves.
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


	/**
	 * Applies the posted session settings, writes them out, and redraws the form. When postargs is
	 * null, only the form is redrawn.
	 */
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
				// For the radio settings, any value other than "true", ignoring case, counts as
				// false.
				if (nvp.name.equalsIgnoreCase("sessiontracking"))
				{
					// Mode 1 stores false even when "true" is posted, and logs the refusal.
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
					// An empty text field leaves the stored value unchanged, so clearing a field
					// in the form does not reset it.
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
							int interval = Integer.parseInt(nvp.value);
							// Zero and negative intervals are ignored and the old value is kept.
							// Accepted values are stored in milliseconds; for example, 10 becomes
							// 10000.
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
							// Only a positive count replaces the current limit.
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
								// Minutes are converted to milliseconds; for example, 30 becomes
								// 1800000.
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
					// Unlike the other text fields, an empty domain clears the setting to null
					// instead of leaving it unchanged.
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
							// No range check is applied here, so zero and negative values such as
							// the -1 default are stored as posted.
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

			// The settings are written once, after all pairs have been applied, whether or not any
			// pair changed something.
			sinfo.sessionContext.WriteSessionPrefs();
		}
		ReturnSession(response, output, sinfo);
	}
}
