package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
* This class is only used by the ServletEngine.  It allows servlets to come from
* a class file in the servlets subdirectory, or a zip or jar file in the servlets
* subdirectory.
*/
final public class ServletClassLoader extends SEClassLoader { 

	/**
	 * Starting buffer size of 32 K for reading a zip entry. It grows in 32 K steps when full.
	 */
	private static final int FDATASIZE	= 0x8000;

	private String servletsFolder;
	/**
	 * Once set by loadZipFile, every later class lookup reads only this archive and skips the
	 * folder and other archives.
	 */
	private String zipFile = null;
	private Hashtable classCache = new Hashtable();
	/**
	 * Stops a class from being resolved twice.
	 */
	private Hashtable resolvedCache = new Hashtable();

	/**	*** Function: seldabex.servletexec.ServletClassLoader.ServletClassLoader
	*			DESC: constructor
	*			PROG:
	*				1) save servlets folder location
	*
	* @param		hostinfo		the ServerHostInfo object for this host
	* @param		servletroot		full path to the servlets subdirectory
	*/
	public ServletClassLoader(ServerHostInfo hostinfo, String servletroot) {

		super(hostinfo);
		this.servletsFolder = servletroot;
	}

	/**	*** Function: seldabex.servletexec.ServletClassLoader.loadZipFileClass(String)
	*			DESC: Load class name from the previously found zip file
	*			RETS: the class file bytes, or null if not found
	 */
	private byte [] loadZipFileClass(String name) 
	{
		ZipInputStream zis = null;
		ZipEntry zentry = null;
		byte [] cdata = null;
		byte filedata[] = new byte[FDATASIZE];

		try 
		{
			File f = new File(zipFile);
			zis = new ZipInputStream(new FileInputStream(f));

			do 
			{
				zentry = zis.getNextEntry();
				if (zentry == null || zentry.isDirectory() || !zentry.getName().toLowerCase().endsWith(".class"))
				{
					continue;
				}

				int len = 0;
				do 
				{
					int bytesRead = zis.read(filedata, len, filedata.length - len);
					if (bytesRead == -1) 
					{
						break;
					}
					len += bytesRead;
					// When the buffer is exactly full, it is doubled-in-step before the next read,
					// so a read never gets a zero-length window.
					if (len == filedata.length) 
					{
						// Assume we under estimated file size - add FDATASIZE bytes
						byte temp[] = new byte[filedata.length + FDATASIZE];
						System.arraycopy(filedata, 0, temp, 0, filedata.length);
						filedata = temp;
					}
				}
				while (true);

				String fname = zentry.getName().replace('/', '.');
				// "a/b/C.class" becomes "a.b.C".
				fname = fname.substring(0, fname.lastIndexOf('.'));
				if (fname.equals(name)) 
				{
					// Found class, create array and load it
					cdata = new byte[len];
					System.arraycopy(filedata, 0, cdata, 0, len);
					break;
				}
				
			} while (zentry != null);

			zis.close();

		} catch (Exception e) {
			System.out.println("ServletClassLoader.loadZipFileClass(): " + e);
			e.printStackTrace();
			try { if (zis != null) zis.close(); } catch (IOException e2) { }
			return(null);
		}
		return(cdata);
	}

	/** 
	* This function searches for a class file within the given zipfile and returns its byte array if found.
	* If it encounters other class files within the zip it defines them after which point they are availble
	*   to the system defineclass method.  
	*
	* @param		name		the full class name to search for
	* @param		f			the File object for the zip file
	*	return:		byte array only. (use defineClass to load it)
	* @return		byte []		a byte array matching the class name passed in
	 */
	private byte [] loadZipFile(String name, File f) {

		ZipInputStream zis = null;
		ZipEntry zentry = null;
		byte [] cdata = null;
		byte filedata[] = new byte[FDATASIZE];

		try {

			String filepath = f.getCanonicalPath();
			if (filepath == null) {

				System.out.println("ServletExec: f.getCanonicalPath() failed for " + f);
				return(null);				
			}
			// For a name without dots, the archive name minus its 4-character extension must end
			// with that name; e.g. "Foo" fits ".../Foo.jar".
			if (name.indexOf('.') == -1 && !filepath.substring(0, filepath.length() - 4).endsWith(name)) {

				return(null);			// Not in this file
			}
			// Remembered before the archive is read, so later lookups use this archive even if
			// this one fails.
			zipFile = filepath;
		} catch (IOException e1) {

			System.out.println("ServletExec: f.getCanonicalPath() exception: " + e1);
			e1.printStackTrace();
			return(null);			
		}

		try {

			zis = new ZipInputStream(new FileInputStream(f));

			do {

				zentry = zis.getNextEntry();
				if (zentry == null || zentry.isDirectory() || !(zentry.getName().toLowerCase().endsWith(".class"))) {

					continue;
				}

				int len = 0;
				do {

					int bytesRead = zis.read (filedata, len, filedata.length-len);
					if (bytesRead == -1) {

						break;
					}
					len += bytesRead;
					if (len == filedata.length) {

						// Assume we under estimated file size - add FDATASIZE bytes
						byte temp[] = new byte[filedata.length + FDATASIZE];
						System.arraycopy(filedata, 0, temp, 0, filedata.length);
						filedata = temp;
					}
				}
				while (true);

				String fname = zentry.getName().replace('/','.');
				fname = fname.substring(0, fname.lastIndexOf('.'));
				if (fname.equals(name)) {

					// Found class, create array and save it - load it later
					cdata = new byte[len];
					System.arraycopy(filedata,0,cdata,0,len);
				}
				else if (!(fname.startsWith("java.") || fname.startsWith("sun.")
					  || fname.startsWith("javax."))) {	

					// Could be needed later, define it now
					if (classCache.get(fname) == null) {

						Class c = defineClass(filedata, 0, len);
						classCache.put(fname, c); // Add to cache
					}
				}
			}
			while (zentry != null);
			zis.close();
		} catch (Exception e) {

			System.out.println("ServletClassLoader.loadZipFile(): " + e);
			e.printStackTrace();
			try { if (zis != null) zis.close(); } catch (IOException e2) { }
			return(null);
		}

		// if the class file was found its byte array will be returned
		return(cdata);
	}

	/**	*** Function: seldabex.servletexec.ServletClassLoader.loadClassFile
	*			DESC: Load the class file name.  		
	*			RETS: a byte array containing the raw data from the class file,
	*				  null if this name/class combination is not found. 
	*/
	private byte [] loadClassFile(String name, File f) {

		byte [] cdata = null;

		if (name.indexOf('.') == -1) {

			try {

				String filepath = f.getCanonicalPath();
				if (filepath == null) {

					System.out.println("ServletExec: f.getCanonicalPath() failed for " + f);
					return(null);			
				}

				// Strips the 6-character ".class" extension before comparing, so "Foo" fits
				// ".../Foo.class".
				if (!filepath.substring(0, filepath.length() - 6).endsWith(name)) {

					return(null);			// Not in this file
				}
			} catch (IOException e1) {

				System.out.println("ServletExec: f.getCanonicalPath() exception: " + e1);
				e1.printStackTrace();
				return(null);			
			}
		}

		if (f.canRead()) {

			if (f.length() > 0) {

				try {
					// The size is cast to int, so the whole file is read into one array. A short
					// read stops early, leaving the remaining bytes zero.
					int len = (int) f.length();
					InputStream in = new FileInputStream(f);
							
					cdata = new byte[len];
					int num = 0;
					int left = len;
					while (left > 0) {

						num = in.read(cdata, len - left, left);
						if (num == -1) {

							break;
						}
						left -= num;
					}
					in.close();
				} catch (IOException e) {

					System.out.println("ServletExec: ServletClassLoader caught IOException: " + e.getMessage());
					e.printStackTrace();
					cdata = null;
				}
			} else {

				System.out.println("ServletExec: ServletClassLoader found empty file: " + name + ".class");
			}
		} else {

			System.out.println("ServletExec: ServletClassLoader can't read file: " + name + ".class");
		}
		return(cdata);
	}

	/**	*** Function: seldabex.servletexec.ServletClassLoader.loadServletsFolderClass
	*			DESC: Load class name from Servlets folder
	*			RETS: Class
	*/
	private Class loadServletsFolderClass(String name) {

		byte [] cdata = null;

		// Maps a dotted name to a path; "a.b.C" becomes "a/b/C" when FS is "/".
		String pathname = name.replace('.', ServletExec.FS.charAt(0));
		if (zipFile != null) {

			cdata = loadZipFileClass(name);
		} else {

			File f = new File(servletsFolder + pathname + ".class");
			if (f.exists()) {

				cdata = loadClassFile(name, f);
			} else {

				// Check zip file in servlets folder
				int pos = pathname.lastIndexOf(ServletExec.FS);
				String filename;
				if (pos < 0) {		// No folder in name
	
					filename = pathname;
				} else {
	
					filename = pathname.substring(pos + 1);
				}
	
				f = new File(servletsFolder + ServletExec.FS + filename + ".zip");
				if (f.exists()) {

					cdata = loadZipFile(name, f);
				} else {

					f = new File(servletsFolder + ServletExec.FS + filename + ".jar");
					if (f.exists()) {

						cdata = loadZipFile(name, f);
					}
				}
			}
		}

		// the scan may have defined it already, as the superclass of another class
		Class c = (Class) classCache.get(name);
		try {

			if (cdata != null && c == null) {

				c = defineClass(cdata,0,cdata.length);
				classCache.put(name, c);
			}
		} catch (ClassFormatError e) {

			System.out.println("ServletExec: ServletClassLoader error: " + e);
			e.printStackTrace();

		}
		return(c);
	}


	/**	*** Function: seldabex.servletexec.ServletClassLoader.loadClass
	*			DESC: Load class
	*			RETS: Class
	*/
	public synchronized Class loadClass(String name, boolean resolve)
				throws ClassNotFoundException {

		Class c = null;

		c = (Class) classCache.get(name);
		if (c == null) {

			// Server type SE (the debugger) reverses the search order: system classes come first, and the Servlets
			// folder is only a fallback.
			if (ServletExec.context.getServerType() == SEServletContext.SE)
			{
				// Try the system classes first, then the Servlets folder
				try {
					c = findSystemClass(name);
					if (c == null) {
						throw new ClassNotFoundException();
					}
				}
				catch(ClassNotFoundException e1) {
	 				c = loadServletsFolderClass(name);
					if (c == null) {
						throw new ClassNotFoundException(name + ", Servlets folder="+ servletsFolder);
					}
				}

				classCache.put(name, c);
				return(c);
			}

			// Core JDK/JRE classes never come from the Servlets folder
			if (!(name.startsWith("java.") || name.startsWith("sun.") || name.startsWith("javax."))) {
				c = loadServletsFolderClass(name);
			}

			if (c == null) {
				try {
					c = findSystemClass(name);
					if (c == null) {
						throw new ClassNotFoundException(name + ", Servlets folder="+ servletsFolder);
					}
					classCache.put(name, c);		// So we don't parse class each time we get it
				} catch (ClassNotFoundException e2) {
					throw new ClassNotFoundException(name + ", Servlets folder="+ servletsFolder);
				} catch (Exception ex) {
					throw new ClassNotFoundException(name + ", " + ex.toString() + ", Servlets folder="+ servletsFolder);
				}
			}
		}
		// Runs for cached and newly loaded classes alike, but at most once per name.
		if (resolve && !resolvedCache.containsKey(name)) {

			resolveClass(c);
			resolvedCache.put(name, "true");
		}
		return c;
	}

	/**	*** Function: seldabex.servletexec.ServletClassLoader.getResource
	*			DESC: Find the specified resource
	*			RETS: the URL of the resource requested if found, otherwise null
	*
	*		   NOTE: Looks in servlet folder then in CLASSPATH
	*
	* @param		name		the name of the resource
	* @return		URL			the URL of the resource requested if found,
	*				otherwise null
	*/
   public URL getResource(String name) {

		File f = new File(servletsFolder + name);
		if (f.exists()) {

			try {
				if (servletsFolder.charAt(0) == '/') {

					return(new URL("file://" + servletsFolder + name));
				} else {
		
					return(new URL("file:///" + servletsFolder + name));
				}
			} catch (MalformedURLException e) {

				System.out.println("ServletExec:  ServletClassLoader exception: " + e);
				e.printStackTrace();
			}
       }
		// Falls back to the system class path when the file is absent or its URL is malformed.
		return(ClassLoader.getSystemResource(name));
    }

	/**	*** Function: seldabex.servletexec.ServletClassLoader.getResourceAsStream
	*			DESC: Fetch the resource as an InputStream
	*			RETS: InputStream or null
	*
	* @param		name		the name of the resource
	* @return	InputStream		the input stream of the resource
	*					null				the specified resource does not exist
	*/
    public InputStream getResourceAsStream(String name) {

		File f = new File(servletsFolder + name);
		if (f.exists()) {

			try {
				return(new FileInputStream(f));
			} catch (FileNotFoundException e) {
			}
       }
		return(ClassLoader.getSystemResourceAsStream(name));
    }
}
