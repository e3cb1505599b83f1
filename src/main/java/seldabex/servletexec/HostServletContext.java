package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

 /**
  * This class is the ServletContext interface that is given to all servlets.
  * There is one unique instance of this class for each virtual host.
  * 
  */
 public final class HostServletContext implements ServletContext
 {
 	private ServerHostInfo info;
 	private Hashtable       conAttributes = new Hashtable();	
 	private String			rootDocDir = null;
 
 	public String getRootDocDir()
 	{
 		return rootDocDir;
 	}
 	
 	public void setRootDocDir(String rootDir)
 	{
 		rootDocDir = rootDir;
 	}
 
 	/**
 	 * This creates the servlet context.
 	 * 
 	 * @param   info  The host ServletContext information which is in the ServerHostInfo object.
 	 */
 	public HostServletContext(ServerHostInfo info)
 	{
 		this.info = info;
 	}
 
 	/**
 	 * Creates, names and initialises an instance of c, then registers it under slName. A class
 	 * that does not extend GenericServlet throws ClassCastException here. Instantiation and access
 	 * failures are printed and give null.
 	 */
 	private GenericServlet CreateServlet(Class c, String slName, JSServletConfig config, boolean untrusted)
 		throws ServletException
 	{
 		try
 		{
 			GenericServlet servlet = (GenericServlet) c.newInstance();
 			ServletExec.setServletName(servlet, slName);
 			ServletExec.setServletHostInfo(servlet, info);
 			servlet.init(config);
 			// Registration happens only after init returns, so a servlet whose init throws is
 			// never put in info.servlets.
 			info.servlets.put(slName, servlet);
 			if (untrusted == true)
 				info.servletsUntrusted.put(slName,"true");
 			// Only the first of the .class, .zip and .jar files that exists gets its time
 			// recorded, keyed by slName plus that extension. getServlet checks the same keys in
 			// the same order. If none exists, nothing is recorded and the servlet is never
 			// reloaded.
 			File f = new File(info.GetClassFileName(slName));
 			if (f.exists())
 				info.servletsLastMod.put(slName + ".class", new Long(f.lastModified()));
 			else {
 				f = new File(info.GetZipJarFileName(slName, ".zip"));
 				if (f.exists())
 					info.servletsLastMod.put(slName + ".zip", new Long(f.lastModified()));
 				else {
 					f = new File(info.GetZipJarFileName(slName, ".jar"));
 					if (f.exists())
 						info.servletsLastMod.put(slName + ".jar", new Long(f.lastModified()));
 				}
 			}
 			return servlet;
 		}
 			catch (java.lang.InstantiationException e)
 				{
 				System.out.println("ServletExec: CreateServlet exception: " + e);
 				e.printStackTrace();
 				}
 			catch (java.lang.IllegalAccessException e)
 				{
 				System.out.println("ServletExec: CreateServlet exception: " + e);
 				e.printStackTrace();
 				}
 		return null;
 	}
 
 	/**
 	 * Loads the Servlet Class file from the default servlets directory. Then loads
 	 * an instance of it into the given servlet container. This method does not 
 	 * need a <i>slName</i> to <i>cName</i> mapping. 
 	 * 
 	 * @param   slName        The name of the servlet within the server.
 	 * @return  GenericServlet A reference to the Servlet if it was loaded 
 	 * 	successfully, otherwise null.
 	 */
 	public GenericServlet loadUnconfiguredServlet(String slName) throws ServletException
 	{
 		if (info.servletsLock.containsKey(slName) == false)
 		{
 			// A fresh String object per name gives each name its own monitor, not shared with any
 			// equal string elsewhere.
 			info.servletsLock.put(slName, new String(slName));
 		}
 
 		// Loads of the same name are serialised, while different names load in parallel.
 		synchronized (info.servletsLock.get(slName))
 		{
 			ServletClassLoader loader;
 			GenericServlet servlet;
 			try
 			{
 				loader = new ServletClassLoader(info, info.getServletsFolder());
 				Class c = loader.loadClass(slName, true);
 				// the class of an unconfigured servlet is its name
 				JSServletConfig config = new JSServletConfig(this);
 				config.cName = slName;
 				servlet = CreateServlet(c, slName, config, false);
 			} catch (java.lang.ClassNotFoundException e)
 			{
 				System.out.println("ServletExec: loadUnconfiguredServlet exception: " + e);
 				servlet = null;
 			}
 			return servlet;
 		}
 	}
 
 	/**
 	 * Loads the Servlet Class file that is mapped to by <i>aliasName</i>. Then
 	 * loads the servlet into the given servlet container. This method
 	 * requires that <i>aliasName</i> be mapped to a <i>cName</i> through the
 	 * <i>info.servletsPrefs</i> hashtable.
 	 * 
 	 * @param   aliasName     The name of the servlet within the server.
 	 * @return  GenericServlet A reference to the Servlet if it was loaded successfully,
 	 * 	otherwise null.
 	 */
 	public GenericServlet loadConfiguredServlet(String aliasName) throws ServletException
 	{
 		if (info.servletsLock.containsKey(aliasName) == false)
 		{
 			info.servletsLock.put(aliasName, new String(aliasName));
 		}
 
 		synchronized (info.servletsLock.get(aliasName))
 		{
 			// Use the Properties hashtable for loading servlets.
 			JSServletConfig config;
 			ServletClassLoader loader;
 			Class c;
 			boolean untrusted;
 			GenericServlet servlet;
 
 			// An alias with no entry in servletsPrefs falls through and returns null.
 			config = (JSServletConfig) info.servletsPrefs.get(aliasName);
 			if (config != null)
 				try
 				{
 					// A non-empty code base marks the servlet as remote. It is loaded over the
 					// network and flagged untrusted, and mode 1 refuses it.
 					if (config.cBase.length() > 0)
 					{
 						// mode 1 is ServletExec Lite
 						if(ServletExec.mode == 1)
 						{
 							System.out.println("ServletExec:  ServletExec Lite doesn't support remote servlets.");
 							servlet = null;
 							return servlet;
 						}
 						else
 						{
 							// This servlet is remote.
 							NetworkClassLoader netLoader = new NetworkClassLoader(config.cBase);
 							c = netLoader.loadClass(config.cName, true);
 							untrusted = true;
 						}
 					}
 					else
 					{
 						// This servlet is local.
 						loader = new ServletClassLoader(info, info.getServletsFolder());
 						c = loader.loadClass(config.cName, true);
 						untrusted = false;
 					}
 
 					servlet = CreateServlet(c, aliasName, config, untrusted);
 					return servlet;
 
 				} catch (java.lang.ClassNotFoundException e)
 				{
 					System.out.println("ServletExec: loadConfiguredServlet exception: " + e);
 				}
 
 			servlet = null;
 			return servlet;
 		}
 	}
 
 	/**
 	 * Returns the cached servlet, reloading it when its recorded class, zip or jar file has a new
 	 * modification time. An uncached alias is loaded from the configuration. Returns null when
 	 * info is null.
 	 */
 	public Servlet getServlet(String aliasName) throws ServletException
 	{
 		boolean reload;
 
 		reload = false;
 		if (info == null)
 		{
 			return null;
 		}
 
 		Servlet servlet = (Servlet) info.servlets.get(aliasName);
 
 		if (servlet != null)
 		{
 			Long oldLastMod = null;
 			File f = null;
 
 			if ((oldLastMod = (Long) info.servletsLastMod.get(aliasName + ".class")) != null)
 			{
 				f = new File(info.GetClassFileName(aliasName));
 			}
 			else if ((oldLastMod = (Long) info.servletsLastMod.get(aliasName + ".zip")) != null)
 			{
 				f = new File(info.GetZipJarFileName(aliasName, ".zip"));
 			}
 			else if ((oldLastMod = (Long) info.servletsLastMod.get(aliasName + ".jar")) != null)
 			{
 				f = new File(info.GetZipJarFileName(aliasName, ".jar"));
 			}
 
 			// A recorded file that no longer exists causes no reload, so the cached instance stays
 			// in use.
 			if (f != null && f.exists() && f.lastModified() != oldLastMod.longValue())
 			{
 				reload = true;
 			}
 		}
 
 		if (servlet == null || reload)
 		{
 			//
 			// Prevent other threads from modifying the servlets hashtable.
 			//
 			synchronized (info.servletsLock)
 			{
 				if (info.servletsLock.containsKey(aliasName) == false)
 				{
 					info.servletsLock.put(aliasName, new String(aliasName));
 				}
 			}
 			synchronized (info.servletsLock.get(aliasName))
 			{
 				// See if we have a servlet or not.
 				servlet = (Servlet) info.servlets.get(aliasName);
 
 				if (servlet == null)
 				{
 					//
 					// Load it from the configuration.
 					//
 
 					servlet = loadConfiguredServlet(aliasName);
 				}
 				else // Service already exists, but it needs to be reloaded.
 				{
 					// The times are read again under the lock. After another thread's reload they
 					// match the file, so loadServlet does nothing.
 					Long oldLastMod = null;
 					File f = null;
 					if ((oldLastMod = (Long) info.servletsLastMod.get(aliasName + ".class")) != null)
 					{
 						f = new File(info.GetClassFileName(aliasName));
 					}
 					else if ((oldLastMod = (Long) info.servletsLastMod.get(aliasName + ".zip")) != null)
 					{
 						f = new File(info.GetZipJarFileName(aliasName, ".zip"));
 					}
 					else if ((oldLastMod = (Long) info.servletsLastMod.get(aliasName + ".jar")) != null)
 					{
 						f = new File(info.GetZipJarFileName(aliasName, ".jar"));
 					}
 					if (null != f && f.exists())
 					{
 						servlet = loadServlet(f, oldLastMod, servlet, aliasName);
 					}
 				}
 			}
 		}
 
 		return servlet;
 	}
 
 	/**
 	 * Compares the times once more and only on change destroys and unregisters the old instance.
 	 * It then tries the configured mapping, then the plain servlets folder. If both fail, null is
 	 * returned and the alias stays unregistered.
 	 */
 	private Servlet loadServlet(File f, Long oldLastMod, Servlet servlet, String aliasName) throws ServletException
 	{
 		long newLastMod = f.lastModified();
 		if (newLastMod != oldLastMod.longValue())
 		{
 			servlet.destroy();
 			info.servlets.remove(aliasName);
 
 			servlet = loadConfiguredServlet(aliasName);
 
 			if (servlet == null)
 			{
 				servlet = loadUnconfiguredServlet(aliasName);
 			}
 		}
 		return servlet;
 	}
 
 	public Enumeration getServlets()
 	{
 		if (info == null)
 		{
 			return null;
 		}
 		return info.servlets.elements();
 	}
 
 	public Enumeration getServletNames()
 	{
 		if (info == null)
 		{
 			return null;
 		}
 		return info.servlets.keys();
 	}
 
 	/**
 	 * Hosts named "internal" (in any case) log nothing.
 	 */
 	public void log(Exception exception, String s)
 	{
 		if (info != null && !info.serverHost.equalsIgnoreCase("internal"))
 		{
 			info.logger.ServletLog(s);
 			StringWriter swriter = new StringWriter();
 			PrintWriter pwriter = new PrintWriter(swriter);
 			exception.printStackTrace(pwriter);
 			info.logger.ServletLog(swriter.toString());
 		}
 	}
 
 	public void log(String s)
 	{
 		if (info != null && !info.serverHost.equalsIgnoreCase("internal"))
 		{
 			info.logger.ServletLog(s);
 		}
 	}
 
 	public void log(String s, Throwable t)
 	{
 		if (info != null && !info.serverHost.equalsIgnoreCase("internal"))
 		{
 			info.logger.ServletLog(s);
 			StringWriter swriter = new StringWriter();
 			PrintWriter pwriter = new PrintWriter(swriter);
 			t.printStackTrace(pwriter);
 			info.logger.ServletLog(swriter.toString());
 		}
 	}
 
 	/**
 	 * Returns null without a root document directory. The path is URL-decoded except on Mac OS,
 	 * and '/' becomes the platform separator. rootDocDir is joined with no separator added, so it
 	 * should end with one. E.g. root "C:\docs\" and "/a/b.html" give "C:\docs\a\b.html".
 	 */
 	public String getRealPath(String path)
 	{
     	if (rootDocDir == null)
       		return null;
 		if ( (ServletExec.OS.equalsIgnoreCase("Mac OS")) == false)
 		{
 			path = Decoder.decode(path);
 		}
 		path = path.replace('/',ServletExec.FS.charAt(0));
 		// "/" alone maps to the root itself.
 		if (path.equals(ServletExec.FS)) return rootDocDir;
 
 		String realPath;
 		if (path.startsWith(ServletExec.FS))
 			realPath = rootDocDir + path.substring(1);
 		else
 			realPath = rootDocDir + path;
 
 		// The check runs after decoding, so encoded ".." segments that leave the root also give
 		// null.
 		if (!isUnderRootDocDir(realPath))
 			return null;
 		return realPath;
 	}
 
 	/**
 	 * Canonical paths resolve ".." and links before comparing. The separator is appended so that a
 	 * root "/docs" does not accept "/docs2/x". Any IOException counts as outside.
 	 */
 	private boolean isUnderRootDocDir(String realPath)
 	{
 		try
 		{
 			String base = new File(rootDocDir).getCanonicalPath();
 			String target = new File(realPath).getCanonicalPath();
 			if (target.equals(base))
 				return true;
 			if (!base.endsWith(File.separator))
 				base = base + File.separator;
 			return target.startsWith(base);
 		}
 		catch (IOException e)
 		{
 			return false;
 		}
 	}
 
 	public String getMimeType(String file)
 	{
 		return ( ServletExec.context.getMimeType(file));
 	}
 
 	public String getServerInfo()
 	{
 		return ( ServletExec.context.getServerInfo());
 	}
 
 	public Object getAttribute(String name)
 	{
 		return conAttributes.get(name);
 	}
 	public Enumeration getAttributeNames()
 	{
 		return conAttributes.keys();
 	}
 
 	/**
 	 * conAttributes is a Hashtable, so a null name or value throws NullPointerException.
 	 */
 	public void setAttribute(String name, Object o)
 	{
 		conAttributes.put(name,o);
 	}
 
 	public void removeAttribute(String name)
 	{
 		conAttributes.remove(name);
 	}
 
 	 /**
 	  * Returns null for a null or empty path or one not starting with '/'. Servlet mappings are
 	  * tried first. Otherwise the path must name an existing, readable, non-empty file under the
 	  * root, and names is passed on as null.
 	  */
 	 public RequestDispatcher getRequestDispatcher(String uripath)
 	 {
 		Vector 			names = null;
 		StringBuffer	servletPath = new StringBuffer();
 		StringBuffer	pathInfo = new StringBuffer();
 		StringBuffer	invoker = new StringBuffer();
 		StringBuffer	prefixLen = new StringBuffer();
 
 		 if (uripath == null || uripath.length() <= 0 || uripath.charAt(0) != '/')
 			 return null;
 
 		// Check the servlets first.
 		names = getServletNames(uripath, servletPath, pathInfo, invoker, prefixLen);
 
 		if (names == null)
 		{
 			// Check to see if there is a file with this name.
 			String path = getRealPath(uripath.indexOf('?') == -1 ? uripath : uripath.substring(0, uripath.indexOf('?')));
 
 			if (path == null)
 				return null;
 
 			File f = new File(path);
 
 			if (!f.exists() || !f.canRead() || f.length() <= 0)
 				return null;
 		}
 
 		return new SERequestDispatcher(uripath, servletPath.toString(), pathInfo.toString(),
 											info, names, invoker.toString(), prefixLen.toString());
 	 }
 
 	/**
 	 * Fills the four buffers and returns the servlet names for the URL. Query and ";$sessionid$"
 	 * text is cut off, the session marker taking precedence over '?'. Matching order: "/servlet/"
 	 * invoker, then prefix aliases in list order (first wins), then suffix aliases.
 	 */
 	private Vector getServletNames(String urlString, StringBuffer servletPath, StringBuffer pathInfo,
 										StringBuffer invoker, StringBuffer prefixLen)
 	{
 		int endpos;
 
 		// strip off the parameters
 		int endOfURL = urlString.indexOf('?');
 		int idpos = urlString.indexOf(";$sessionid$");
 		if (idpos != -1)
 		{
 			endOfURL = idpos;
 		}
 
 		if (endOfURL != -1)
 		{
 			urlString = urlString.substring(0, endOfURL);
 		}
 
 		// check for the invoker servlet first.
 		if (urlString.startsWith("/servlet/"))
 		{
 			Vector v = new Vector(1);
 			invoker.append("true");
 			// "8" is the length of "/servlet" and 9 the index after "/servlet/". E.g.
 			// "/servlet/Foo/bar" gives name "Foo", servletPath "/servlet/Foo", pathInfo "/bar".
 			prefixLen.append("8");
 
 			// get the servlet name.
 			endpos = urlString.indexOf('/', 9);            // look forwards for a slash
 
 			String n;
 			if (endpos != -1) // found extra text so save the servlet name.
 			{
 				n = urlString.substring(9, endpos);
 				servletPath.append(urlString.substring(0, endpos));
 				pathInfo.append(urlString.substring(endpos));
 			}
 			else // just save the servlet name.
 			{
 				n = urlString.substring(9);
 				servletPath.append(urlString);
 			}
 			v.addElement(n);
 			return v;
 		}
 
 		// see if this is a prefix/ServletName url.
 		int size = info.prefixAliases.size();
 		int j;
 
 		for (j = 0; j < size; j++)
 		{
 			String alias = (String) info.prefixAliases.elementAt(j);
 
 			// See if we found a string match
 			if (urlString.startsWith(alias))
 			{
 				// see if the string is too long so we keep the original alias
 				int endAlias = alias.length();
 				if (urlString.length() == endAlias)
 				{
 					servletPath.append(urlString);
 					prefixLen.append(Integer.toString(alias.length()));
 					return (Vector) info.prefixServlets.elementAt(j);
 				}
 
 				// just make sure we don't have /servlet/myservlet in which case we
 				//   don't overide it with a real match.
 				char c = urlString.charAt(endAlias);
 				// A prefix matches only at a path boundary: "/foo" does not match "/foobar", which
 				// falls through to the next alias.
 				if (c == '/')
 				{
 					Vector v = (Vector) info.prefixServlets.elementAt(j);
 					// A prefix mapped to "invoker" takes the next path segment as the servlet
 					// name, as "/servlet/" does.
 					if (((String) v.elementAt(0)).equals("invoker") == false)
 					{
 						// There is more string
 						servletPath.append(urlString.substring(0, endAlias));
 						pathInfo.append(urlString.substring(endAlias));
 						prefixLen.append(Integer.toString(alias.length()));
 						return v;
 					}
 					else
 					{
 						// handle the invoker with this prefix.
 						Vector v2 = new Vector(1);
 						invoker.append("true");
 
 						// get the servlet name.
 						endpos = urlString.indexOf('/', endAlias + 1);            // look forwards for a slash
 
 						String n;
 						if (endpos != -1) // found extra text so save the servlet name.
 						{
 							n = urlString.substring(endAlias + 1, endpos);
 
 							servletPath.append(urlString.substring(0, endpos));
 							pathInfo.append(urlString.substring(endpos));
 						}
 						else // just save the servlet name.
 						{
 							n = urlString.substring(endAlias + 1);
 							servletPath.append(urlString);
 						}
 						v2.addElement(n);
 						prefixLen.append(Integer.toString(alias.length()));
 						return v2;
 					}
 				}
 			}
 		}
 
 		// we didn't find one so just look for the suffix
 		size = info.suffixAliases.size();
 	 	for (j = 0; j < size; j++)
 	 	{
 			 String alias = (String) info.suffixAliases.elementAt(j);
 
 			 // The first character of each suffix alias is skipped, so "*.xyz" matches paths
 			 // ending in ".xyz". Suffix matches set no pathInfo or prefixLen.
 			 if (urlString.endsWith(alias.substring(1)))
 			 {
 				 servletPath.append(urlString);
 				 return (Vector) info.suffixServlets.elementAt(j);
 			 }
 	 	}
 
 	 	return null;
 	}
 
 	 public ServletContext getContext(String uripath)
 	 {
 	 	// Every path maps to this host's own context.
 	 	return this;
 	 }
 
 	 public URL getResource(String uripath)
 	 {
 		String path = getRealPath(uripath);
 
 		if (path != null)
 		{
 			File f = new File(path);
 			if (f.exists())
 			{
 				try
 				{
 					if (path.charAt(0) == '/')
 						return new URL("file://" + path);
 					else
 						return new URL("file:///" + path);
 
 				}
 				catch (MalformedURLException e)
 				{
 					System.out.println("ServletExec:  HostServletContext exception: " + e);
 					e.printStackTrace();
 				}
 			}
 		}
 	 	return null;
 	 }
 
     public InputStream getResourceAsStream(String uripath)
     {
		String path = getRealPath(uripath);

		if (path != null)
		{
			File f = new File(path);
			if (f.exists())
			{
				try
				{
					// The caller owns and must close the stream.
					return new FileInputStream(f);
				}
				catch (FileNotFoundException e)
				{
				}
			}
		}
     	return null;
     }

	 //------------------------------------------------------------------------------------
	 // Implements ServletContext

	 public int getMajorVersion()
	 {
		// Reports Servlet API 2.1.
		return 2;
	 }
	 public int getMinorVersion()
	 {
		return 1;
	 }

	 // The host has no context init parameters.
	 public String getInitParameter(String name)
	 {
		return null;
	 }
	 public Enumeration getInitParameterNames()
	 {
		return new Vector().elements();
	 }
	 public RequestDispatcher getNamedDispatcher(String name)
	 {
		return null;
	 }
 }
