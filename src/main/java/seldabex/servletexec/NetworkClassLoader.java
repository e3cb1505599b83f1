/*
 * Loads classes for the server from a code base given as a URL string, which names either a zip or
 * jar archive or a directory of class files. loadClass checks a name-keyed cache first, then
 * fetches bytes through loadClassData and defines them. It falls back to the system loader for
 * names under the java., sun. and javax. prefixes and for classes it could not fetch. On the first
 * archive load, every other class in the archive is defined and cached during the same scan. After
 * that, loadingZip switches later loads to a scan that only extracts the requested entry.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class NetworkClassLoader extends ClassLoader
{
private static final int FDATASIZE = 32*1024;

private Hashtable 	classCache = new Hashtable();
private Hashtable 	resolvedCache = new Hashtable();
/**
 * Ends with '/' unless the base is an archive, so a class path can be appended directly to form
 * its URL.
 */
private String 		codeBase = null;
private boolean 	inZipFile = false;
/**
 * Set by the first archive load and never cleared, so the eager define pass over the archive
 * happens at most once per loader.
 */
private boolean 	loadingZip = false;

/*****************************************************************************/
// Constructor
public NetworkClassLoader(String cBase)
{
	super();

	// The suffix test is case-insensitive, so "lib.JAR" counts as an archive, while "classes"
	// becomes "classes/".
	int pos = cBase.lastIndexOf('.');
	if ((pos != -1) && 
			(cBase.substring(pos+1).equalsIgnoreCase("zip") ||
			cBase.substring(pos+1).equalsIgnoreCase("jar"))	)
	{
		inZipFile = true;
		codeBase = cBase;
	}
	else
	{
		inZipFile = false;
		if (cBase.charAt(cBase.length()-1) == '/')
			codeBase = cBase;
		else
			codeBase = cBase + '/';
	}

}

/*****************************************************************************/
// getClassFromZipFile
private byte[] getClassFromZipFile(String name)
{
	byte[] cdata = null;	
	byte[] filedata = new byte[FDATASIZE];

	try
	{
		// Reopens and rescans the whole archive from its start on each call.
		ZipInputStream zis = new ZipInputStream((new URL(codeBase)).openStream());
		ZipEntry zentry;
		do 	
		{
			zentry = zis.getNextEntry();
			// An entry "a/b/C.class" maps to the class name "a.b.C" below.
			if (zentry != null && !zentry.isDirectory() && 
				zentry.getName().toLowerCase().endsWith(".class"))
			{
				int len = 0, bytesRead;
				do
				{
					if ((bytesRead = zis.read(filedata, len, 
						filedata.length - len)) != -1)
					{
						len += bytesRead;
						// The buffer grows by FDATASIZE whenever a read fills it. A 40000-byte
						// entry fills 32768 bytes, grows to 65536, then reads the last 7232.
						if (len == filedata.length)
						{
							byte[] temp = new byte[filedata.length + FDATASIZE];
							System.arraycopy(filedata, 0, temp, 0, filedata.length);
							filedata = temp;
						}
					}
				} while (bytesRead != -1);
					
				String fname = zentry.getName().replace('/', '.');
				fname = fname.substring(0, fname.lastIndexOf('.'));

				// Entries before the match are read only to skip them. The scan stops at the first
				// matching entry, and null is returned if none matches.
				if (fname.equals(name))
				{
					cdata = new byte[len];
					System.arraycopy(filedata, 0, cdata, 0, len);
					break;	
				}
			}
		} while (zentry != null);

		zis.close();
		return cdata;
	}
	catch (Exception e)
	{
        System.out.println("ServletExec: NetworkClassLoader exception: " + e);
		e.printStackTrace();
		return null;
	}
}

/*****************************************************************************/
// getDataFromZipFile
private byte[] getDataFromZipFile(String name)
{
	byte[] cdata = null;	
	byte[] filedata = new byte[FDATASIZE];

	try
	{
		ZipInputStream zis = new ZipInputStream((new URL(codeBase)).openStream());
		ZipEntry zentry;
		do 	
		{
			zentry = zis.getNextEntry();
			if (zentry != null && !zentry.isDirectory() && 
				zentry.getName().toLowerCase().endsWith(".class"))
			{
				int len = 0, bytesRead;
				do
				{
					if ((bytesRead = zis.read(filedata, len, 
						filedata.length - len)) != -1)
					{
						len += bytesRead;
						if (len == filedata.length)
						{
							byte[] temp = new byte[filedata.length + FDATASIZE];
							System.arraycopy(filedata, 0, temp, 0, filedata.length);
							filedata = temp;
						}
					}
				} while (bytesRead != -1);
					
				String fname = zentry.getName().replace('/', '.');
				fname = fname.substring(0, fname.lastIndexOf('.'));

				if (fname.equals(name))
				{
					cdata = new byte[len];
					System.arraycopy(filedata, 0, cdata, 0, len);
				}
				else if (!fname.startsWith("java.") && !
					fname.startsWith("sun.") && !
					fname.startsWith("javax.") && 
					classCache.get(fname) == null)
				{
					// Defining a class asks this loader for its superclass, which re-enters
					// loadClass. Because loadingZip is already set, that nested load uses
					// getClassFromZipFile instead of starting another eager scan.
					Class c = defineClass(filedata, 0, len);
					classCache.put(fname, c);
				}
			}
		} while (zentry != null);

		zis.close();
		return cdata;
	}
	catch (Exception e)
	{
        System.out.println("ServletExec: NetworkClassLoader exception: " + e);
		e.printStackTrace();
		return null;
	}
}

/*****************************************************************************/
// getDataFromClassFile
private byte[] getDataFromClassFile(String name)
{
	byte[] cdata = null;

	try
	{
		// The name "a.b.C" becomes codeBase + "a/b/C.class".
		name = codeBase + name.replace('.', '/') + ".class";
		URL url = new URL(name);
		InputStream input = url.openStream();

		byte data[] = new byte[8192];
		byte temp[] = null;

		int read;
		while ((read = input.read(data)) != -1)
		{
			// Each chunk of up to 8192 bytes is appended by copying into a new array one chunk
			// longer. An empty or failed stream leaves the result null.
			if (cdata == null)	// first read - no copy required
			{
				cdata = new byte[read];
				System.arraycopy(data, 0, cdata, 0, read);
			}
			else
			{
				temp = new byte[cdata.length + read];
				System.arraycopy(cdata, 0, temp, 0, cdata.length);
				System.arraycopy(data, 0, temp, cdata.length, read);
				cdata = temp;
			}
		}

		input.close();
	}
	catch (MalformedURLException e)
	{
        System.out.println("ServletExec: NetworkClassLoader caught MalformedURLException: " + e.getMessage());
		e.printStackTrace();
	}
	catch (IOException e)
	{
        System.out.println("ServletExec: NetworkClassLoader caught IOException: " + e.getMessage());
		e.printStackTrace();
	}
	catch (Exception e)
	{
        System.out.println("ServletExec: NetworkClassLoader exception: " + e);
		e.printStackTrace();
	}

	return cdata;
}

/*****************************************************************************/
private byte[] loadClassData(String name)
{
	if (inZipFile)
	{
		if (loadingZip)
		{
			return getClassFromZipFile(name);
		}
		else
		{
			// Set before the scan so that any class load triggered while defining archive classes
			// takes the single-entry path.
			loadingZip = true;			// be sure that we do not recurse
			return getDataFromZipFile(name);
		}
	}
	else
		return getDataFromClassFile(name);
}

/*****************************************************************************/
// loadClass
public synchronized Class loadClass(String name, boolean resolve) 
	throws ClassNotFoundException
{
	Class c = (Class) classCache.get(name);

	if (c == null)
	{
		if (!name.startsWith("java.") && !
			name.startsWith("sun.") && !
			name.startsWith("javax."))
		{
			byte[] data = loadClassData(name);
			// the scan may have defined it already, as the superclass of another class
			if (data != null && (c = (Class) classCache.get(name)) == null)
				c = defineClass(data, 0, data.length);
		}

		// Reached for system-prefixed names and for names whose bytes could not be fetched. Any
		// failure of the system loader is rethrown as ClassNotFoundException carrying the cause
		// text.
		if (c == null)
		{
			try
			{
				c = findSystemClass(name);
				if (c == null)
					throw new ClassNotFoundException(name);

			}
			catch (Exception e)
			{
				throw new ClassNotFoundException(name + ", " + e.toString());
			}
		}

		classCache.put(name, c);
	}

	// resolvedCache makes resolveClass run at most once per name, even when callers ask to resolve
	// the same class repeatedly.
	if (resolve && !resolvedCache.containsKey(name))
	{	
		resolveClass(c);
		resolvedCache.put(name, "true");
	}

	return c;
}

} // end of class NetworkClassLoader
