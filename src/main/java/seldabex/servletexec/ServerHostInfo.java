/*
 * Holds one virtual server's servlet settings and keeps them in step with property files in the
 * folder ServletExec.prefFolder plus the host name. The constructor creates the preference and log
 * folders and then runs the Read methods. The servlet, filter, alias, logging and security readers
 * each try their .properties file first. Failing that, they parse a legacy .pref file and delete
 * it, or else install defaults, and they then rewrite the .properties file through the matching
 * public Write method. The group and resource readers only read their .properties files. Other
 * code uses the public fields as live state, and Shutdown destroys loaded servlets before stopping
 * the session context and the logger.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A host named "internal" gets only a context: its logger and sessionContext stay null and every
 * preference field keeps its initial value, so any code touching those must test the host name the
 * way Shutdown does.
 */
public final class ServerHostInfo
{
    /**
     * Written at the top of rules.properties by WriteAliasesPrefs; every text line starts with
     * '#', so java.util.Properties skips it when the file is loaded again and only the rule lines
     * become keys.
     */
    private static final String aliasHdr =
        "# \n\n" +
        "# Servlet rules properties\n" +
        "#\n" +
        "# This file specifies the translation rules for invoking servlets.\n" +
        "# The syntax is:\n" +
        "#\n" +
        "#   <virtual-path>=<servlet-name>\n" +
        "#\n" +
        "# where <virtual-path> is the virtual path used to invoke the servlet,\n" +
        "# and <servlet-name> is the name of the servlet.  Surrounding white space\n" +
        "# is ignored.  The ordering of the rules is not important, as the longest\n" +
        "# match will always be used first.\n" +
        "#\n" +
        "# Filtering can be triggered by\n" +
        "#   <virtual-path>=<servlet-name1>,<servlet-name2>\n" +
        "#\n" +
        "# for example,\n" +
        "# /simple.html=SimpleServlet,UpperCaseFilter\n" +
        "#\n" +
        "\n";

    /**
     * Header printed by WriteFiltersPrefs at the start of mimeservlets.properties; like the other
     * headers it holds only comment lines, so it adds no keys on reload.
     */
    private static final String filterHdr =
        "# \n\n" +
        "# This file maps mime-types to the servlets which process them.\n" +
        "# This is used by the filter manager to set up chains of servlets\n" +
        "# where the output of one servlet gets piped to the input of\n" +
        "# another servlet based on the mime-type that the servlet specifies\n" +
        "# with setContentType( \"mime-type\" ).\n" +
        "# \n" +
        "# Entries in this file should be of the form:\n" +
        "# mime-type=servletname\n" +
        "# ie.\n" +
        "# foo/bar=fooServlet\n" +
        "# where fooServlet is defined in servlets.properties.\n";

    /**
     * Header for logging.properties; note the rollover value in the file is in kilobytes, while
     * the logger field holds bytes, as UpdateLoggingPrefs and WriteLoggingPrefs convert.
     */
    private static final String loggerHdr =
        "# \n\n" +
        "# This file contains the settings for servlet logging.\n" +
        "# \n" +
        "# servlet.log.enabled  - set to true or false to enable/disable logging\n" +
        "# servlet.log.buffer   - the number of log entries to buffer\n" +
        "# servlet.log.rollover - rollover size limit specified in 1K bytes\n";

    /**
     * Header for security.properties as produced by WriteSecurityPrefs; the reader also accepts a
     * combined security.directories key that the writer never emits.
     */
    private static final String securityHdr =
        "# \n\n" +
        "# This file contains the security settings for servlets.\n" +
        "# \n" +
        "# security.networking.listen  - allows servlets to listen for network connections\n" +
        "# security.networking.connect - allows servlets to open network connections\n" +
        "# security.properties.read    - allows servlets to read Java VM system properties\n" +
        "# security.properties.write   - allows servlets to write Java VM system properties\n" +
        "# security.execute            - allows servlets to invoke external (native) processes\n" +
        "# security.link               - allows servlets to load native libraries\n" +
        "# security.classloader        - allows servlets to create custom class loaders\n" +
        "# security.setfactory         - allows servlets to set socket and stream handler factories\n" +
        "# security.printjobaccess     - allows servlets to initiate a print job request\n" +
        "# security.clipboardaccess    - allows servlets to access the system clipboard\n" +
        "# security.directories.read   - specifies directories from which servlets may read files\n" +
        "# security.directories.write  - specifies directories from which servlets may write and delete files\n";

    /**
     * Header for servlets.properties, followed in WriteServletsPrefs by the servlets.startup line
     * and one block per configured servlet.
     */
    private static final String servletsHdr =
        "# \n\n" +
        "# This file contains the Servlets Properties.\n" +
        "# \n" +
        "# <servlet name>.codebase=URL where the code is located\n" +
        "# <servlet name>.code=class name (foo or foo.class)\n" +
        "# <servlet name>.initArgs=list of {name, value} pairs which can be accessed\n" +
        "#                         by the servlet using the servlet API calls\n" +
        "#\n" +
        "# For example:\n" +
        "# rcounter.codebase=http://www.foo.net/export/classes/\n" +
        "# rcounter.code=rcounter.class\n";

    /**
     * Header for group.properties, which only ReadGroupPrefs and WriteGroupPrefs use, and only for
     * the server type tested in the constructor.
     */
    private static final String groupsHdr =
        "# \n\n" +
        "# IIS Security groups properties\n" +
        "#\n" +
        "# This file specifies the groups for IIS Security.  The syntax is:\n" +
        "#\n" +
        "#   <groupname>.users=<username1>,<username2>\n" +
        "#\n" +
        "# where <groupname> is the name of the group, and <username> is the name\n" +
        "# of a user in the group.\n" +
        "#\n" +
        "\n";

    /**
     * Header for resource.properties; names beginning with '/' are read back as URL resources and
     * all others as servlet names.
     */
    private static final String resHdr =
        "# \n\n" +
        "# IIS Security resource properties\n" +
        "#\n" +
        "# This file specifies the resources for IIS Security.  The syntax is:\n" +
        "#\n" +
        "#   <resource>.groups=<group1>,<group2>\n" +
        "#   <resource>.users=<username1>,<username2>\n" +
        "#\n" +
        "# where <resource> is either a servlet name or URL.\n" +
        "#\n" +
        "\n";

    private String  rootFolder;
    /**
     * Prefix that GetClassFileName and GetZipJarFileName join directly to a file name with no
     * separator added, so a value such as "/srv/servlets/" gives "/srv/servlets/Foo.jar".
     */
    private String  servletsFolder;

    /**
     * Names both the preference subfolder and the log subfolder; "internal" and "default",
     * compared without case, change what the constructor does.
     */
    public  String  serverHost;

    public  String  username;
    public  String  password;
    /**
     * Set as given by the constructor, or by setAllow from the string form decoded by
     * ServletExec.DecodeAllow.
     */
    public  int []  allow;

    /**
     * Host-wide error page that ReturnErrorPage falls back to when the page passed in is null or
     * yields no dispatcher.
     */
    public  String  errorPage;

    // servlet name -> a JSServletConfig object
    public  Hashtable   servletsPrefs = new Hashtable();

    // Properties list for filter management
    public  Properties  servletFilters = new Properties();

    /**
     * Parallel to prefixServlets: the alias at index i maps to the Vector of servlet names at the
     * same index, so every insert or removal must touch both vectors at the same position.
     */
    public  Vector  prefixAliases = new Vector();
    /**
     * Parallel to suffixServlets; every entry starts with '*', and isJSPPage matches a file name
     * against the text after that first character.
     */
    public  Vector  suffixAliases = new Vector();

    public  Vector  prefixServlets = new Vector();
    public  Vector  suffixServlets = new Vector();

    /**
     * Servlet names in load order, filled from servlets.startup or the legacy yes flag; entries
     * are only appended, and WriteServletsPrefs prints them back in this order.
     */
    public  Vector  initOrder = new Vector();
    // servlet name -> GenericServlet instance
    public  Hashtable   servlets = new Hashtable();
    public  Hashtable   servletsUntrusted = new Hashtable();
    public  Hashtable   servletsLastMod = new Hashtable();
    public  Hashtable   servletsLock = new Hashtable();

    /**
     * Created by the constructor before any Read method runs, because the logging readers store
     * their settings straight into this object's fields.
     */
    public  Logger      logger;

    public  SEHttpSessionContext    sessionContext;
    public  HostServletContext      context;

    // security settings, default is to allow everything
	public  boolean     networkingListen = true;
	public  boolean     networkingConnect = true;
	public  boolean     execute = true;
	public  boolean     link = true;
	public  boolean     propertiesRead = true;
	public  boolean     propertiesWrite = true;
	public  boolean     classloader = true;
	public  boolean     setFactory = true;
	public  boolean     printJobAccess = true;
	public  boolean     clipboardAccess = true;
    /**
     * Directory strings allowed for reading, "all" being the default from ReadSecurityPrefs; the
     * readers append, so repeated keys add entries rather than replacing them.
     */
    public  Vector      readDirs = new Vector();
    public  Vector      writeDirs = new Vector();

    // IIS Security stuff
    public  Hashtable   groups = new Hashtable();
    /**
     * Parallel to urlResourceUsers and urlResourceGroups, ordered longest name first;
     * urlResourceIndex inserts into all three vectors at one index so they stay aligned.
     */
    public  Vector      urlResources = new Vector();
    public  Vector      urlResourceUsers = new Vector();
    public  Vector      urlResourceGroups = new Vector();
    /**
     * Servlet name to a Hashtable whose keys are user names and whose values are empty strings,
     * used as a set.
     */
    public  Hashtable   servletResourceUsers = new Hashtable();
    public  Hashtable   servletResourceGroups = new Hashtable();

	public ServerHostInfo(String rootFolder, String servletsFolder,
						  String serverHost, String username,
						  String password, int [] allow, String errPage)
    {
        // Stores the arguments as given; allow is kept as the passed array, not decoded here.
        this.rootFolder = rootFolder;
        this.servletsFolder = servletsFolder;

        this.serverHost = serverHost;
        this.username = username;
        this.password = password;
        this.allow = allow;
        this.errorPage = errPage;

        // Made for every host, including "internal", and before the Read methods, since each
        // JSServletConfig built while reading servlet prefs is given this context.
        context = new HostServletContext(this);

        // The "internal" host touches no files: no folders, no logger, no session context and no
        // preference reading.
        if ( ! serverHost.equalsIgnoreCase("internal") )
        {
            // create our preference folder if not already there
            File f = new File(ServletExec.prefFolder + serverHost);
            // mkdirs also returns false when the folder already exists, so success is judged by
            // exists() afterwards rather than by its result.
            f.mkdirs();
            if ( ! f.exists() )
            {
                System.out.println(
                    "ServletExec:  Failed to create \"" +
                    ServletExec.prefFolder + serverHost + "\"");
            }
            else if (( ! f.canWrite() ) &&
                     ( ServletExec.context.getServerType() != SEServletContext.SE ))
            {
                // The write-access warning is skipped when the server type is SEServletContext.SE;
                // it appears only for the other types.
                System.out.println(
                    "ServletExec:  Need write access to \"" +
                    ServletExec.prefFolder + serverHost + "\"");
            }

            // make sure there's a log dir
            String logFolder;
            // The "default" host logs straight into servletLogsDir, while any other host, for
            // example "www2", logs into servletLogsDir + "www2" + FS.
            if ( serverHost.equalsIgnoreCase("default") )
            {
                logFolder = ServletExec.servletLogsDir;
            }
            else
            {
                logFolder = ServletExec.servletLogsDir + serverHost + ServletExec.FS;
            }
            f = new File(logFolder);
            f.mkdirs();
            if ( ! f.exists() )
            {
                System.out.println(
                    "ServletExec:  Failed to create \"" +
                    logFolder + "\"");
            }
            else if (( ! f.canWrite() ) &&
                     ( ServletExec.context.getServerType() != SEServletContext.SE ))
            {
    	        System.out.println(
                    "ServletExec:  Need write access to \"" +
                    logFolder + "\"");
            }

            // The log file is always named Servlet.log inside the folder chosen above.
            logger = new Logger(logFolder + "Servlet.log");
            sessionContext = new SEHttpSessionContext(serverHost);

            // Each reader fills fields that the later ones do not depend on, except that
            // ReadLoggingPrefs needs the logger created above; writing happens inside each reader.
            ReadServletsPrefs();
            ReadFiltersPrefs();
            ReadAliasesPrefs();
    		ReadLoggingPrefs();
    		ReadSecurityPrefs();
            // Group and resource security is read only for the IIS server type; for other types
            // groups and resources stay empty.
            if ( ServletExec.context.getServerType() == SEServletContext.IIS )
            {
        		ReadGroupPrefs();
        		ReadResourcePrefs();
            }

            // Started only after ReadLoggingPrefs has set the enabled flag, buffer and rollover
            // limits, so the first run uses the stored settings.
            logger.Start();
        }
    }

    public String getRootFolder()   {   return rootFolder;  }
    public String getServletsFolder()   {   return servletsFolder;  }

    public void setServletsFolder(String servletsFolder)
    {
        this.servletsFolder = servletsFolder;
    }
    public void setRootFolder(String rootFolder)
    {
        this.rootFolder = rootFolder;
    }
    public void setUsername(String username)
    {
        this.username = username;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    public void setAllow(String allow)
    {
        // Replaces the whole allow array with the one decoded from the string.
        this.allow = ServletExec.DecodeAllow(allow);
    }
    public void setErrorPage(String errPage)
    {
        errorPage = errPage;
    }

    /**
     * Parses "name=value,name=value" into three parallel vectors, where ops holds the quote
     * character used (or ""). For a="1, b=\"x,y\", c='z'" it yields names a, b, c, values 1, x,y,
     * z and ops "", ", ', since a quoted value may contain commas.
     */
    public static void ExtractInitArgs(String initArgs,
                                       Vector names,
                                       Vector values,
                                       Vector ops)
    {
        int pos = 0;
        while ( pos < initArgs.length() )
        {
            // Parsing stops at a leading '=' (empty name) or when no '=' remains, so any trailing
            // text without '=' is ignored and adds nothing.
            int equal = initArgs.indexOf('=', pos);
            if ( ( equal == 0 ) || ( equal == -1 ) )
                break;

            // get arg name
            String name = initArgs.substring(pos, equal).trim();

            // get arg value, if quote delimited, treat up to matching quote
            String op = "";
            String value = "";
            pos = equal + 1;
            // Spaces before the value are skipped; only spaces, not tabs.
            while ( ( pos < initArgs.length() ) &&
                    ( initArgs.charAt(pos) == ' ' ) )
            {
                pos++;
            }
            // When nothing follows the '=' (as in "a="), value and op stay "" and the name is
            // still recorded.
            if ( pos != initArgs.length() )
            {
                int end;
                // A leading quote is remembered in op and the value runs to the matching quote,
                // which lets WriteServletsPrefs put the same quotes back.
                if ( initArgs.charAt(pos) == '\"' )
                {
                    op = "\"";
                    pos++;
                    end = initArgs.indexOf('\"', pos);
                }
                else if ( initArgs.charAt(pos) == '\'' )
                {
                    op = "\'";
                    pos++;
                    end = initArgs.indexOf('\'', pos);
                }
                else
                {
                    // An unquoted value ends at the next comma and keeps any trailing spaces.
                    end = initArgs.indexOf(',', pos);
                }
                // With no closing quote or comma, the value takes the rest of the string and
                // parsing ends after this argument.
                if ( end != -1 )
                {
                    value = initArgs.substring(pos, end);
                    pos = end;
                }
                else
                {
                    value = initArgs.substring(pos);
                    pos = initArgs.length();
                }
            }

            // add to vectors
            names.addElement(name);
            values.addElement(value);
            ops.addElement(op);

            // skip past the next comma
            while ( ( pos < initArgs.length() ) &&
                    ( initArgs.charAt(pos) != ',' ) )
            {
                pos++;
            }
            // Steps past the comma; any text between a closing quote and the comma is dropped, and
            // after the last argument pos passes the length and the outer loop ends.
            pos++;
        }
    }

    /**
     * Populates JSServletConfig objects from the properties:
     *    servlets.startup                 - the servlets to load at startup
     *    servlet.<servlet name>.code      - class or class name
     *    servlet.<servlet name>.codebase  - the code base
     *    servlet.<servlet name>.initArgs  - the list of initArgs
     */
    private void UpdateServletsPrefs(Properties prop)
    {
        // servlets.startup is split on spaces into initOrder before the keys are scanned, so the
        // contains test below sees every startup name whatever order the keys come in.
        String initServletsStr = (String) prop.get("servlets.startup");
        if ( initServletsStr == null )
            initServletsStr = new String("");
        StringTokenizer st = new StringTokenizer(initServletsStr, " ");
        while ( st.hasMoreTokens() )
        {
            initOrder.addElement(st.nextToken());
        }

        Enumeration enumeration = prop.keys();
        while ( enumeration.hasMoreElements() )
        {
            String key = (String) enumeration.nextElement();
            String val = (String) prop.get(key);

            if ( key.startsWith("servlet.") && key.endsWith(".code") )
            {
                // Strips the 8-character "servlet." prefix and the 5-character ".code" suffix:
                // "servlet.rcounter.code" gives "rcounter".
                String name = key.substring(8, key.length() - 5);

                // trim the required .class extension
                String className = val;
                // A value of "rcounter.class" becomes class name "rcounter"; a name without the
                // suffix is kept as is.
                if ( className.endsWith(".class") )
                    className = className.substring(0, className.length() - 6);

                // A missing codebase becomes "", the same value the legacy "local" codebase maps
                // to.
                String codeBase = (String) prop.get("servlet." + name + ".codebase");
                if ( codeBase == null )
                    codeBase = new String("");

                // see if this is one of the loadAtInit servlets
                String loadAtInit = "no";
                // loadAtInit is "yes" only for names listed in servlets.startup; all others get
                // "no".
                if ( initOrder.contains(name) )
                    loadAtInit = "yes";

                Vector names = new Vector();
                Vector values = new Vector();
                Vector ops = new Vector();
                // Without an initArgs key, the three argument vectors are passed empty.
                String initArgs = (String) prop.get("servlet." + name + ".initArgs");
                if ( initArgs != null )
                {
                    ExtractInitArgs(initArgs, names, values, ops);
                }

                // A later key for the same servlet name would replace the earlier config in
                // servletsPrefs.
                JSServletConfig config = new JSServletConfig(
                    context, className, codeBase, loadAtInit, names, values, ops);
                servletsPrefs.put(name, config);
            }
        }
    }

    /**
     * Reads servlets.properties; when that fails, the legacy Servlets.pref or the built-in
     * defaults are used and then saved as servlets.properties.
     */
    private void ReadServletsPrefs()
    {
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "servlets.properties";
        Properties servlets = new Properties();
        // When ReadProperties reports success, this returns without rewriting the file.
        if ( ServletExec.ReadProperties(servlets, proppath) )
        {
            UpdateServletsPrefs(servlets);
            return;
        }

        String filepath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "Servlets.pref";

        String pref = ServletExec.ReadFile(filepath);
        if ( pref != null )
        {
            // Legacy records are name=class=codebase=field=loadAtInit, optionally followed by
            // arguments, name/value pairs and endarguments, all split on '=' and line breaks.
            StringTokenizer st = new StringTokenizer(pref, "=\r\n");
            String name, className, codeBase, loadAtInit;

            while ( st.hasMoreTokens() ) {

                // get the name
                name = st.nextToken();
                // A record cut short returns at once, so the .pref file is neither deleted nor
                // rewritten as servlets.properties, and records read so far stay in servletsPrefs.
                if ( !st.hasMoreTokens() ) return;

                // get the class name, trim the required .class extension if there
                className = st.nextToken();
                if ( className.endsWith(".class") ) {
                    className =
                        className.substring(0, className.length() - 6);
                }
                if ( !st.hasMoreTokens() ) return;

                // get the codeBase
                codeBase = st.nextToken();
                if ( !st.hasMoreTokens() ) return;
                // The legacy codebase "local", in any case, means no codebase, stored as "".
                if ( codeBase.equalsIgnoreCase("local") )
                    codeBase = new String("");

                // skip the next field
        		loadAtInit = st.nextToken();
                if ( !st.hasMoreTokens() ) return;

                // get the loadAtInit flag, add to load order if needed
        		loadAtInit = st.nextToken();
        		// A yes flag, in any case, appends the name to initOrder, so startup order follows
        		// record order; the config keeps the flag text exactly as read.
        		if ( loadAtInit.equalsIgnoreCase("yes") )
        		    initOrder.addElement(name);

                // get init args if there
                Vector names = new Vector();
                Vector values = new Vector();
                Vector ops = new Vector();
				// Argument pairs are read until endarguments, with an empty op for each, so
				// WriteServletsPrefs writes these values without quotes.
				if ( st.hasMoreTokens() &&
					 st.nextToken().equalsIgnoreCase("arguments") )
				{
                    // name value pairs
                    String argName;
    				while ( st.hasMoreTokens() ) {

                        argName = st.nextToken();
                        if ( argName.equalsIgnoreCase("endarguments") ) break;

                        names.addElement(argName);
                        values.addElement(st.nextToken());
                        ops.addElement("");
                    }
				}

                JSServletConfig config = new JSServletConfig(
                    context, className, codeBase, loadAtInit, names, values, ops);
                servletsPrefs.put(name, config);
            }

            // The legacy file is deleted only after a full parse, so the next start finds
            // servlets.properties instead.
            File f = new File(filepath);
            f.delete();
        }
        else /* no Servlets.pref file */
        {
            // first set up the default preferences
            // add in ssi filter
            JSServletConfig config = new JSServletConfig(
                context, "seldabex.servletexec.SSIServlet", new String(""),
                "no", new Vector(), new Vector(), new Vector());
            // With no file to read, defaults are set up for the SSI, JI, template, upload and JSP
            // servlets, all with no codebase, no init args and loadAtInit "no".
            servletsPrefs.put("SSIServlet", config);

            config = new JSServletConfig(
                context, "seldabex.servletexec.JIServlet", new String(""),
                "no", new Vector(), new Vector(), new Vector());
            servletsPrefs.put("JIServlet", config);

            config = new JSServletConfig(
                context, "seldabex.servletexec.TemplateServlet", new String(""),
                "no", new Vector(), new Vector(), new Vector());
            servletsPrefs.put("TemplateServlet", config);

            config = new JSServletConfig(
                context, "seldabex.servletexec.UploadServlet", new String(""),
                "no", new Vector(), new Vector(), new Vector());
            servletsPrefs.put("UploadServlet", config);

            config = new JSServletConfig(
                context, "seldabex.servletexec.JSP10Servlet", new String(""),
                "no", new Vector(), new Vector(), new Vector());
            // Both "JSPServlet" and "JSP10Servlet" point at the JSP10Servlet class, so the
            // *.oldjsp and *.jsp default rules reach the same class.
            servletsPrefs.put("JSPServlet", config);

            config = new JSServletConfig(
                context, "seldabex.servletexec.JSP10Servlet", new String(""),
                "no", new Vector(), new Vector(), new Vector());
            servletsPrefs.put("JSP10Servlet", config);
        }

        // Reached after a legacy parse or after the defaults, so servlets.properties always exists
        // after the first start.
        WriteServletsPrefs();
    }

    /**
     * Rewrites servlets.properties from initOrder and servletsPrefs; errors are printed and not
     * thrown to the caller.
     */
    public void WriteServletsPrefs()
    {
        try
        {
            String filepath = ServletExec.prefFolder + serverHost +
                ServletExec.FS + "servlets.properties";

            File f = new File(filepath);
            // An existing read-only file is left untouched and only a message is printed; a
            // missing file is created by FileOutputStream below.
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

            // Opening the stream truncates any existing file, so the whole content is rebuilt from
            // the current fields.
            FileOutputStream outStream = new FileOutputStream(f);
            PrintStream out = new PrintStream(outStream);

            out.print(servletsHdr);

            // output the servlets to load at startup list
            out.print("\n# servlets to be loaded at startup\n");
            // Each name is followed by a space, for example "servlets.startup= A B ", which
            // UpdateServletsPrefs splits on spaces when it reads the file back.
            out.print("servlets.startup= ");
            for ( int x=0; x<initOrder.size(); x++ )
            {
                out.print(String.valueOf(initOrder.elementAt(x)) + " ");
            }
            out.print("\n");

            // Hashtable key order is unspecified, so the servlet blocks may come out in any order;
            // the reader does not depend on it.
            Enumeration enumeration = servletsPrefs.keys();
            while ( enumeration.hasMoreElements() )
            {
                String name = (String) enumeration.nextElement();
                JSServletConfig config = (JSServletConfig) servletsPrefs.get(name);

                out.print("\n# " + name + " servlet\n");
                out.print("servlet." + name + ".code=" + config.cName + "\n");
                // An empty codebase is not written at all, and the reader turns the missing key
                // back into "".
                if ( config.cBase.length() > 0 )
                {
                    out.print("servlet." + name + ".codebase=" + config.cBase + "\n");
                }

                // Arguments are written as name=op value op joined by commas, for example
                // a=1,b="x,y" with escapeSlash applied to names and values, which ExtractInitArgs
                // parses back into the same vectors.
                if ( config.argNames.size() > 0 )
                {
                    out.print("servlet." + name + ".initArgs=");
                    for ( int i = 0; i < config.argNames.size(); i++ )
                    {
                        if ( (i+1) < config.argNames.size() )
                        {
                            out.print(ServletExec.escapeSlash(
                                (String) config.argNames.elementAt(i)) + "=" +
                                config.argOps.elementAt(i) +
                                ServletExec.escapeSlash(
                                (String) config.argValues.elementAt(i)) +
                                config.argOps.elementAt(i) + ",");
                        }
                        else
                        {
                            out.print(ServletExec.escapeSlash(
                                (String) config.argNames.elementAt(i)) + "=" +
                                config.argOps.elementAt(i) +
                                ServletExec.escapeSlash(
                                (String) config.argValues.elementAt(i)) +
                                config.argOps.elementAt(i) + "\n");
                        }
                    }
                }
    		}

    		out.close();
    		outStream.close();
			ServletExec.setToWebSTARCreator(f);
        }
    	catch (Exception e)
    	{
    	    System.out.println(
    	        "ServletExec: WriteServletsPrefs exception: " + e );
    	    e.printStackTrace();
    	}
    }

    // Read the servlets filters.
    private void ReadFiltersPrefs()
    {
        // Reads mimeservlets.properties straight into servletFilters; when that fails, the legacy
        // Filters.pref is merged in and the properties file is written either way.
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "mimeservlets.properties";

        if ( ServletExec.ReadProperties(servletFilters, proppath) )
            return;

        String filepath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "Filters.pref";

        String pref = ServletExec.ReadFile(filepath);
        if ( pref != null )
        {
            // Legacy lines are mimeType=servletName; an odd token at the end stops the loop, but
            // unlike the other legacy readers it still deletes the file and rewrites.
            StringTokenizer st = new StringTokenizer(pref, "=\r\n");
            String mimeType;
            String servletName;

            while ( st.hasMoreTokens() ) {
                // Get the mime-type
                mimeType = st.nextToken();
                if ( !st.hasMoreTokens() ) break;

                // Get the servlet name
                servletName = st.nextToken();
                // A repeated mime type keeps the servlet name read last.
                servletFilters.put(mimeType, servletName);
            }

            File f = new File(filepath);
            f.delete();
        }

        // With neither file present this writes a properties file holding only the header, since
        // servletFilters is empty.
        WriteFiltersPrefs();
    }

    public void WriteFiltersPrefs()
    {
        try
        {
            String filepath = ServletExec.prefFolder + serverHost +
                ServletExec.FS + "mimeservlets.properties";

            File f = new File(filepath);
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

            FileOutputStream outStream = new FileOutputStream(f);
            PrintStream out = new PrintStream(outStream);

            out.print(filterHdr);

            // Each mime type is written as one type=servlet line, in the unspecified key order of
            // the Properties table.
            Enumeration enumeration = servletFilters.keys();
            while ( enumeration.hasMoreElements() )
            {
                String mimeType = (String) enumeration.nextElement();
                String servletName = (String) servletFilters.get(mimeType);

                out.print(mimeType + "=" + servletName + "\n");
            }

            out.close();
            outStream.close();
    		ServletExec.setToWebSTARCreator(f);
        }
        catch (Exception e)
        {
            System.out.println(
                "ServletExec: WriteFiltersPrefs exception: " + e );
            e.printStackTrace();
        }
    }

    /**
     * Turns rules.properties entries into the prefix and suffix vectors, keeping each kind sorted
     * longest alias first. For example, inserting "*.html" before ["*.jsp", "*.js"] puts it at
     * index 0, while "*.xyz" goes to index 1, after the equally long "*.jsp".
     */
    private void UpdateAliasesPrefs(Properties servletAliases)
    {
        String   alias;
        String   servletNames;
        Vector   names;
        int      size;
        int      i;
        String   temp;
        Enumeration enumeration = servletAliases.keys();
        StringTokenizer st;

        while ( enumeration.hasMoreElements() )
        {
            alias = (String) enumeration.nextElement();
            servletNames = (String) servletAliases.get(alias);

            // Empty aliases and empty servlet lists are skipped; this also guards the charAt(0)
            // test below. WriteAliasesPrefs writes an empty list as "alias=", which is then
            // skipped here.
            if ( ( alias.length() > 0 ) && ( servletNames.length() > 0 ) )
            {
                // set up servlets vector
                st = new StringTokenizer(servletNames, ",");
                names = new Vector();
                while ( st.hasMoreTokens() )
                    names.addElement(st.nextToken().trim());

                // find spot to insert the alias based on longest length first
                if ( alias.charAt(0) == '*' ) /* no trailing wildcards */
                {
                    for ( i = 0, size = suffixAliases.size(); i < size; i++ )
                    {
                        temp = (String) suffixAliases.elementAt(i);
                        // The strict comparison places a new alias after every existing alias of
                        // equal length.
                        if ( alias.length() > temp.length() )
                        {
                            suffixAliases.insertElementAt(alias, i);
                            suffixServlets.insertElementAt(names, i);
                            break;
                        }
                    }
                    // Reaching the end without a break means no shorter alias exists, so the rule
                    // is appended to both parallel vectors.
                    if ( i == size )
                    {
                        suffixAliases.addElement(alias);
                        suffixServlets.addElement(names);
                    }
                }
                else
                {
                    for ( i = 0, size = prefixAliases.size(); i < size; i++ )
                    {
                        temp = (String) prefixAliases.elementAt(i);
                        if ( alias.length() > temp.length() )
                        {
                            prefixAliases.insertElementAt(alias, i);
                            prefixServlets.insertElementAt(names, i);
                            break;
                        }
                    }
                    if ( i == size )
                    {
                        prefixAliases.addElement(alias);
                        prefixServlets.addElement(names);
                    }
                }
            }
        }
    }

    /**
     * Reads rules.properties; when that fails, it uses the legacy Aliases.pref or four default
     * suffix rules and then writes rules.properties.
     */
    private void ReadAliasesPrefs()
    {
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "rules.properties";

        Properties servletAliases = new Properties();
        if ( ServletExec.ReadProperties(servletAliases, proppath) )
        {
            UpdateAliasesPrefs(servletAliases);
            return;
        }

        String filepath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "Aliases.pref";

        String pref = ServletExec.ReadFile(filepath);
        if ( pref != null )
        {
            // Legacy rules are appended in file order without the length sort used by
            // UpdateAliasesPrefs, and the written file keeps that order.
            StringTokenizer st = new StringTokenizer(pref, "=\r\n");
            String alias;
            String servletNames;

            while ( st.hasMoreTokens() ) {

                // get the alias
                alias = st.nextToken();
                // An alias with no servlet part returns at once, so the legacy file stays and
                // rules.properties is not written.
                if ( !st.hasMoreTokens() ) return;

                // get the servlet name
                servletNames = st.nextToken();

                Vector names = new Vector();
                StringTokenizer stnames = new StringTokenizer(servletNames, ",");
                while ( stnames.hasMoreTokens() )
                {
                    names.addElement(stnames.nextToken().trim());
                }
                if ( alias.charAt(0) == '*' ) /* no trailing wildcards */
                {
                    suffixAliases.addElement(alias);
                    suffixServlets.addElement(names);
                }
                else
                {
                    prefixAliases.addElement(alias);
                    prefixServlets.addElement(names);
                }
            }

            File f = new File(filepath);
            f.delete();
        }
        else
        {
            // then set up the default suffix rules
            Vector ssi = new Vector();
            ssi.addElement("SSIServlet");
            suffixAliases.addElement("*.shtml");
            suffixServlets.addElement(ssi);

            Vector ji = new Vector();
            ji.addElement("JIServlet");
            suffixAliases.addElement("*.jhtml");
            suffixServlets.addElement(ji);

            Vector oldjsp = new Vector();
            oldjsp.addElement("JSPServlet");
            suffixAliases.addElement("*.oldjsp");
            suffixServlets.addElement(oldjsp);

            Vector jsp = new Vector();
            jsp.addElement("JSP10Servlet");
            suffixAliases.addElement("*.jsp");
            suffixServlets.addElement(jsp);
        }

        // Runs after a legacy parse or after the defaults, never after a successful properties
        // read.
        WriteAliasesPrefs();
    }

    /**
     * Writes all prefix rules and then all suffix rules, each in vector order, one
     * alias=name1,name2 line per rule; only file-not-found and I/O exceptions are caught here.
     */
    public void WriteAliasesPrefs()
    {
        String filepath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "rules.properties";

        try {

            File f = new File(filepath);
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

            FileOutputStream outStream = new FileOutputStream(f);
            PrintStream out = new PrintStream(outStream);

            out.print(aliasHdr);

            Vector names;
            String alias;
            int i;
            int j;
            int size;
            size = prefixAliases.size();
            for ( j = 0; j < size; j++ )
            {
                alias = (String) prefixAliases.elementAt(j);
                names = (Vector) prefixServlets.elementAt(j);
                // An empty name list still produces an "alias=" line.
                out.print(alias + "=");
                if ( names.size() > 0 )
                {
                    for ( i = 0; i < names.size(); i++ )
                    {
                        out.print(names.elementAt(i));
                        if ( ( i + 1 ) < names.size() ) out.print(",");
                    }
                }
                out.print("\n");
            }
            size = suffixAliases.size();
            for ( j = 0; j < size; j++ )
            {
                alias = (String) suffixAliases.elementAt(j);
                names = (Vector) suffixServlets.elementAt(j);
                out.print(alias + "=");
                if ( names.size() > 0 )
                {
                    for ( i = 0; i < names.size(); i++ )
                    {
                        out.print(names.elementAt(i));
                        if ( ( i + 1 ) < names.size() ) out.print(",");
                    }
                }
                out.print("\n");
            }

            out.close();
            outStream.close();
    		ServletExec.setToWebSTARCreator(f);
    	}
    	catch (FileNotFoundException e)
    	{
    	    System.out.println(
    	        "ServletExec: WriteAliasesPrefs Received FileNotFoundException: " +
                e.getMessage() );
    	    e.printStackTrace();
    	}
    	catch (IOException e)
    	{
    	    System.out.println(
    	        "ServletExec: WriteAliasesPrefs Received IOException: " +
                e.getMessage() );
    	    e.printStackTrace();
    	}
    }

	/**
	 * Keys are compared without case; any value other than "true" disables logging, and a value
	 * that is not a number is reported and leaves the previous limit unchanged.
	 */
	private void UpdateLoggingPrefs(Properties prop)
	{
        Enumeration enumeration = prop.keys();
        while ( enumeration.hasMoreElements() )
        {
            String key = (String) enumeration.nextElement();
            String val = (String) prop.get(key);

    		if ( key.equalsIgnoreCase("servlet.log.enabled") )
			{
				if ( val.equalsIgnoreCase("true") )
					logger.slogEnabled = true;
				else
					logger.slogEnabled = false;
			}
    		else if ( key.equalsIgnoreCase("servlet.log.buffer") )
			{
				try
				{
					logger.slogBufferLimit = Integer.parseInt(val);
				}
				catch(NumberFormatException e)
				{
					System.out.println(
						"ServletExec: Illegal servlet.log.buffer value in preferences: " +
						e.getMessage() );
					e.printStackTrace();
				}
			}
    		else if ( key.equalsIgnoreCase("servlet.log.rollover") )
			{
				try
				{
					// The file holds kilobytes and the logger holds bytes: "100" becomes 102400.
					logger.slogRolloverLimit = Integer.parseInt(val) * 1024;
				}
				catch(NumberFormatException e)
				{
					System.out.println(
						"ServletExec: Illegal servlet.log.rollover value in preferences: " +
						e.getMessage() );
					e.printStackTrace();
				}
			}
        }
	}

	/**
	 * Reads logging.properties into the logger; when that fails, it tries the legacy Logging.pref,
	 * then writes logging.properties from the logger's current values.
	 */
	private void ReadLoggingPrefs()
	{
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "logging.properties";

        Properties logging = new Properties();
        if ( ServletExec.ReadProperties(logging, proppath) )
        {
            UpdateLoggingPrefs(logging);
            return;
        }

        // else, try .pref file and write both

		String filepath = ServletExec.prefFolder + serverHost +
			ServletExec.FS + "Logging.pref";
		String pref = ServletExec.ReadFile(filepath);
		if ( pref != null )
		{
			// Legacy keys are slogenabled, slogbuf and slogroll, with the same value rules as the
			// properties keys.
			StringTokenizer st = new StringTokenizer(pref, "=\r\n");
			String key;
			String val;

			while ( st.hasMoreTokens() ) {

				key = st.nextToken();
				// A key without a value returns at once, skipping both the delete and the write.
				if ( !st.hasMoreTokens() ) return;
				val = st.nextToken();

				if ( key.equalsIgnoreCase("slogenabled") )
				{
					if ( val.equalsIgnoreCase("true") )
						logger.slogEnabled = true;
					else
						logger.slogEnabled = false;
				}
				else if ( key.equalsIgnoreCase("slogbuf") )
				{
					try
					{
						logger.slogBufferLimit = Integer.parseInt(val);
					}
					catch(NumberFormatException e)
					{
						System.out.println(
							"ServletExec: Illegal slogBufferLimit value in preferences: " +
							e.getMessage() );
						e.printStackTrace();
					}
				}
				else if ( key.equalsIgnoreCase("slogroll") )
				{
					try
					{
						logger.slogRolloverLimit = Integer.parseInt(val) * 1024;
					}
					catch(NumberFormatException e)
					{
						System.out.println(
							"ServletExec: Illegal slogRolloverLimit value in preferences: " +
							e.getMessage() );
						e.printStackTrace();
					}
				}
			}

			File f = new File(filepath);
			f.delete();
		}

		// With neither file present, this writes whatever values the Logger already holds.
		WriteLoggingPrefs();
	}

	public void WriteLoggingPrefs()
	{
		try
		{
            String filepath = ServletExec.prefFolder + serverHost +
                ServletExec.FS + "logging.properties";

			File f = new File(filepath);
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

			FileOutputStream outStream = new FileOutputStream(f);
			PrintStream out = new PrintStream(outStream);

			out.print(loggerHdr);
			out.print("servlet.log.enabled=" + logger.slogEnabled + "\n");
			out.print("servlet.log.buffer=" + logger.slogBufferLimit + "\n");
			// Divides back to kilobytes with integer division, so 102400 is written as 100, while
			// a byte limit of 1500 would be written as 1.
			out.print("servlet.log.rollover=" + ( logger.slogRolloverLimit / 1024 ) + "\n");

			out.close();
			outStream.close();
    		ServletExec.setToWebSTARCreator(f);
		}
		catch (Exception e)
		{
			System.out.println(
				"ServletExec: WriteLoggingPrefs exception: " + e );
			e.printStackTrace();
		}
	}

	/**
	 * Keys are compared without case, and any value other than "true" sets the flag false;
	 * directory keys append comma-separated entries without trimming, so "a, b" adds "a" and " b".
	 */
	private void UpdateSecurityPrefs(Properties prop)
	{
        Enumeration enumeration = prop.keys();
        while ( enumeration.hasMoreElements() )
        {
            String key = (String) enumeration.nextElement();
            String val = (String) prop.get(key);

			if ( key.equalsIgnoreCase("security.networking.listen") )
			{
	    		if ( val.equalsIgnoreCase("true") )
	    		    networkingListen = true;
	    		else
	    		    networkingListen = false;
			}
			else if ( key.equalsIgnoreCase("security.networking.connect") )
			{
	    		if ( val.equalsIgnoreCase("true") )
				    networkingConnect = true;
	    		else
	    		    networkingConnect = false;
			}
			else if ( key.equalsIgnoreCase("security.execute") )
			{
	    		if ( val.equalsIgnoreCase("true") )
	    		    execute = true;
	    		else
	    		    execute = false;
			}
			else if ( key.equalsIgnoreCase("security.link") )
			{
	    		if ( val.equalsIgnoreCase("true") )
	    		    link = true;
	    		else
	    		    link = false;
			}
			else if ( key.equalsIgnoreCase("security.properties.read") )
			{
	    		if ( val.equalsIgnoreCase("true") )
    			    propertiesRead = true;
	    		else
    			    propertiesRead = false;
			}
			else if ( key.equalsIgnoreCase("security.properties.write") )
			{
	    		if ( val.equalsIgnoreCase("true") )
			    	propertiesWrite = true;
	    		else
			    	propertiesWrite = false;
			}
			else if ( key.equalsIgnoreCase("security.classloader") )
			{
	    		if ( val.equalsIgnoreCase("true") )
			    	classloader = true;
	    		else
			    	classloader = false;
			}
			else if ( key.equalsIgnoreCase("security.setfactory") )
			{
			    if ( val.equalsIgnoreCase("true") )
			        setFactory = true;
			    else
			        setFactory = false;
			}
			else if ( key.equalsIgnoreCase("security.printjobaccess") )
			{
			    if ( val.equalsIgnoreCase("true") )
				    printJobAccess = true;
			    else
		    		printJobAccess = false;
			}
			else if ( key.equalsIgnoreCase("security.clipboardaccess") )
			{
			    if ( val.equalsIgnoreCase("true") )
				    clipboardAccess = true;
			    else
		    		clipboardAccess = false;
			}
			else if ( key.equalsIgnoreCase("security.directories") )
			{
				String dir;
	    		StringTokenizer dirs = new StringTokenizer(val, ",");
	    		while ( dirs.hasMoreTokens() )
	    		{
				    dir = dirs.nextToken();
				    readDirs.addElement(dir);
				    writeDirs.addElement(dir);
				}
			}
			else if ( key.equalsIgnoreCase("security.directories.read") )
			{
				String dir;
				StringTokenizer dirs = new StringTokenizer(val, ",");
				while ( dirs.hasMoreTokens() )
				{
				    dir = dirs.nextToken();
				    readDirs.addElement(dir);
				}
			}
			else if ( key.equalsIgnoreCase("security.directories.write") )
			{
				String dir;
				StringTokenizer dirs = new StringTokenizer(val, ",");
				while ( dirs.hasMoreTokens() )
				{
				    dir = dirs.nextToken();
				    writeDirs.addElement(dir);
				}
			}
		}
	}

	/**
	 * Reads security.properties; when that fails, it tries the legacy Security.pref or the
	 * allow-all defaults, then writes security.properties.
	 */
	private void ReadSecurityPrefs()
	{
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "security.properties";

        Properties security = new Properties();
        if ( ServletExec.ReadProperties(security, proppath) )
        {
            UpdateSecurityPrefs(security);
            return;
        }

		String filepath = ServletExec.prefFolder + serverHost +
			ServletExec.FS + "Security.pref";
		String pref = ServletExec.ReadFile(filepath);
		if ( pref != null )
		{
			StringTokenizer st =
				new StringTokenizer(pref, "=\r\n");
			String key;
			String val;

			while ( st.hasMoreTokens() ) {

				key = st.nextToken();
				if ( !st.hasMoreTokens() ) return;
				val = st.nextToken();

				// In the legacy format, "networking" and "properties" set both halves of their
				// pair, while the newer separate keys set one flag each.
				if ( key.equalsIgnoreCase("networking") )
				{
    				if ( val.equalsIgnoreCase("true") )
    				{
    				    networkingListen = true;
    				    networkingConnect = true;
    				}
    				else
    				{
    				    networkingListen = false;
    				    networkingConnect = false;
    				}
				}
				else if ( key.equalsIgnoreCase("networkingListen") )
				{
    				if ( val.equalsIgnoreCase("true") )
    				    networkingListen = true;
    				else
    				    networkingListen = false;
				}
				else if ( key.equalsIgnoreCase("networkingConnect") )
				{
    				if ( val.equalsIgnoreCase("true") )
				        networkingConnect = true;
    				else
			    	    networkingConnect = false;
				}
				else if ( key.equalsIgnoreCase("execute") )
				{
    				if ( val.equalsIgnoreCase("true") )
    				    execute = true;
    				else
    				    execute = false;
				}
				else if ( key.equalsIgnoreCase("link") )
				{
    				if ( val.equalsIgnoreCase("true") )
	    			    link = true;
    				else
	    			    link = false;
				}
				else if ( key.equalsIgnoreCase("properties") )
				{
    			    if ( val.equalsIgnoreCase("true") )
    			    {
                        propertiesRead = true;
                        propertiesWrite = true;
					}
					else
					{
                        propertiesRead = false;
                        propertiesWrite = false;
				    }
				}
				else if ( key.equalsIgnoreCase("propertiesRead") )
				{
    				if ( val.equalsIgnoreCase("true") )
    				    propertiesRead = true;
    				else
    				    propertiesRead = false;
				}
				else if ( key.equalsIgnoreCase("propertiesWrite") )
				{
    				if ( val.equalsIgnoreCase("true") )
    				    propertiesWrite = true;
    				else
    				    propertiesWrite = false;
				}
				else if ( key.equalsIgnoreCase("classloader") )
				{
    				if ( val.equalsIgnoreCase("true") )
    				    classloader = true;
    				else
			    	    classloader = false;
				}
				else if ( key.equalsIgnoreCase("dirs") )
				{
				    String dir;
    				StringTokenizer dirs = new StringTokenizer(val, ",");
    				while ( dirs.hasMoreTokens() )
    				{
    				    dir = dirs.nextToken();
    				    readDirs.addElement(dir);
    				    writeDirs.addElement(dir);
    				}
				}
			}

			File f = new File(filepath);
			f.delete();
		}
		else
		{
			// Defaults allow every permission and give both lists the single entry "all".
			networkingListen = true;
			networkingConnect = true;
			execute = true;
			link = true;
			// Flags with no legacy key (setFactory, printJobAccess, clipboardAccess) keep their
			// prior values when a legacy file is read.
			propertiesRead = true;
			propertiesWrite = true;
			classloader = true;
			setFactory = true;
			printJobAccess = true;
			clipboardAccess = true;
			readDirs.addElement("all");
			writeDirs.addElement("all");
		}

		// Reached after a legacy parse or after the defaults; a legacy file ending in a key
		// without a value returns above and is not deleted.
		WriteSecurityPrefs();
	}

	/**
	 * Writes one line per flag and the two directory lists, joined by commas with no trailing
	 * comma, so UpdateSecurityPrefs reads back the same flags and entries.
	 */
	public void WriteSecurityPrefs()
	{
		try
		{
			String filepath = ServletExec.prefFolder + serverHost +
				ServletExec.FS + "security.properties";

			File f = new File(filepath);
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

			FileOutputStream outStream = new FileOutputStream(f);
			PrintStream out = new PrintStream(outStream);

			out.print(securityHdr);

			// networking
			out.print("security.networking.listen=" +
				networkingListen + "\n");
			out.print("security.networking.connect=" +
				networkingConnect + "\n");
			// execute
			out.print("security.execute=" + execute + "\n");
			// link
			out.print("security.link=" + link + "\n");
			// properties
			out.print("security.properties.read=" +
				propertiesRead + "\n");
			out.print("security.properties.write=" +
				propertiesWrite + "\n");
			// classloader
			out.print("security.classloader=" + classloader + "\n");
			// setfactory
			out.print("security.setfactory=" + setFactory + "\n");
			// printjobaccess
			out.print("security.printjobaccess=" + printJobAccess + "\n");
			// clipboardaccess
			out.print("security.clipboardaccess=" + clipboardAccess + "\n");

			// read dirs
			out.print("security.directories.read=");
			int i, j;
			String dir;
			for ( i = 0; i < readDirs.size(); i++ )
			{
                // on windows, escape any backslashes
                // so that a trailing backslash is not read
                // as a line continuation
			    if ( ServletExec.OS.startsWith("Windows") )
			    {
				    // On Windows every backslash is doubled, so C:\temp\ is written as C:\\temp\\
				    // and loads back as C:\temp\.
				    dir = (String) readDirs.elementAt(i);
                    for ( j = 0; j < dir.length(); j++ )
                    {
				        out.print(dir.charAt(j));
                        if ( dir.charAt(j) == '\\' )
				            out.print('\\');
				    }
			    }
				else
				{
    				out.print(readDirs.elementAt(i));
				}
				if ( ( i + 1 ) != readDirs.size() )
					out.print(",");
			}
			out.print("\n");

			// write dirs
			out.print("security.directories.write=");
			for ( i = 0; i < writeDirs.size(); i++ )
			{
                // on windows, escape any backslashes
                // so that a trailing backslash is not read
                // as a line continuation
			    if ( ServletExec.OS.startsWith("Windows") )
			    {
				    dir = (String) writeDirs.elementAt(i);
                    for ( j = 0; j < dir.length(); j++ )
                    {
				        out.print(dir.charAt(j));
                        if ( dir.charAt(j) == '\\' )
				            out.print('\\');
				    }
			    }
				else
				{
    				out.print(writeDirs.elementAt(i));
				}
				if ( ( i + 1 ) != writeDirs.size() )
					out.print(",");
			}
			out.print("\n");

			out.close();
			outStream.close();
    		ServletExec.setToWebSTARCreator(f);
		}
		catch (Exception e)
		{
			System.out.println(
				"ServletExec: WriteSecurityPrefs exception: " + e );
			e.printStackTrace();
		}
	}

    /**
     * Reads only group.properties, with no legacy file and no rewrite. A line like
     * admins.users=u1, u2 becomes groups entry "admins" holding u1 and u2 as keys with empty
     * values.
     */
    private void ReadGroupPrefs()
    {
        // Try the new style Properties file...
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "group.properties";

        Properties prop = new Properties();
        if ( ServletExec.ReadProperties(prop, proppath) )
        {
            Enumeration enumeration = prop.keys();
            while ( enumeration.hasMoreElements() )
            {
                String key = (String) enumeration.nextElement();
                if ( key.endsWith(".users") )
                {
                    // ".users" is 6 characters long; keys with any other ending are ignored.
                    String groupname = key.substring(0, key.length() - 6);
                    String val = (String) prop.get(key);
                    Hashtable groupUsers = new Hashtable();
                    // Splitting on both comma and space means "u1, u2" and "u1,u2" give the same
                    // two names, with empty pieces dropped.
                    StringTokenizer st = new StringTokenizer(val, ", ");
                    while ( st.hasMoreTokens() )
                    {
                        String item = st.nextToken();
                        groupUsers.put(item, "");
                    }
                    // A group read twice keeps only the last set of users.
                    groups.put(groupname, groupUsers);
                }
            }
            return;
        }
    }

    /**
     * Rewrites group.properties with one groupname.users line per group, in unspecified order,
     * using AdminServlet.HashtableToString for the user list.
     */
    public void WriteGroupPrefs()
    {
        try
        {
            String filepath = ServletExec.prefFolder + serverHost +
                ServletExec.FS + "group.properties";

            File f = new File(filepath);
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

            FileOutputStream outStream = new FileOutputStream(f);
            PrintStream out = new PrintStream(outStream);

            out.print(groupsHdr);

            String groupname, usersStr;
            Hashtable users;
            Enumeration enumeration = groups.keys();
            while ( enumeration.hasMoreElements() )
            {
                groupname = (String) enumeration.nextElement();
                users = (Hashtable) groups.get(groupname);
                usersStr = AdminServlet.HashtableToString(users);
                out.print(groupname + ".users=" + usersStr + "\n");
            }

            out.close();
            outStream.close();
    		ServletExec.setToWebSTARCreator(f);
    	}
        catch (FileNotFoundException e)
        {
            System.out.println(
                "ServletExec: WriteGroupPrefs Received FileNotFoundException: " +
                e.getMessage() );
            e.printStackTrace();
        }
    	catch (IOException e)
    	{
            System.out.println(
                "ServletExec: WriteGroupPrefs Received IOException: " +
                e.getMessage() );
            e.printStackTrace();
    	}
    }

    /**
     * Names starting with '/' are URL resources, held in urlResources with parallel user and group
     * vectors: each resource's users and groups sit at its own index, and the resources are
     * ordered longest first, as SetResources keeps them. Any other name is a servlet, held in the
     * two servlet Hashtables.
     */
    private void ReadResourcePrefs()
    {
        String proppath = ServletExec.prefFolder + serverHost +
            ServletExec.FS + "resource.properties";

        Properties prop = new Properties();
        if ( ServletExec.ReadProperties(prop, proppath) )
        {
            Enumeration enumeration = prop.keys();
            while ( enumeration.hasMoreElements() )
            {
                String key = (String) enumeration.nextElement();
                if ( key.endsWith(".users") )
                {
                    // ".users" is 6 characters and ".groups" below is 7, so "/admin.users" gives
                    // the resource name "/admin".
                    String resname = key.substring(0, key.length() - 6);
                    String val = (String) prop.get(key);
                    Hashtable resUsers = new Hashtable();
                    // The same comma-or-space split as in ReadGroupPrefs, with the names kept as
                    // keys of a Hashtable.
                    StringTokenizer st = new StringTokenizer(val, ", ");
                    while ( st.hasMoreTokens() )
                    {
                        String item = st.nextToken();
                        resUsers.put(item, "");
                    }

                    if ( resname.charAt(0) == '/' )
                    {
                        // urlResourceIndex adds a missing resource with empty tables first, so the
                        // users and groups keys of one resource land at the same index whichever
                        // key comes first.
                        urlResourceUsers.setElementAt(resUsers, urlResourceIndex(resname));
                    }
                    else
                    {
                        servletResourceUsers.put(resname, resUsers);
                    }
                }
                else if ( key.endsWith(".groups") )
                {
                    String resname = key.substring(0, key.length() - 7);
                    String val = (String) prop.get(key);
                    Hashtable resGroups = new Hashtable();
                    StringTokenizer st = new StringTokenizer(val, ", ");
                    while ( st.hasMoreTokens() )
                    {
                        String item = st.nextToken();
                        resGroups.put(item, "");
                    }

                    if ( resname.charAt(0) == '/' )
                    {
                        urlResourceGroups.setElementAt(resGroups, urlResourceIndex(resname));
                    }
                    else
                    {
                        servletResourceGroups.put(resname, resGroups);
                    }
                }
            }

            // Native security is turned on when there is any URL resource or any servlet with
            // groups; servlets with only users do not enable it, and nothing here disables it.
            if ( ( urlResources.size() > 0 ) ||
                 ( servletResourceGroups.size() > 0 ) )
            {
                ISAPINativeLib.enableIISSecurity();
            }
            return;
        }
    }

    /*
     * Returns the index of a URL resource, adding it first with no users and groups where
     * SetResources puts it: after every resource that is not shorter.
     */
    private int urlResourceIndex(String resname)
    {
        // A resource already present keeps its index, and its tables are then replaced by the
        // caller.
        int i = urlResources.indexOf(resname);
        if ( i == -1 )
        {
            // The new name goes before the first shorter one: for ["/a/b", "/c"], "/abc" stops at
            // "/c" and lands at index 1.
            for ( i = 0; i < urlResources.size(); i++ )
            {
                if ( resname.length() > ( (String) urlResources.elementAt(i) ).length() )
                    break;
            }
            // All three parallel vectors get an entry at the same index, which keeps resource,
            // users and groups aligned.
            urlResources.insertElementAt(resname, i);
            urlResourceUsers.insertElementAt(new Hashtable(), i);
            urlResourceGroups.insertElementAt(new Hashtable(), i);
        }
        return i;
    }

    /**
     * Writes URL resources in index order and then servlet resources, each as a groups line
     * followed by a users line; afterwards it sets native security on or off across all hosts.
     */
    public void WriteResourcePrefs()
    {
        try
        {
            String filepath = ServletExec.prefFolder + serverHost +
                ServletExec.FS + "resource.properties";

            File f = new File(filepath);
            if ( f.exists() && ( ! f.canWrite() ) )
            {
                System.out.println(
                    "ServletExec: Couldn't write to existing file: " + filepath);
                return;
            }

            FileOutputStream outStream = new FileOutputStream(f);
            PrintStream out = new PrintStream(outStream);

            out.print(resHdr);

            String resource, groupsStr, usersStr;
            Hashtable groups, users;

            for ( int i = 0; i < urlResources.size(); i++ )
            {
                resource = (String) urlResources.elementAt(i);
                groups = (Hashtable) urlResourceGroups.elementAt(i);
                groupsStr = AdminServlet.HashtableToString(groups);

                users = (Hashtable) urlResourceUsers.elementAt(i);
                usersStr = AdminServlet.HashtableToString(users);

                out.print(resource + ".groups=" + groupsStr + "\n");
                out.print(resource + ".users=" + usersStr + "\n");
            }

            // Servlet resources are enumerated from servletResourceGroups, so a servlet that has
            // users but no groups entry is not written.
            Enumeration enumeration = servletResourceGroups.keys();
            while ( enumeration.hasMoreElements() )
            {
                resource = (String) enumeration.nextElement();
                groups = (Hashtable) servletResourceGroups.get(resource);
                groupsStr = AdminServlet.HashtableToString(groups);

                users = (Hashtable) servletResourceUsers.get(resource);
                usersStr = AdminServlet.HashtableToString(users);

                out.print(resource + ".groups=" + groupsStr + "\n");
                out.print(resource + ".users=" + usersStr + "\n");
            }

            out.close();
            outStream.close();
    		ServletExec.setToWebSTARCreator(f);

            // collect up settings from hosts
            Enumeration servers = ServletExec.serverHosts.keys();
    		boolean enable = false;
            while ( ( servers != null ) && ( servers.hasMoreElements() ) )
            {
                String host = (String) servers.nextElement();
                ServerHostInfo info = (ServerHostInfo) ServletExec.serverHosts.get(host);
                if ( ( info.urlResources.size() > 0 ) ||
                     ( info.servletResourceGroups.size() > 0 ) )
                {
                    enable = true;
                    break;
                }
            }

            if ( enable )
            {
                ISAPINativeLib.enableIISSecurity();
            }
            else
            {
                ISAPINativeLib.disableIISSecurity();
            }
    	}
        catch (FileNotFoundException e)
        {
            System.out.println(
                "ServletExec: WriteResourcePrefs Received FileNotFoundException: " +
                e.getMessage() );
            e.printStackTrace();
        }
    	catch (IOException e)
    	{
            System.out.println(
                "ServletExec: WriteResourcePrefs Received IOException: " +
                e.getMessage() );
            e.printStackTrace();
    	}
    }

    /**
     * Destroys loaded servlets first, then stops the session context and the logger; the
     * "internal" host has neither, so both are guarded by the host name.
     */
    public void Shutdown()
    {
        String slName;
        GenericServlet servlet;

        // first unload the servlets
        try
        {
            // A single try covers the whole loop, so an exception or error from one destroy call
            // stops the remaining servlets from being destroyed, though shutdown goes on to the
            // session context.
            Enumeration enumeration = servlets.keys();
            while ( ( enumeration != null ) && ( enumeration.hasMoreElements() ) )
            {
                slName = (String) enumeration.nextElement();

                if ( slName != null )
                {
                    servlet = (GenericServlet) servlets.get(slName);

                    if ( servlet != null )
                        servlet.destroy();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(
                "ServletExec:  ServerHostInfo.Shutdown() exception: " + e);
            e.printStackTrace();
        }
        catch (Error e)
        {
            System.out.println(
                "ServletExec:  ServerHostInfo.Shutdown() error: " + e);
            e.printStackTrace();
        }

        try
        {
            if ( ! serverHost.equalsIgnoreCase("internal") )
                sessionContext.Shutdown();
        }
        catch (Exception e)
        {
            System.out.println(
                "ServletExec:  sessionContext.Shutdown() exception: " + e);
            e.printStackTrace();
        }
        catch (Error e)
        {
            System.out.println(
                "ServletExec:  sessionContext.Shutdown() error: "+ e);
            e.printStackTrace();
        }

        // now shutdown the logger
        if ( ! serverHost.equalsIgnoreCase("internal") )
            logger.Shutdown();
    }

    /**
     * Maps the configured class name, or the servlet name when no config exists, to a path:
     * "com.x.Foo" becomes servletsFolder + "com/x/Foo.class", using the first character of FS as
     * the separator.
     */
    public String GetClassFileName(String slName)
    {
        JSServletConfig config = (JSServletConfig) servletsPrefs.get(slName);
        if ( config != null )
        {
            return (servletsFolder +
                (config.cName).replace('.', ServletExec.FS.charAt(0)) +
                ".class");
        }
        else
        {
            return (servletsFolder +
                (slName).replace('.', ServletExec.FS.charAt(0)) +
                ".class");
        }
    }

    /**
     * Uses only the part after the last dot of the configured class name: "com.x.Foo" with ".jar"
     * gives servletsFolder + "Foo.jar", and a name without dots is used whole.
     */
    public String GetZipJarFileName(String slName, String extn)
    {
        JSServletConfig config = (JSServletConfig) servletsPrefs.get(slName);
        if ( config != null )
        {
            int pos = (config.cName).lastIndexOf('.');
            if ( pos < 0 )
                pos = 0;
            else
                pos++;

            return (servletsFolder +
                (config.cName).substring(pos) + extn);
        }
        else
        {
            return (servletsFolder + slName + extn);
        }
    }

    /**
     * Returns the host name, so string concatenation and Hashtable dumps show the host.
     */
    public String toString()
    {
        return serverHost;
    }

    /**
     * Matches the file name against each suffix rule with its leading '*' removed ("*.jsp" becomes
     * ".jsp"), and returns true when any matching rule's first servlet is JSPServlet or
     * JSP10Servlet; later servlets in a chain are not checked.
     */
    public boolean isJSPPage(String filename)
    {
        String alias;
        Vector names;
        int j;
        int size;

        size = suffixAliases.size();
        for ( j = 0; j < size; j++ )
        {
            alias = (String) suffixAliases.elementAt(j);
            if ( filename.endsWith(alias.substring(1)) )
            {
                names = (Vector) suffixServlets.elementAt(j);
                if ( ((String)names.elementAt(0)).equals("JSPServlet") ||
                     ((String)names.elementAt(0)).equals("JSP10Servlet") )
                    return true;
            }
        }
        return false;
    }

    /**
     * Forwards to the page passed in, or else to the host errorPage, and returns true only when
     * forward completes; false means the caller must send its own error.
     */
    public boolean ReturnErrorPage(String errPage, ServletRequest request, ServletResponse response)
    {
        RequestDispatcher rd = null;

        // ensure don't recurse multiple times
        if ( request.getAttribute("na.se.inerrorpage") != null )
            return false;
        // The attribute stays set for the rest of the request, so any further call with the same
        // request returns false, including one made from the error page itself.
        request.setAttribute("na.se.inerrorpage", "true");

        // try to get the specific error page
        if ( errPage != null )
        {
            rd = context.getRequestDispatcher(errPage);
            if ( rd == null )
            {
                System.out.println("ServletExec:  failed to get error page: " +
                    errPage);
            }
        }
        // The host page is tried only when no page was given or it yielded no dispatcher.
        if ( ( rd == null ) && ( errorPage != null ) )
        {
            // fall back to the virtual server error page
            rd = context.getRequestDispatcher(errorPage);
            if ( rd == null )
            {
                System.out.println("ServletExec:  failed to get virtual server error page: " +
                    errorPage);
            }
        }
        if ( rd == null )
        {
            return false;
        }
        else
        {
            try
            {
                rd.forward(request, response);
                return true;
            }
            catch(Exception e)
            {
                // An exception from forward is swallowed and reported only as false.
                return false;
            }
        }
    }

}
