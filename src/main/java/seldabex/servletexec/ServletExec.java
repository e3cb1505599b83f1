/*
 * Runs servlets inside a web server process, keeping nearly all of its state in static fields that
 * every thread shares. One of the public Init overloads must run first: it calls initStatics to
 * fix paths and the servlet context, then the private Init loads native support, reads the
 * preference files into serverHosts and the global settings, loads the admin and start-up
 * servlets, and parses the MIME table. Each request then builds a Request and Response and picks a
 * ServerHostInfo by host name. The URI is routed to the admin servlet, the invoker, a prefix alias
 * or a suffix alias, and then through an optional filter. In buffered mode the output comes back
 * as a byte array. An instance is a thread that runs exactly one command, chosen by which
 * constructor built it.
 */
package seldabex.servletexec;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

/**
 * Instance fields hold only the inputs and results of the one command the thread runs.
 * Configuration, hosts, listeners and counters are static, so every instance sees the same values.
 */
public final class ServletExec extends Thread
{
  /**
   * Printed by WriteServerPrefs at the top of servers.properties. Every line starts with '#', so
   * Properties.load skips the whole block when the file is read back.
   */
  private static final String serversHdr = "# \n\n"
      + "# This file contains the Servers Properties.\n"
      + "# \n"
      + "# servletexec.serial=encoded serial number\n"
      + "# servletexec.username=encoded admin username\n"
      + "# servletexec.password=encoded admin password\n"
      + "# servletexec.allow=allowed IP addresses\n"
      + "# servletexec.admin=enabled/disabled\n"
      + "# servletexec.useiisextmapping=true/false\n"
      + "# \n"
      + "# servletexec.<virtual server>.servlets=servlets directory\n"
      + "# servletexec.<virtual server>.root=root directory (MacOS only)\n"
      + "# servletexec.<virtual server>.username=encoded username\n"
      + "# servletexec.<virtual server>.password=encoded password\n"
      + "# servletexec.<virtual server>.allow=allowed IP addresses\n"
      + "# servletexec.<virtual server>.errorpage=the relative URL to return on error\n"
      + "#\n";

  public static final String VERSION = "2.2";
  /**
   * Each info string is a server name plus VERSION, so these three evaluate to names ending in
   * "/2.2".
   */
  public static final String WAI_INFO = "ServletExecWAI/" + VERSION;
  public static final String APACHE_INFO = "ServletExecApache/" + VERSION;
  public static final String OOP_INFO = "ServletExecOOP/" + VERSION;
  public static final boolean DEBUG = false;

  /**
   * Values for javaVM, read from and written to VMSettings.pref. WriteVMSettingsPrefs writes the
   * javaVM line only when the OS name starts with "Windows".
   */
  public static final int CLASSIC = 0;
  public static final int HOTSPOT = 1;
  public static final int IBM = 2;
  public static final int MICROSOFT = 3;

  /**
   * Values for verify. ReadVMSettingsPrefs stores the literals 0, 2 and 1, which match NONE, ALL
   * and REMOTE.
   */
  public static final int NONE = 0;
  public static final int REMOTE = 1;
  public static final int ALL = 2;

  /**
   * Commands that the constructors store in the command field; run() switches on them.
   */
  private static final int INIT = 0;
  private static final int PROCESS_MACOS_REQUEST = 1;
  private static final int PROCESS_NSAPI_REQUEST = 2;
  private static final int PROCESS_SSI_TAG_REQUEST = 3;
  private static final int SHUTDOWN = 4;

  /**
   * Status bytes returned by the private Init and kept in initStatus. NO_ERR has the same value,
   * 0, as INIT, and isServletAlias and authIISRequest compare initStatus against INIT.
   */
  private static final byte NO_ERR = 0;
  private static final byte LOAD_LIB_ERR = 1;
  private static final byte SOCK_CONFIG_ERR = 2;
  private static final byte EXCEPTION_ERR = 3;
  private static final byte ERROR_ERR = 4;

  /**
   * Texts written into response bodies, mostly next to a 404 status, when a host, servlet or URI
   * is not found.
   */
  public static final String FNFMsg = "Error.  The file was not found.";
  public static final String NCMsg = "Error.  The file contains no data.";
  public static final String PDMsg = "Error.  Permission Denied.";
  public static final String IEMsg = "Error.  The server encountered an "
      + "unexpected condition which prevented it from fulfilling the request.";
  /**
   * HTML page that processServletAlias writes in LITE mode in place of running an alias chain.
   */
  public static final String LiteAliasMsg
     = "<HTML><HEAD><TITLE>ServletExec Lite</TITLE></HEAD>"
     + "<BODY BGCOLOR=#FFFFFF>"
     + "<CENTER>"
     + "<H1>ServletExec<SUP><FONT SIZE=-2>TM</FONT></SUP> Lite</H1>"
     + "<p><FONT COLOR=#FF0000><B>ServletExec Lite does not "
     + "support Servlet Aliases.</B></FONT></CENTER>"
     + "</BODY></HTML>";
  /**
   * HTML page written in LITE mode when a response names a filter, in place of the filter's
   * output.
   */
  public static final String LiteFilterMsg
     = "<HTML><HEAD><TITLE>ServletExec Lite</TITLE></HEAD>"
     + "<BODY BGCOLOR=#FFFFFF>"
     + "<CENTER>"
     + "<H1>ServletExec<SUP><FONT SIZE=-2>TM</FONT></SUP> Lite</H1>"
     + "<p><FONT COLOR=#FF0000><B>ServletExec Lite does not "
     + "support Servlet Filters.</B></FONT></CENTER>"
     + "</BODY></HTML>";

  /**
   * Filled from system properties by initStatics and null until it runs. WD is given a trailing
   * separator there.
   */
  public static String NL;
  public static String OS;
  public static String FS;
  public static String WD;
  /**
   * Marker used for empty usernames and passwords in the preference files. initStatics sets it to
   * "WCNm" for the SE server type and "null" for every other type. Decoded credentials equal to it
   * are turned back into "".
   */
  public static String NULL_STRING;

  /**
   * OS is compared with MACOS case-insensitively, and with WINDOWS through startsWith, so "Windows
   * NT" also counts as Windows.
   */
  public static final String MACOS = "Mac OS";
  public static final String WINDOWS = "Windows";
  public static final String WINDOWSNT = "Windows NT";
  public static final String SOLARIS = "SOLARIS";
  public static final String HPUX = "HP-UX";

  /**
   * Licensing modes held in mode. They are set from the serial during preference loading, and a
   * DEMO run drops to LITE after 100 requests.
   */
  public static final int DEMO = 0;
  public static final int LITE = 1;
  public static final int REGISTERED = 2;

  public static int mode = DEMO;

  /**
   * Counts requests while in DEMO mode, in both the SSI and the normal request paths. Once it
   * passes 100, that is on the 101st request, mode becomes LITE.
   */
  private static int demoHits = 0;
  public static String serial = "null";
  /**
   * Created at the start of the private Init, before any preference reader calls serialgen.decode.
   */
  public static SerialGen serialgen;

  /**
   * Set to true as the last step of Shutdown, after every host has been shut down.
   */
  public static boolean shutdown = false;
  private static final int MAX_CONCURRENT_REQUESTS = 5;
  private static int numConcurrentRequests = 0;

  public static String seLogPath = null;

  public static SEServletContext context;
  /**
   * Maps a lower-cased host name, without its port, to its ServerHostInfo. The "default" entry is
   * the fallback host and the one LITE mode always uses. The "internal" entry carries the admin
   * servlet and is left out of servers.properties.
   */
  public static Hashtable serverHosts = new Hashtable();
  /**
   * Entries read line by line from Classpath.pref, or the single homeDir + "classes" entry written
   * when that file is missing.
   */
  public static Vector classpath = new Vector();

  public static String username;
  public static String password;
  /**
   * Global allow list in the flat form DecodeAllow produces: four ints per address, with -1 as a
   * wildcard.
   */
  public static int[] allow;
  /**
   * When true, isServletAlias stops after the prefix aliases and never reports a suffix alias
   * match.
   */
  private static boolean useIISExtMapping = false;

  /**
   * Defaults that ReadVMSettingsPrefs overwrites from VMSettings.pref and that
   * WriteVMSettingsPrefs writes back.
   */
  public static int nativeStackSize = 128;
  public static int javaStackSize   = 400;
  public static int minHeapSize     = 1024;
  public static int maxHeapSize     = 16384;
  public static boolean enableVerboseGC = false;
  public static boolean verbose         = false;
  public static boolean enableJITC      = true;
  public static boolean enableClassGC   = true;
  public static boolean disableAsyncGC  = false;
  public static int verify              = REMOTE;
  public static int javaVM = CLASSIC;

  /**
   * Cleared only when servletexec.admin is "disabled". A request for /servlet/admin then goes
   * through the invoker like any other servlet name.
   */
  public static boolean adminEnabled = true;

  /**
   * Parallel vectors: the suffix at index i maps to the MIME type at index i. StoreMimeTypes
   * clears and refills both while holding the lock on suffix.
   */
  public static Vector suffix = new Vector();
  public static Vector mimetype = new Vector();

  /**
   * When false, InitMac installs the WSAPI socket factories in place of the default socket
   * implementation.
   */
  public static boolean javaNetworking = true;
  /**
   * When true, request methods return the collected response bytes instead of null. InitMac sets
   * it, and InitWindowsUnix sets it for the SE server type.
   */
  public static boolean bufferResponse = false;
  /**
   * Result of this thread's request command. It stays null when the request failed before
   * producing bytes or when bufferResponse is false.
   */
  private byte[] bufferedResponse = null;
  /**
   * Filled with the status text of the finished Response by the request methods that run() calls.
   */
  private StringBuffer statusCode = new StringBuffer(3);

  /**
   * Meaningful only after run() has finished, which threadIsAlive() or join shows.
   */
  public byte[] getResponse()
  {
    return bufferedResponse;
  }

  private void setResponse(byte[] rsp)
  {
    bufferedResponse = rsp;
  }

  /**
   * Parses the status text collected by the request. An empty buffer, left when the Response had
   * no status or the request never finished, raises NumberFormatException and yields 500. For
   * example, "404" gives 404.
   */
  public int getStatusCode()
  {
    try
    {
      return Integer.parseInt(statusCode.toString());
    }
    catch (NumberFormatException ex)
    {
      return 500;
    }
  }

  /**
   * Maps an Integer port to the WSAPI_SocketImpl listening on it. Integer keys compare by value,
   * so a new Integer with the same port finds the entry.
   */
  private static Hashtable listeners = new Hashtable();
  /**
   * The pb last passed to a constructor, to initStatics or to ListenComplete. Because it is
   * static, concurrent requests overwrite one another's value.
   */
  private static int commandPB;
  private int command;

  public static int getCommandPB(){return commandPB;}

  /**
   * Starts at SHUTDOWN (4), so the initStatus != INIT checks fail until an Init call returns
   * NO_ERR (0).
   */
  private static byte initStatus = SHUTDOWN;
  private static String initMsg;
  private String serverInfo;
  private int wsCallbacks;
  private String mimeTypes;
  /**
   * Derived in initStatics: homeDir is the parent of defServletsDir, and logDir is homeDir unless
   * an explicit log directory is given.
   */
  public static String homeDir;
  public static String prefFolder;
  public static String defServletsDir;
  public static String servletLogsDir;
  public static String logDir;
  private static String unifyMessage;

  /**
   * Request inputs copied by the request constructors and passed unchanged to the processing
   * methods when run() starts.
   */
  private String header;
  private byte[] postArgs;
  private String remAddr;
  private String remHost;
  private String servName;
  private int servPort;
  private int pb;
  private String docDir;
  private boolean sendHdr;
  private boolean https;
  private String rspHeader;
  private String remUser;
  private String ssidata;
  /**
   * Set before start() and cleared at the end of run(), on both the normal and the failing paths,
   * so a caller can poll it to wait for the command.
   */
  private boolean threadIsAlive;

  public static byte getInitStatus(){return initStatus;}
  public static String getInitMsg(){return initMsg;}
  public boolean threadIsAlive(){return threadIsAlive;}

  /**
   * initStatics runs at once on the calling thread, so NL, context and the paths are set before
   * the new thread runs Init. The caller learns the outcome through threadIsAlive() and
   * getInitStatus(). This path passes a null dllPath.
   */
  public ServletExec(String serverInfo, int wsCallbacks, String mimeTypes,
                     int pb, String prefDir, String defServletsDir)
  {
    initStatics(pb, prefDir, defServletsDir, serverInfo, null);
    this.serverInfo = serverInfo;
    this.wsCallbacks = wsCallbacks;
    this.mimeTypes = mimeTypes;
    threadIsAlive = true;
    command = INIT;
    start();
  }

  /**
   * Builds a thread that runs one request with the caller's sendHdr choice and no HTTPS flag. The
   * result is read with getResponse() and getStatusCode() after the thread ends.
   */
  public ServletExec(String header, byte[] postArgs, String remAddr,
                     String remHost, String servName, int servPort, int pb,
                     String docDir, boolean sendHdr)
  {
    commandPB = pb;
    this.header = header;
    this.postArgs = postArgs;
    this.remAddr = remAddr;
    this.remHost = remHost;
    this.servName = servName;
    this.servPort = servPort;
    this.pb = pb;
    this.docDir = docDir;
    this.sendHdr = sendHdr;
    threadIsAlive = true;
    command = PROCESS_MACOS_REQUEST;
    start();
  }

  /**
   * Builds a thread that runs one request with HTTPS, a response header and a remote user. run()
   * always passes sendHdr as true for this command.
   */
  public ServletExec(String header, byte[] postArgs, String remAddr,
                     String remHost, String servName, int servPort, int pb,
                     String docDir, boolean https, String rspHeader,
                     String remUser)
  {
    commandPB = pb;
    this.header = header;
    this.postArgs = postArgs;
    this.remAddr = remAddr;
    this.remHost = remHost;
    this.servName = servName;
    this.servPort = servPort;
    this.pb = pb;
    this.docDir = docDir;
    this.https = https;
    this.rspHeader = rspHeader;
    this.remUser = remUser;
    threadIsAlive = true;
    command = PROCESS_NSAPI_REQUEST;
    start();
  }

  /**
   * Builds a thread that runs a single SSI tag. sendHdr is forced to false, and run() passes false
   * as the HTTPS flag.
   */
  public ServletExec(String header, byte[] postArgs, String remAddr,
                     String remHost, String servName, int servPort, int pb,
                     String docDir, String ssidata)
  {
    commandPB = pb;
    this.header = header;
    this.postArgs = postArgs;
    this.remAddr = remAddr;
    this.remHost = remHost;
    this.servName = servName;
    this.servPort = servPort;
    this.pb = pb;
    this.docDir = docDir;
    this.ssidata = ssidata;
    sendHdr = false;
    threadIsAlive = true;
    command = PROCESS_SSI_TAG_REQUEST;
    start();
  }

  /**
   * Builds a thread that runs Shutdown.
   */
  public ServletExec()
  {
    threadIsAlive = true;
    command = SHUTDOWN;
    start();
  }

  /**
   * Both catches fall through to clearing threadIsAlive, so a waiting caller is never left
   * hanging. After an exception, bufferedResponse stays null and getStatusCode() reports 500
   * unless a status was already appended.
   */
  public void run()
  {
    try
    {
      switch(command)
      {
        case INIT:
          // Stores the status byte directly, because this path bypasses the public Init overloads
          // that would otherwise set initStatus.
          initStatus = Init(serverInfo, wsCallbacks, mimeTypes, null);
          break;
        case PROCESS_MACOS_REQUEST:
          setResponse(ProcessRequest(header, postArgs, remAddr, remHost,
                                     servName, servPort, pb, docDir,
                                     statusCode, sendHdr, false, null, null,
                                     null));
          break;
        case PROCESS_NSAPI_REQUEST:
          setResponse(ProcessRequest(header, postArgs, remAddr, remHost,
                                     servName, servPort, pb, docDir,
                                     statusCode, true, https, null, rspHeader,
                                     remUser));
          break;
        case PROCESS_SSI_TAG_REQUEST:
          // The false in this call fills the HTTPS parameter of ProcessSSITagRequest, so SSI tag
          // requests never report HTTPS.
          setResponse(ProcessSSITagRequest(header, postArgs, remAddr, remHost,
                                           servName, servPort, pb, docDir,
                                           statusCode, false, ssidata));
          break;
        case SHUTDOWN:
          Shutdown();
          break;
        default:
          System.out.println("ServletExec:  Received bad command: " + command);
          break;
      }
    }
    catch (Exception e)
    {
      System.out.println("ServletExec: run() exception: " + e);
      e.printStackTrace();
    }
    catch (Error e)
    {
      System.out.println("ServletExec: run() error: " + e);
      e.printStackTrace();
    }
    threadIsAlive = false;
  }

  // Returns whether the URL maps to a servlet alias of the given
  // server host.
  public static boolean isServletAlias(String urlString, String serverHost)
  {
    // A URL matches a prefix alias only at a boundary: with alias "/foo", the URLs "/foo",
    // "/foo/x", "/foo?a" and "/foo;x" match and "/foobar" does not. Suffix aliases are tested only
    // after the query and session id are cut off. Any exception or error is logged and reported as
    // no match.
    try
    {
      ServerHostInfo info;
      String alias;
      char c;
      int pos, size, endAlias, endOfURL, idpos, j;

      if (initStatus != INIT)
      {
        System.out.println("ServletExec.isServletAlias(), not initialized.");
        return false;
      }

      if (serverHost == null)
      {
        serverHost = "default";
      }
      else
      {
        pos = serverHost.lastIndexOf(':');
        if (pos != -1)
          serverHost = serverHost.substring(0, pos).toLowerCase();
        else
          serverHost = serverHost.toLowerCase();
      }

      info = (ServerHostInfo)serverHosts.get(serverHost);
      if (info == null)
      {
        // An unknown host falls back to "default". If that entry is also missing, nothing can be
        // an alias.
        info = (ServerHostInfo)serverHosts.get("default");
        if (info == null)
          return false;
      }

      size = info.prefixAliases.size();
      for (j = 0 ; j < size ; j++)
      {
        alias = (String)info.prefixAliases.elementAt(j);
        if (urlString.startsWith(alias))
        {
          endAlias = alias.length();
          // The URL equals the alias exactly. This must be checked before charAt, which would
          // otherwise read past the end.
          if (urlString.length() == endAlias)
            return true;

          c = urlString.charAt(endAlias);
          if (c == '/' ||
              c == '?' ||
              c == ';')
          {
            return true;
          }
        }
      }

      // With the IIS extension mapping on, suffix matching is left to the web server, so only
      // prefix aliases count here.
      if (useIISExtMapping)
        return false;

      // The session id marker wins whenever it is present, even if a '?' comes earlier. For
      // example, "/a.shtml;$sessionid$X?q=1" is cut to "/a.shtml".
      endOfURL = urlString.indexOf('?');
      idpos = urlString.indexOf(";$sessionid$");
      if (idpos != -1)
        endOfURL = idpos;

      if (endOfURL != -1)
        urlString = urlString.substring(0, endOfURL);

      size = info.suffixAliases.size();
      for (j = 0 ; j < size ; j++)
      {
        alias = (String)info.suffixAliases.elementAt(j);
        // The first character of each suffix alias is dropped before the endsWith test. So an
        // alias "*.shtml" matches any path ending in ".shtml".
        if(urlString.endsWith(alias.substring(1)))
          return true;
      }

      return false;
    }
    catch (Exception e)
    {
      System.out.println("ServletExec.isServletAlias() exception: " + e);
      e.printStackTrace();
    }
    catch (Error e)
    {
      System.out.println("ServletExec.isServletAlias() error: " + e);
      e.printStackTrace();
    }

    return false;
  }

  // Checks whether the user may access the resource or servlet the URL
  // maps to.
  public static boolean authIISRequest(String urlString, String serverHost,
                                       String user, String pass)
  {
    // Answers true when the URL has no user or group restriction, or when the user is listed
    // directly or through a permitted group. A URL resource entry takes priority over restrictions
    // set on the servlet the URL reaches. LITE mode allows everything. An exception during the
    // check yields false.
    try
    {
      ServerHostInfo info;
      String servletname, res, alias;
      Vector names;
      Hashtable resUsers, resGroups, groupUsers;
      int endOfURL, size, j, i;

      // For now assume the user cannot login if not init'd
      if (initStatus != INIT)
      {
        System.out.println("ServletExec.authIISRequest(), not initialized.");
        return false;
      }

      // LITE mode skips per-resource checks entirely and lets every user through.
      if (mode == LITE)
        return true;

      if (serverHost == null)
      {
        serverHost = "default";
      }
      else
      {
        // Reuses endOfURL to hold the port colon position, with the same normalisation as
        // isServletAlias.
        endOfURL = serverHost.lastIndexOf(':');
        if (endOfURL != -1)
          serverHost = serverHost.substring(0, endOfURL).toLowerCase();
        else
          serverHost = serverHost.toLowerCase();
      }

      info = (ServerHostInfo)serverHosts.get(serverHost);
      if (info == null)
        info = (ServerHostInfo)serverHosts.get("default");

      // Strip the session id or the query string
      endOfURL = urlString.indexOf(";$sessionid$");
      if (endOfURL == -1)
        endOfURL = urlString.indexOf('?');

      if (endOfURL != -1)
        urlString = urlString.substring(0, endOfURL);

      resUsers = null;
      resGroups = null;

      // Try urlResources first
      for (i = 0 ; i < info.urlResources.size() ; i++)
      {
        res = (String)info.urlResources.elementAt(i);
        // Case-insensitive prefix test. If the URL is shorter than the resource, regionMatches
        // returns false. The first matching resource in list order decides, and its users and
        // groups sit at the same index in the parallel vectors.
        if (urlString.regionMatches(true, 0, res, 0, res.length()))
        {
          resUsers = (Hashtable)info.urlResourceUsers.elementAt(i);
          resGroups = (Hashtable)info.urlResourceGroups.elementAt(i);
          break;
        }
      }

      if (resUsers == null)
      {
        servletname = null;

        // Otherwise look up the servlet name based on the path,
        // starting with /servlet
        if (urlString.startsWith("/servlet/"))
        {
          // Nine is the length of "/servlet/". For example, "/servlet/Foo/bar" gives "Foo/bar",
          // and the cut below leaves "Foo".
          servletname = urlString.substring(9);
          endOfURL = servletname.indexOf('/');
          if (endOfURL != -1)
            servletname = servletname.substring(0, endOfURL);
        }

        if (servletname == null)
        {
          size = info.prefixAliases.size();
          for (j = 0 ; j < size ; j++)
          {
            alias = (String)info.prefixAliases.elementAt(j);
            // Plain startsWith with no boundary check, so alias "/foo" also claims "/foobar" here.
            if (urlString.startsWith(alias))
            {
              names = (Vector)info.prefixServlets.elementAt(j);
              servletname = (String)names.elementAt(0);

              // For an invoker alias, the servlet name is the first path segment after the alias.
              // For example, alias "/run" and URL "/run/Calc/x" give "Calc".
              if (servletname.equals("invoker"))
              {
                servletname = urlString.substring(alias.length());
                endOfURL = servletname.indexOf('/');
                if (endOfURL != -1)
                  servletname = servletname.substring(0, endOfURL);
              }
              break;
            }
          }

          if (servletname == null)
          {
            size = info.suffixAliases.size();
            for (j = 0 ; j < size ; j++)
            {
              alias = (String)info.suffixAliases.elementAt(j);
              if (urlString.endsWith(alias.substring(1)))
              {
                // For a chain, only the first servlet's restrictions are checked.
                names = (Vector)info.suffixServlets.elementAt(j);
                servletname = (String)names.elementAt(0);
                break;
              }
            }
          }
        }

        if (servletname != null)
        {
          resUsers = (Hashtable)info.servletResourceUsers.get(servletname);
          resGroups = (Hashtable)info.servletResourceGroups.get(servletname);
        }
      }

      if (resUsers != null)
      {
        // The user is found directly. A null user makes Hashtable.get throw, and the outer catch
        // then returns false.
        if (resUsers.get(user) != null)
          return true;

        // Check the users of each allowed group
        Enumeration enumeration = resGroups.keys();
        while (enumeration.hasMoreElements())
        {
          // Groups are stored by name in info.groups. A group listed on the resource but missing
          // from that table is skipped.
          groupUsers = (Hashtable)info.groups.get(enumeration.nextElement());
          if (groupUsers != null && groupUsers.get(user) != null)
            return true;
        }

        return false;
      }

      // Neither a URL resource nor the servlet carries a user list, so access is open.
      return true;
    }
    catch (Exception e)
    {
      System.out.println("ServletExec.authIISRequest() exception: " + e);
      e.printStackTrace();
    }
    catch (Error e)
    {
      System.out.println("ServletExec.authIISRequest() error: " + e);
      e.printStackTrace();
    }

    return false;
  }

  public static void setServerInfo(String sinfo)
  {
    // Needs context, which exists only after initStatics has run.
    context.setServerInfo(sinfo);
  }

  /**
   * Must run before the private Init, because every later step reads context, prefFolder,
   * defServletsDir and the log paths set here. Directory values are normalised to end with the
   * file separator. Trace with separator "/" and servlets directory "/opt/se/Servlets/": homeDir
   * becomes "/opt/se/". With no explicit log directory, servletLogsDir becomes
   * "/opt/se/ServletLogs/" on Unix.
   */
  private static void initStatics(int pb, String prefDir,
                                  String defaultServletsDir, String serverInfo,
                                  String defaultLogDir)
  {
    NL  = System.getProperty("line.separator");
    OS  = System.getProperty("os.name");
    FS  = System.getProperty("file.separator");
    WD  = System.getProperty("user.dir");

    commandPB = pb;
    // Replaced on every call, so calling Init again discards the previous context object.
    context = new SEServletContext(serverInfo);

    NULL_STRING = "null";
    if (context.getServerType() == SEServletContext.SE)
      NULL_STRING = "WCNm";

    if (!WD.endsWith(FS))
      WD = new String(WD + FS);

    if (prefDir.endsWith(FS))
      prefFolder = prefDir;
    else
      prefFolder = new String(prefDir + FS);

    // With no servlets directory given, it defaults to a "Servlets" folder under the working
    // directory.
    if (defaultServletsDir == null)
    {
      defServletsDir = WD + "Servlets" + FS;
    }
    else if (defaultServletsDir.endsWith(FS))
      defServletsDir = defaultServletsDir;
    else
      defServletsDir = new String(defaultServletsDir + FS);

    String logDirName;

    // The log folder name depends on the OS and server type
    if ((OS.startsWith(WINDOWS) || OS.equalsIgnoreCase(MACOS)) &&
        context.getServerType() != SEServletContext.OOP)
    {
      logDirName = "Servlet Logs";
    }
    else
    {
      logDirName = "ServletLogs";
    }

    // The search starts at length - 2, so the trailing separator is skipped and the separator
    // before the last folder is found. Without any separator the whole path is used as homeDir.
    int pos = defServletsDir.lastIndexOf(FS, defServletsDir.length() - 2);
    if (pos != -1)
      homeDir = defServletsDir.substring(0, pos + 1);
    else
      homeDir = defServletsDir;

    if (defaultLogDir == null)
      logDir = homeDir;
    else
      logDir = defaultLogDir;

    // Set the directory where new log files should be created.
    servletLogsDir = logDir + logDirName + FS;

    // Runs last, after context and the paths it may depend on exist.
    Response.InitStatusMsgs();
  }

  /**
   * Initializes ServletExec without a native library path.
   *
   * @return Status Code
   */
  public static byte Init(String serverInfo, int wsCallbacks, String mimeTypes,
                          int pb, String prefDir, String defServletsDir)
  {
    // dllPath is null on this path, so server types that load a native library by path are not
    // given one.
    initStatics(pb, prefDir, defServletsDir, serverInfo, null);
    initStatus = Init(serverInfo, wsCallbacks, mimeTypes, null);
    return initStatus;
  }

  /**
   * Initializes ServletExec with an explicit log directory.
   *
   * @return Status Code
   */
  public static byte Init(String serverInfo, String mimeTypes, String prefDir,
                          String defServletsDir, String defaultLogDir)
  {
    // Passes 0 for pb and for the callback value, a null dllPath, and a caller-chosen log
    // directory that replaces homeDir as logDir.
    initStatics(0, prefDir, defServletsDir, serverInfo, defaultLogDir);
    initStatus = Init(serverInfo, 0x0, mimeTypes, null);
    return initStatus;
  }

  /**
   * Initializes ServletExec, loading the native library from dllPath
   * for the server types that need it.
   *
   * @return Status Code
   */
  public static byte Init(String serverInfo, int wsCallbacks, String mimeTypes,
                          int pb, String prefDir, String defServletsDir,
                          String dllPath)
  {
    // The only overload that forwards dllPath, which InitWindowsUnix hands to System.load for the
    // IIS and NS types.
    initStatics(pb, prefDir, defServletsDir, serverInfo, null);
    initStatus = Init(serverInfo, wsCallbacks, mimeTypes, dllPath);
    return initStatus;
  }

  /**
   * The order matters. SerialGen and Encrypt must exist before the preference readers decode the
   * serial and credentials. ReadServerPrefs fills mode and serverHosts, which LoadExternalServlets
   * walks. The "internal" host is added only after the preferences are written. Each failure class
   * maps to its own status byte. Any IOException reaching this point, from socket factory setup or
   * from log setup, is reported as SOCK_CONFIG_ERR.
   */
  private static byte Init(String serverInfo, int wsCallbacks, String mimeTypes,
                           String dllPath)
  {
    try
    {
      serialgen = new SerialGen();
      Encrypt.init();

      // The Mac-specific start-up runs only for in-process server types on Mac OS. The WAI, Apache
      // and OOP types use the Windows/Unix path on any OS.
      if (context.getServerType() == SEServletContext.NSWAI ||
          context.getServerType() == SEServletContext.APACHE ||
          context.getServerType() == SEServletContext.OOP ||
          !OS.equalsIgnoreCase(MACOS))
      {
        InitWindowsUnix(dllPath);
      }
      else
      {
        InitMac(wsCallbacks);
      }

      // Install our own security manager unless it is already in place
      try
      {
        // setSecurityManager throws SecurityException if the current manager forbids replacement.
        // That case is accepted only when the manager already in place is an SESecurityManager, as
        // it is on a repeated Init.
        System.setSecurityManager(new SESecurityManager());
      }
      catch(SecurityException ex)
      {
        if (!(System.getSecurityManager() instanceof SESecurityManager))
          throw ex;
      }

      // Make sure the preferences folder exists and is writable.
      File f = new File(prefFolder);
      // mkdirs returns false when the folder already exists, so the exists() check below decides
      // success instead.
      f.mkdirs();
      if (!f.exists())
        throw new Exception("Failed to create \"" + prefFolder + "\"");

      // The SE server type does not need write access, but every other type does, because the
      // preference readers rewrite their files here.
      if (context.getServerType() != SEServletContext.SE)
      {
        if (!f.canWrite())
          throw new Exception("Need write access to \"" + prefFolder + "\"");
      }

      // Enforce loading Serverprefs before anything else
      ReadServerPrefs();

      // Classpath and VM settings files are handled only for in-process server types, and VM
      // settings never on Mac OS.
      if (context.getServerType() != SEServletContext.NSWAI &&
          context.getServerType() != SEServletContext.APACHE &&
          context.getServerType() != SEServletContext.OOP)
      {
        ReadClasspathPrefs();

        if (!OS.equalsIgnoreCase(MACOS))
          ReadVMSettingsPrefs();
      }

      LoadInternalServlets();
      LoadExternalServlets();
      // Runs after the hosts are loaded. A null table leaves suffix and mimetype untouched.
      StoreMimeTypes(mimeTypes);

      System.out.println("ServletExec 2.2 initialized");
      return NO_ERR;
    }
    catch (UnsatisfiedLinkError e)
    {
      System.out.println("ServletExec: Caught UnsatisfiedLinkError: "
                         + e.getMessage());

      if (OS.equalsIgnoreCase(MACOS))
      {
        System.out.println("ServletExec: Verify ServletExec.shlb is " +
                           "present and matches ServletExec plugin version.");
      }

      initMsg = e.toString();
      e.printStackTrace();
      return LOAD_LIB_ERR;
    }
    catch (IOException e)
    {
      System.out.println("ServletExec: Unable to set socket factory, " + e);
      initMsg = e.toString();
      e.printStackTrace();
      return SOCK_CONFIG_ERR;
    }
    catch (Exception e)
    {
      System.out.println("ServletExec.Init() exception: " + e);
      initMsg = e.toString();
      e.printStackTrace();
      return EXCEPTION_ERR;
    }
    catch (Error e)
    {
      System.out.println("ServletExec.Init() error: " + e);
      initMsg = e.toString();
      e.printStackTrace();
      return ERROR_ERR;
    }
  }

  /**
   * The SE type skips the native library and its callbacks. Default buffering is turned on for
   * every Mac in-process server, and log redirection runs last.
   */
  private static void InitMac(int wsCallbacks) throws IOException
  {
    if (context.getServerType() != SEServletContext.SE)
    {
      System.loadLibrary("ServletExec");
      WSNativeLib.init(wsCallbacks);
    }

    try
    {
      // The Class.forName probe throws ClassNotFoundException when the MRJ classes are absent,
      // which skips the two calls that give new files a default type and creator.
      Class.forName("com.apple.mrj.MRJFileUtils");
      MRJFileUtils.setDefaultFileType(new MRJOSType("TEXT"));
      MRJFileUtils.setDefaultFileCreator(new MRJOSType("ttxt"));
    }
    catch (ClassNotFoundException cnfex) { }

    if (!javaNetworking)
    {
      // The JDK accepts a socket factory only once per VM. A second attempt throws an IOException
      // subclass, which the private Init reports as SOCK_CONFIG_ERR.
      Socket.setSocketImplFactory(new WSAPI_SocketImplFactory());
      ServerSocket.setSocketFactory(new WSAPI_SocketImplFactory());
    }

    bufferResponse = true;
    InitServletExecLog();
  }

  private static void InitWindowsUnix(String dllPath) throws IOException
  {
    // IIS and NS load the native library from an absolute path. SE only turns on buffering and
    // returns without redirecting output. Every other type goes straight to log set-up.
    switch (context.getServerType())
    {
      case SEServletContext.IIS:
      case SEServletContext.NS:
        System.load(dllPath);
        break;
      case SEServletContext.SE:
        bufferResponse = true;
        return;
    }
    InitServletExecLog();
  }

  /**
   * Creates the log folder if needed. If it cannot be created or written, a message is printed and
   * output keeps going to the current streams. For every type except SE, the log files are rotated
   * and then System.out and System.err are redirected into ServletExec.log.
   */
  private static void InitServletExecLog() throws IOException
  {
    seLogPath = logDir;
    File logDirFile = new File(seLogPath);
    logDirFile.mkdirs();

    if (!logDirFile.exists())
    {
      System.out.println("ServletExec:  Failed to create \""
        + seLogPath + "\"");
    }
    else if (!logDirFile.canWrite())
      {
        System.out.println("ServletExec:  Need write access to \""
          + seLogPath + "\"");
      }
      else
      {
        if (context.getServerType() == SEServletContext.SE)
          return;

        String logPath = seLogPath + "ServletExec" + ".log";
        File seLog = new File(logPath);
        if (seLog.exists())
        {
          File seNewLog, seOldLog;
          int i;

          // Rotate the old logs: .8 -> .9, ..., .1 -> .2, current -> .1
          seOldLog = new File(logPath + ".9");
          if (seOldLog.exists())
            seOldLog.delete();

          // The i-- inside the first name makes each pass rename file i-1 to file i. Trace: i=9
          // renames .8 to .9, and the last pass, i=2, renames .1 to .2. After the loop seOldLog
          // names the .1 file, which is the target for the current log below.
          for(i = 9 ; i > 1 ; )
          {
            seNewLog = new File(logPath + "." + i--);
            seOldLog = new File(logPath + "." + i);
            if (seOldLog.exists())
              seOldLog.renameTo(seNewLog);
    
          }
    
          seLog.renameTo(seOldLog);
        }
    
        // Direct standard output and error to the log file.
        PrintStream logStream = new PrintStream(new SESystemOutputStream(
                                                logPath));
        System.setOut(logStream);
        System.setErr(logStream);
      }
  }

  /**
   * Runs one SSI tag through the host's configured SSIServlet. Unlike the normal request path, it
   * does not try to load the servlet unconfigured. It returns the response bytes only when
   * bufferResponse is true. Otherwise, and after any failure, it returns null, so callers cannot
   * tell the two apart from the return value.
   */
  private static byte[] ProcessSSITagRequest(String header,  byte[] postArgs,
                                    String remAddr, String remHost,
                                    String servName, int servPort, int pb,
                                    String docDir, StringBuffer statusCode,
                                    boolean https, String ssidata)
  {
    if (mode == DEMO)
    {
      demoHits++;
      if(demoHits > 100)
      {
        mode = LITE;
        System.out.println("ServletExec:  DEMO MODE HAS EXPIRED!!!");
      }
    }

    // Ensure the document directory passed in has a path separator on the end.
    if (!docDir.endsWith(FS))
      docDir = new String(docDir + FS);

    Request req = new Request(pb, header, postArgs, remAddr, remHost,
                              servName, servPort, docDir, https, null);

    String serverHost;
    // LITE mode ignores virtual hosts and always serves from "default".
    if (mode == LITE)
      serverHost = "default";
    else
      serverHost = req.getServerHost();

    ServerHostInfo info = (ServerHostInfo)serverHosts.get(serverHost);
    Response rsp;
    rsp = new Response(pb, req, false, null, info);

    try
    {
      JSOutputStream output = rsp.getOutputStream();

      if (info == null)
      {
        rsp.setStatus(404);
        // There is no space before "(server host", so the text reads "...not found.(server host =
        // x)".
        output.print(FNFMsg + "(server host = " + serverHost + ")");
      }
      else if (mode == LITE)
        {
          System.out.println(
           "ServletExec:  ServletExec Lite doesn't support this feature.");
          output.print("ServletExec Lite doesn't support this feature.");
        }
        else
        {
          try
          {
            GenericServlet servlet;

            servlet = (GenericServlet)info.context.getServlet("SSIServlet");
            if (servlet == null)
            {
              rsp.setStatus(404);
              output.print(FNFMsg + " (servlet name = SSIServlet)");
              System.out.println(
                         "ServletExec: Couldn't load servlet: SSIServlet");
            }
            else
            {
              ((SSIServlet)servlet).ssiTagHandler(req, rsp, ssidata);
            }
          }
          catch (ServletException e)
          {
            System.out.println(
               "ServletExec.ProcessSSITagRequest() ServletException: " + e);
            e.printStackTrace();
          }
        }

      // Closing finishes the response, so the status is read afterward. A null status leaves
      // statusCode empty, which getStatusCode turns into 500.
      rsp.close();
      if (rsp.getStatus() != null)
        statusCode.append(rsp.getStatus());

      if (bufferResponse)
        return output.getResponse();
    }
    catch (IOException e)
    {
      // Don't print errors caused by the client breaking the connection.

      if (!e.getMessage().endsWith("35")  &&
          !e.getMessage().endsWith("54")  &&
          !e.getMessage().endsWith("69")  &&
          !e.getMessage().endsWith("70")  &&
          !e.getMessage().endsWith("Error writing OutputStream: -1") &&
          !e.getMessage().endsWith("Error writing Response Header: -1") &&
          !e.getMessage().endsWith("Error writing Response Body: -1"))
      {
        System.out.println(
           "ServletExec.ProcessSSITagRequest() exception: " + e);
        e.printStackTrace();
      }
    }
    catch (Exception e)
    {
      System.out.println("ServletExec.ProcessSSITagRequest() exception: " + e);
      e.printStackTrace();
    }
    catch (Error e)
    {
      System.out.println("ServletExec.ProcessSSITagRequest() error: " + e);
      e.printStackTrace();
    }

    return null;
  }

  public static byte[] ProcessRequest(String header,  byte[] postArgs,
                                         Object waiRequest)
  {
    // The status code collected on this path goes into a local buffer and is dropped. Callers get
    // only the bytes, which are non-null only when bufferResponse is true.
    StringBuffer statusCode = new StringBuffer(3);

    return ProcessRequest(header, postArgs, null, null, null, -1, 0, null,
                          statusCode, true, false, waiRequest, null, null);
  }

  public static byte[] ProcessRequest(String header,  byte[] postArgs,
                                         String remAddr, String remHost,
                                         String servName, int servPort, int pb,
                                         String docDir, boolean https,
                                         String rspHeader, String remUser)
  {
    // When not buffering, the request runs on the caller's thread and writes straight through, so
    // null is returned.
    if (!bufferResponse)
    {
      StringBuffer statusCode = new StringBuffer(3);

      return ProcessRequest(header, postArgs, remAddr, remHost, servName,
                            servPort, pb, docDir, statusCode, true, https,
                            null, rspHeader, remUser);
    }

    // When buffering, the request runs on a new thread. The caller blocks in join until run() has
    // finished and stored bufferedResponse. If the wait is interrupted, null is returned.
    ServletExec se = new ServletExec(header, postArgs, remAddr, remHost,
                                     servName, servPort, pb, docDir, https,
                                     rspHeader, remUser);
    try
    {
      se.join();
      return se.bufferedResponse;
    }
    catch (InterruptedException e)
    {
    }

    return null;
  }

  /**
   * Routing tries each of these in turn and stops at the first that handles the request: unknown
   * host, LITE without a header, the /servlet/ invoker, prefix aliases, then suffix aliases. Any
   * handled response may then be piped through a filter servlet named by the response. An
   * unhandled one gets a 404. Failures are logged and, when a host and response exist, answered
   * with the host's error page or a stack trace.
   */
  private static byte[] ProcessRequest(String header,  byte[] postArgs,
                                       String remAddr, String remHost,
                                       String servName, int servPort, int pb,
                                       String docDir, StringBuffer statusCode,
                                       boolean sendHdr, boolean https,
                                       Object waiRequest, String rspHeader,
                                       String remUser)
  {
    Request req = null;
    Response rsp = null;
    ServerHostInfo info = null;

    try
    {
      if (mode == DEMO)
      {
        demoHits++;
        if(demoHits > 100)
        {
          mode = LITE;
          System.out.println("ServletExec:  DEMO MODE HAS EXPIRED!!!");

          // On IIS, expiry also turns off the native security hook before sessions are disabled.
          if (context.getServerType() == SEServletContext.IIS)
            ISAPINativeLib.disableIISSecurity();

          // Disable sessions for every host except the internal one
          Enumeration enumeration = serverHosts.keys();
          String host;
          ServerHostInfo tempInfo;

          while (enumeration.hasMoreElements())
          {
            host = (String)enumeration.nextElement();
            // Every host but "internal" loses sessions, which keeps the admin servlet's sessions
            // working after expiry. The null check guards against a null key.
            if (host == null || host.equals("internal"))
              continue;

            tempInfo = (ServerHostInfo)serverHosts.get(host);
            tempInfo.sessionContext.setSessionsEnabled(false);
          } // end while
        } // end if
      } // end if state DEMO

      if (context.getServerType() == SEServletContext.NSWAI ||
          context.getServerType() == SEServletContext.APACHE ||
          context.getServerType() == SEServletContext.OOP)
      {
        // For the WAI, Apache and OOP types, the request data comes from waiRequest, and docDir
        // and the connection fields are not used.
        req = new WAIRequest(header,  postArgs, waiRequest);
      }
      else
      {
        // Ensure the document directory passed in has a path separator
        // on the end.
        if (!docDir.endsWith(FS))
          docDir = new String(docDir + FS);

        req = new Request(pb, header, postArgs, remAddr, remHost, servName,
                          servPort, docDir, https, remUser);
      }

      String serverHost;
      if (mode == LITE)
        serverHost = "default";
      else
        serverHost = req.getServerHost();
      info = (ServerHostInfo)serverHosts.get(serverHost);
      rsp = new Response(pb, req, sendHdr, rspHeader, info);

      // The host's root document directory is set lazily by the first request that reaches it,
      // from that request's real path for "/".
      if (info != null && info.context.getRootDocDir() == null)
      {
        info.context.setRootDocDir(req.getRealPath("/"));
      }

      JSOutputStream output = rsp.getOutputStream();
      String uri = req.URI();

      boolean processed = false;

      // Unknown server host.
      if (info == null)
      {
        // Error and LITE messages are marked non-filterable, so no filter servlet replaces them.
        rsp.setAllowFilter(false);
        rsp.setStatus(404);
        output.print(FNFMsg + "(server host = " + serverHost + ")");
        processed = true;
      }

      // Both this test and the unknown-host test can fire for one request, in which case both
      // messages are written.
      if (mode == LITE && !sendHdr)
      {
        rsp.setAllowFilter(false);
        System.out.println(
         "ServletExec:  ServletExec Lite doesn't support this feature.");
        output.print("ServletExec Lite doesn't support this feature.");
        processed = true;
      }

      if (!processed && uri.startsWith("/servlet/"))
      {
        // Eight is the length of "/servlet", so the servlet name and path info are read from what
        // follows it.
        req.setAliasLength(8);

        String name = req.getServletName();
        if (name != null)
        {
          if (name.equals("admin") && adminEnabled)
          {
            rsp.setAllowFilter(false);
            // The admin servlet is served from the "internal" host, whatever host the request
            // arrived on.
            processServletRequest("admin", req, rsp, output,
                           (ServerHostInfo)serverHosts.get("internal"));
            processed = true;
          }
          else
          {
            // Marks the request as invoked by name, so the path is split as /servlet/name/extra.
            req.setInvoker(true);
            processServletRequest(name, req, rsp, output, info);
          }
        }
        else
        {
          rsp.setStatus(404);
          // ReturnErrorPage returning false means the host has no error page to send, so the plain
          // message is written instead.
          if (!info.ReturnErrorPage(null, req, rsp))
            output.print(FNFMsg + "(servlet name = " + name + ")");
        }
        processed = true;
      }

      int size;
      Vector names;
      String name;
      int j;

      if (!processed)
      {
        // Uses plain startsWith in list order, so alias "/foo" also takes "/foobar" and the first
        // listed match wins.
        size = info.prefixAliases.size();
        for(j = 0 ; j < size ; j++)
        {
          String alias = (String)info.prefixAliases.elementAt(j);
          if(uri.startsWith(alias))
          {
            req.setAliasLength(alias.length());

            names = (Vector)info.prefixServlets.elementAt(j);
            // A single "invoker" entry treats the segment after the alias as a servlet name. For
            // example, alias "/run" and URI "/run/Calc" run "Calc".
            if (names.size() == 1 && names.elementAt(0).equals("invoker"))
            {
              name = req.getServletName();
              if (name != null)
              {
                req.setInvoker(true);
                processServletRequest(name, req, rsp, output, info);
              }
              else
              {
                rsp.setStatus(404);
                if (!info.ReturnErrorPage(null, req, rsp))
                  output.print(FNFMsg + "(servlet name = " + name + ")");
              }
            }
            else if (names.size() == 1 &&
                     names.elementAt(0).equals("AdminServlet"))
            {
              rsp.setAllowFilter(false);
              processServletRequest("admin", req, rsp, output,
                                    (ServerHostInfo)serverHosts.get("internal"));
            }
            else
            {
              // Any other list of names, including a single name, is treated as a chain and run in
              // order.
              processServletAlias(names, req, rsp, output, info);
            }
            processed = true;
            break;
          }
        }
      }

      if (!processed)
      {
        size = info.suffixAliases.size();
        for(j = 0 ; j < size ; j++)
        {
          String alias = (String)info.suffixAliases.elementAt(j);
          // The alias's first character is dropped, as in isServletAlias. Unlike there, the URI is
          // tested as returned by req.URI().
          if(uri.endsWith(alias.substring(1)))
          {
            processServletAlias((Vector)info.suffixServlets.elementAt(j),
                                req, rsp, output, info);
            processed = true;
            break;
          }
        }
      }

      if (processed)
      {
        // Flushes before asking for the filter, so any content written so far is in the response.
        rsp.flush();
        // A non-null name means the handled response asked to be passed through that filter
        // servlet.
        name = rsp.getFilter();
        if (name != null)
        {
          if (mode == LITE)
          {
            // Closing ends the first servlet's output, the pipe becomes the request's input, and
            // reset clears the response for the next writer. The same three steps link chained
            // servlets in processServletAlias.
            rsp.close();
            req.setInputStream(rsp.getPipedInput());
            rsp.reset();

            output.print(LiteFilterMsg);
            System.out.println(
             "ServletExec:  ServletExec Lite doesn't support filters.");
          }
          else
          {
            rsp.close();
            req.setInputStream(rsp.getPipedInput());
            rsp.reset();

            // Turned off before the filter runs, so the filter's own output is not filtered again.
            rsp.setAllowFilter(false);
            processServletRequest(name, req, rsp, output, info);
          }
        }
      }
      else
      {
        rsp.setStatus(404);
        if (!info.ReturnErrorPage(null, req, rsp))
          output.print(FNFMsg + "(uri = " + uri + ")");
      }

      // Closing here ends the final output, whether it was the normal, filtered or 404 path.
      rsp.close();

      if (rsp.getStatus() != null)
        statusCode.append(rsp.getStatus());

      if (bufferResponse)
        return output.getResponse();
    }
    catch (IOException e)
    {
      // Don't print errors caused by the client breaking the connection.

      if (!e.getMessage().endsWith("35")  &&
          !e.getMessage().endsWith("54")  &&
          !e.getMessage().endsWith("69")  &&
          !e.getMessage().endsWith("70")  &&
          !e.getMessage().endsWith("Error writing OutputStream: -1") &&
          !e.getMessage().endsWith("Error writing Response Header: -1") &&
          !e.getMessage().endsWith("Error writing Response Body: -1"))
      {
        System.out.println(
           "ServletExec.ProcessRequest() exception: " + e);
        e.printStackTrace();
        // A client disconnect that was recognised above gets no error page or stack trace, since
        // nothing can reach the client.
        if (info != null && rsp != null && !info.ReturnErrorPage(null, req, rsp))
          rsp.sendStackTrace(e);
      }
    }
    catch (ClassCastException e)
    {
      // The hint is printed for every ClassCastException, then the same error response is sent as
      // for other exceptions.
      System.out.println("A ClassCastException normally occurs when a class " +
                         "shared by servlets");
      System.out.println("is placed in the Servlets directory.  " +
                         "If this is the case then try");
      System.out.println("placing the class in the classpath " +
                         "and restarting ServletExec.");
      System.out.println("ServletExec.ProcessRequest() exception: " + e);
      e.printStackTrace();
      if (info != null && rsp != null && !info.ReturnErrorPage(null, req, rsp))
        rsp.sendStackTrace(e);
    }
    catch (Exception e)
    {
      System.out.println("ServletExec.ProcessRequest() exception: " + e);
      e.printStackTrace();
      if (info != null && rsp != null && !info.ReturnErrorPage(null, req, rsp))
        rsp.sendStackTrace(e);
    }
    catch (Error e)
    {
      System.out.println("ServletExec.ProcessRequest() error: " + e);
      e.printStackTrace();
      if (info != null && rsp != null && !info.ReturnErrorPage(null, req, rsp))
        rsp.sendStackTrace(e);
    }

    // In buffered mode the error page built above is the response.
    if (bufferResponse && rsp != null)
    {
      try
      {
        // Closing may fail if the connection is already gone. The failure is ignored, so any bytes
        // collected, including an error page, are still returned.
        rsp.close();
      }
      catch (IOException e)
      {
      }
      return rsp.getOutputStream().getResponse();
    }

    return null;
  }

  /**
   * LITE mode writes the alias notice and runs nothing. Otherwise each servlet after the first
   * reads the previous one's output as its request input. Trace with the chain [A, B, C]: A runs
   * in-chain, B reads A's output and runs in-chain, and C reads B's output and runs as the last
   * link.
   */
  private static void processServletAlias(Vector servlets, Request req,
                                   Response rsp, JSOutputStream output,
                                   ServerHostInfo info)
                                   throws IOException, ServletException
  {
    if (mode == LITE)
    {
      System.out.println(
                "ServletExec:  ServletExec Lite doesn't support aliases.");
      output.print(LiteAliasMsg);
      return;
    }

    int i;

    for(i = 0 ; i < servlets.size() ; i++)
    {
      if (i != 0)
      {
        rsp.close();
        req.setInputStream(rsp.getPipedInput());
        rsp.reset();
      }

      // Every link except the last is marked in-chain.
      if (i != servlets.size() - 1)
        rsp.setInChain(true);
      else
        rsp.setInChain(false);

      processServletRequest((String)servlets.elementAt(i), req, rsp, output,
                            info);
    }
  }

  private static void processServletRequest(String slName, Request req,
                                     Response rsp, JSOutputStream output,
                                     ServerHostInfo info)
                                     throws IOException, ServletException
  {
    GenericServlet servlet;
    // A configured servlet is preferred. If the host has none under that name,
    // loadUnconfiguredServlet is tried, and if both yield null the client gets a 404.
    servlet = (GenericServlet)info.context.getServlet(slName);
    if (servlet == null)
      servlet = info.context.loadUnconfiguredServlet(slName);

    if (servlet == null)
    {
      rsp.setStatus(404);
      if (!info.ReturnErrorPage(null, req, rsp))
        output.print(FNFMsg + " (servlet name = " + slName + ")");
      System.out.println("ServletExec: Couldn't load servlet: " + slName);
    }
    else
    {
      // Internal servlets are never serialized
      if (info.serverHost.equalsIgnoreCase("internal"))
        servlet.service(req, rsp);
      else
      {
        // SingleThreadModel servlets handle one request at a time
        if (servlet instanceof SingleThreadModel)
        {
          // Locking on the instance makes concurrent requests to the same SingleThreadModel
          // servlet wait for one another.
          synchronized (servlet)
          {
            servlet.service(req, rsp);
          }
        }
        else
          servlet.service(req, rsp);
      }
    }
  }

  /**
   * A port can be registered only once. A second registration throws IOException and leaves the
   * first mapping in place.
   */
  public static void RegisterPort(int localport, WSAPI_SocketImpl socket)
    throws IOException
  {
    if (listeners.get(new Integer(localport)) != null)
    {
      throw new IOException("ServletExec: duplicate port registration " +
                            localport);
    }

    listeners.put(new Integer(localport), socket);
    System.out.println("ServletExec: registered port " + localport);
  }

  public static void UnregisterPort(int localport)
  {
    // Removing a port that was never registered does nothing except print the message.
    listeners.remove(new Integer(localport));
    System.out.println("ServletExec: unregistered port " + localport);
  }

  public static WSAPI_StreamStatus ListenComplete(int listener, int stream,
                                                  int port, int remoteAddr,
                                                  int status, int pb)
  {
    try
    {
      // A zero status returns null at once, before the port lookup and before commandPB is
      // changed.
      if (status == 0)
        return null;

      commandPB = pb;

      WSAPI_SocketImpl serverSocket;
      serverSocket = (WSAPI_SocketImpl) listeners.get(new Integer(port));
      if (serverSocket == null)
      {
        System.out.println("ServletExec: received WSAPI connection for " +
                           "unregistered port " + port);
        return null;
      }

      // The listener registered for the port builds the stream status. A connection on an
      // unregistered port is logged and yields null.
      return serverSocket.listenComplete(pb, stream, port, remoteAddr, status);
    }
    catch (Exception e)
    {
      System.out.println("ServletExec.ListenComplete() exception: " + e);
      e.printStackTrace();
    }
    catch (Error e)
    {
      System.out.println("ServletExec.ListenComplete() error: " + e);
      e.printStackTrace();
    }

    return null;
  }

  public static void Shutdown()
  {
    System.out.println("ServletExec 2.2 shutting down...");

    Enumeration servers = serverHosts.keys();
    String host;
    ServerHostInfo info;

    // Walks every host, including "internal", and calls each host's Shutdown before the shutdown
    // flag is raised.
    while (servers != null && servers.hasMoreElements())
    {
      host = (String)servers.nextElement();
      info = (ServerHostInfo)serverHosts.get(host);
      info.Shutdown();
    }

    System.out.println("ServletExec 2.2 shut down complete");
    shutdown = true;
  }

  public static boolean ReadProperties(Properties prop, String filename)
  {
    try
    {
      File f = new File(filename);
      // Returns true only when the file exists, is readable and loads. A missing file returns
      // false without a message, and that is how ReadServerPrefs falls back from one file to the
      // next.
      if (f.exists())
      {
        if (f.canRead())
        {
          FileInputStream in = new FileInputStream(f);
          prop.load(in);
          in.close();

          return true;
        }
        else
          System.out.println("ServletExec: Couldn't read propertes file: " +
                             filename);
      }
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ServletExec: ReadProperties received " +
                         "FileNotFoundException: " + e);
      e.printStackTrace();
    }
    catch (IOException e)
    {
      System.out.println("ServletExec: ReadProperties received IOException: "
                         + e);
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Returns the whole file as text in the platform default encoding, "" for an empty file, and
   * null when the file is missing, unreadable or fails to read.
   */
  public static String ReadFile(String filename)
  {
    try
    {
      File f = new File(filename);
      if (f.exists())
      {
        if (f.canRead())
        {
          int len, num;
          String data;

          if ((len = (int) f.length()) > 0)
          {
            InputStream in = new FileInputStream(f);
            byte[] file = new byte[len];
            // Loops because read can return fewer bytes than asked. Trace with a 10-byte file: if
            // the first read gives 6, len drops to 4 and the next read fills from offset 6.
            for (num = 0 ; len > 0 ; len -= num)
            {
              num = in.read(file, file.length - len, len);
              if (num == -1)
                break;
            }
            in.close();

            data = new String(file);
          }
          else
            data = new String("");

          return data;
        }
        else
          System.out.println("ServletExec: Couldn't read file: " + filename);
      }
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ServletExec: ReadFile received FileNotFoundException"
                         + ": " + e);
      e.printStackTrace();
    }
    catch (IOException e)
    {
      System.out.println("ServletExec: ReadFile received IOException: " + e);
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Doubles each backslash so that Properties.load, which treats backslash as an escape, reads the
   * path back unchanged. For example, C:\SE\Servlets is written as C:\\SE\\Servlets. A string
   * without backslashes is returned as is.
   */
  public static String escapeSlash(String s)
  {
    if (s.indexOf('\\') == -1)
      return s;

    StringBuffer esc = new StringBuffer(s.length());

    for (int i = 0 ; i < s.length() ; i++)
    {
      char c = s.charAt(i);
      if (c == '\\')
        esc.append("\\\\");
      else
        esc.append(c);
    }

    return esc.toString();
  }

  /**
   * Returns null for null input. Otherwise it returns four ints per address, with -1 as a
   * wildcard. Trace for "192.168.1.*, 10.*": the comma and space split it into two tokens, giving
   * 8 slots [192,168,1,-1,10,-1,-1,-1]. An address with fewer than four parts is padded with -1,
   * and parts beyond the fourth are ignored.
   */
  public static int[] DecodeAllow(String allowStr)
  {
    if (allowStr == null)
      return null;

    StringTokenizer st = new StringTokenizer(allowStr, ", ");
    // The array is sized before parsing, at four slots per address token.
    int[] allow = new int[st.countTokens() * 4];
    int index = 0;

    while (st.hasMoreTokens())
    {
      String ip = st.nextToken();
      int j;

      StringTokenizer nums = new StringTokenizer(ip, ".");
      for (j = 0 ; j < 4 ; j++)
      {
        if (nums.hasMoreTokens())
        {
          String num = nums.nextToken();
          if (num.equals("*"))
          {
            allow[index + j] = -1;
          }
          else
          {
            // Parts that aren't numbers become wildcards
            try
            {
              allow[index + j] = Integer.parseInt(num);
            }
            catch (Exception ex)
            {
              allow[index + j] = -1;
            }
          }
        }
        else
        {
          allow[index + j] = -1;
        }
      }

      index += 4;
    }

    return allow;
  }

  /**
   * Writes the array back as text: '.' between the parts of one address and ',' between addresses.
   * [192,168,1,-1,10,-1,-1,-1] becomes "192.168.1.*,10.*.*.*". null gives "".
   */
  public static String EncodeAllow(int[] allow)
  {
    StringBuffer allowStr = new StringBuffer(64);

    if (allow != null)
    {
      int i;

      for (i = 0 ; i < allow.length ; i++)
      {
        if (allow[i] == -1)
          allowStr.append("*");
        else
          allowStr.append(allow[i]);

        if (i + 1 < allow.length)
        {
          if ((i + 1) % 4 == 0)
            allowStr.append(",");
          else
            allowStr.append(".");
        }
      }
    }

    return allowStr.toString();
  }

  /**
   * Loads servers.properties content into the global settings and serverHosts. It returns true
   * when some host had an empty servlets folder and was given defServletsDir, so the caller
   * rewrites the file. Only the serial is decoded with decodeSerial. The credentials use the plain
   * decode.
   */
  private static boolean UpdateServerPrefs(Properties prop)
  {
    boolean writeServerPrefs = false;    // Set if a servlets folder was missing

    // Must come before the mode decision, which depends on the decoded serial.
    serial = Encrypt.decodeSerial((String)prop.get("servletexec.serial"));

    // The debugger always runs fully featured
    if (context.getServerType() == SEServletContext.SE)
    {
      mode = REGISTERED;
    }
    else
    {
      StringBuffer b1 = new StringBuffer("");
      StringBuffer b2 = new StringBuffer("");
      StringBuffer b3 = new StringBuffer("");
      StringBuffer plat = new StringBuffer("");

      // REGISTERED requires a 32-character serial that decodes and names the UNIX platform.
      // Anything else, including a decoded serial for another platform, leaves DEMO.
      if (serial.length() == 32 && serialgen.decode(serial, b1, b2, b3, plat))
      {
        if (plat.toString().equalsIgnoreCase("UNIX"))
          mode = REGISTERED;
        else
          mode = DEMO;
      }
      else
        mode = DEMO;
    }

    username = Encrypt.decode((String)prop.get("servletexec.username"));
    password = Encrypt.decode((String)prop.get("servletexec.password"));

    // Outside REGISTERED mode, the stored admin credentials and allow list are ignored: both
    // credentials are emptied and every address is allowed.
    if (mode != REGISTERED)
    {
      username = "";
      password = "";

      allow = new int[4];
      allow[0] = -1;
      allow[1] = -1;
      allow[2] = -1;
      allow[3] = -1;
    }
    else
    {
      if (username == null || username.equals("null"))
        username = "";
      if (password == null || password.equals("null"))
        password = "";

      String allowStr = (String)prop.get("servletexec.allow");
      if (allowStr == null)
      {
        allow = new int[4];
        allow[0] = -1;
        allow[1] = -1;
        allow[2] = -1;
        allow[3] = -1;
      }
      else
        allow = DecodeAllow(allowStr);
    }

    String host, name;
    String servletsFolder, rootFolder;
    String user, pass, errPage, key;
    String allowStr;

    Enumeration enumeration = prop.keys();
    while (enumeration.hasMoreElements())
    {
      key = (String)enumeration.nextElement();
      if (key.startsWith("servletexec.") && key.endsWith(".servlets"))
      {
        // Retrieve name of server host
        name = key.substring("servletexec".length() + 1, key.length() - 9);
        // The original-case name is kept to build the sibling keys below, while the map key is
        // lower-cased to match the lookups in the request paths.
        host = name.toLowerCase();
        // Get servlets directory
        servletsFolder = (String)prop.get(key);
        // An empty servlets folder is replaced with the default and flagged, so the corrected
        // value is written back.
        if (servletsFolder == null || servletsFolder.length() == 0)
        {
          writeServerPrefs = true;
          servletsFolder = defServletsDir;
        }

        rootFolder = (String)prop.get("servletexec." + name + ".root");

        // Get encoded username/password
        user = Encrypt.decode((String)prop.get("servletexec." + name + ".username"));
        pass = Encrypt.decode((String)prop.get("servletexec." + name + ".password"));

        // Per-host credentials are compared with NULL_STRING, the marker WriteServerPrefs writes
        // for empty values.
        if (user.equals(NULL_STRING))
          user = "";
        if (pass.equals(NULL_STRING))
          pass = "";

        // A host without an allow entry allows every address.
        allowStr = (String)prop.get("servletexec." + name + ".allow");
        if (allowStr == null)
          allowStr = "*.*.*.*";
        // An empty error page is treated as none
        errPage = (String)prop.get("servletexec." + name + ".errorpage");
        // WriteServerPrefs writes an empty errorpage value for hosts without one, and that value
        // reads back here as null.
        if (errPage == null || errPage.length() == 0)
        {
          errPage = null;
        }

        ServerHostInfo info = new ServerHostInfo(rootFolder, servletsFolder, host, user, pass, 
                                                 DecodeAllow(allowStr), errPage);
        serverHosts.put(host, info);
      }
    }

    // See if the admin app is enabled or disabled
    String admin = (String)prop.get("servletexec.admin");
    // Only an explicit "disabled" turns the admin off, and this method never turns it back on.
    if (admin != null && admin.equalsIgnoreCase("disabled"))
      adminEnabled = false;

    String useiis = (String)prop.get("servletexec.useiisextmapping");
    if (useiis != null && useiis.equalsIgnoreCase("true"))
      useIISExtMapping = true;

    return writeServerPrefs;
  }

  /**
   * Reads a plain-text preferences file. Unlike servers.properties, the serial and credentials are
   * used without decoding, and no per-host keys are read. Only a "default" host is created, rooted
   * at the file separator and using defServletsDir.
   */
  private static void UpdateOemPrefs(Properties prop)
  {
    serial = (String)prop.get("servletexec.serial");
    if (serial == null)
      serial = "null";

    // The debugger always runs fully featured
    if (context.getServerType() == SEServletContext.SE)
    {
      mode = REGISTERED;
    }
    else
    {
      StringBuffer b1 = new StringBuffer("");
      StringBuffer b2 = new StringBuffer("");
      StringBuffer b3 = new StringBuffer("");
      StringBuffer plat = new StringBuffer("");

      if (serial.length() == 32 && serialgen.decode(serial, b1, b2, b3, plat))
      {
        if (plat.toString().equalsIgnoreCase("UNIX"))
          mode = REGISTERED;
        else
          mode = DEMO;
      }
      else
        mode = DEMO;
    }

    username = (String)prop.get("servletexec.username");
    password = (String)prop.get("servletexec.password");

    if (mode != REGISTERED)
    {
      username = "";
      password = "";

      allow = new int[4];
      allow[0] = -1;
      allow[1] = -1;
      allow[2] = -1;
      allow[3] = -1;
    }
    else
    {
      if (username == null || username.equals("null"))
        username = "";
      if (password == null || password.equals("null"))
        password = "";

      String allowStr = (String)prop.get("servletexec.allow");
      if (allowStr == null)
      {
        allow = new int[4];
        allow[0] = -1;
        allow[1] = -1;
        allow[2] = -1;
        allow[3] = -1;
      }
      else
        allow = DecodeAllow(allowStr);
    }

    // Always need a default key
    int[] temp = new int[]{-1, -1, -1, -1};
    // A "default" entry is created unconditionally, so the fallback lookups in the request paths
    // have a host.
    ServerHostInfo info = new ServerHostInfo(FS, defServletsDir, "default",
                                             "", "", temp, null);
    serverHosts.put("default", info);

    // See if the admin app is enabled or disabled
    String admin = (String)prop.get("servletexec.admin");
    if (admin != null && admin.equalsIgnoreCase("disabled"))
      adminEnabled = false;
  }

  /**
   * Tries the preference sources in a fixed order: servers.properties, then oem.properties, then
   * the line-based Servers.pref, and finally built-in defaults. The last three end with
   * servers.properties written, and the two older files are deleted once read. Failures are logged
   * and rethrown with a wrapped message, so the private Init reports them.
   */
  private static void ReadServerPrefs() throws Exception, Error
  {
    try
    {
      // Read servers.properties, falling back to oem.properties and then
      // to the older Servers.pref format.
      String proppath = prefFolder + "servers.properties";
      Properties servers = new Properties();

      // Try servers.properties first
      if (ReadProperties(servers, proppath))
      {
        // An existing servers.properties is rewritten only when a default had to be filled in.
        if (UpdateServerPrefs(servers))
          WriteServerPrefs();

        return;
      }

      // Then try oem.properties
      proppath = prefFolder + "oem.properties";

      if (ReadProperties(servers, proppath))
      {
        // The OEM file is converted at once: its values are written to servers.properties in
        // encoded form, then the OEM file is deleted.
        UpdateOemPrefs(servers);
        WriteServerPrefs();

        File f = new File(proppath);
        f.delete();

        return;
      }

      String filepath = prefFolder + "Servers.pref";
      String pref = ReadFile(filepath);

      if (pref != null)
      {
        // Splitting on '=', CR and LF turns "key=value" lines into alternating tokens. Empty
        // fields vanish, because the tokenizer collapses adjacent delimiters.
        StringTokenizer st = new StringTokenizer(pref, "=\r\n");
        String host, version;
        String servletsFolder, rootFolder;
        String user, pass;

        // Whenever the tokens run out mid-record, the method returns at once. That skips the
        // rewrite and the deletion of Servers.pref below.
        version = st.nextToken();
        if (!st.hasMoreTokens())
          return;

        // The optional header is read in this order: "version", its value, "serial", the encoded
        // serial, the username, then the password.
        if (version.equalsIgnoreCase("version"))
        {
          version = st.nextToken();
          if (!st.hasMoreTokens())
            return;

          serial = st.nextToken();
          if (!st.hasMoreTokens() || !serial.equalsIgnoreCase("serial"))
            return;

          // The serial is decoded the same way as in servers.properties before the mode test
          // below.
          serial = Encrypt.decodeSerial(st.nextToken());
          if (!st.hasMoreTokens())
            return;

          // The debugger always runs fully featured
          if (context.getServerType() == SEServletContext.SE)
          {
            mode = REGISTERED;
          }
          else
          {
            StringBuffer b1 = new StringBuffer("");
            StringBuffer b2 = new StringBuffer("");
            StringBuffer b3 = new StringBuffer("");
            StringBuffer plat = new StringBuffer("");

            if (serial.length() == 32 && serialgen.decode(serial, b1, b2, b3, plat))
            {
              if (plat.toString().equalsIgnoreCase("UNIX"))
                mode = REGISTERED;
              else
                mode = DEMO;
            }
            else
              mode = DEMO;
          }

          username = Encrypt.decode(st.nextToken());
          if (!st.hasMoreTokens())
            return;

          password = Encrypt.decode(st.nextToken());
          // Outside REGISTERED mode, credentials read from the old file are discarded.
          if (mode != REGISTERED)
          {
            username = "";
            password = "";
          }
          else
          {
            if (username.equals(NULL_STRING))
              username = "";
            if (password.equals(NULL_STRING))
              password = "";
          }

          // The old format has no global allow entry, so every address is allowed.
          allow = new int[4];
          allow[0] = -1;
          allow[1] = -1;
          allow[2] = -1;
          allow[3] = -1;
        }

        // Each remaining record is host, servlets folder, an optional root folder, username and
        // password, with every host allowing every address.
        while(st.hasMoreTokens())
        {
          host = (st.nextToken()).toLowerCase();
          if(!st.hasMoreTokens()) return;
          servletsFolder = st.nextToken();
          if(!st.hasMoreTokens()) return;

          // A root folder field is present only for in-process server types on Mac OS, matching
          // the key WriteServerPrefs writes.
          if (context.getServerType() != SEServletContext.NSWAI &&
              context.getServerType() != SEServletContext.APACHE &&
              context.getServerType() != SEServletContext.OOP &&
              OS.equalsIgnoreCase(MACOS))
          {
            rootFolder = st.nextToken();
            if(!st.hasMoreTokens()) return;
          }
          else
            rootFolder = null;
          user = Encrypt.decode(st.nextToken());
          if(!st.hasMoreTokens()) return;
          pass = Encrypt.decode(st.nextToken());

          if (user.equals(NULL_STRING))
            user = "";
          if (pass.equals(NULL_STRING))
            pass = "";

          int[] temp = new int[]{-1, -1, -1, -1};
          ServerHostInfo info = new ServerHostInfo(
            rootFolder, servletsFolder, host, user, pass, temp, null);
          serverHosts.put(host, info);
        }

        // The old file is replaced by servers.properties, written below
        File f = new File(filepath);
        f.delete();
      }
      else
      {
        // With no preference file at all, the admin has no credentials, every address is allowed
        // and only a "default" host exists.
        username = "";
        password = "";

        allow = new int[4];
        allow[0] = -1;
        allow[1] = -1;
        allow[2] = -1;
        allow[3] = -1;

        // The SE type always runs REGISTERED with a fixed descriptive serial. Other types start in
        // DEMO.
        if (context.getServerType() == SEServletContext.SE)
        {
          serial = "-- ServletExec Debugger --";
          mode = REGISTERED;
        }
        else
        {
          serial = "null";
          mode = DEMO;
        }

        // Always need a default key
        int[] temp = new int[]{-1, -1, -1, -1};
        ServerHostInfo info = new ServerHostInfo(FS, defServletsDir, "default", "", "", temp, null);
        serverHosts.put("default", info);
      }

      // Reached for the old-format and no-file cases, so servers.properties exists afterward.
      WriteServerPrefs();
    }
    catch (Exception e)
    {
      System.out.println("ServletExec:  ReadServerPrefs exception: " + e);
      e.printStackTrace();
      throw new Exception("ReadServerPrefs exception: " + e);
    }
    catch (Error err)
    {
      System.out.println("ServletExec:  ReadServerPrefs error: " + err);
      err.printStackTrace();
      throw new Error("ReadServerPrefs error: " + err);
    }
  }

  /**
   * Writes the global keys, then one block per host except "internal", in Hashtable enumeration
   * order, which is not fixed. An existing read-only file is left untouched.
   */
  public static void WriteServerPrefs()
  {
    try
    {
      String proppath = prefFolder + "servers.properties";

      // Don't touch an existing read-only file
      File f = new File(proppath);
      if (f.exists() && !f.canWrite())
      {
        System.out.println("ServletExec: Couldn't write to existing file: " +
                           proppath);
        return;
      }

      FileOutputStream outStream = new FileOutputStream(f);
      PrintStream out = new PrintStream(outStream);

      out.print(serversHdr);

      // The serial is written in its encoded form, the inverse of the decodeSerial that
      // UpdateServerPrefs applies on reading.
      out.print("servletexec.serial=" + Encrypt.encodeSerial(serial) + "\n");
      // An empty global username or password is written as the encoded text "null", which
      // UpdateServerPrefs turns back into "".
      if (username.length() == 0)
        out.print("servletexec.username=" + Encrypt.encode("null") + "\n");
      else
        out.print("servletexec.username=" + Encrypt.encode(username) + "\n");

      if (password.length() == 0)
        out.print("servletexec.password=" + Encrypt.encode("null") + "\n");
      else
        out.print("servletexec.password=" + Encrypt.encode(password) + "\n");

      out.print("servletexec.allow=" + EncodeAllow(allow) + "\n");

      if (adminEnabled)
        out.print("servletexec.admin=enabled\n");
      else
        out.print("servletexec.admin=disabled\n");

      if (useIISExtMapping)
        out.print("servletexec.useiisextmapping=true\n");
      else
        out.print("servletexec.useiisextmapping=false\n");

      out.print("\n");

      String serverHost, user, pass;
      ServerHostInfo info;

      Enumeration enumeration = serverHosts.keys();
      while (enumeration.hasMoreElements())
      {
        serverHost = (String)enumeration.nextElement();

        // Don't write out the internal key
        if (serverHost.equalsIgnoreCase("internal"))
          continue;

        info = (ServerHostInfo)serverHosts.get(serverHost);
        user = info.username;
        pass = info.password;
        // Empty per-host credentials are written as NULL_STRING. UpdateServerPrefs compares
        // decoded per-host values against that marker.
        if (user.length() == 0)
          user = NULL_STRING;
        if (pass.length() == 0)
          pass = NULL_STRING;

        // Backslashes are doubled so Windows paths survive Properties.load.
        out.print("servletexec." + serverHost + ".servlets=" +
                  escapeSlash(info.getServletsFolder()) + "\n");

        // The root key is written only where ReadServerPrefs and UpdateServerPrefs expect one.
        if (context.getServerType() != SEServletContext.NSWAI &&
            context.getServerType() != SEServletContext.APACHE &&
            context.getServerType() != SEServletContext.OOP &&
            OS.equalsIgnoreCase(MACOS))
        {
          out.print("servletexec." + serverHost + ".root=" +
                    escapeSlash(info.getRootFolder()) + "\n");
        }

        out.print("servletexec." + serverHost + ".username=" +
            Encrypt.encode(user) + "\n");
        out.print("servletexec." + serverHost + ".password=" +
            Encrypt.encode(pass) + "\n");
        out.print("servletexec." + serverHost + ".allow=" +
            EncodeAllow(info.allow) + "\n");

        // A host without an error page gets an empty value, which reads back as no error page.
        if (info.errorPage != null)
          out.print("servletexec." + serverHost + ".errorpage=" +
              info.errorPage + "\n");
        else
          out.print("servletexec." + serverHost + ".errorpage=" +
              "\n");
      }

      out.close();
      outStream.close();

      // On Mac OS, gives the written file a creator code. Elsewhere the call does nothing.
      setToWebSTARCreator(f);
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ServletExec: WriteServerPrefs Received " +
                         "FileNotFoundException: " + e);
      e.printStackTrace();
    }
    catch (IOException e)
    {
      System.out.println("ServletExec: WriteServerPrefs Received " +
                         "IOException: " + e);
      e.printStackTrace();
    }
  }

  private static void ReadClasspathPrefs()
  {
    try
    {
      String filepath = prefFolder + "Classpath.pref";
      String pref = ReadFile(filepath);

      if (pref != null)
      {
        // One entry per line, with both CR and LF accepted as line ends. Lines holding a single
        // space are skipped.
        StringTokenizer st = new StringTokenizer(pref, "\r\n");

        while (st.hasMoreTokens())
        {
          String path = st.nextToken();
          // Only a token that is exactly one space is skipped. Other whitespace-only lines are
          // added to the classpath.
          if(path.equals(" ")) continue;
          classpath.addElement(path);
        }

        // A file without newline characters is in an older format;
        // rewrite it in the current one.
        if (pref.indexOf("\n") == -1 && pref.length() > 1)
          WriteClasspathPrefs();

        // The rewrite above happens when the text has no LF, for example a file with CR-only line
        // ends, and is longer than one character, so such a file is saved again with LF line ends.
        return;
      }

      try
      {
        // A missing Classpath.pref is created with a single classes-folder entry under homeDir,
        // and the same entry is added to the classpath.
        File f = new File(filepath);
        FileOutputStream outStream = new FileOutputStream(f);
        PrintStream out = new PrintStream(outStream);

        if (!OS.equalsIgnoreCase(MACOS))
        {
          out.print(homeDir + "classes\n");
          classpath.addElement(homeDir + "classes");
        }
        else
        {
          // On MacOS drop the leading slash and use ':' as the separator
          String temp = homeDir.substring(1);
          // Trace for Mac OS with homeDir "/Volumes/HD/se/": dropping the first character gives
          // "Volumes/HD/se/", and the replacement gives "Volumes:HD:se:", so the entry is
          // "Volumes:HD:se:classes".
          temp = temp.replace('/', ':');
          out.print(temp + "classes\n");
          classpath.addElement(temp + "classes");
        }

        out.close();
        outStream.close();

        setToWebSTARCreator(f);
      }
      catch (FileNotFoundException e)
      {
        System.out.println("ServletExec: ReadClasspathPrefs Received " +
                           "FileNotFoundException: " + e);
        e.printStackTrace();
      }
      catch (IOException e)
      {
        System.out.println("ServletExec: ReadClasspathPrefs Received " +
                           "IOException: " + e);
        e.printStackTrace();
      }
    }
    catch (Exception e)
    {
      System.out.println("ServletExec:  ReadClasspathPrefs exception: " + e);
      e.printStackTrace();
    }
    catch (Error err)
    {
      System.out.println("ServletExec:  ReadClasspathPrefs error: " + err);
      err.printStackTrace();
    }
  }

  public static void WriteClasspathPrefs()
  {
    try
    {
      String filepath = prefFolder + "Classpath.pref";

      // Don't touch an existing read-only file
      File f = new File(filepath);
      if (f.exists() && !f.canWrite())
      {
        System.out.println("ServletExec: Couldn't write to existing file: " +
                           filepath);
        return;
      }

      FileOutputStream outStream = new FileOutputStream(f);
      PrintStream out = new PrintStream(outStream);

      // Writes every classpath entry, in order, on its own line ending in LF.
      for (int i = 0 ; i < classpath.size() ; i++)
      {
        out.print(classpath.elementAt(i) + "\n");
      }

      out.close();
      outStream.close();
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ServletExec: WriteClasspathPrefs Received " +
                         "FileNotFoundException: " + e.getMessage());
      e.printStackTrace();
    }
    catch (IOException e)
    {
      System.out.println("ServletExec: WriteClasspathPrefs Received IOException"
                         + ": " + e.getMessage());
      e.printStackTrace();
    }
  }

  private static void ReadVMSettingsPrefs()
  {
    try
    {
      String filepath = prefFolder + "VMSettings.pref";
      String pref = ReadFile(filepath);

      if (pref != null)
      {
        // Reads alternating name and value tokens. Names are matched case-insensitively, and
        // unknown names, such as the "version" line, are ignored.
        StringTokenizer st = new StringTokenizer(pref, "=\r\n");
        String name, value;

        while (st.hasMoreTokens())
        {
          name = st.nextToken();
          // An odd number of tokens ends reading at once, which skips the rewrite below.
          if(!st.hasMoreTokens()) return;
          value = st.nextToken();

          if (name.equalsIgnoreCase("nativeStackSize"))
          {
            try
            {
              // A value that is not an integer is logged and leaves the previous setting in place.
              // The same holds for the other size settings.
              nativeStackSize = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
              System.out.println("ServletExec: Illegal nativeStackSize value " +
                                 "received: " + e.getMessage());
              e.printStackTrace();
            }
          }
          else if (name.equalsIgnoreCase("javaStackSize"))
            {
              try
              {
                javaStackSize = Integer.parseInt(value);
              }
              catch (NumberFormatException e)
              {
                System.out.println("ServletExec: Illegal javaStackSize value " +
                                   "received: " + e.getMessage());
                e.printStackTrace();
              }
            }
            else if (name.equalsIgnoreCase("minHeapSize"))
              {
                try
                {
                  minHeapSize = Integer.parseInt(value);
                }
                catch (NumberFormatException e)
                {
                  System.out.println("ServletExec: Illegal minHeapSize value " +
                                     "received: " + e.getMessage());
                  e.printStackTrace();
                }
              }
              else if (name.equalsIgnoreCase("maxHeapSize"))
                {
                  try
                  {
                    maxHeapSize = Integer.parseInt(value);
                  }
                  catch (NumberFormatException e)
                  {
                    System.out.println("ServletExec: Illegal maxHeapSize value " +
                                       "received: " + e.getMessage());
                    e.printStackTrace();
                  }
                }
                else if (name.equalsIgnoreCase("enableVerboseGC"))
                  {
                    if (value.equalsIgnoreCase("true"))
                      enableVerboseGC = true;
                    else
                      enableVerboseGC = false;
                  }
                  else if (name.equalsIgnoreCase("verbose"))
                    {
                      if (value.equalsIgnoreCase("true"))
                        verbose = true;
                      else
                        verbose = false;
                    }
                    else if (name.equalsIgnoreCase("enableJITC"))
                      {
                        if (value.equalsIgnoreCase("true"))
                          enableJITC = true;
                        else
                          enableJITC = false;
                      }
                      else if (name.equalsIgnoreCase("enableClassGC"))
                        {
                          if (value.equalsIgnoreCase("true"))
                            enableClassGC = true;
                          else
                            enableClassGC = false;
                        }
                        else if (name.equalsIgnoreCase("disableAsyncGC"))
                          {
                            if (value.equalsIgnoreCase("true"))
                              disableAsyncGC = true;
                            else
                              disableAsyncGC = false;
                          }
                          else if (name.equalsIgnoreCase("verify"))
                            {
                              // Any value other than NONE or ALL, including a misspelling, selects
                              // REMOTE.
                              if (value.equalsIgnoreCase("NONE"))
                                verify = 0;
                              else
                                if (value.equalsIgnoreCase("ALL"))
                                  verify = 2;
                                else
                                  verify = 1;
                            }
                            else if (name.equalsIgnoreCase("javaVM"))
                              {
                                // Unrecognised VM names fall back to CLASSIC.
                                if (value.equalsIgnoreCase("HOTSPOT"))
                                  javaVM = HOTSPOT;
                                else if (value.equalsIgnoreCase("IBM"))
                                  javaVM = IBM;
                                else if (value.equalsIgnoreCase("MICROSOFT"))
                                  javaVM = MICROSOFT;
                                else
                                  javaVM = CLASSIC;
                              }
        }

        // A file without newline characters is in an older format;
        // rewrite it in the current one.
        if (pref.indexOf("\n") == -1)
          WriteVMSettingsPrefs();

        return;
      }

      // A missing VMSettings.pref is created from the current defaults.
      WriteVMSettingsPrefs();
    }
    catch (Exception e)
    {
      System.out.println("ServletExec:  ReadVMSettingsPrefs exception: " + e);
      e.printStackTrace();
    }
    catch (Error err)
    {
      System.out.println("ServletExec:  ReadVMSettingsPrefs error: " + err);
      err.printStackTrace();
    }
  }

  /**
   * An existing read-only file is left untouched.
   */
  public static void WriteVMSettingsPrefs()
  {
    try
    {
      String filepath = prefFolder + "VMSettings.pref";

      // Don't touch an existing read-only file
      File f = new File(filepath);
      if (f.exists() && !f.canWrite())
      {
        System.out.println("ServletExec: Couldn't write to existing file: " +
                           filepath);
        return;
      }

      FileOutputStream outStream = new FileOutputStream(f);
      PrintStream out = new PrintStream(outStream);

      // The version line is written for the file format. ReadVMSettingsPrefs reads it as an
      // ignored name and value pair.
      out.print("version=1\n");
      out.print("nativeStackSize=" + nativeStackSize + "\n");
      out.print("javaStackSize=" + javaStackSize + "\n");
      out.print("minHeapSize=" + minHeapSize + "\n");
      out.print("maxHeapSize=" + maxHeapSize + "\n");
      out.print("enableVerboseGC=" + enableVerboseGC + "\n");
      out.print("verbose=" + verbose + "\n");
      out.print("enableJITC=" + enableJITC + "\n");
      out.print("enableClassGC=" + enableClassGC + "\n");
      out.print("disableAsyncGC=" + disableAsyncGC + "\n");

      if (verify == NONE)
        out.print("verify=NONE\n");
      else
        if (verify == ALL)
          out.print("verify=ALL\n");
        else
          out.print("verify=REMOTE\n");

      // The javaVM line is written only on Windows, so on other systems the value stays at its
      // default after a restart.
      if (OS.startsWith(WINDOWS))
      {
        if (javaVM == HOTSPOT)
          out.print("javaVM=HOTSPOT\n");
        else if (javaVM == IBM)
          out.print("javaVM=IBM\n");
        else if (javaVM == MICROSOFT)
          out.print("javaVM=MICROSOFT\n");
        else
          out.print("javaVM=CLASSIC\n");
      }

      out.close();
      outStream.close();
      setToWebSTARCreator(f);
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ServletExec: WriteVMSettingsPrefs Received " +
                         "FileNotFoundException: " + e);
      e.printStackTrace();
    }
    catch (IOException e)
    {
      System.out.println("ServletExec: WriteVMSettingsPrefs Received " +
                         "IOException: " + e);
      e.printStackTrace();
    }
  }

  private static void LoadInternalServlets() throws Exception, Error
  {
    try
    {
      // Register the internal host with the admin servlet.
      int[] temp = new int[]{-1, -1, -1, -1};
      // Every field of the "internal" host is "internal", and every address is allowed.
      ServerHostInfo info = new ServerHostInfo("internal", "internal", "internal", 
                                               "internal", "internal", temp, null);
      serverHosts.put("internal", info);

      AdminServlet admin = new AdminServlet();
      // The admin servlet is initialised with a config built on the internal host's context, then
      // stored under "admin", the name the request paths pass for it.
      admin.init(new JSServletConfig(info.context));
      info.servlets.put("admin", admin);
    }
    catch(ServletException e)
    {
      System.out.println("ServletExec: Couldn't init AdminServlet: " + e);
      // Any failure is rethrown, so the private Init fails with EXCEPTION_ERR or ERROR_ERR.
      throw new Exception("LoadInternalServlets ServletException: " + e);
    }
    catch (Exception e)
    {
      System.out.println("ServletExec:  LoadInternalServlets exception: " + e);
      throw new Exception("LoadInternalServlets exception: " + e);
    }
    catch (Error err)
    {
      System.out.println("ServletExec:  LoadInternalServlets error: " + err);
      throw new Error("LoadInternalServlets error: " + err);
    }
  }

  private static void LoadExternalServlets()
  {
    try
    {
      // Load the servlets configured to start with the server, for every
      // server host.
      Enumeration servers = serverHosts.keys();
      String host, slName;
      ServerHostInfo info;
      int i;

      while (servers != null && servers.hasMoreElements())
      {
        host = (String)servers.nextElement();
        info = (ServerHostInfo)serverHosts.get(host);

        // Servlets are loaded in each host's initOrder. A ServletException stops only that
        // servlet, and loading continues with the next one.
        for (i = 0 ; i < info.initOrder.size() ; i++)
        {
          slName = (String)info.initOrder.elementAt(i);
          try
          {
            info.context.loadConfiguredServlet(slName);
          }
          catch(ServletException e)
          {
            System.out.println("ServletExec: Caught ServletException: " + e);
            e.printStackTrace();
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("ServletExec:  LoadExternalServlets exception: " + e);
      e.printStackTrace();
    }
    catch (Error err)
    {
      System.out.println("ServletExec:  LoadExternalServlets error: " + err);
      err.printStackTrace();
    }
  }

  /**
   * Rebuilds the suffix and MIME-type lists from the table handed to Init. The table has one of
   * two layouts, depending on the server type and OS. A null table leaves the existing lists as
   * they are.
   */
  private static void StoreMimeTypes(String mimeTypes)
  {
    try
    {
     if (mimeTypes == null)
       return;
      
      int pos = 0;
      StringTokenizer st;
      // The WAI, Apache and OOP types, and any non-Mac OS, get ';'-separated entries. Mac
      // in-process servers get space- and CR-separated fields.
      if (context.getServerType() == SEServletContext.NSWAI ||
          context.getServerType() == SEServletContext.APACHE ||
          context.getServerType() == SEServletContext.OOP ||
          !OS.equalsIgnoreCase(MACOS))
      {
        st = new StringTokenizer(mimeTypes, ";");
      }
      else
      {
        st = new StringTokenizer(mimeTypes, " \r");
      }

      // Both vectors are cleared and refilled while the lock on suffix is held, so they stay
      // index-aligned for code that takes that lock.
      synchronized (suffix)
      {
        suffix.removeAllElements();
        mimetype.removeAllElements();

        while(st.hasMoreTokens())
        {
          String token = st.nextToken();

          if (context.getServerType() == SEServletContext.NSWAI ||
             context.getServerType() == SEServletContext.APACHE ||
             context.getServerType() == SEServletContext.OOP ||
             !OS.equalsIgnoreCase(MACOS))
          {
            // "type,suffix" entries
            int sep = token.indexOf(',');
            // Trace for "text/html,html;image/gif,gif": mimetype gets "text/html" and "image/gif",
            // and suffix gets ".html" and ".gif". A token without a comma makes substring throw.
            // The catch below logs it, and the lists keep the entries added so far.
            mimetype.addElement(token.substring(0, sep));
            suffix.addElement("." + token.substring(sep + 1));
          }
          else
          {
            // Records of 7 fields: field 2 is the suffix, field 5 the type
            if(pos == 2) suffix.addElement(token);
            if(pos == 5) mimetype.addElement(token);
            // pos cycles 0 to 6, so after seven tokens the next record starts at 0 again. Each
            // record adds one suffix and one MIME type.
            if (pos == 6)
              pos = 0;
            else
              pos++;
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("ServletExec:  StoreMimeTypes exception: " + e);
      e.printStackTrace();
    }
    catch (Error err)
    {
      System.out.println("ServletExec:  StoreMimeTypes error: " + err);
      err.printStackTrace();
    }
  }

  public static String getSSISuffixAlias(ServerHostInfo info)
  {
    Vector names;
    int size, j;

    size = info.suffixAliases.size();
    for(j = 0 ; j < size ; j++)
    {
      String alias = (String)info.suffixAliases.elementAt(j);
      names = (Vector)info.suffixServlets.elementAt(j);
      // Returns the first suffix alias whose chain is exactly the single SSIServlet. A chain that
      // contains SSIServlet with other servlets does not count. Returns null when there is none.
      if (names.size() == 1 && names.elementAt(0).equals("SSIServlet"))
        return alias;
    }

    return null;
  }

  ////////////////////////////////////////////////////////
  // MacOS specific support routines
  ////////////////////////////////////////////////////////

  public static void setToWebSTARCreator(File f)
  {
    // The Class.forName probe throws ClassNotFoundException where the MRJ classes are absent, so
    // the creator is set only on Mac OS and the call is otherwise silent.
    try
    {
      Class.forName("com.apple.mrj.MRJFileUtils");
      int w = 87;
  
      // Four-character creator code: 'W', 'W', 'W', 0xBD
      int creator = (w << 24) + (w << 16) + (w << 8) + 189;
      // The shift-and-add packs four byte values into one int, most significant first, which is
      // the layout MRJOSType takes.
      MRJFileUtils.setFileCreator(f, new MRJOSType(creator));
    }
    catch (ClassNotFoundException cnfex) {}
    catch (IOException ioex)
    {
      System.out.println(
                       "ServletExec: MRJFileUtils.setFileCreator threw exception: "
                       + ioex);
      ioex.printStackTrace();
    }
  }

  public static void setServletName(GenericServlet servlet, String name)
  {
    try
    {
      Class c = servlet.getClass();
      // getMethod finds only a public method whose single parameter is exactly String. If the
      // servlet has none, the exception is swallowed and the name is not set.
      Method m = c.getMethod("setServletName", name.getClass());
      if (m != null)
        m.invoke(servlet, name);
    }
    catch (Exception ex) { /* best effort */ }
  }

  public static void setServletHostInfo(GenericServlet servlet,
                                        ServerHostInfo info)
  {
    try
    {
      Class c = servlet.getClass();
      // The lookup uses the runtime class of info, so the servlet's method must take exactly that
      // class. Any lookup or call failure is swallowed.
      Method m = c.getMethod("setServletHostInfo", info.getClass());
      if (m != null)
        m.invoke(servlet, info);
    }
    catch (Exception ex) { /* best effort */ }
  }
}
