package seldabex.servletexec;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Permission;
import java.util.PropertyPermission;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * new Atlanta servletexec security manager; limits files available to servlets
 *
 */
public final class SESecurityManager extends SecurityManager {

    // true while a security check is in progress
    protected boolean inCheck;

    // loaded before the manager is installed, so that no check has to load them
    private static final Class[] servletLoaders = { SEClassLoader.class, NetworkClassLoader.class };

    /*
     * Returns the class loader of the most recent class on the stack that a
     * servlet class loader defined, or null if there is none up to and
     * including the first privileged caller (see AccessController.doPrivileged).
     */
    protected ClassLoader currentClassLoader() {
        Class []ctx = getClassContext();

        for (int i = 1; i < ctx.length; i++) {
            ClassLoader cl = ctx[i].getClassLoader();

            if (cl instanceof SEClassLoader || cl instanceof NetworkClassLoader) {
                return cl;
            }

            if (ctx[i - 1] == AccessController.class && ctx[i] != AccessController.class) {
                return null;
            }
        }

        return null;
    }

    /*
     * Returns true if a method of the named class is on the stack.
     */
    protected boolean inClass(String name) {
        Class []ctx = getClassContext();

        for (int i = 0; i < ctx.length; i++) {
            if (ctx[i].getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /*
     * The check methods below decide; permissions that reach this method
     * without one of them are allowed, except writing a system property and
     * the clipboard, which have their own host settings, and replacing the
     * installed security manager, which nobody may do.
     */
    public void checkPermission(Permission perm) {
        if (perm instanceof PropertyPermission && perm.getActions().indexOf("write") != -1) {
            checkPropertiesAccess();
        }
        else if (perm instanceof RuntimePermission && perm.getName().equals("setSecurityManager")) {
            throw new SecurityException("security violation: can't replace the security manager");
        }
        else if (perm.getName().equals("accessClipboard")) {
            checkSystemClipboardAccess();
        }
    }

    public void checkPermission(Permission perm, Object context) {
        checkPermission(perm);
    }

    /*
     * Resolves "." and ".." segments of a '/'-separated path so that
     * prefix comparisons apply to the directory actually addressed.
     *
     * @param path Path using '/' as separator
     * @return path with "." and ".." segments resolved
     */
    private static String normalizePath(String path) {
        // Leading slashes are counted here and copied back unchanged, so an absolute path stays
        // absolute after resolution.
        int start = 0;

        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }

        Vector parts = new Vector();
        StringTokenizer st = new StringTokenizer(path.substring(start), "/");
        int min = 0;

        while (st.hasMoreTokens()) {
            String seg = st.nextToken();

            // A first segment ending in ':' (a drive such as "C:") is kept as a root that ".."
            // cannot remove; min becomes 1 so parts below index 1 are never popped.
            if (parts.size() == 0 && start == 0 && seg.endsWith(":")) {
                parts.addElement(seg);
                min = 1;
            }
            else if (seg.equals(".")) {
                continue;
            }
            else if (seg.equals("..")) {
                // Extra ".." segments at the root are dropped, so "/a/../../b" resolves to "/b"
                // and cannot climb above the root.
                if (parts.size() > min) {
                    parts.removeElementAt(parts.size() - 1);
                }
            }
            else {
                parts.addElement(seg);
            }
        }

        StringBuffer sb = new StringBuffer(path.substring(0, start));

        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append((String) parts.elementAt(i));
        }

        // A trailing slash is kept so a directory prefix such as "/dir/" still compares the same
        // way after resolution.
        if (path.endsWith("/") && parts.size() > 0) {
            sb.append('/');
        }

        return sb.toString();
    }

    /*
     * Check to see if read access to a particular file has been granted.
     *
     * @param checkName Name of the file being read.
     * @param cl ClassLoader of class requesting read access
     * @return true if read access is allowed
     */
    private boolean haveReadFileAccess(String checkName, ClassLoader cl) {
        // A null loader means a class from the bootstrap path, which is never restricted.
        if (checkName == null || cl == null)
            return true;

        // Only classes loaded by servlet class loaders are restricted; every other caller is
        // allowed.
        if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
            return true;
        }

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

        // A NetworkClassLoader carries no host info, so its classes are always refused.
        if (info == null) {
            return false;
        }

        // Support for relative pathnames

        String ch;

        if (ServletExec.OS.startsWith("Windows")) {
            // On Windows a path is absolute when it has a drive letter ("C:...") or is a UNC path
            // ("\\host"); anything else is taken relative to the working directory.
            if (checkName.length() >= 2 && checkName.charAt(1) == ':' || checkName.startsWith("\\\\")) {
                ch = checkName;
            }
            else
                ch = ServletExec.WD + checkName;
        }
        else if (checkName.startsWith(ServletExec.FS)) {
            ch = checkName;
        }
        else
            ch = ServletExec.WD + checkName;

        // The name is resolved before matching so that "..", "." and backslashes cannot carry a
        // path outside a granted prefix.
        ch = normalizePath(ch.replace('\\', '/'));

        for (int i = 0; i < info.readDirs.size(); i++) {
            String rch = ((String) info.readDirs.elementAt(i)).replace('\\', '/');

            // Matching is a case-insensitive prefix test; the entry "all" grants every file. Each
            // granted directory string is compared as given, without resolution.
            if (rch.equalsIgnoreCase("all") || ch.regionMatches(true, 0, rch, 0, rch.length())) {
                return true; // access granted
            }
        }

        String id = info.getServletsFolder();

        id = id.replace('\\', '/');

        // The host's servlets folder is always readable, besides the configured directories.
        if (ch.regionMatches(true, 0, id, 0, id.length())) {
            return true; // access granted
        }

        // The host's preferences folder, prefFolder followed by the host name, is also always
        // granted.
        id = ServletExec.prefFolder + info.serverHost;

        id = id.replace('\\', '/');

        if (ch.regionMatches(true, 0, id, 0, id.length())) {
            return true; // access granted
        }

        return false; // rest were unsuccessful if any
    }

    /*
     * Check to see if write access to a particular file has been granted.
     *
     * @param checkName Name of the file being checked
     * @param cl ClassLoader of class requesting write access
     * @return true if write access is allowed
     */
    private boolean haveWriteFileAccess(String checkName, ClassLoader cl) {
        // Unlike the read check, a null loader is not granted here; it falls to the instanceof
        // test, which also lets it through.
        if (checkName == null)
            return true;

        if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
            return true;
        }

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

        if (info == null) {
            return false;
        }
        
        // Support for relative pathnames

        String ch;

        if (ServletExec.OS.startsWith("Windows")) {
            if (checkName.length() >= 2 && checkName.charAt(1) == ':' || checkName.startsWith("\\\\")) {
                ch = checkName;
            }
            else
                ch = ServletExec.WD + checkName;
        }
        else if (checkName.startsWith(ServletExec.FS)) {
            ch = checkName;
        }
        else {
            ch = ServletExec.WD + checkName;
        }

        // Write checks use the same resolution and prefix rules as reads, but against writeDirs.
        ch = normalizePath(ch.replace('\\', '/'));

        for (int i = 0; i < info.writeDirs.size(); i++) {
            String wch = ((String) info.writeDirs.elementAt(i)).replace('\\', '/');

            if (wch.equalsIgnoreCase("all") || ch.regionMatches(true, 0, wch, 0, wch.length())) {
                return true; // access granted
            }
        }

        String id = info.getServletsFolder();

        id = id.replace('\\', '/');

        if (ch.regionMatches(true, 0, id, 0, id.length())) {
            return true; // access granted
        }

        id = ServletExec.prefFolder + info.serverHost;

        id = id.replace('\\', '/');

        if (ch.regionMatches(true, 0, id, 0, id.length())) {
            return true; // access granted
        }

        return false; // rest were unsuccessful if any
    }

    /*
     * Check to see if access to a particular file descriptor has been granted.
     *
     * @param checkDesc File descriptor being checked
     * @param cl ClassLoader of class requesting access
     * @return true if access is allowed
     */
    private boolean haveFileDescriptorAccess(FileDescriptor checkDesc, ClassLoader cl) {
        // Every file descriptor is allowed, so checkRead and checkWrite on descriptors never
        // throw.
        return true; // we do not have such a control, for now
    }

    /*
     * Check to see if listening (server) sockets can be created
     * on a particular ClassLoader.
     *
     * @param cl Class loader needed for access
     * @return true if listening sockets can be created
     */
    private boolean haveNetworkingListenAccess(ClassLoader cl) {
        if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
            return true;
        }

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

        // Listen access needs host info with networkingListen set; NetworkClassLoader classes are
        // always refused.
        if (info != null && info.networkingListen) {
            return true; // access granted
        }

        return false; // rest were unsuccessful if any
    }

    /*
     * Check to see if client sockets can be created
     * on a particular ClassLoader.
     *
     * @param cl Class loader needed for access
     * @return true if networking sockets can be created
     */
    private boolean haveNetworkingConnectAccess(ClassLoader cl) {
        if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
            return true;
        }

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

        if (info != null && info.networkingConnect) {
            return true; // access granted
        }

        return false; // rest were unsuccessful if any
    }

    /*
     * Throws a SecurityException if the specified host/port combo has not
	 * been granted listening rights.
     *
     * @param host Name of the host
     * @param port Port number for the connection
     */
	public void checkAccept(String host, int port) {
		if (!haveNetworkingListenAccess(currentClassLoader())) {
			throw new SecurityException("security violation: can't accept socket " +
				"connection from host " + host + ", port " + port);
		}
	}

    public void checkAccess(Thread t) {
    }

    public void checkAccess(ThreadGroup g) {
    }

    public void checkAwtEventQueueAccess(){
    }

	/*
	 * Throws a SecurityException if the specified host/port combo has not
	 * been granted connecting rights.
	 *
	 * @param host Name of the host
	 * @param port Port number for the connection
	 */
	public void checkConnect(String host, int port) {
		if (!haveNetworkingConnectAccess(currentClassLoader())) {
			throw new SecurityException("security violation: can't open connection " +
				"to host " + host + ", port " + port);
		}
	}

	/*
	 * Throws a SecurityException if the specified host/port combo has not
	 * been granted connecting rights.
	 *
	 * @param host Name of the host
	 * @param port Port number for the connection
	 * @param context Security context object
	 */
	public void checkConnect(String host, int port, Object context) {
		// The context must be a ClassLoader, such as the one getSecurityContext returns; any other
		// object causes a ClassCastException.
		if (!haveNetworkingConnectAccess((ClassLoader) context)) {
			throw new SecurityException("security violation: can't open connection " +
				"to host " + host + ", port " + port);
		}
	}

	/*
	 * Throws a SecurityException if the specified Class loader has not
	 * been granted rights.
	 */
	public void checkCreateClassLoader() {
		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

		// The first class on the stack past the ClassLoader and SEClassLoader constructors is the
		// one that created the loader; the engine's own loaders may be created even when a
		// servlet is on the stack.
		Class []stack = getClassContext();
		int n = 1;

		while (stack != null && n < stack.length &&
			(stack[n] == ClassLoader.class || stack[n] == SEClassLoader.class)) {
			n++;
		}

		if (stack != null && stack.length > n) {
			String creator = stack[n].getName();

			if (creator.equals("seldabex.servletexec.ServletClassLoader") ||
				creator.equals("seldabex.servletexec.JSPClassLoader") ||
				creator.equals("seldabex.servletexec.JSP10ClassLoader") ||
				creator.equals("seldabex.servletexec.JIClassLoader")) {
				return;
			}
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.classloader) {
			return;
		}

		throw new SecurityException("security violation: can't create a class loader");
	}

	/*
	 * Throws a SecurityException if the specified file has not
	 * been granted delete rights.
	 *
	 * @param name Name of the file being deleted
	 */
	public void checkDelete(String name) {
		if (name == null) {
			return;
		}

		if (!haveWriteFileAccess(name, currentClassLoader())) {
			throw new SecurityException("security violation: can't delete file " +
				name);
		}
	}

    public void checkExec(String cmd) {
    	if (cmd == null) {
			return;
		}

		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.execute) {
			return;
		}

		throw new SecurityException("security violation: can't create a subprocess for cmd " + cmd);
    }

    public void checkExit(int status){
    }

	public void checkLink(String lib) {
		if (lib == null) {
			return;
		}

		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

		Class []stack = getClassContext();

		if (stack != null && stack.length > 2) {
			// When the caller is System.loadLibrary, the real requester is one frame deeper, so
			// the check uses index 3; otherwise it uses index 2.
			int off = 3;

			if (!stack[2].getName().equals("java.lang.System")) {
				off = 2;
			}

			if (off < stack.length) {
				String requester = stack[off].getName();

				// Libraries requested by platform classes are allowed whatever the host settings.
				if (requester.startsWith("java.") || requester.startsWith("javax.") ||
					requester.startsWith("sun.") || requester.startsWith("sunw.") ||
					requester.startsWith("com.sun") || requester.startsWith("org.omg")) {
					return;
				}
			}
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.link) {
			return;
		}
			// rest were unsuccessful if any
		throw new SecurityException("security violation: can't link library " + lib);
	}

    /*
     * Check to see if listening (server) sockets can be created
     * on a particular port.
     *
     * @param port Port number on which listen would occur
     */
	public void checkListen(int port) {
		if (!haveNetworkingListenAccess(currentClassLoader())) {
			throw new SecurityException("security violation: can't listen on port " +
				port);
		}
	}

	public void checkMemberAccess(Class clazz, int which) {
	}

	public void checkMulticast(InetAddress maddr) {
		if (!haveNetworkingListenAccess(currentClassLoader())) {
			throw new SecurityException("security violation: can't use IP multicast with " +
				maddr);
		}
	}

	public void checkMulticast(InetAddress maddr, byte ttl) {
		if (!haveNetworkingListenAccess(currentClassLoader())) {
			throw new SecurityException("security violation: can't use IP multicast with " +
				maddr + ", " + ttl);
		}
	}

	public void checkPackageAccess(String pkg) {
	}

	/*
	 * Throws a SecurityException if classes are to be defined
	 * in a java. or sun. package.
	 *
	 * @param pkg Name of the package
	 */
	public void checkPackageDefinition(String pkg) {
		// Only java. and sun. are protected; a null pkg causes a NullPointerException.
		if (pkg.startsWith("java.") || pkg.startsWith("sun.")) {
			throw new SecurityException("security violation: can't define classes " +
				"in package " + pkg);
		}
	}

	public void checkPrintJobAccess() {
		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.printJobAccess) {
			return;
		}

		throw new SecurityException("security violation: " +
			"can't initiate a print job request");
	}

	public void checkPropertiesAccess() {
		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.propertiesWrite) {
			return;
		}

		throw new SecurityException("security violation: " +
			"can't access system properties");
	}

	public void checkPropertyAccess(String key) {
		if (key == null) {
			return;
		}

		ClassLoader cl = currentClassLoader();

		// The null test is redundant with instanceof but makes the bootstrap case explicit.
		if (cl == null || !(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		// These standard non-sensitive properties are always readable; any other key needs
		// propertiesRead.
		if (key.equals("java.version") || key.equals("java.vendor") ||
			key.equals("java.vendor.url") || key.equals("java.class.version") ||
			key.equals("os.name") || key.equals("os.arch") ||
			key.equals("os.version") || key.equals("file.separator") ||
			key.equals("path.separator") || key.equals("line.separator") ||
			key.equals("user.language") || key.equals("user.region") ||
			key.equals("user.timezone") || key.equals("file.encoding") ||
			key.equals("file.encoding.pkg") || info != null && info.propertiesRead) {
			return;
		}

		throw new SecurityException("security violation: " +
			"can't access system property " + key);
	}

    public void checkRead(FileDescriptor checkDesc) {
        if (!haveFileDescriptorAccess(checkDesc, currentClassLoader())) {
            throw new SecurityException("security violation: can't read file " +
                "descriptor " + checkDesc);
        }
    }

    public void checkRead(String check) {
        if (check == null) {
            return;
        }

        if (!haveReadFileAccess(check, currentClassLoader()) &&
            normalizePath(check.replace('\\', '/')).indexOf("MRJ%20Libraries") == -1) {
            throw new SecurityException("security violation: can't read file " +
                check);
        }
    }

	public void checkRead(String check, Object context) {
		if (check == null) {
			return;
		}

		if (!haveReadFileAccess(check, (ClassLoader)context) &&
			normalizePath(check.replace('\\', '/')).indexOf("MRJ%20Libraries") == -1) {
			throw new SecurityException("security violation: can't read file " +
				check);
		}
	}

    public void checkSecurityAccess(String target){
    }

	public void checkSetFactory() {
		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.setFactory) {
			return;
		}

		throw new SecurityException("security violation: " +
			"can't set factory");
	}

    public void checkSystemClipboardAccess(){
		ClassLoader cl = currentClassLoader();

		if (!(cl instanceof SEClassLoader) && !(cl instanceof NetworkClassLoader)) {
			return;
		}

        ServerHostInfo info = null;

        if (cl instanceof SEClassLoader) {
            info = ((SEClassLoader) cl).info;
        }

		if (info != null && info.clipboardAccess) {
			return;
		}

		throw new SecurityException("security violation: " +
			"can't access system clipboard");
    }

    public boolean checkTopLevelWindow(Object window){
		return true;
    }
	/*
	 * Throws a SecurityException if write access to a particular file
	 * descriptor has not been granted.
	 *
	 * @param checkDesc File descriptor being checked
	 */
	public void checkWrite(FileDescriptor checkDesc) {
		if (!haveFileDescriptorAccess(checkDesc, currentClassLoader())) {
			throw new SecurityException("security violation: can't write to file " +
				"descriptor " + checkDesc);
		}
	}

	/*
	 * Throws a SecurityException if write access to a particular file
	 * has not been granted.
	 *
	 * @param check Name of the file being checked
	 */
	public void checkWrite(String check) {
		if (check == null) {
			return;
		}

		if (!haveWriteFileAccess(check, currentClassLoader())) {
			throw new SecurityException("security violation: can't write to file " +
				check);
		}
	}

	public boolean getInCheck() {
		return inCheck;
	}

	public Object getSecurityContext() {
		// DriverManager gets a null context; every other caller gets the current servlet class
		// loader, which checkConnect and checkRead then accept.
		if (!inClass("java.sql.DriverManager")) {
			return currentClassLoader();
		}

		return null;
	}
}
