/*
 * Keeps one host's table of HTTP sessions, with a low-priority background thread that invalidates
 * sessions idle past their own limit and a disk swap area where session values can be parked and
 * read back. Settings come from session.properties at construction, or from an older Session.pref
 * that is parsed and then rewritten as session.properties. `sessions` holds every live session by
 * ID, and `swappedSessions` marks IDs whose values sit in a .data file, which getSession reads
 * back on demand. Shutdown stops both threads and, with persistence on, writes in-memory sessions
 * to the swap folder so InitSwappedSessions can register them on the next start.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public final class SEHttpSessionContext extends Thread implements HttpSessionContext
{
	/**
	 * Written at the top of session.properties by WriteSessionPrefs; every line starts with '#',
	 * so Properties loading treats the block as comments and the key=value lines after it are the
	 * only data.
	 */
	private static final String sessionHdr = 
		"# \n" +
		"\n" +
		"# This file contains the Session Tracking settings.\n" +
		"# \n" +
		"# session.inavalidationinterval  - interval in msecs for checking if sessions are invalid\n" +
		"# session.swapinterval           - interval in msecs for checking if too many sessions are in memory\n" +
		"# session.persistence            - enables/disables restoring of sessions after a server restart\n" +
		"# session.swapdirectory          - directory where sessions are stored when they are swapped out\n" +
		"# session.maxresidents           - the number of sessions allowed to be in memory at one time\n" +
		"# session.invalidationtime       - time in msecs a session can be unused before being invalidated\n" +
		"# enable.sessions                - enables/disables session tracking\n" +
		"# enable.cookies                 - enables/disables use of Cookies for sending session ID\n" +
		"# enable.urlrewriting            - enables/disables URL Rewriting for sending session ID\n" +
		"# enable.protocolswitchrewriting - enables/disables URL Rewriting on a protocol switch\n" +
		"# session.cookie.name            - named used for session ID Cookie\n" +
		"# session.cookie.comment         - comment sent with session ID Cookie\n" +
		"# session.cookie.domain          - domain sent with session ID Cookie\n" +
		"# session.cookie.maxage          - maximum age of the session ID Cookie\n" +
		"# session.cookie.path            - path sent with session ID Cookie\n" +
		"# session.cookie.secure          - if true, secure field is sent with session ID Cookie\n";

	/**
	 * Count of random decimal digits drawn before encoding; the final ID length depends on what
	 * Encrypt.encodeSessionID returns, so this only sizes the buffers.
	 */
	public static final int SESSIONIDLEN = 20;

	/**
	 * One generator shared by every ID; draws happen inside the synchronized nextSessionId, so
	 * they occur one at a time.
	 */
	private static final SecureRandom idRandom = new SecureRandom();

	/**
	 * Every live session by ID, including swapped ones, whose objects stay here with empty value
	 * tables.
	 */
	private Hashtable sessions = new Hashtable();
	/**
	 * Marker table: ID mapped to "", where only the key's presence matters; each key here is also
	 * expected in `sessions`, which getNumMemSessions relies on.
	 */
	private Hashtable swappedSessions = new Hashtable();
	private int nextId = 0;

	// session tracking preferences
	private int inavalidationinterval = 10000;
	private int swapinterval = 10000;
	private boolean persistence = true;
	private String swapdirectory = "sessionSwap";
	private int maxresidents = 1024;
	/**
	 * Milliseconds; the default 1800000 is 30 minutes.
	 */
	private int invalidationtime = 1800000;
	private boolean cookies = true;
	private boolean urlrewriting = false;
	private boolean protocolswitchrewriting = false;
	private boolean sessionsEnabled = true;
	private String cookieName = "sesessionid";
	private String cookieComment = "ServletExec Session Tracking Cookie";
	/**
	 * Stays null unless the preferences give a value other than the text "null"; WriteSessionPrefs
	 * writes a null domain as "null", so a save-and-load round trip keeps it null.
	 */
	private String cookieDomain = null;
	private int cookieMaxAge = -1;
	private String cookiePath = "/";
	private boolean cookieSecure = false;

	private String serverHost;
	/**
	 * Built as prefFolder + host + separator + swapdirectory + separator; the trailing separator
	 * lets swap file paths be formed as swapFolder + id + ".data".
	 */
	private String swapFolder;

	private SessionSwapper swapper;

	public String getCookieName() 
	{
		return cookieName;
	}

	public String getCookieComment() 
	{
		return cookieComment;
	}

	public String getCookieDomain() 
	{
		return cookieDomain;
	}

	public int getCookieMaxAge() 
	{
		return cookieMaxAge;
	}

	public String getCookiePath()
	{
		return cookiePath;
	}

	public boolean getCookieSecure() 
	{
		return cookieSecure;
	}

	public void setCookieName(String name) 
	{
		this.cookieName = name;
	}

	public void setCookieComment(String comment) 
	{
		this.cookieComment = comment;
	}

	public void setCookieDomain(String domain) 
	{
		this.cookieDomain = domain;
	}

	public void setCookieMaxAge(int maxAge) 
	{
		this.cookieMaxAge = maxAge;
	}

	public void setCookiePath(String path) 
	{
		this.cookiePath = path;
	}

	public void setCookieSecure(boolean secure) 
	{
		this.cookieSecure = secure;
	}

	public int getInavalidationInterval()
	{
		return inavalidationinterval;
	}

	public int getSwapinterval()
	{
		return swapinterval;
	}

	public boolean getPersistence()
	{
		return persistence;
	}

	public String getSwapdirectory()
	{
		return swapdirectory;
	}

	public int getMaxresidents()
	{
		return maxresidents;
	}

	public int getInvalidationtime()
	{
		return invalidationtime;
	}

	public boolean getCookiesEnabled()
	{
		return cookies;
	}

	public boolean getUrlrewriting()
	{
		return urlrewriting;
	}

	public boolean getProtocolswitchrewriting()
	{
		return protocolswitchrewriting;
	}

	public boolean getSessionsEnabled()
	{
		return sessionsEnabled;
	}

	public void setInavalidationInterval(int interval)
	{
		inavalidationinterval = interval;
	}

	public void setSwapinterval(int interval)
	{
		swapinterval = interval;
	}

	public void setPersistence(boolean enabled)
	{
		persistence = enabled;
	}

	public void setSwapdirectory(String directory)
	{
		swapdirectory = directory;
		// Only later swap reads and writes use the new folder; .data files already written stay
		// under the old path, and getSwappedSession drops any swapped ID whose file it cannot find
		// there.
		swapFolder = ServletExec.prefFolder + serverHost + ServletExec.FS + swapdirectory + ServletExec.FS;
		File f = new File(swapFolder);
		// Directory trouble is only reported on standard output; nothing is thrown, so later file
		// writes in the folder fail on their own and are logged there.
		f.mkdirs();
		if (!f.exists())
			System.out.println("ServletExec:  Failed to create \"" + swapFolder + "\"");
		else if (!f.canWrite())
			System.out.println("ServletExec:  Need write access to \"" + swapFolder + "\"");
	}

	public void setMaxresidents(int max)
	{
		maxresidents = max;
	}

	public void setInvalidationtime(int time)
	{
		invalidationtime = time;
	}

	public void setCookiesEnabled(boolean enabled)
	{
		cookies = enabled;
	}

	public void setUrlrewriting(boolean enabled)
	{
		urlrewriting = enabled;
	}

	public void setProtocolswitchrewriting(boolean enabled)
	{
		protocolswitchrewriting = enabled;
	}

	public void setSessionsEnabled(boolean enabled)
	{
		// On a change from disabled to enabled the checker thread and the swapper, which both
		// wait on themselves while sessions are off, are notified once the new value is set.
		boolean wake = (sessionsEnabled != enabled && enabled == true);
		sessionsEnabled = enabled;
		if (wake)
		{
			// Object.notify requires holding the object's monitor, hence the synchronized blocks
			// around each notify.
			synchronized (this) { notify(); }
			synchronized (swapper) { swapper.notify(); }
		}
	}

	public SEHttpSessionContext(String host)
	{
		serverHost = host;
		// Preferences must load first: they decide swapdirectory for the folder path and
		// sessionsEnabled/persistence for InitSwappedSessions. The swap folder is built before
		// InitSwappedSessions lists it, and start() comes last so run() sees every field set.
		ReadSessionPrefs(serverHost);
		swapFolder = ServletExec.prefFolder + serverHost + ServletExec.FS + swapdirectory + ServletExec.FS;
		File f = new File(swapFolder);
		f.mkdirs();
		if (!f.exists())
			System.out.println("ServletExec:  Failed to create \"" + swapFolder + "\"");
		else if (!f.canWrite() && ServletExec.context.getServerType() != SEServletContext.SE)
			System.out.println("ServletExec:  Need write access to \"" + swapFolder + "\"");
		InitSwappedSessions();
		swapper = new SessionSwapper(this);
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	/**
	 * Each pass sleeps inavalidationinterval ms, then checks every ID. Example: last access
	 * 1,000,000 ms with a 60 s limit is invalidated once the clock reaches 1,060,000. A last
	 * access of -1 falls back to creation time; a limit of -1 never expires. Sessions are read
	 * from `sessions` directly, so swapped ones are checked without loading their files.
	 */
	public void run()
	{
		while (true)
		{
			try
			{
				// When sessions are disabled this thread waits on itself; setSessionsEnabled(true)
				// is the only shown path that notifies it. The flag is checked again under the
				// lock, so a notify between the two checks is not lost.
				if (!sessionsEnabled)
				{
					synchronized (this)
					{
						if (!sessionsEnabled)
							wait();
					}
				}
				else
				{
					Thread.sleep(inavalidationinterval);
					// Hashtable key enumerations are not fail-fast, so entries added or removed
					// while the loop runs do not raise ConcurrentModificationException.
					Enumeration ids = getIds();
					long time = System.currentTimeMillis();
					while (ids.hasMoreElements())
					{
						String id = (String)ids.nextElement();
						HttpSession session = (HttpSession)
							sessions.get(id);
						long lastAccess = session.getLastAccessedTime();
						int maxInactive = session.getMaxInactiveInterval();
						if (lastAccess == -1)
							lastAccess = session.getCreationTime();

						if ((maxInactive != -1) && (time >= (lastAccess + (maxInactive * 1000))))
							session.invalidate();
					}
				}
			}
			catch (ThreadDeath td)
			{
				// Shutdown's stop() raises ThreadDeath here; returning ends the thread, while any
				// other exception or error is logged and the loop carries on.
				return;
			}
			catch (Exception e)
			{
				System.out.println("ServletExec: SEHttpSessionContext.run() exception: " + e);
				e.printStackTrace();
			}
			catch (Error e)
			{
				System.out.println("ServletExec: SEHttpSessionContext.run() error: " + e);
				e.printStackTrace();
			}
		}
	}

	public int getNumMemSessions()
	{
		// Example: 1030 registered sessions with 6 swapped gives 1024 whose values are in memory.
		return (sessions.size() - swappedSessions.size());
	}

	/**
	 * Holds the same monitor as getSession, so a swap-out and a read-back never interleave. Only
	 * unswapped sessions are candidates; the strict < keeps the first found on ties, and a session
	 * reporting -1 as last access beats any real timestamp. With no candidate nothing is written.
	 */
	public synchronized void swapOldestSession()
	{
		String oldestId = null;
		long oldestAccess = Long.MAX_VALUE;
		Enumeration ids = getIds();
		
		// Find oldest session in memory.
		while (ids.hasMoreElements())
		{
			String id = (String)ids.nextElement();
			if (swappedSessions.get(id) == null)
			{
				HttpSession session = (HttpSession)sessions.get(id);
				long lastAccess = session.getLastAccessedTime();
				if (lastAccess < oldestAccess)
				{
					oldestId = id;
					oldestAccess = lastAccess;
				}
			}
		}

		// Write oldest session to disk if there is one.
		if (oldestId != null)
		{
			// File layout is the session object followed by its values table; getSwappedSession
			// and getSwappedSessionInfo read in that order.
			File f = new File(swapFolder + oldestId + ".data");
			try
			{
				FileOutputStream fout = new FileOutputStream(f);
				ObjectOutputStream out = new ObjectOutputStream(fout);

				// Write session and session values to file.
				SEHttpSession session = (SEHttpSession)getSession(oldestId);
				// getSession returns the in-memory object here, because oldestId was chosen only
				// from unswapped IDs.
				out.writeObject(session);
				out.writeObject(session.getValuesSer());

				// Remove values from memory (replace with blank Hashtable)
				session.setValuesSer(new Hashtable());
				swappedSessions.put(oldestId, "");
				out.close();
				fout.close();
			} 
			catch(IOException e)
			{
				System.out.println("ServletExec:  exception writing session " + oldestId + " : " + e);
				e.printStackTrace();
			}
		}
	}

	public Enumeration getIds()
	{
		return sessions.keys();
	}

	/**
	 * An unknown ID yields null from the table lookup; a swapped ID triggers a disk read that also
	 * clears its swap mark.
	 */
	public synchronized HttpSession getSession(String sessionId)
	{
		if (swappedSessions.get(sessionId) == null)
			return (HttpSession)sessions.get(sessionId);
		else
			return getSwappedSession(sessionId);
	}

	/**
	 * A missing file drops the ID from both tables and returns null. Otherwise the values are read
	 * from disk into the in-memory session object; a read failure invalidates that object and
	 * returns null. Either way the mark and file are removed, so each swapped copy is read back at
	 * most once.
	 */
	private HttpSession getSwappedSession(String sessionId)
	{
		File f = new File(swapFolder + sessionId + ".data");
		if (!f.exists())
		{
			sessions.remove(sessionId);
			swappedSessions.remove(sessionId);
			return null;
		}
		SEHttpSession session = (SEHttpSession)sessions.get(sessionId);
		FileInputStream fin = null;
		ObjectInputStream in = null;
		try
		{
			fin = new FileInputStream(f);
			in = new ObjectInputStream(fin);
			// the stored session object precedes its values in the file
			SEHttpSession s = (SEHttpSession)in.readObject();
			Hashtable values = (Hashtable)in.readObject();
			session.setValuesSer(values);
			in.close();
			fin.close();	
		}
		catch (Exception e)
		{
			try
			{
				if (in != null) in.close();
				if (fin != null) fin.close();
				in = null;
				fin = null;
			}
			catch (Exception e2)
			{
			}
			session.invalidate();
			session = null;
		}
		swappedSessions.remove(sessionId);
		f.delete();
		return session;
	}

	/**
	 * Returns null when sessions are disabled; otherwise the new ID is registered and appended to
	 * the caller's buffer, which is how the caller learns it.
	 */
	public HttpSession createSession(StringBuffer id)
	{
		if (!sessionsEnabled)
			return null;

		String sessionId = nextSessionId();

		SEHttpSession session = new SEHttpSession(this, sessionId);
		sessions.put(sessionId, session);
		// Example: an empty buffer passed in comes back holding exactly the new ID.
		id.append(sessionId);
		return session;
	}

	public void removeSession(String sessionId)
	{
		// If it is swapped currently then read it in and remove values
		if (swappedSessions.remove(sessionId) != null)
		{
			SEHttpSession s = (SEHttpSession)getSwappedSession(sessionId);
			if (s != null)
				s.removeValuesSer();
		}

		sessions.remove(sessionId);
	}

	/**
	 * Draws SESSIONIDLEN random digits (10^20 combinations), encodes them, and repeats until the
	 * result is not already a key in `sessions`.
	 */
	private synchronized String nextSessionId()
	{
		String sessionId;

		do
		{
			StringBuffer nextIdStr = 
					new StringBuffer(SESSIONIDLEN);

			StringBuffer raw = new StringBuffer(SESSIONIDLEN);

			for (int i = 0; i < SESSIONIDLEN; i++)
				raw.append((char)('0' + idRandom.nextInt(10)));

			String encodedId =
					Encrypt.encodeSessionID
					(raw.toString());

			// '/' would act as a path separator in the swap file name swapFolder + id + ".data",
			// so it is swapped for '-'.
			nextIdStr.append(encodedId.replace('/', '-'));

			sessionId = nextIdStr.toString();
		}
		while (sessions.containsKey(sessionId));

		return sessionId;
	}

	/**
	 * Unknown keys are ignored, and key order does not matter because each key sets one field. A
	 * non-numeric number is logged and leaves the earlier value; for flags, anything other than
	 * "true" in any letter case means false.
	 */
	private void UpdateSessionPrefs(Properties prop)
	{
		Enumeration enumeration = prop.keys();
		while (enumeration.hasMoreElements())
		{
			String name = (String)enumeration.nextElement();
			String value = (String)prop.get(name);

			if (name.equals("session.inavalidationinterval"))
			{
				try
				{
					this.inavalidationinterval = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					System.out.println(
							"ServletExec: Illegal session.inavalidationinterval value in preferences: " + e.getMessage());
					e.printStackTrace();
				}
				continue;
			}
			else if (name.equals("session.swapinterval"))
			{
				try
				{
					this.swapinterval = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					System.out.println(
							"ServletExec: Illegal session.swapinterval value in preferences: " + e.getMessage());
					e.printStackTrace();
				}
				continue;
			}
			else if (name.equals("session.persistence"))
			{
				if (value.equalsIgnoreCase("true"))
					this.persistence = true;
				else
					this.persistence = false;
				continue;
			}
			else if (name.equals("session.swapdirectory"))
			{
				this.swapdirectory = value;
				continue;
			}
			else if (name.equals("session.maxresidents"))
			{
				try
				{
					this.maxresidents = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					System.out.println(
							"ServletExec: Illegal session.maxresidents value in preferences: " + e.getMessage());
					e.printStackTrace();
				}
				continue;
			}
			else if (name.equals("session.invalidationtime"))
			{
				try
				{
					this.invalidationtime = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					System.out.println(
							"ServletExec: Illegal session.invalidationtime value in preferences: " + e.getMessage());
					e.printStackTrace();
				}
				continue;
			}
			else if (name.equals("enable.sessions"))
			{
				if (value.equalsIgnoreCase("true"))
					this.sessionsEnabled = true;
				else
					this.sessionsEnabled = false;
				continue;
			}
			else if (name.equals("enable.cookies"))
			{
				if (value.equalsIgnoreCase("true"))
					this.cookies = true;
				else
					this.cookies = false;
				continue;
			}
			else if (name.equals("enable.urlrewriting"))
			{
				if (value.equalsIgnoreCase("true"))
					this.urlrewriting = true;
				else
					this.urlrewriting = false;
				continue;
			}
			else if (name.equals("enable.protocolswitchrewriting"))
			{
				if (value.equalsIgnoreCase("true"))
					this.protocolswitchrewriting = true;
				else
					this.protocolswitchrewriting = false;
				continue;
			}
			else if (name.equals("session.cookie.name"))
			{
				this.cookieName = value;
				continue;
			}
			else if (name.equals("session.cookie.comment"))
			{
				this.cookieComment = value;
				continue;
			}
			else if (name.equals("session.cookie.domain"))
			{
				// The text "null" leaves the domain unchanged, matching how WriteSessionPrefs
				// writes a null domain.
				if (!value.equals("null"))
					this.cookieDomain = value;
				continue;
			}
			else if (name.equals("session.cookie.maxage"))
			{
				try
				{
					this.cookieMaxAge = Integer.parseInt(value);
					continue;
				}
				catch (NumberFormatException e)
				{
					System.out.println(
							"ServletExec: Illegal session.cookie.maxage value in preferences: " + e.getMessage());
					e.printStackTrace();
				}
				continue;
			}
			else if (name.equals("session.cookie.path"))
			{
				this.cookiePath = value;
				continue;
			}
			else if (name.equals("session.cookie.secure"))
			{
				if (value.equalsIgnoreCase("true"))
					this.cookieSecure = true;
				else
					this.cookieSecure = false;
				continue;
			}
		}
	}

	private void ReadSessionPrefs(String serverHost)
	{
		String proppath = ServletExec.prefFolder + serverHost + ServletExec.FS + "session.properties";
		Properties session = new Properties();
		// session.properties wins when ReadProperties reports success; only then is the older file
		// ignored.
		if(ServletExec.ReadProperties(session, proppath))
		{
			UpdateSessionPrefs(session);
			return;
		}
		else	
		{
			// fall back to the older Session.pref format, then rewrite it as session.properties
   			String filepath = ServletExec.prefFolder + serverHost + ServletExec.FS + "Session.pref";
			String pref = ServletExec.ReadFile(filepath);

			if (pref != null)
			{
				// Tokens alternate name and value, and blank lines vanish because delimiters run
				// together. Example: "enable.cookies=false\r\nsession.maxresidents=512" gives
				// enable.cookies, false, session.maxresidents, 512. "a=b=c" gives name a, value b,
				// then c with no value.
				StringTokenizer st = new StringTokenizer(pref, "=\r\n");
				while (st.hasMoreTokens())
				{
					String name = st.nextToken();
					if (!st.hasMoreTokens())
						return;
					String value = st.nextToken();

					if (name.equals("session.inavalidationinterval"))
					{
						try
						{
							this.inavalidationinterval = Integer.parseInt(value);
						}
						catch (NumberFormatException e)
						{
							System.out.println(
									"ServletExec: Illegal session.inavalidationinterval value in preferences: " + e.getMessage());
							e.printStackTrace();
						}
						continue;
					}
					else if (name.equals("session.swapinterval"))
					{
						try
						{
							this.swapinterval = Integer.parseInt(value);
						}
						catch (NumberFormatException e)
						{
							System.out.println(
									"ServletExec: Illegal session.swapinterval value in preferences: " + e.getMessage());
							e.printStackTrace();
						}
						continue;
					}
					else if (name.equals("session.persistence"))
					{
						if (value.equalsIgnoreCase("true"))
							this.persistence = true;
						else
							this.persistence = false;
						continue;
					}
					else if (name.equals("session.swapdirectory"))
					{
						this.swapdirectory = value;
						continue;
					}
					else if (name.equals("session.maxresidents"))
					{
						try
						{
							this.maxresidents = Integer.parseInt(value);
						}
						catch (NumberFormatException e)
						{
							System.out.println(
									"ServletExec: Illegal session.maxresidents value in preferences: " + e.getMessage());
							e.printStackTrace();
						}
						continue;
					}
					else if (name.equals("session.invalidationtime"))
					{
						try
						{
							this.invalidationtime = Integer.parseInt(value);
						}
						catch (NumberFormatException e)
						{
							System.out.println(
									"ServletExec: Illegal session.invalidationtime value in preferences: " + e.getMessage());
							e.printStackTrace();
						}
						continue;
					}
					else if (name.equals("enable.sessions"))
					{
						if (value.equalsIgnoreCase("true"))
							this.sessionsEnabled = true;
						else
							this.sessionsEnabled = false;
						continue;
					}
					else if (name.equals("enable.cookies"))
					{
						if (value.equalsIgnoreCase("true"))
							this.cookies = true;
						else
							this.cookies = false;
						continue;
					}
					else if (name.equals("enable.urlrewriting"))
					{
						if (value.equalsIgnoreCase("true"))
							this.urlrewriting = true;
						else
							this.urlrewriting = false;
						continue;
					}
					else if (name.equals("enable.protocolswitchrewriting"))
					{
						if (value.equalsIgnoreCase("true"))
							this.protocolswitchrewriting = true;
						else
							this.protocolswitchrewriting = false;
						continue;
					}
					else if (name.equals("session.cookie.name"))
					{
						this.cookieName = value;
						continue;
					}
					else if (name.equals("session.cookie.comment"))
					{
						this.cookieComment = value;
						continue;
					}
					else if (name.equals("session.cookie.domain"))
					{
						if (!value.equals("null"))
							this.cookieDomain = value;
						continue;
					}
					else if (name.equals("session.cookie.maxage"))
					{
						try
						{
							this.cookieMaxAge = Integer.parseInt(value);
							continue;
						}
						catch (NumberFormatException e)
						{
							System.out.println(
									"ServletExec: Illegal session.cookie.maxage value in preferences: " + e.getMessage());
							e.printStackTrace();
						}
						continue;
					}
					else if (name.equals("session.cookie.path"))
					{
						this.cookiePath = value;
						continue;
					}
					else if (name.equals("session.cookie.secure"))
					{
						if (value.equalsIgnoreCase("true"))
							this.cookieSecure = true;
						else
							this.cookieSecure = false;
						continue;
					}
				}
				File f = new File(filepath);
				f.delete();
			}
			// Reached after a full Session.pref parse or when neither file exists, so the current
			// settings, or the defaults, are saved as session.properties.
			WriteSessionPrefs();
		}
	}

	/**
	 * Writes the header, then one key=value line per setting in the form UpdateSessionPrefs reads
	 * back. An existing read-only file is left alone, and any exception is logged rather than
	 * thrown.
	 */
	public void WriteSessionPrefs()
	{
		try
		{
			String filepath = ServletExec.prefFolder + serverHost + ServletExec.FS + "session.properties";
			File f = new File(filepath);
			if (f.exists() && !f.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: " + filepath);
				return;
			}
			FileOutputStream outStream = new FileOutputStream(f);
			PrintStream out = new PrintStream(outStream);
			
			out.print(sessionHdr);

			out.print("session.inavalidationinterval=" + inavalidationinterval + "\n");
			out.print("session.swapinterval=" + swapinterval + "\n");
			out.print("session.persistence=" + persistence + "\n");
			out.print("session.swapdirectory=" + swapdirectory + "\n");
			out.print("session.maxresidents=" + maxresidents + "\n");
			out.print("session.invalidationtime=" + invalidationtime + "\n");
			out.print("enable.sessions=" + sessionsEnabled + "\n");
			out.print("enable.cookies" + "=" + cookies + "\n");
			out.print("enable.urlrewriting=" + urlrewriting + "\n");
			out.print("enable.protocolswitchrewriting=" + protocolswitchrewriting + "\n");
			out.print("session.cookie.name=" + cookieName + "\n");
			out.print("session.cookie.comment=" + cookieComment + "\n");
			out.print("session.cookie.domain=" + cookieDomain + "\n");
			out.print("session.cookie.maxage=" + cookieMaxAge + "\n");
			out.print("session.cookie.path=" + cookiePath + "\n");
			out.print("session.cookie.secure=" + cookieSecure + "\n");

			out.close();
			outStream.close();

			 ServletExec.setToWebSTARCreator(f);
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: WriteSessionPrefs exception: " + e);
			e.printStackTrace();
		}
	}

	private void InitSwappedSessions()
	{
		File swapDir = new File(swapFolder);
		// File.list returns null when the path is not a readable directory, and the method then
		// does nothing.
		String files[] = swapDir.list();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].endsWith(".data"))
				if (sessionsEnabled && persistence)
				{
					// Strips the five characters of ".data": "abc.data" becomes ID "abc".
					getSwappedSessionInfo(files[i].substring(0, files[i].length() - 5));
				}
				else
				{
					File f = new File(swapFolder + files[i]);
					// With sessions or persistence off, leftover swap files are discarded rather
					// than restored.
					f.delete();
				}
		}
	}

	/**
	 * Reads only the first stored object, links it to this context, gives it empty value tables,
	 * and registers it as swapped, so a later getSession reads its values from the same file. A
	 * missing file is skipped; an unreadable one is deleted and its ID never registered.
	 */
	private void getSwappedSessionInfo(String sessionId)
	{
		File f = new File(swapFolder + sessionId + ".data");
		if (!f.exists())
			return;

		try
		{
			FileInputStream fin = new FileInputStream(f);
			ObjectInputStream in = new ObjectInputStream(fin);
			SEHttpSession s = (SEHttpSession)in.readObject();
			s.setContext(this);
			s.setValuesUnSer(new Hashtable());
			s.setValuesSer(new Hashtable());
			sessions.put(sessionId, s);
			swappedSessions.put(sessionId, "");
			in.close();	
			fin.close();	
		}
		catch (Exception e)
		{
			f.delete();
		}
	}

	public void Shutdown()
	{
  		// Both threads are stopped before saving so neither touches the tables during the loop;
  		// stop() surfaces in run() as the ThreadDeath it catches.
  		stop();
		swapper.stop();
		if (sessionsEnabled)
		{
			if (persistence)
			{
				Enumeration ids = getIds();
				while (ids.hasMoreElements())
				{
					String id = (String)ids.nextElement();
					SEHttpSession session = (SEHttpSession)sessions.get(id);
					// Every session, swapped or not, drops its unserialized values before any
					// writing, so only getValuesSer reaches disk.
					session.removeValuesUnser();
					// Already-swapped sessions keep their existing .data file; only in-memory ones
					// are written, in the same two-object layout swapOldestSession uses.
					if (swappedSessions.get(id) == null)	
					{
						File f = new File(swapFolder + id + ".data");
						try
						{
							FileOutputStream fout = new FileOutputStream(f);
							ObjectOutputStream out = new ObjectOutputStream(fout);
							out.writeObject(session);
							out.writeObject(session.getValuesSer());
							out.close();	
							fout.close();	
						}
						catch(IOException e)
						{
							System.out.println("ServletExec:  exception writing session " + id + " : " + e);
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				Enumeration ids = getIds();
				while (ids.hasMoreElements())
				{
					String id = (String)ids.nextElement();
					// getSession reads back and deletes any swapped session's file here, so
					// without persistence no .data files remain after shutdown.
					SEHttpSession session = (SEHttpSession)getSession(id);
					session.removeValuesUnser();
					session.removeValuesSer();
				}
			}
		}
	}

}
