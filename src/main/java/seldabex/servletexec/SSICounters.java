/*
 * Keeps named hit counters, with the time each was last zeroed, in two parallel tables; they are
 * loaded from a per-host preferences file on construction and written back on destroy. The
 * built-in daycnt, weekcnt, monthcnt and totalcnt are made per page by prefixing the page's real
 * path, while other names are used as given. A read first creates a missing counter at "0", then
 * lets counterReset zero a day, week or month counter whose period has passed, and only then
 * increments. Values are kept as decimal strings in public tables that the admin pages edit
 * directly.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

//******************************************************************************
// this file contains the SSI Counter stuff
//******************************************************************************
final public class SSICounters
{
	//-----------------------
	// class variable
	//-----------------------
	private final static String counterHdr=
		"# \n"                                  +
		"\n"                                    +
		"# This file contains the SSI counters.\n"+
		"# \n"                                  +
		"# <counter name>.value - the value of the counter\n"               +
		"# <counter name>.zero  - the last time the counter was zeroed\n";

	//----------------------
	// instance variables
	//----------------------
	private String serverHost;

	/**
	 * Maps each counter name to its value as a decimal string; cntZeros maps the same names to
	 * Dates.
	 */
	public Hashtable cntValues = new Hashtable();
	public Hashtable cntZeros  = new Hashtable();

	//----------------------
	// methods
	//----------------------
	public SSICounters( String serverHost)
	{
		this.serverHost        = serverHost;

		// Loading happens in the constructor, so the tables are filled before any counter is read.
		ReadCounterPrefs();
	}
	//------------------------------------------------------------------------------
	// destroy the servlet
	//------------------------------------------------------------------------------
	public void destroy()
	{
		// Saves both tables to ssicounters.properties.
		WriteCounterPrefs();
	}
	//------------------------------------------------------------------------------
	// getCounterValue
	//------------------------------------------------------------------------------
	public synchronized String getCounterValue( HttpServletRequest req, String counter, boolean incr)
	{
		String count;
		String cntName;

		cntName = getCounterName( req, counter);

		// get the counter value

		count = (String) cntValues.get(cntName);

		// An unknown name starts at "0" with now as its zero date, and a known name whose date
		// could not be read gets now, so counterReset below finds a date to compare.
		if (count == null)
		{
			cntValues.put(cntName, "0");
			cntZeros.put(cntName, new Date());  // set first zeroed date

			count = new String("0");
		}
		else if (cntZeros.get(cntName) == null)
			cntZeros.put(cntName, new Date());  // its stored zero date could not be read

		// If counter has been reset, set the count

		if ( counterReset( counter, cntName))
			count = (String) cntValues.get(cntName);

		// increment the counter

		if (incr)
		{
			// Parses the stored string and writes back the next value, e.g. "41" becomes "42";
			// right after a reset this gives "1".
			count = String.valueOf((Integer.parseInt(count) + 1));
			cntValues.put(cntName,count);
		}

		return count;
	}
	//------------------------------------------------------------------------------
	// getCounterZeroDate
	//------------------------------------------------------------------------------
	public synchronized Date getCounterZero( HttpServletRequest req, String counter)
	{
		String cntName;
		Date lastzero;

		cntName = getCounterName( req, counter);

		lastzero = (Date) cntZeros.get(cntName);

		// A counter without a zero date is created or restarted at "0", stamped now; this also
		// overwrites any value it already had.
		if (lastzero == null)
		{
			Date now = new Date();

			cntValues.put(cntName, "0");
			cntZeros.put(cntName, now);

			lastzero = now;
		}

		// A reset that is due restamps the date, so the returned date is the reset time.
		if ( counterReset( counter, cntName)) 
			lastzero = (Date) cntZeros.get(cntName);

		return lastzero;
	}
	//------------------------------------------------------------------------------
	// getCounterName
	//
	// Array: { "daycnt", "weekcnt", "monthcnt", "totalcnt" }  - builtin SSI counters
	//------------------------------------------------------------------------------
	private String getCounterName( HttpServletRequest req, String counter)
	{
		String cntName;

		// Built-in names get the real path of the request URI plus the file separator in front, so
		// each page keeps its own counts; other names are shared by every page that uses them.
		if (counter.equals("daycnt") || counter.equals("weekcnt") || counter.equals("monthcnt") || counter.equals("totalcnt"))
			cntName = req.getRealPath( ((Request)req).URI() ) + ServletExec.FS + counter;
		else  
			cntName = counter;

		return cntName;
	}
	//------------------------------------------------------------------------------
	// counterReset
	//------------------------------------------------------------------------------
	private boolean counterReset( String counter, String cntName)
	{
		// daycnt resets when the day, month or year of now differs from the stored zero date, so
		// the first hit on a new day restarts it; totalcnt and custom names reach the final false
		// and never reset here.
		if (counter.equals("daycnt"))
		{
			Date now = new Date();
			Date d = (Date) cntZeros.get(cntName);

			if (now.getDate() != d.getDate() || now.getMonth() != d.getMonth() || now.getYear() != d.getYear())
			{
				cntValues.put(cntName, "0");     // set counter value
				cntZeros.put(cntName, now);      // update last zeroed date
				return true;
			}
			else return false;
		}
		else if (counter.equals("weekcnt"))  // zero at start of week (Sunday)
		{
			Date now = new Date();
			Date d = (Date) cntZeros.get(cntName);
			// Finds the Sunday after the zero date; zeroDays is 1 to 7, so a zero on a Sunday
			// points a full week ahead. Example: a Wednesday, January 30 gives 30 + 4 = 34, which
			// the switch rolls to February 3.
			int zeroDays  = 7 - d.getDay();   // getDay() returns 0-6, with 0 being Sunday
			int zeroDate  = d.getDate() + zeroDays;
			int zeroMonth = d.getMonth();
			int zeroYear  = d.getYear();

			int febdays = 28;
			// getYear is the year minus 1900, and 1900 is a multiple of 4, so this tests the
			// calendar year's divisibility by 4.
			if (d.getYear() % 4 == 0) febdays++;  // leap year

			// Carries at most one month, enough because zeroDate is at most 31 + 7; December rolls
			// into January of the next year.
			switch (zeroMonth)
			{
				case  0:   if (zeroDate > 31) {zeroMonth++;  zeroDate -= 31;}      break;  // Jan
				case  1:   if (zeroDate > febdays){zeroMonth++;zeroDate-=febdays;} break;  // Feb
				case  2:   if (zeroDate > 31) {zeroMonth++;  zeroDate -= 31;}      break;  // Mar
				case  3:   if (zeroDate > 30) {zeroMonth++;  zeroDate -= 30;}      break;  // Apr
				case  4:   if (zeroDate > 31) {zeroMonth++;  zeroDate -= 31;}      break;  // May
				case  5:   if (zeroDate > 30) {zeroMonth++;  zeroDate -= 30;}      break;  // Jun
				case  6:   if (zeroDate > 31) {zeroMonth++;  zeroDate -= 31;}      break;  // Jul
				case  7:   if (zeroDate > 31) {zeroMonth++;  zeroDate -= 31;}      break;  // Aug
				case  8:   if (zeroDate > 30) {zeroMonth++;  zeroDate -= 30;}      break;  // Sep
				case  9:   if (zeroDate > 31) {zeroMonth++;  zeroDate -= 31;}      break;  // Oct
				case 10:   if (zeroDate > 30) {zeroMonth++;  zeroDate -= 30;}      break;  // Nov
				case 11:   if (zeroDate > 31) {zeroMonth = 0;zeroYear++;zeroDate-=31;} break; // Dec
			}

			// Resets once now is on or after that Sunday, comparing year, then month, then day.
			if ( now.getYear() > zeroYear ||                                      // yy
					now.getYear() == zeroYear && ( now.getMonth() > zeroMonth  ||     // mm
					(now.getMonth() == zeroMonth && now.getDate() >= zeroDate )))  // dd
			{
				cntValues.put(cntName, "0");     // set counter value
				cntZeros.put(cntName, now);      // update last zeroed date

				return true;
			}
			else return false;
		}
		else if (counter.equals("monthcnt"))
		{
			Date now = new Date();
			Date d = (Date) cntZeros.get(cntName);

			// monthcnt resets when the month or year differs from the zero date.
			if (now.getMonth() != d.getMonth() || now.getYear() != d.getYear())
			{
				cntValues.put(cntName, "0");     // set counter value
				cntZeros.put(cntName, now);      // update last zeroed date
				return true;
			}
			else return false;
		}
		else return false;
	}
	//------------------------------------------------------------------------------
	// UpdateCounterPrefs
	//------------------------------------------------------------------------------
	private void UpdateCounterPrefs( Properties prop)
	{
		// Keys ending in ".value" fill cntValues and keys ending in ".zero" fill cntZeros, with
		// the suffix stripped, e.g. "hits.value" with "7" stores hits as "7". A zero stored as
		// "null" is skipped, and a date that fails to parse is logged, which leaves the name
		// without a date for getCounterValue to fill.
		Enumeration  enumeration = prop.keys();

		String key;
		String val;

		while (enumeration.hasMoreElements())
		{
			key = (String) enumeration.nextElement();
			val = (String) prop.get(key);

			if (key.endsWith(".value"))
				cntValues.put(key.substring(0,key.length()-6),val);  // strip '.value'

			else if (key.endsWith(".zero") && !val.equals("null"))
			{
				try     // stored date may not be valid
				{
					cntZeros.put(key.substring(0,key.length()-5),new Date(val));  // strip '.zero'
				}
				catch (Exception e)
				{
					System.out.println("UpdateCounterPrefs exception: "+e);
					e.printStackTrace();
				}
			}
		}
	}
	//------------------------------------------------------------------------------
	// ReadCounterPrefs
	//------------------------------------------------------------------------------
	private void ReadCounterPrefs()
	{
		try
		{
			// ssicounters.properties
			String proppath =ServletExec.prefFolder + serverHost + ServletExec.FS + "ssicounters.properties";
			String pref = ServletExec.ReadFile(proppath);

			if (pref != null)
			{
				Properties counters = new Properties();

				// Splitting on '=' and line breaks makes tokens alternate key and value; blank
				// lines collapse, and a comment line without '=' is a single token that the '#'
				// test skips.
				StringTokenizer st = new StringTokenizer(pref,"=\r\n");

				while (st.hasMoreTokens())
				{
					String key = st.nextToken().trim();

					if ( key.length() > 0 && key.charAt(0) != '#')
					{
						if (st.hasMoreTokens())
						{
							String val = st.nextToken().trim();
							counters.put(key, val);
						}
						else break;  // a last key without a value; the counters before it stand
					}
				}

				UpdateCounterPrefs(counters);
				// A readable properties file ends loading here without being rewritten.
				return;   // success
			}

			// older SSICounters.pref
			String filepath =ServletExec.prefFolder + serverHost + ServletExec.FS + "SSICounters.pref";
			// Fallback to the older file, which holds alternating name=value and name=date lines
			// in that order; cntValue tracks which kind comes next.
			pref = ServletExec.ReadFile(filepath);

			if (pref != null)
			{
				StringTokenizer st = new StringTokenizer(pref,"=\r\n");
				String key, val;
				boolean cntValue = true;

				while (st.hasMoreTokens())
				{
					key = st.nextToken();
					// An odd token count returns at once, leaving the older file in place and
					// nothing written.
					if (st.hasMoreTokens())
					{
						val = st.nextToken();

						if (cntValue)
						{
							cntValues.put(key, val);
							cntValue = false;
						}
						else
						{
							cntZeros.put(key, new Date(val));
							cntValue = true;
						}
					}
					else return;
				}

				// After a complete read the older file is deleted, and its contents are saved in
				// the new format below.
				File f = new File(filepath);
				f.delete();
			}

			// Also reached when neither file exists, which creates ssicounters.properties holding
			// only the header.
			WriteCounterPrefs();
		}
		catch (java.lang.SecurityException e)
		{
			System.out.println("ServletExec:  ReadCounterPrefs() exception: "+e);
			System.out.println("ServletExec:  Add SSICounters.pref to read/write directories and files.");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("ServletExec:  ReadCounterPrefs exception: "+e);
			e.printStackTrace();
		}
	}
	//------------------------------------------------------------------------------
	// WriteCounterPrefs
	//------------------------------------------------------------------------------
	private void WriteCounterPrefs()
	{
		try
		{
			// Writes only when the file is absent or writable; otherwise a message goes to
			// standard error and the tables stay unsaved.
			String filepath =ServletExec.prefFolder + serverHost + ServletExec.FS + "ssicounters.properties";
			File f = new File(filepath);

			// If file exists and we can't write to it, write a message.
			if(!f.exists() || ( f.exists() && f.canWrite() == true))
			{
				// Write out the cnt file
				FileOutputStream outStream = new FileOutputStream(f);
				PrintStream out = new PrintStream(outStream);

				out.print(counterHdr);

				String name;
				Enumeration  enumeration = cntValues.keys();

				while (enumeration.hasMoreElements())
				{
					name = (String) enumeration.nextElement();

					out.print(name+".value="+cntValues.get(name)+"\n");
					// A counter without a zero date is written as name.zero=null, which
					// UpdateCounterPrefs skips on the next load.
					out.print(name+".zero="+cntZeros.get(name)+"\n");
				}

				out.close();
				outStream.close();

				// set file type and creator
				ServletExec.setToWebSTARCreator(f);
			}
			else 
			{
				System.err.println("Couldn't write to existing file: " + filepath);
			}
		}
		catch (java.lang.SecurityException e)
		{
			System.out.println("ServletExec:  WriteCounterPrefs() exception: "+e);
			System.out.println("ServletExec:  Add ssicounters.properties to read/write directories and files.");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("ServletExec:  WriteCounterPrefs exception: "+e);
			e.printStackTrace();
		}
	}
} // end of class
