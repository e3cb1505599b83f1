package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class will load JHTML page classes.
 * A call with a .class file name remembers that file's folder; later
 * class names are looked up as .class files in that folder.
 * Classes not found there are loaded as system classes.
 * This gives the system the ability to have sub inner classes within
 * a .jhtml page.
 *
 * 
 */
public final class JIClassLoader extends SEClassLoader
{
	private String jhtmlFolder;

	/**
	 * This is the constructor for this class.
	 *
	 * @param   info  The host servlet context information which is in the 
	 * 	ServerHostInfo object.
	 */
	public JIClassLoader(ServerHostInfo info)
		{
		super(info);
		}

	/**
	 * Returns the whole file's bytes, or null when it is unreadable, empty, or an IOException
	 * occurs.
	 */
	private byte[] reloadClassFile(String name, File f)
		{
		byte cdata[] = null;

		if (f.canRead())
			{
			if (f.length() > 0)
				{
				InputStream in = null;
				try
					{
					int len = (int) f.length();
					in = new FileInputStream(f);
					cdata = new byte[len];
					int num = 0;
					int left = len;
					while (left > 0)
						{
						num = in.read(cdata, len - left, left);
						if ( num == -1) break;
						left -= num;
						}
					in.close();
					return cdata;
					}
					catch (IOException e)
						{
						System.out.println("ServletExec: JIClassLoader caught IOException: " + e.getMessage());
						e.printStackTrace();
						try { if (in != null) in.close(); } catch (IOException e2) { }
						}
				}
			else
				System.out.println("ServletExec: JIClassLoader found empty file: " + name + ".class");

			cdata = null;
			}
			else
				System.out.println("ServletExec: JIClassLoader can't read file: " + name + ".class");

		return cdata;
		}

	private Class loadJIClass(String name)
		{
		byte cdata[] = null;

		File f = new File(name);

		if ( f.exists() )
			{
			cdata = reloadClassFile(name, f);
			if ( cdata != null )
				{
				// No name is passed, so the class name comes from the bytes.
				return defineClass(cdata, 0,cdata.length);
				}
			}
		return null;
		}

	/**
	 * Loads the class with the specified fully quailified file or class name. 
	 * 
	 * @param   name        The fully qualified file or class name of the class 
	 * 		to load.
	 * @param   resolve     If true then resolve the class.
	 * @return Class The loaded Class
     * @throws  ClassNotFoundException
	 */
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
		Class c = null;

		// A .class file name remembers its folder. Later plain names use only the part after the
		// last '.', e.g. "pkg.Inner" loads jhtmlFolder + "Inner.class".
		if (name.endsWith(".class"))
			{
			int pos = name.lastIndexOf(ServletExec.FS);
			if (pos != -1)
				jhtmlFolder = name.substring(0, pos + 1);
			else
				jhtmlFolder = "";
			c = loadJIClass(name);
			}
		else
			{
			String innername;
			int period = name.lastIndexOf('.');
			if (period == -1)
				innername = name;
			else
				innername = name.substring(period + 1);

			c = loadJIClass(jhtmlFolder + innername + ".class");
			}

		// Anything not found as a file falls back to system classes. Any failure there becomes
		// ClassNotFoundException carrying the cause text.
		if (c == null)
			{
			try
				{
				c = findSystemClass(name);
				if ( c == null )
					{
					throw new ClassNotFoundException(name);
					}
				} 
			catch (Exception e)
				{
				throw new ClassNotFoundException(name + ", " + e.toString());
				}
			}

		if (resolve)
			resolveClass(c);

		return c;
		}
	}
