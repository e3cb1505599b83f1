/*
 * Keeps server-side-include files in memory as byte arrays in a Vector, and keeps their total size
 * under a byte limit. cachedFileInfo finds an entry by name and cacheFile adds one if the limit
 * allows. The constructor sets defaults and then calls ReadFileCachePrefs. That method reads the
 * per-host properties file if one exists. Otherwise it converts an older key=value preference
 * file, deletes it, and writes a new properties file through WriteFileCachePrefs.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

final public class
SSIFileCache
{
	// data
	public boolean		fileCacheEnabled;	// File cache enabled?
	/**
	 * Held in bytes. After prefs are read it is 100 * 1024 by default, 100 * 1024 after a parse
	 * error, or between 10240 and 25,600,000 bytes.
	 */
	public int			fileCacheMaxSize;	// Max File cache size
	public Vector		fileCache;			// Array containing cached file info

	private String serverHost;

	/**
	 * Only cacheFile raises this: each entry adds its byte length plus its filename length plus 4.
	 */
	public int			fileCacheSize;		// Bytes of memory File cache is using

	/**
	 * Written at the top of the properties file, ahead of the two key=value lines.
	 */
	final private static String filecacheHdr = 
		"# \n\n" +
		"# This file contains the settings for the SSI File Cache.\n" +
		"# \n" +
		"# ssi.filecache.enabled - set to true or false to enable/disable file caching\n" +
		"# ssi.filecache.maxsize - the maximum size of the file cache in K bytes\n";


	/**
	 * Both limits are in K and are applied before the value is multiplied by 1024.
	 */
	public final static int		MIN_CACHE = 10;		// Min size of file cache in K
	public final static int		MAX_CACHE = 25000;	// Max size of file cache in K

	public
	SSIFileCache(String host)
	{
		fileCacheEnabled = true;
		fileCacheMaxSize = 100 * 1024;			// Default is 100 K
		fileCache = new Vector();
		fileCacheSize = 0;

		serverHost = host;
		// Runs after the defaults are set, so any key missing from the preferences keeps its
		// default.
		ReadFileCachePrefs();
	}

	/**
	 * Scans entries in insertion order and compares names ignoring case. cacheFile does not check
	 * for duplicates, so the earliest matching entry wins; returns null if nothing matches.
	 */
	public SSIFileCacheInfo
	cachedFileInfo(String filename)
	{
		SSIFileCacheInfo fc;
		int i;

		for (i = 0; i < fileCache.size(); i++)
		{
			fc = (SSIFileCacheInfo)fileCache.elementAt(i);
			if (filename.equalsIgnoreCase(fc.filename))
			{
				return(fc);
			}
		}
		return(null);
	}

	public SSIFileCacheInfo
	cacheFile(String filename, byte[] file)
	{
		SSIFileCacheInfo fci;

		// Rejects the file when the total would reach or pass the limit. With a limit of 102400, a
		// current size of 100000 and a 2400-byte file named "a.shtml", 100000 + 2400 + 11 =
		// 102411, so it returns null. Callers must also expect null when caching is disabled.
		if (fileCacheEnabled == false || fileCacheSize+file.length+(filename.length()+4) >= fileCacheMaxSize)
		{
			return(null);
		}

		// Keeps the given array and stamps it with the current time.
		fci = new SSIFileCacheInfo(filename, file, new Date());
		fileCache.addElement(fci);
		fileCacheSize += file.length + (filename.length() + 4);
		return(fci);
	}

	private void
	UpdateFileCachePrefs(Properties prop)
	{
		// Keys are matched ignoring case, and any other key is ignored.
		Enumeration e = prop.keys();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String val = (String)prop.get(key);
			if (key.equalsIgnoreCase("ssi.filecache.enabled"))
			{
				// Any value except "true", in any case, disables the cache.
				if (val.equalsIgnoreCase("true"))
				{
					fileCacheEnabled = true;
				}
				else
				{
					fileCacheEnabled = false;
				}
			}
			else if (key.equalsIgnoreCase("ssi.filecache.maxsize"))
			{
				try
				{
					// The value is in K; "50000" becomes 25000 and then 25,600,000 bytes, and "5"
					// becomes 10 and then 10240 bytes.
					fileCacheMaxSize = Integer.parseInt(val);
					if (fileCacheMaxSize < MIN_CACHE)
					{
						fileCacheMaxSize = MIN_CACHE;
					}
					else if (fileCacheMaxSize > MAX_CACHE)
					{
						fileCacheMaxSize = MAX_CACHE;
					}
					fileCacheMaxSize *= 1024;	// Has to be in bytes

					// Adjust file cache since user may have changed size
					while (fileCacheMaxSize > fileCacheSize && !fileCache.isEmpty())
					{
						SSIFileCacheInfo fc;
						fc = (SSIFileCacheInfo)fileCache.lastElement();
						fileCache.removeElement(fc);
					}
				}
				catch (NumberFormatException e1)
				{
					System.out.println("ServletExec: Illegal File Cache Max Size in preferences: " + e1);
					System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
					e1.printStackTrace();
					// This fallback is already in bytes and is not clamped.
					fileCacheMaxSize = 100 * 1024;
				}
			}
		}
	}

	/**	*** Function: seldabex.servletexec.SSIFileCache.ReadFileCachePrefs
	*			DESC: reads preferences
	*/
	private void
	ReadFileCachePrefs()
	{
		// Any exception is logged, and the settings stay as far as they had been applied.
		try {	// In case System.getProperty or property file access security exceptions are thrown

		// Check prefs property file
		String proppath = ServletExec.prefFolder   + serverHost + ServletExec.FS +
							"ssifilecache.properties";
		Properties filecache = new Properties();
		// When the properties file can be read, the older file is not looked at and nothing is
		// rewritten.
		if ( ServletExec.ReadProperties(filecache, proppath) == true )
		{
			UpdateFileCachePrefs(filecache);
			return;
		}

		// Check for old style pref
		String filepath = ServletExec.prefFolder   + serverHost + ServletExec.FS +
							"SSIFileCache.pref";

		String pref = ServletExec.ReadFile(filepath);
		if (!(pref == null))
		{
			// Splitting on '=', CR and LF makes tokens alternate key, value.
			// "filecacheenabled=false\nfilecachemaxsize=200" gives four tokens, and blank lines
			// add none.
			StringTokenizer st = new StringTokenizer(pref, "=\r\n");

			while (st.hasMoreTokens())
			{
				String key = st.nextToken();

				// A trailing key with no value ends the method here, so the old file is neither
				// deleted nor converted.
				if (!st.hasMoreTokens()) {
					return;
				}

				String val = st.nextToken();

				if (key.equalsIgnoreCase("filecacheenabled"))
				{
					if (val.equalsIgnoreCase("true")) {
						fileCacheEnabled = true;
					} else {
						fileCacheEnabled = false;
					}
				}
				else if (key.equalsIgnoreCase("filecachemaxsize"))
				{
					try
					{
						fileCacheMaxSize = Integer.parseInt(val);
						if (fileCacheMaxSize < MIN_CACHE)
						{
							fileCacheMaxSize = MIN_CACHE;
						}
						else if (fileCacheMaxSize > MAX_CACHE)
						{
							fileCacheMaxSize = MAX_CACHE;
						}
						fileCacheMaxSize *= 1024;	// Has to be in bytes

						// Adjust file cache since user may have changed size
						while (fileCacheMaxSize > fileCacheSize && !fileCache.isEmpty()) {
							fileCache.removeElement(fileCache.lastElement());
						}
					}
						catch (NumberFormatException e)
							{
							System.out.println("ServletExec: Illegal File Cache Max Size in preferences: " + e);
							System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
							e.printStackTrace();
							fileCacheMaxSize = 100 * 1024;
						}
				}
			}
			// Deleted after parsing so later starts read the properties file written below.
			File f = new File(filepath);
			f.delete();	// now deleted
		}

		// Write new prefs property file
		WriteFileCachePrefs();

		} catch (SecurityException e) {
			System.out.println("ServletExec:  ReadFileCachePrefs() exception: " + e);
			System.out.println("ServletExec:  Add ssifilecache.properties to read/write directories and files.");
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("ServletExec:  ReadFileCachePrefs() exception: " + e);
			e.printStackTrace();
		}
	}

	/**	*** Function: seldabex.servletexec.SSIFileCache.WriteFileCachePrefs
	*			DESC: writes preferences
	*/
	public void
	WriteFileCachePrefs() {
		FileOutputStream outStream;
		PrintStream out;

		try {
		File f = new File(ServletExec.prefFolder   + serverHost + ServletExec.FS +
							"ssifilecache.properties");
		// A file that exists but cannot be written is left alone; a missing file is created.
		if (f.exists() && !f.canWrite()) {
			System.out.println("ServletExec: Couldn't write to existing file: " +
						ServletExec.prefFolder + serverHost + ServletExec.FS +
						"ssifilecache.properties");
			return;		// Can't update existing file
		}
		outStream = new FileOutputStream(f);

		out = new PrintStream(outStream);

		out.print(filecacheHdr);
		out.print("ssi.filecache.enabled=" + fileCacheEnabled + '\n');
		// Integer division turns bytes back into K, the unit the reader expects.
		out.print("ssi.filecache.maxsize=" + (fileCacheMaxSize/1024) + '\n');
		out.close();
		outStream.close();

		ServletExec.setToWebSTARCreator(f);

		} catch (Exception e) {
			System.out.println("ServletExec: WriteFileCachePrefs exception: " + e);
			e.printStackTrace();
		}
	}
}
