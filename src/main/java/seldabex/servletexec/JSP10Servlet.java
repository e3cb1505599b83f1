/*
 * Serves JSP pages by turning each requested page into Java source, compiling it, loading the
 * class and caching the instance for that file. A request goes from service to getServlet, which
 * checks the cache and, under a lock for that file, calls getNewServlet. getNewServlet reads the
 * page, parses it with parseFile (driven by the static tags and tagClass tables), writes the class
 * with createFile, writePackages and writeMethod, compiles it with javac in process or an external
 * compiler, then loads it. The pageInfo cache maps lower-cased real paths to page info holding the
 * instance; an instance is destroyed when its file changes or this servlet is destroyed.
 * setServletHostInfo must run before init, which reads the servlets folder from that host info,
 * and the static bean-property helpers sit in a class every generated page imports.
 */
package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspFactory;

import sun.tools.javac.Main;

public class JSP10Servlet extends HttpServlet
{
  /**
   * Opening markers count as tags only once registered in tags below, and the order of
   * registration, not of declaration, decides which marker wins at a given position.
   */
  public static final String  PAGECOMMENT       = "<%--";
  public static final String  ENDPAGECOMMENT    = "--%>";
  public static final String  DECLARATION       = "<%!";
  public static final String  EXPRESSION        = "<%=";
  public static final String  DIRECTIVE         = "<%@";
  public static final String  SCRIPTLET         = "<%";  // must check only after
						       // other scriptlet types
  public static final String  ENDTAG            = "%>";
  public static final String  FORWARD           = "<jsp:forward";
  public static final String  ENDFORWARD        = "</jsp:forward>";
  public static final String  INCLUDE           = "<jsp:include";
  public static final String  ENDINCLUDE        = "</jsp:include>";
  public static final String  USEBEAN           = "<jsp:useBean";
  public static final String  ENDUSEBEAN        = "</jsp:useBean>";
  public static final String  SETPROPERTY       = "<jsp:setProperty";
  public static final String  ENDSETPROPERTY    = "</jsp:setProperty>";
  public static final String  GETPROPERTY       = "<jsp:getProperty";
  public static final String  ENDGETPROPERTY    = "</jsp:getProperty>";
  public static final String  PLUGIN            = "<jsp:plugin";
  public static final String  ENDPLUGIN         = "</jsp:plugin>";
  public static final String  ANCHOR_a          = "<a";
  public static final String  ANCHOR_A          = "<A";
  public static final String  PARAMS            = "<jsp:params>";
  public static final String  PARAM             = "<jsp:param";
  public static final String  ENDPARAMS         = "</jsp:params>";
  public static final String  FALLBACK          = "<jsp:fallback>";
  public static final String  ENDFALLBACK       = "</jsp:fallback>";

  /**
   * Parallel static lists shared by every instance: the marker at index i in tags is parsed by a
   * new instance of the class at the same index in tagClass. parseFile takes the first exact match
   * in list order, so a marker that is a prefix of others must be registered after them. Each init
   * with urlRewriting true appends two more entries.
   */
  private static Vector tags                    = new Vector();
  private static Vector tagClass                = new Vector();

  /**
   * Instances are created here only to obtain their Class objects; parseFile makes a fresh
   * instance for each occurrence it finds.
   */
  static
  {
    tags.addElement(PAGECOMMENT);
    tagClass.addElement(new JSP10PageCommentTag().getClass());

    tags.addElement(DECLARATION);
    tagClass.addElement(new JSP10DeclarationTag().getClass());

    tags.addElement(EXPRESSION);
    tagClass.addElement(new JSP10ExpressionTag().getClass());

    tags.addElement(DIRECTIVE);
    tagClass.addElement(new JSP10DirectiveTag().getClass());

    tags.addElement(SCRIPTLET);	// must check only after
				// other scriptlet types
    tagClass.addElement(new JSP10ScriptletTag().getClass());

    tags.addElement(FORWARD);
    tagClass.addElement(new JSP10ForwardTag().getClass());

    tags.addElement(INCLUDE);
    tagClass.addElement(new JSP10IncludeTag().getClass());

    tags.addElement(USEBEAN);
    tagClass.addElement(new JSP10UseBeanTag().getClass());

    tags.addElement(SETPROPERTY);
    tagClass.addElement(new JSP10SetPropertyTag().getClass());

    tags.addElement(GETPROPERTY);
    tagClass.addElement(new JSP10GetPropertyTag().getClass());

    tags.addElement(PLUGIN);
    tagClass.addElement(new JSP10PluginTag().getClass());
  }

  /**
   * Root folder for generated .java and .class files; init makes it end with ServletExec.FS, and
   * the jikes and jvc argument builders cut off that last character.
   */
  private String	  workingDir;
  private String	  defaultEncoding;
  private boolean	  verbose;
  /**
   * Handed to each page's info when cached; getCachedServlet keeps serving a page whose file time
   * changed while the current time is before that info's pageCheckTime.
   */
  private int		  pageCheckSeconds;
  /**
   * Superclass written into generated pages that set no extend value of their own.
   */
  private String	  defaultPageClassName;
  /**
   * Leading package of generated classes; null leaves only the path-derived package, or the
   * default package for a page at the top of the site.
   */
  private String	  packagePrefix;
  /**
   * Number of trailing segments of the document root added to the package ahead of the URL path; 0
   * adds none.
   */
  private int		  packageLevel;
  /**
   * Arguments split from the compileCommand init parameter, plus a -classpath pair that init may
   * add.
   */
  private Vector	  compileOptions;
  private String	  compiler;
  /**
   * Only ever set to true in init; while true, getNewServlet never reuses a class file left on
   * disk and compiles the page again.
   */
  private boolean	  compileAfterRestart;
  private String	  errorPage     = null;
  /**
   * Keys are lower-cased, so two paths that differ only in case share one entry and one instance.
   */
  private Hashtable	  pageInfo      = new Hashtable();
  /**
   * One lock object per real path, created on first request and kept; getNewServlet runs while
   * holding it, so one thread compiles a page while others wait and then find it cached.
   */
  private Hashtable	  pageLock      = new Hashtable();
  /**
   * Supplies the servlets folder, the error-page handler, the class loader's setup and the context
   * for the configs of loaded pages.
   */
  private ServerHostInfo  info;

  public JSP10Servlet()
  {
    super();
  }

  public void setServletHostInfo( ServerHostInfo hostInfo )
  {
    info = hostInfo;
  }

  public void init( ServletConfig config ) throws ServletException
  {
    String	 name;
    String	 value;
    Enumeration  names;

    super.init( config );
    // Installs the factory that generated _jspService code fetches through
    // JspFactory.getDefaultFactory.
    JspFactory.setDefaultFactory(new JSP10JspFactory());
    workingDir = info.getServletsFolder();

    verbose = false;
    pageCheckSeconds	 = 0;
    defaultPageClassName = "JSP10HttpJspPage";
    packagePrefix	 = "pagecompile";
    packageLevel	 = 0;	// no ServletExec/<SERVLETS>
				// host_dirs xlation performed
    compileOptions	 = new Vector();
    compiler		 = null;
    compileAfterRestart	 = true;

    // Parameter names match ignoring case; an unknown name is only logged, and a later parameter
    // overrides an earlier one with the same meaning.
    names = config.getInitParameterNames();
    if ( names != null )
    {
      while ( names.hasMoreElements() )
      {
	name  = (String)names.nextElement();
	value = config.getInitParameter( name );

	if ( name.equalsIgnoreCase( "verbose" ) )
	{
	  // Any value other than true, in any case, leaves verbose false.
	  if ( value.equalsIgnoreCase( "true" ) )
	  verbose = true;
	}
	else if ( name.equalsIgnoreCase( "defaultPageClassName" ) )
	{
	  if (value.length()>0)
	      defaultPageClassName = value;
	}
	else if ( name.equalsIgnoreCase( "compileCommand" ) )
        {
          if ( value.length() > 0 )
            initCompileOptions( value );
        }
	else if ( name.equalsIgnoreCase( "compiler" ) )
        {
	  if ( value.length() > 0 )
	    compiler = value;
        }
	else if ( name.equalsIgnoreCase( "workingDir" ) )
	{
	  if ( value.length() > 0 )
	    workingDir = value;
	}
	else if ( name.equalsIgnoreCase( "packagePrefix" ) )
	{
	  // An empty packagePrefix means no prefix, which changes both the folder of the output and
	  // its package line.
	  if ( value.length() > 0 )
	    packagePrefix = value;
	  else
	    packagePrefix = null;
	}
	else if ( name.equalsIgnoreCase( "packageLevel" ) )
	{
	  // A value that is not an integer keeps the default of 0; the same holds for pageCheckSeconds
	  // below.
	  try
	  {
	    packageLevel = Integer.parseInt( value );
	  }
	  catch ( NumberFormatException e )
	  {
	  }
	}
	else if ( name.equalsIgnoreCase( "pageCheckSeconds" ) )
	{
	  try
	  {
	    pageCheckSeconds = Integer.parseInt( value );
	  }
	  catch ( NumberFormatException e )
	  {
	  }
        }
	else if ( name.equalsIgnoreCase( "compileAfterRestart" ) )
	{
          System.out.println
	    ( "JSP10Servlet: compileAfterRestart is no longer supported.");
	  if ( value.equalsIgnoreCase( "true" ) ) 
	    compileAfterRestart = true;
	}
	else if ( name.equalsIgnoreCase( "errorPage" ) )
	{
	  errorPage = config.getInitParameter( name );
	}
        else if ( name.equalsIgnoreCase( "urlRewriting" ) )
        {
	  // Both cases of the anchor marker are needed because the exact match in parseFile is
	  // case-sensitive; the case-ignoring check there skips ANCHOR_a, so "<A" reaches its own
	  // entry instead of being rejected as miscased.
	  if ( value.equalsIgnoreCase( "true" ) )
	  {
	    tags.addElement(ANCHOR_a);
	    tagClass.addElement(new JSP10AnchorTag().getClass());
	    tags.addElement(ANCHOR_A);
	    tagClass.addElement(new JSP10AnchorTag().getClass());
	  }
        }	
	else
	{
	  System.out.println("ServletExec:  JSP10Servlet configured with " +
			     "unrecognized init arg - " + name);
        }
      }
    }

    // Makes sure of the trailing ServletExec.FS that path building in getNewServlet and the -d
    // trimming for external compilers rely on.
    if ( !workingDir.endsWith( ServletExec.FS ) )
      workingDir += ServletExec.FS;

    // pass the class path to the compiler unless one was already given

    String version = System.getProperty( "java.version" );
    if ( !version.startsWith( "1.1" ) &&
	 !ServletExec.OS.equalsIgnoreCase( "Mac OS" ) )
    {
      // Only whole elements equal to -classpath, -cp or /cp count as a class path already given.
      if ( !compileOptions.contains( "-classpath" ) &&
	   !compileOptions.contains( "-cp" ) &&
	   !compileOptions.contains( "/cp" ) )
      {
	compileOptions.addElement( "-classpath" );
	compileOptions.addElement( System.getProperty( "java.class.path" ) );
      }
    }
  }

  /**
   * Splits the command on spaces into compileOptions; a token that starts with a double or single
   * quote runs to the next matching quote and is stored without its quotes. Example: -g "C:\my
   * dir" -O gives -g, C:\my dir and -O. A quote inside a token stays as a plain character, an
   * unclosed quote takes the rest of the string, and an empty pair of quotes adds an empty option.
   */
  private void initCompileOptions( String compileCommand )
  {
    int	 begin;
    char endChar;
    int	 end;

    begin = 0;
    while ( begin < compileCommand.length() )
    {
      while ( begin<compileCommand.length() &&
	      compileCommand.charAt( begin ) == ' ' )
      {
        begin++;
      }

      if ( begin < compileCommand.length() )
      {
	end     = begin + 1;
	endChar = ' ';
	// For a quoted token begin steps past the quote, so end, set one past the original begin,
	// starts at the first character inside the quotes.
	if ( compileCommand.charAt( begin ) == '"' )
	{
	  endChar = '"';
	  begin++;
	}
	else if ( compileCommand.charAt( begin ) == '\'' )
	{
	  endChar = '\'';
	  begin++;
	}

	while ( end < compileCommand.length() &&
		compileCommand.charAt( end ) != endChar )
	{
	  end++;
	}

	String option;
	if ( end < compileCommand.length() )
	  option = compileCommand.substring( begin, end );
	else
	  option = compileCommand.substring( begin );

	compileOptions.addElement( option );

	// Steps past the space or closing quote that ended the token.
	begin = end + 1;
      }
    }
  }

  /**
   * A page generated with isThreadSafe false implements SingleThreadModel, and its calls are
   * serialized by locking the instance; other pages run concurrently. When getServlet returns null
   * this method writes nothing more.
   */
  public void service( HttpServletRequest req, HttpServletResponse res )
    throws ServletException, IOException
  {
    HttpJspPage servlet = getServlet( req, res );
    if ( servlet != null )
    {
      if ( servlet instanceof SingleThreadModel )
      {
	synchronized ( servlet )
	{
	  servlet.service( req, res );
	}
      }
      else
      {
	servlet.service( req, res );
      }
    }
  }

  private HttpJspPage getServlet( HttpServletRequest req, HttpServletResponse res )
    throws IOException
  {
    HttpJspPage servlet	 = null;
    // During an include the include URI names the page to run, so the included page is served
    // rather than the outer request's page.
    String	url	 = (String)req.getAttribute("javax.servlet.include.request_uri");
    if ( url == null )
      url = req.getRequestURI();
    String	filename = req.getRealPath( url );

    // Lookup without the per-file lock first, then again while holding it, so a page compiled by
    // another thread meanwhile is picked up instead of compiled twice.
    servlet = getCachedServlet( req, filename );
    if ( servlet != null )
      return ( servlet );

    // The map-wide lock only guards creation of the per-file lock, so compiles of different pages
    // do not block each other.
    synchronized ( pageLock )
    {
      if ( !pageLock.containsKey( filename ) )
        pageLock.put( filename, new String( filename ) );
    }

    synchronized ( pageLock.get( filename ) )
    {
      servlet = getCachedServlet( req, filename );
      if ( servlet == null )
      {
	servlet = getNewServlet( req, res, filename, url );
      }
      return ( servlet );
    }
  }

  /**
   * Derives the class name and package from the file and URL. Example: URL /shop/cart.jsp whose
   * file is cart.jsp gives servletname _cart_xjsp, urlpath /shop, pkgPath ServletExec.FS + "_shop"
   * and pkgJavaPath "._shop"; with prefix pagecompile the package is pagecompile._shop and the
   * folder is workingDir + "pagecompile" + pkgPath. A top-level page gives an empty urlpath and
   * just the prefix.
   */
  private HttpJspPage getNewServlet( HttpServletRequest req,
				     HttpServletResponse res,
				     String filename, String url )
    throws IOException
  {
    HttpJspPage servlet = null;

    int	  beginExt    = filename.lastIndexOf( '.' );
    int	  beginFile   = filename.lastIndexOf( ServletExec.FS ) + 1;
    String servletname = '_' + filename.substring(beginFile, beginExt) +
                                    "_x" + filename.substring(beginExt+1);
    int    endpath = url.lastIndexOf( '/' );
    String urlpath = "";
    if ( endpath != -1 )
      urlpath = url.substring( 0, endpath );
      
    StringBuffer pkgPath     = new StringBuffer( urlpath.length() );
    StringBuffer pkgJavaPath = new StringBuffer( urlpath.length() );

    // Walks back from the second-to-last character of the root, counting /, \ and :, and stops at
    // the packageLevel-th. Example: root /srv/www/site/ with level 1 stops at the / before site,
    // so /site is fed in ahead of urlpath and the package gains ._site. With fewer separators the
    // walk ends at 0 and all but the root's last character is used.
    if ( packageLevel > 0 )
    {
      int    found = 0;
      int    pos;
      String root  = req.getRealPath( "/" );

      for ( pos=root.length()-2; pos>0; pos-- )
      {
	if ( root.charAt( pos ) == '/' ||
	     root.charAt( pos ) == '\\' || root.charAt( pos ) == ':' )
	{
	  found++;
	  if ( found == packageLevel )
	    break;
	}
      }
      appendPkgInfo( root.substring( pos, root.length()-1 ),
		     pkgPath, pkgJavaPath );
    }
    appendPkgInfo( urlpath, pkgPath, pkgJavaPath );

    String path;
    if ( packagePrefix != null )
    {
      path = workingDir + packagePrefix + pkgPath.toString();
    }
    else
    {
      // Without a prefix, the first character of pkgPath is dropped so the path does not add a
      // separator after workingDir, which already ends with one.
      if ( pkgPath.length() > 1 )
	path = workingDir + pkgPath.toString().substring( 1 );
      else
	path = workingDir;
    }

    String jfilename = path + ServletExec.FS + servletname+".java";
    String cfilename = path + ServletExec.FS + servletname+".class";

    File jspFile   = new File( filename );
    File classFile = new File( cfilename );
    if ( !jspFile.exists() )
    {
      res.setStatus( 404 );
      // The plain message is written only when ReturnErrorPage returns false.
      if ( !info.ReturnErrorPage( errorPage, req, res))
	res.getWriter().print
	  ("Error.  The file was not found. (filename = "+filename+")");
      return ( null );
    }

    if ( !compileAfterRestart && classFile.exists() && jspFile.exists() &&
	 classFile.lastModified() > jspFile.lastModified() )
    {
      servlet = loadFile( cfilename );
      if ( servlet != null )
	cacheServlet( req, filename, servlet );
    }
    else
    {
      // readFile returns null for a missing, unreadable or empty file; servlet then stays null and
      // the 500 response below is sent.
      byte[] filebytes = readFile( filename );

      if ( filebytes != null )
      {
	// The package folder must exist before the source is written. cfilename matches where the
	// compiler's -d workingDir puts the class only because appendPkgInfo builds the package name
	// and the folder from the same characters.
	File f= new File(path);
	f.mkdirs();
	if ( createFile(req, pkgJavaPath.toString(), filename, servletname, jfilename, filebytes) )
	{
	  if ( compileFile( req, res, jfilename ) )
	  {
	    servlet = loadFile( cfilename );
	    if ( servlet != null )
	      cacheServlet( req, filename, servlet );
	  }
	  else
	  {
	    // Returns without the 500 response below when compiling fails.
	    return(null);
	  }
	}
      }
    }

    // Reached with null after a parse, write or load failure.
    if ( servlet == null )
    {
      res.setStatus( 500 );
      if ( !info.ReturnErrorPage( errorPage, req, res ) )
	res.getWriter().print
	  ( "Error.  The server encountered an unexpected condition " + 
	    "which prevented it from fulfilling the request. " +
	    "(Check ServletExec.log for error messages)" );
    }

    return ( servlet );
  }

  /**
   * Maps a path to both a folder suffix and a package suffix. Each /, \ or : starts a new segment
   * with a leading _, which keeps a segment such as 9x or new a legal identifier, and each listed
   * punctuation mark becomes _. Example: /my-app gives ServletExec.FS + "_my_app" and "._my_app".
   * Any other character is copied as it is.
   */
  private void appendPkgInfo( String s, StringBuffer pkgPath, StringBuffer pkgJavaPath )
  {
    char c;
    for ( int i=0; i<s.length(); i++ )
    {
      c = s.charAt( i );

      if ( c == '/' || c == '\\' || c == ':' )
      {
	pkgPath.append( ServletExec.FS );
	pkgPath.append( '_' );
	pkgJavaPath.append( "._" );
      }
      else if ( c == '-'  || c == '`' || c == '~' || c == '!'  || c == '@' ||
		c == '#'  || c == '%' || c == '^' || c == '&'  || c == '*' ||
		c == '('  || c == ')' || c == '+' || c == '='  || c == '{' ||
		c == '}'  || c == '[' || c == ']' || c == '|'  || c == ';' ||
		c == '"'  || c == '\'' || c == '<' || c == '>' || c == ',' ||
		c == '?' )
      {
	pkgPath.append( '_' );
	pkgJavaPath.append( '_' );
      }
      else
      {
	pkgPath.append( c );
	pkgJavaPath.append( c );
      }
    }
  }

  /**
   * Serves the cached instance while the file exists and either its modification time equals the
   * one recorded or the current time is before pi.pageCheckTime. Otherwise the old instance is
   * destroyed, any Exception or Error from that is logged, the entry is removed and null makes the
   * caller compile again. Being synchronized, lookups and evictions do not interleave across
   * threads.
   */
  private synchronized HttpJspPage getCachedServlet( HttpServletRequest req, String filename )
  {
    HttpJspPage servlet = null;

    String filenameLower = filename.toLowerCase();
    if ( pageInfo.containsKey( filenameLower ) )
    {
      JSP10PageInfo pi = (JSP10PageInfo)pageInfo.get( filenameLower );
      File		f = new File( filename );
      if ( f.exists() &&
	   ( f.lastModified() == pi.lastModified ||
	     System.currentTimeMillis() < pi.pageCheckTime ) )
      {
	servlet = pi.servlet;
      }
      else
      {
	try
	{
	  pi.servlet.destroy();
	}
	catch( Exception e )
	{
	  System.out.println("ServletExec:  JSP10Servlet caught an exception when destroying " + filename +": " + e);
	  e.printStackTrace();
	}
	catch( Error e) 
	{
	  System.out.println("ServletExec:  JSP10Servlet caught an error when destroying " + filename +": " + e);
	  e.printStackTrace();
	}
	pageInfo.remove( filenameLower );
      }
    }
    return ( servlet );
  }

  /**
   * Records the file time at load, after compiling. If the file is gone by then nothing is cached,
   * and the next request finds no page.
   */
  private void cacheServlet( HttpServletRequest req, String filename,
			     HttpJspPage servlet )
  {
    File f = new File( filename );
    if ( f.exists() )
    {
      JSP10PageInfo pi = new JSP10PageInfo( servlet, f.lastModified(), pageCheckSeconds );
      pageInfo.put( filename.toLowerCase(), pi );
    }
  }

  /**
   * Prints the 1-based line number of pos and the text of that line; CR LF counts as one break, a
   * lone CR or LF as one. Example: for "a\r\nb<%x" and pos 4, the <, lineNum is 2, begin stops at
   * 3 after the LF, end runs to the end, and b<%x is printed.
   */
  private static void parseError( String filedata, int pos )
  {
    int	   lineNum    = 1;
    int	   temp;
    int	   begin;
    int	   end;

    for ( temp=0; temp<pos; temp++ )
    {
      if ( filedata.charAt(temp) == '\r' )
      {
	lineNum++;
	if ( filedata.charAt(temp+1) == '\n' )
	  temp++;
      }
      else if ( filedata.charAt(temp) == '\n' )
	lineNum++;
    }

    for ( begin=pos; begin>0; begin-- )
    {
      if ( filedata.charAt(begin-1) == '\r' ||
	   filedata.charAt(begin-1) == '\n' )
	break;
    }

    if ( pos >= filedata.length()-1 )
    {
      end = filedata.length()-1;
    }
    else
    {
      for ( end=pos+1; end<filedata.length(); end++ )
      {
	if ( filedata.charAt(end) == '\r' || filedata.charAt(end) == '\n' )
	  break;
      }
    }

    System.out.println( "JSP10Servlet:  the problem occurred around line " +
			"number " + lineNum + ":" );
    System.out.println( "JSP10Servlet:  [" + 
			filedata.substring(begin,end) + ']' );
  }

  /**
   * Scans for each < and tries the markers in list order. On the first exact match, the text since
   * pos becomes template data, a new tag instance parses from the marker, and scanning continues
   * at the position it returns. A tag that returns -1 or throws ends parsing with a located error
   * and false. Any text after the last tag becomes a final template tag.
   */
  public static boolean parseFile( HttpServletRequest req, byte[] filebytes,
				   JSP10ParsedPage parsedPage )
  {
    int	      pos	 = 0;
    int	      nextpos	 = 0;
    boolean   foundJSPTag;
    int	      i;
    String    filedata;
    JSP10Tag  tag;

    if ( parsedPage.encoding == null )
    {
      // With no encoding set, each byte becomes the char of the same value, 0 to 255.
      filedata = new String( filebytes, 0 );
    }
    else
    {
      try
      {
	filedata = new String( filebytes, parsedPage.encoding );
      }
      catch ( UnsupportedEncodingException e )
      {
        System.out.println( "JSP10Servlet:  this encoding isn't " +
	  "supported by the JVM: " + parsedPage.encoding );
        filedata = new String( filebytes, 0 );
      }
    }

    while ( pos < filedata.length() )
    {
      nextpos = filedata.indexOf('<', nextpos);
      if ( nextpos == -1 )
	break;

      foundJSPTag = false;
      i		  = 0;
      while ( i < tags.size() )
      {
	// Exact, case-sensitive comparison of the marker against the text at nextpos.
	if ( filedata.regionMatches
	    ( false, nextpos, (String)tags.elementAt(i), 0,
		    ((String)tags.elementAt(i)).length() ) )
	{
	  // Adds the text from pos up to just before the marker as template data.
	  if (nextpos > 0)
	  {
	    parsedPage.addServiceTag
	      ( new JSP10TemplateDataTag
	        ( filedata, pos, nextpos-1 ) );
	  }

	  try
	  {
	    // A fresh instance for each occurrence, since the tag object itself is stored in
	    // parsedPage.
	    tag = ((JSP10Tag)((Class)tagClass.elementAt(i)).
				newInstance());
	    pos = tag.parse( req, parsedPage, filedata, nextpos );
	    // Declarations go to the class body; comments and directives are parsed but add no tag to
	    // either list; every other tag goes to the service body in source order.
	    if ( DECLARATION.equals( (String)tags.elementAt(i) ) )
	    {
	      parsedPage.addClassTag( tag );
	    }
            else if ( !PAGECOMMENT.equals( (String)tags.elementAt(i) ) &&
		      !DIRECTIVE.equals( (String)tags.elementAt( i ) ) )
            {
              parsedPage.addServiceTag( tag );
            }
	    // When the parsed tag changes parsedPage.encoding, the whole file is decoded again and
	    // scanning resumes at the same character offset in the new text.
	    if ( parsedPage.encodingChanged )
	    {
	      parsedPage.encodingChanged = false;
	      try
	      {
		filedata = new String
		  ( filebytes, parsedPage.encoding );
	      }
	      catch ( UnsupportedEncodingException e )
	      {
	        System.out.println
	          ( "JSP10Servlet:  this encoding isn't " +
		    "supported by the JVM: " + parsedPage.encoding );
	        filedata = new String( filebytes, 0 );
	      }
	    }
	  }
	  catch ( Exception e )
	  {
	    System.out.println("JSP10Servlet:  exception " + e );
	    e.printStackTrace();
	    pos = -1;
	  }

	  if ( pos == -1 )
	  {
	    parseError( filedata, nextpos );
	    return ( false );
	  }

	  nextpos = pos;
	  foundJSPTag = true;
	  break;
	}
	else if ( filedata.regionMatches
	    ( true, nextpos, (String)tags.elementAt(i), 0,
		    ((String)tags.elementAt(i)).length() ) )
        {
	  if (!ANCHOR_a.equals((String)tags.elementAt(i)))
          {
            System.out.println(
	      "JSP10Servlet:  JSP tags are case-sensitive.  " +
              "Change this tag to \"" + (String)tags.elementAt( i )+'"' );
	    parseError( filedata, nextpos );
	    return ( false );
	  }
	}

	i++;
      }

      // No marker at this <, so it stays in the pending template text and the search moves one
      // character on.
      if ( foundJSPTag == false )
	nextpos++;
    }

    // An end of -1 marks template data that runs to the end of the text.
    if ( pos < filedata.length() )
    {
      parsedPage.addServiceTag
	( new JSP10TemplateDataTag
          ( filedata, pos, -1 ) );
    }

    return ( true );
  }

  /**
   * Writes the package line, the fixed imports every generated page gets, and then the page's own
   * imports. The package is packagePrefix plus pkgJavaPath, or pkgJavaPath without its leading dot
   * when there is no prefix; with neither, the class goes in the default package, matching the
   * folder chosen in getNewServlet.
   */
  private void writePackages( String pkgJavaPath, JSP10ParsedPage parsedPage, PrintStream out )
  {
    if ( packagePrefix != null )
    {
      out.println( "package " + packagePrefix + pkgJavaPath + ';');
    }
    else if ( pkgJavaPath.length() > 1 )
    {
      out.println( "package " + pkgJavaPath.substring( 1 ) + ';');
    }
    out.print( ServletExec.NL );
    out.println( "import java.io.*;" );
    out.println( "import java.util.*;" );
    out.println( "import javax.servlet.*;" );
    out.println( "import javax.servlet.http.*;" );
    out.println( "import javax.servlet.jsp.*;" );
    out.println( "import java.beans.Beans;" );
    out.println( "import seldabex.servletexec.JSP10HttpJspPage;");
    out.println( "import seldabex.servletexec.JSP10Servlet;" );
    out.print( ServletExec.NL );

    boolean importPkg = false;

    for ( int i=0; i<parsedPage.imports.size(); i++ )
    {
      out.println( "import " + (String)parsedPage.imports.elementAt(i) + ";" );
      importPkg = true;
    }

    if ( importPkg )
      out.print( ServletExec.NL );
  }

  /**
   * Emits _jspService. It sets the content type, gets a PageContext from the default factory with
   * the page's settings, declares the implicit objects, and has each service tag write its code in
   * order. That code sits inside a try that passes any Exception to handlePageException and always
   * flushes and releases the context.
   */
  private void writeMethod( HttpServletRequest req, String filename,
			    JSP10ParsedPage parsedPage, PrintStream out )
  {
    ServerHostInfo host = (ServerHostInfo)ServletExec.serverHosts.get
                                            (((Request)req).getServerHost());

    out.println( "    public void _jspService( HttpServletRequest request, HttpServletResponse response ) " +
		 "throws ServletException, IOException" );
    out.println( "    { " );

    // Without a contentType from the page, a fixed HTML type is set.
    if ( parsedPage.contentType != null )
      out.println( "        response.setContentType( \"" + parsedPage.contentType + "\" );" );
    else
      out.println( "        response.setContentType( \"text/html; charset=iso-8859-1\" );" );

    out.print( ServletExec.NL );
    out.println( "        JspFactory          na_jsp_factory = JspFactory.getDefaultFactory();" );
    // The page's errorPage, session, buffer and autoFlush values are written into the source as
    // they stand, the error page inside quotes.
    out.println( "        PageContext         pageContext    = na_jsp_factory.getPageContext( this, " +
		                                     "request, response, \"" + parsedPage.errorPage + "\", " +
		                                     parsedPage.session + ", " + parsedPage.buffer + ", " +
		                                     parsedPage.autoFlush + " );" );
    out.println( "        ServletConfig       config         = pageContext.getServletConfig();" );
    out.println( "        ServletContext      application    = pageContext.getServletContext();" );
    out.println( "        Object              page           = this;" );
    out.println( "        JspWriter           out            = pageContext.getOut();" );
    // The session variable exists only when the page uses sessions, so page code naming session in
    // a page without one does not compile.
    if ( parsedPage.session )
      out.println( "        HttpSession         session        = pageContext.getSession();" );
    // Only error pages get an exception variable, read from the request attribute.
    if ( parsedPage.isErrorPage )
      out.println( "        Throwable           exception      = (Throwable)request.getAttribute( \"javax.servlet.jsp.jspException\" );" );
    out.print( ServletExec.NL );
    out.println( "        try {" );
    out.print( ServletExec.NL );

    for ( int i=0; i<parsedPage.getServiceTagSize(); i++ )
    {
      parsedPage.getServiceTag( i ).format( out, "        " );
    }

    out.print( ServletExec.NL );
    out.println( "        } catch ( Exception e ) {" );
    out.println( "            pageContext.handlePageException( e );" );
    out.println( "        } finally {" );
    out.println( "            out.flush();" );
    out.println( "            na_jsp_factory.releasePageContext( pageContext );" );
    out.println( "        }" );
    out.print( ServletExec.NL );
    out.println( "    }" );
  } // writeMethod

  /**
   * Parses the page, fills in the default superclass and writes the class. A page with
   * isThreadSafe false gets implements SingleThreadModel, which service uses to serialize calls.
   * Declaration tags become class members, followed by _jspService and an optional getServletInfo.
   * Returns false on a parse or write failure, and getNewServlet then answers 500.
   */
  private boolean createFile( HttpServletRequest req, String pkgJavaPath,
			      String filename, 
			      String servletname, String jfilename,
			      byte[] filebytes )
  {
    JSP10ParsedPage parsedPage = new JSP10ParsedPage();

    if ( !parseFile( req, filebytes, parsedPage ) )
      return ( false );

    if ( parsedPage.extend == null )
      parsedPage.extend = defaultPageClassName;

    try
    {
      File		 f	   = new File( jfilename );
      FileOutputStream	 outStream = new FileOutputStream( f );
      PrintStream	 out	   = new PrintStream( outStream );

      writePackages( pkgJavaPath, parsedPage, out );

      if ( parsedPage.isThreadSafe )
      {
	out.println( "public final class " + servletname +
				" extends " + parsedPage.extend );
      }
      else
      {
	out.println( "public final class " + servletname +
			" extends " + parsedPage.extend +
			" implements SingleThreadModel" );
      }
      out.println("{	");

      // Declaration tags are written before _jspService, indented as class members.
      for ( int i=0; i<parsedPage.getClassTagSize(); i++ )
	parsedPage.getClassTag(i).format(out,"    ");

      writeMethod( req, filename, parsedPage, out );

      // getServletInfo()
      if ( parsedPage.info != null )
      {
	out.print( ServletExec.NL );
	out.println( "    public String getServletInfo()" );
	out.println( "    { " );
	// The page's info text is placed between quotes as it stands.
	out.println( "        return \"" + parsedPage.info + "\";" );
	out.println( "    } " );
      }

      out.println("}");

      out.close();
      outStream.close();
    }
    catch ( FileNotFoundException e )
    {
      System.out.println("ServletExec: JSP10Servlet createFile received FileNotFoundException: " + e.getMessage());
      e.printStackTrace();
      return( false );
    }
    catch ( IOException e )
    {
      System.out.println("ServletExec: JSP10Servlet createFile received IOException: " + e.getMessage());
      e.printStackTrace();
      return( false );
    }
    return ( true );
  }

  /**
   * Picks the compiler by how the compiler setting ends: jikes or jvc run as an external process,
   * while any other value or no setting uses javac in process. A missing source file is only
   * logged, and false is returned.
   */
  private boolean compileFile( HttpServletRequest req, HttpServletResponse res, String jfilename )
    throws IOException
  {
    if ( verbose )
      System.out.println( "ServletExec:  compiling the file " + jfilename);

    File f = new File( jfilename );
    if ( !f.exists() )
    {
      System.out.println("ServletExec: JSP10Servlet failed to find " + jfilename);
      return( false );
    }

    if ( compiler != null )
    {
      if ( compiler.endsWith( "jikes" ) )
	return ( compileFileWithJikes( req, res, jfilename ) );

      else if ( compiler.endsWith( "jvc" ) )
	return ( compileFileWithJvc( req, res, jfilename ) );
    }

    return ( compileFileWithJavac(req, res, jfilename) );
  }

  /**
   * Arguments are the configured options followed by -d workingDir and the source file, so the
   * class lands in the package folder under workingDir. Example: options -g give -g -d workingDir
   * file.
   */
  private boolean compileFileWithJavac( HttpServletRequest req,
					HttpServletResponse res,
					String jfilename )
    throws IOException
  {
    Main	                javac;
    String		javacArgs[];

    if ( compileOptions.size() > 0 )
    {
      int num = compileOptions.size();
      javacArgs = new String[num+3];
      for ( int i=0; i<num; i++ )
	javacArgs[i] = (String)compileOptions.elementAt( i );
      javacArgs[num]   = "-d";
      javacArgs[num+1] = workingDir;
      javacArgs[num+2] = jfilename;
    }
    else
    {
      javacArgs    = new String[3];
      javacArgs[0] = "-d";
      javacArgs[1] = workingDir;
      javacArgs[2] = jfilename;
    }

    // Compiler messages are collected in memory. On failure they go to the client, unless an error
    // page was sent, and to the log; on success any warnings go only to the log.
    ByteArrayOutputStream javacOut  = new ByteArrayOutputStream();
    try
    {
      // Constructing the in-process compiler throws NoClassDefFoundError when the JDK's compiler
      // classes are not on the class path; an HTML explanation is then written directly, without
      // the error page.
      javac = new Main( javacOut, "ServletExec JSP10Servlet Compiler" );
    }
    catch ( java.lang.NoClassDefFoundError e )
    {
      System.out.println( "JSP10Servlet() exception: " + e );
      e.printStackTrace();
      PrintWriter out = res.getWriter();
      out.println( "<html><head><title>Error getting compiled page</title></head>" );
      out.println( "<body><h1>Error getting compiled page</h1>" );
      out.println( "<p>The class sun.tools.javac.Main could not be found." );
      out.println( "<p>Verify you have a JDK installed and if you are using JDK 1.2 then verify " );
      out.println( "tools.jar has been added to the classpath as described in the User Guide." );
      out.println( "</body></html>" );
      return ( false );
    }

    if ( javac.compile( javacArgs ) == false )
    {
      if ( !info.ReturnErrorPage( errorPage, req, res ) )
      {
	PrintWriter out = res.getWriter();
	out.println( "<html><head><title>Error getting compiled page</title></head>" );
	out.println( "<body><h1>Error getting compiled page</h1><pre>" );
	out.println( javacOut.toString() );
	out.println( "</pre></body></html>" );
      }
      System.out.print( javacOut.toString() );
      return ( false );
    }
    else if ( javacOut.size() > 0 )
    {
      System.out.print( javacOut.toString() );
    }
    return ( true );
  }

  /**
   * Arguments are the compiler, -d, the folder, the options and then the file. Example: 2 options
   * give an array of 6.
   */
  private boolean compileFileWithJikes( HttpServletRequest req,
					HttpServletResponse res,
					String jfilename )
    throws IOException
  {
    int    num = compileOptions.size();
    String cmdarray[] = new String[num+4];

    cmdarray[0] = compiler;
    cmdarray[1] = "-d";
    // Each slot is one argument as it stands, so a path with spaces needs no quotes.
    cmdarray[2] = workingDir.substring( 0, workingDir.length()-1 );  // -d dir without the trailing separator
    for ( int i=0; i<num; i++ )
      cmdarray[i+3] = (String)compileOptions.elementAt( i );

    cmdarray[num+3] = jfilename;

    return ( compileFileOOP( req, res, cmdarray ) );
  }

  /**
   * Builds the command in jvc's slash-option form; the folder, the file and any option containing
   * a space are wrapped in double quotes. Example: 1 option gives 6 slots: compiler, /nologo, /d,
   * the quoted folder, the option and the quoted file.
   */
  private boolean compileFileWithJvc( HttpServletRequest req,
				      HttpServletResponse res,
				      String jfilename )
    throws IOException
  {
    int    num = compileOptions.size();
    String cmdarray[] = new String[num+5];

    cmdarray[0] = compiler;
    cmdarray[1] = "/nologo";
    cmdarray[2] = "/d";
    cmdarray[3] = '"' + workingDir.substring( 0, workingDir.length()-1 ) + '"';   // /d dir without the trailing separator
    for ( int i=0; i<num; i++ )
    {
      String option = (String)compileOptions.elementAt( i );
      if ( option.indexOf( ' ' ) == -1 )
	cmdarray[i+4] = option;
      else
	cmdarray[i+4] = '"' + option + '"';
    }

    cmdarray[num+4] = '"' + jfilename + '"';

    return ( compileFileOOP( req, res, cmdarray ) );
  }

  /**
   * Runs the compiler as a separate process, collects its output, stderr merged into stdout, and
   * then waits for it to exit, so a compiler with much to say never blocks on a full pipe. A
   * non-zero exit, or an interrupted wait, counts as failure.
   */
  private boolean compileFileOOP( HttpServletRequest req, HttpServletResponse res, String[] cmdarray )
    throws IOException
  {
    Process		 p;
    InputStream		  in;
    InputStream		 err;
    ByteArrayOutputStream compilerOut;
    byte[]		 b	  = new byte[4096];
    int			 status;
    int			 len;

    // With redirectErrorStream(true) all output arrives through in, and the stream from
    // getErrorStream is at its end at once.
    p   = new ProcessBuilder( cmdarray ).redirectErrorStream( true ).start();
    in  = p.getInputStream();
    err = p.getErrorStream();

    compilerOut = new ByteArrayOutputStream();
    while ( ( len=in.read( b ) ) != -1 )
      compilerOut.write( b, 0, len );
    while ( ( len=err.read( b ) ) != -1 )
      compilerOut.write( b, 0, len );

    try
    {
      // Called only after the output has been read to its end, so the exit status is taken once
      // the process has closed its output.
      status = p.waitFor();
    }
    catch ( InterruptedException e )
    {
      status = -1;
    }

    if ( status != 0 )
    {
      if ( !info.ReturnErrorPage( errorPage, req, res ) )
      {
	PrintWriter out = res.getWriter();
	out.println( "<html><head><title>Error getting compiled page</title></head>" );
	out.println( "<body><h1>Error getting compiled page</h1><pre>" );
	out.println( compilerOut.toString() );
	out.println( "</pre></body></html>" );
      }
      System.out.print( compilerOut.toString() );
      return ( false );
    }
    else if ( compilerOut.size() > 0 )
    {
      System.out.print( compilerOut.toString() );
    }
    return ( true );
  }

  /**
   * Runs a whole command line through Runtime.exec, which splits it on whitespace. It waits for
   * exit, then reads stdout and then stderr into one buffer, and reports failure the same way as
   * the array form.
   */
  private boolean compileFileOOP( HttpServletRequest req, HttpServletResponse res, String cmdarray )
    throws IOException
  {
    Process		 p;
    InputStream		  in;
    InputStream		 err;
    ByteArrayOutputStream compilerOut;
    byte[]		 b	  = new byte[4096];
    int			 status;
    int			 len;

    p   = Runtime.getRuntime().exec( cmdarray );
    in  = p.getInputStream();
    err = p.getErrorStream();
    try
    {
      status = p.waitFor();
    }
    catch ( InterruptedException e )
    {
      status = -1;
    }
	
    compilerOut = new ByteArrayOutputStream();
    while ( ( len=in.read( b ) ) != -1 )
      compilerOut.write( b, 0, len );
    while ( ( len=err.read( b ) ) != -1 )
      compilerOut.write( b, 0, len );

    if ( status != 0 )
    {
      if ( !info.ReturnErrorPage( errorPage, req, res ) )
      {
	PrintWriter out = res.getWriter();
	out.println( "<html><head><title>Error getting compiled page</title></head>" );
	out.println( "<body><h1>Error getting compiled page</h1><pre>" );
	out.println( compilerOut.toString() );
	out.println( "</pre></body></html>" );
      }
      System.out.print( compilerOut.toString() );
      return ( false );
    }
    else if ( compilerOut.size() > 0 )
    {
      System.out.print( compilerOut.toString() );
    }
    return ( true );
  }

  /**
   * Each load makes a new JSP10ClassLoader; since one loader cannot define the same class name
   * twice, a fresh loader is what lets a recompiled page load. The instance is then created and
   * initialized with a config built on info.context. Any of the caught failures is logged and
   * gives null.
   */
  private HttpJspPage loadFile( String cfilename )
  {
    HttpJspPage servlet      = null;
    Class	c;
    JSP10ClassLoader jsploader;
    File	f = new File( cfilename );

    if ( !f.exists() )
    {
      System.out.println("ServletExec: JSP10Servlet couldn't find file: " + cfilename);
      return ( null );
    }
    try
    {
      jsploader = new JSP10ClassLoader( info );
      c = jsploader.loadClass( cfilename, true );
      servlet = (HttpJspPage)c.newInstance();
      servlet.init( new JSServletConfig( info.context ) );
      return ( servlet );
    }
    catch ( InstantiationException e )
    {
      System.out.println("ServletExec: JSP10Servlet loadFile exception: " + e);
      e.printStackTrace();
    }
    catch ( IllegalAccessException e )
    {
      System.out.println("ServletExec: JSP10Servlet loadFile exception: " + e);
      e.printStackTrace();
    }
    catch ( ClassNotFoundException e )
    {
      System.out.println("ServletExec: JSP10Servlet loadFile exception: " + e);
      e.printStackTrace();
    }
    catch ( ServletException e )
    {
      System.out.println("ServletExec: JSP10Servlet loadFile exception: " + e);
      e.printStackTrace();
    }

    return ( null );
  }

  /**
   * Reads the whole file into an array sized from its length, looping because read may return
   * fewer bytes than asked. Returns null, after logging, for a missing, unreadable or empty file
   * or an I/O error. If the stream ends early, the rest of the array stays zero.
   */
  public static byte[] readFile( String filename )
  {
    try {
      File f = new File( filename );

      if ( f.exists() )
      {
	if ( f.canRead() )
	{
	  if ( f.length() > 0 )
	  {
	    int	      len   = (int)f.length();
	    InputStream in    = new FileInputStream( f );
	    byte[]      file  = new byte[len];
	    int	      num   = 0;
	    int	      left  = len;

	    while ( left > 0 )
            {
	      num = in.read( file, len-left, left );
	      if ( num == -1 )
		break;
	      left -= num;
            }
	    in.close();
	    return ( file );
	  }
	  else
	  {
	    System.out.println("ServletExec: JSP10Servlet found empty file: " + filename );
	  }
	}
	else
	{
	  System.out.println("ServletExec: JSP10Servlet couldn't read file: " + filename );
	}
      }
      else
      {
	System.out.println("ServletExec: JSP10Servlet couldn't find file: " + filename );
      }
    }
    catch ( FileNotFoundException e )
    {
      System.out.println("ServletExec: JSP10Servlet readFile received FileNotFoundException: " + e.getMessage());
      e.printStackTrace();
    }
    catch ( IOException e )
    {
      System.out.println("ServletExec: JSP10Servlet readFile received IOException: " + e.getMessage());
      e.printStackTrace();
    }
    return ( null );
  }

  /**
   * For each request parameter, drops empty values, skips the parameter if none remain, and calls
   * the first public one-argument method whose name is set plus the parameter name, ignoring case,
   * in getMethods order. Example: ?age=&age=42 calls setAge with 42. Array setters receive all
   * kept values, others only the first; a parameter with no matching setter is ignored.
   */
  public static void setProperties( Object bean, HttpServletRequest request )
    throws InvocationTargetException, IllegalAccessException
  {
    Method[]	     methods;
    String	     name;
    String	     propClass;
    String[]	     values;
    String[]	     allValues;
    Class	     c;
    Enumeration      parameterNames;
    int		     num;

    c          = bean.getClass();
    methods    = c.getMethods();

    parameterNames = request.getParameterNames();

    while ( parameterNames.hasMoreElements() )
    {
      name   = (String)parameterNames.nextElement();
      allValues = request.getParameterValues( name );

      num = 0;
      for ( int i=0; i<allValues.length; i++ )
      {
	if ( allValues[i].length() > 0 )
	  num++;
      }
      if ( num == 0 )
	continue;
      values = new String[num];
      num = 0;
      for ( int i=0; i<allValues.length; i++ )
      {
	if ( allValues[i].length() > 0 )
	  values[num++] = allValues[i];
      }

      for ( int i=0; i<methods.length; i++ )
      {
	if ( methods[i].getName().equalsIgnoreCase("set" + name ) )
	{
	  Class[] pt = methods[i].getParameterTypes();

	  if ( pt.length == 1 )
	  {
	    propClass = pt[0].getName();
	    if ( propClass.startsWith( "[" ) )
	    {
	      setArrayProperty( bean, methods[i], propClass, values );
	    }
	    else
	    {
	      setSingleProperty( bean, methods[i], propClass, values[0] );
	    }
	    break;
	  }
	}
      }
    }
  }

  /**
   * Converts the string by the setter's parameter type name: boolean, byte, char, double, int,
   * float and long, with their wrappers; any other type gets the string itself. Boolean.valueOf
   * gives false for anything but true in any case, the numeric parsers throw NumberFormatException
   * on bad text, and char takes the first character, so an empty string throws.
   */
  public static void setSingleProperty( Object bean, Method method,
					String propClass, String value )
    throws InvocationTargetException, IllegalAccessException
  {
    if ( propClass.equals( "java.lang.Boolean" ) ||
	 propClass.equals( "boolean" ) )
    {
      method.invoke( bean, new Object[] { Boolean.valueOf( value ) } );
    }
    else if ( propClass.equals( "java.lang.Byte" ) ||
	      propClass.equals( "byte" ) )
    {
      method.invoke( bean, new Object[] { Byte.valueOf( value ) } );
    }
    else if ( propClass.equals( "java.lang.Character" ) ||
	      propClass.equals( "char" ) )
    {
      method.invoke( bean, new Object[] { new Character( value.charAt(0) ) } );
    }
    else if ( propClass.equals( "java.lang.Double" ) ||
	      propClass.equals( "double" ) )
    {
      method.invoke( bean, new Object[] { Double.valueOf( value ) } );
    }
    else if ( propClass.equals( "java.lang.Integer" ) ||
	      propClass.equals( "int" ) )
    {
      method.invoke( bean, new Object[] { Integer.valueOf( value ) } );
    }
    else if ( propClass.equals( "java.lang.Float" ) ||
	      propClass.equals( "float" ) )
    {
      method.invoke( bean, new Object[] { Float.valueOf( value ) } );
    }
    else if ( propClass.equals( "java.lang.Long" ) ||
	      propClass.equals( "long" ) )
    {
      method.invoke( bean, new Object[] { Long.valueOf( value ) } );
    }
    else
    {
      method.invoke( bean, new Object[] { value } );
    }
  }

  public static void setArrayProperty( Object bean, Method method,
				       String propClass, String[] values )
    throws InvocationTargetException, IllegalAccessException
  {
    if ( propClass.equals( "[Ljava.lang.Boolean;" ) )
    {
      Boolean[] bools = new Boolean[ values.length ];

      for ( int j=0; j<values.length; j++ )
	bools[j] = Boolean.valueOf( values[j] );

      method.invoke( bean, new Object[] { bools } );
    }
    else if ( propClass.equals( "[Z" ) )
    {
      boolean[] bools = new boolean[ values.length ];

      for ( int j=0; j<values.length; j++ )
	bools[j] = Boolean.valueOf( values[j] ).booleanValue();

      method.invoke( bean, new Object[] { bools } );
    }
    else if ( propClass.equals( "[Ljava.lang.Byte;" ) )
    {
      Byte[] bytes = new Byte[ values.length ];

      for ( int j=0; j<values.length; j++ )
	bytes[j] = Byte.valueOf( values[j] );

      method.invoke( bean, new Object[] { bytes } );
    }
    else if ( propClass.equals( "[B" ) )
    {
      byte[] bytes = new byte[ values.length ];

      for ( int j=0; j<values.length; j++ )
	bytes[j] = Byte.parseByte( values[j] );

      method.invoke( bean, new Object[] { bytes } );
    }
    else if ( propClass.equals( "[Ljava.lang.Character;" ) )
    {
      Character[] chars = new Character[ values.length ];

      for ( int j=0; j<values.length; j++ )
	chars[j] = new Character( values[j].charAt(0) );

      method.invoke( bean, new Object[] { chars } );
    }
    else if ( propClass.equals( "[C" ) )
    {
      char[] chars = new char[ values.length ];

      for ( int j=0; j<values.length; j++ )
	chars[j] = values[j].charAt(0);

      method.invoke( bean, new Object[] { chars } );
    }
    else if ( propClass.equals( "[Ljava.lang.Double;" ) )
    {
      Double[] doubles = new Double[ values.length ];

      for ( int j=0; j<values.length; j++ )
	doubles[j] = Double.valueOf( values[j] );

      method.invoke( bean, new Object[] { doubles } );
    }
    else if ( propClass.equals( "[D" ) )
    {
      double[] doubles = new double[ values.length ];

      for ( int j=0; j<values.length; j++ )
	doubles[j] = Double.valueOf( values[j] ).doubleValue();

      method.invoke( bean, new Object[] { doubles } );
    }
    else if ( propClass.equals( "[Ljava.lang.Integer;" ) )
    {
      Integer[] ints = new Integer[ values.length ];

      for ( int j=0; j<values.length; j++ )
	ints[j] = Integer.valueOf( values[j] );

      method.invoke( bean, new Object[] { ints } );
    }
    else if ( propClass.equals( "[I" ) )
    {
      int[] ints = new int[ values.length ];

      for ( int j=0; j<values.length; j++ )
	ints[j] = Integer.parseInt( values[j] );

      method.invoke( bean, new Object[] { ints } );
    }
    else if ( propClass.equals( "[Ljava.lang.Float;" ) )
    {
      Float[] floats = new Float[ values.length ];

      for ( int j=0; j<values.length; j++ )
	floats[j] = Float.valueOf( values[j] );

      method.invoke( bean, new Object[] { floats } );
    }
    else if ( propClass.equals( "[F" ) )
    {
      float[] floats = new float[ values.length ];

      for ( int j=0; j<values.length; j++ )
	floats[j] = Float.valueOf( values[j] ).floatValue();

      method.invoke( bean, new Object[] { floats } );
    }
    else if ( propClass.equals( "[Ljava.lang.Long;" ) )
    {
      Long[] longs = new Long[ values.length ];

      for ( int j=0; j<values.length; j++ )
	longs[j] = Long.valueOf( values[j] );

      method.invoke( bean, new Object[] { longs } );
    }
    else if ( propClass.equals( "[J" ) )
    {
      long[] longs = new long[ values.length ];

      for ( int j=0; j<values.length; j++ )
	longs[j] = Long.parseLong( values[j] );

      method.invoke( bean, new Object[] { longs } );
    }
    else
    {
      method.invoke( bean, new Object[] { values } );
    }
  }

  /**
   * Empty values are dropped. Example: {"", "5"} keeps {"5"}. If none remain, or values is null,
   * the matching setter is found but not called. Throws IllegalArgumentException when no public
   * one-argument setter matches the name ignoring case.
   */
  public static void setProperty( Object bean, String name, String[] values )
    throws InvocationTargetException, IllegalAccessException
  {
    int		 num;
    String	 propClass;
    String[]	 realValues = null;
    Class	 c;
    Method[]	 methods;

    num = 0;
    if ( values != null )
    {
      for ( int i=0; i<values.length; i++ )
      {
	if ( values[i].length() > 0 )
	  num++;
      }
    }
    if ( num > 0 )
    {
      realValues = new String[num];
      num = 0;
      for ( int i=0; i<values.length; i++ )
      {
	if ( values[i].length() > 0 )
	  realValues[num++] = values[i];
      }
    }

    c = bean.getClass();
    methods = c.getMethods();

    for ( int i=0; i<methods.length; i++ )
    {
      if ( methods[i].getName().equalsIgnoreCase("set" + name ) )
      {
	Class[] pt = methods[i].getParameterTypes();
	if ( pt.length == 1 )
	{
	  propClass = pt[0].getName();
	  if ( realValues != null )
	  {
	    if ( propClass.startsWith( "[" ) )
	    {
	      setArrayProperty( bean, methods[i], propClass, realValues );
	    }
	    else
	    {
	      setSingleProperty( bean, methods[i], propClass,
				 realValues[0] );
	    }
	  }
	  return;
	}
      }
    }

    throw new IllegalArgumentException
      ( "JSP10Servlet: setProperty(): bean " + bean.getClass().getName() +
	" doesn't have a " + name + " property" );
  }

  /**
   * Unlike the array form, the setter is called even for a null or empty value, receiving an empty
   * string in both cases.
   */
  public static void setProperty( Object bean, String name, String value )
    throws InvocationTargetException, IllegalAccessException
  {
    Class  c;
    Method[] methods;

    c = bean.getClass();
    methods = c.getMethods();

    for ( int i=0; i<methods.length; i++ )
    {
      if ( methods[i].getName().equalsIgnoreCase("set" + name ) )
      {
        Class[] pt = methods[i].getParameterTypes();
        if ( pt.length == 1 )
        {
	  if ( value == null || value.length() == 0 )
	    setSingleProperty( bean, methods[i], pt[0].getName(), "" );
	  else
	    setSingleProperty( bean, methods[i], pt[0].getName(), value );
	  return;
        }
      }
    }

    throw new IllegalArgumentException
      ( "JSP10Servlet: setProperty(): bean " + bean.getClass().getName() +
	" doesn't have a " + name + " property" );
  }

  /**
   * Calls the first public no-argument method named get plus name, ignoring case, whose return
   * type is not an array, and returns its result's toString, or null. A property with only an is
   * getter is not found and throws IllegalArgumentException.
   */
  public static String getProperty( Object bean, String name )
    throws IllegalAccessException, InvocationTargetException
  {
    Method[] methods;
    Class  c;

    c = bean.getClass();
    methods = c.getMethods();

    for ( int i=0; i<methods.length; i++ )
    {
      if ( methods[i].getName().equalsIgnoreCase("get" + name ) )
      {
	Class[] pt = methods[i].getParameterTypes();
	if ( pt.length == 0 )
	{
	  Class  rt = methods[i].getReturnType();

	  String rtClass = rt.getName();
	  if ( !rtClass.startsWith( "[" ) )
	  {
	    Object o = methods[i].invoke( bean, new Object[] {} );
            if (o == null) return null;
	    return ( o.toString() );
	  }
        }
      }
    }

    throw new IllegalArgumentException
      ( "JSP10Servlet: getProperty(): bean " + bean.getClass().getName() +
	" doesn't have a " + name + " property" );
  }

  /**
   * Destroys every cached page instance, logging any Exception or Error without rethrowing it, so
   * one failing page does not stop the rest; the entries stay in pageInfo.
   */
  public void destroy()
  {
    String filename;

    super.destroy();

    // call destroy() for any JSP pages we've loaded into memory
    java.util.Enumeration pe = pageInfo.keys();
    JSP10PageInfo pi;

    while ( pe != null && pe.hasMoreElements() )
    {
	filename = (String)pe.nextElement();
	if (filename != null)
	{
	    pi = (JSP10PageInfo)pageInfo.get(filename);
	    if (pi != null && pi.servlet != null)
	    {
		try
		{
		    pi.servlet.destroy();
		}
		catch( Exception e )
		{
		  System.out.println("ServletExec:  Caught an exception when destroying " + filename +": " + e);
		  e.printStackTrace();
		}
		catch( Error e) 
		{
		  System.out.println("ServletExec:  Caught an error when destroying " + filename +": " + e);
		  e.printStackTrace();
		}
	    }
	}
    }
  }

  public String getServletInfo()
  {
    return ( "JSP10Servlet" );
  }
}
