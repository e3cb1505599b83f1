/*
 * Serves pages that mix HTML with embedded Java by turning each page file into a generated
 * servlet. A request maps its URL to a file and gets a cached servlet instance if there is one.
 * Otherwise the file is parsed into two parallel vectors of element kinds and texts, written out
 * as Java source, compiled with the in-process javac, loaded with a fresh class loader,
 * initialized and cached. Cache entries are keyed by the lowercased file path and are dropped when
 * the file's modification time changes. Per-file lock objects keep a page from being generated
 * twice at once while other pages proceed. setServletHostInfo must run before init.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.tools.javac.Main;

/*
 * <p />The JIServlet (JHTML Interpreter) class.
 */

public final class JIServlet
    extends HttpServlet
{
    // The parser states
    private final static int lookingForBeginTag = 0;
    /**
     * parseFile moves from lookingForBeginTag to one of the end states on an opening tag, and back
     * on the matching closing tag. An opening java or servlet tag met in any other state ends
     * parsing with an error, so these tags cannot nest.
     */
    private final static int lookingForEndJavaTag = 1;
    private final static int lookingForEndServletTag = 2;
    // The element types
    private final static String HTML = "html";
    /**
     * Each element kind is stored in parseFile's type vector, and the same index of the data
     * vector holds its text. HTML, CODE, PRINT, LINK and SERVLETTAG become statements in the
     * generated service method, while IMPORT, EXTENDS, IMPLEMENTS and CLASS shape the class around
     * it.
     */
    private final static String CODE = "code";
    private final static String IMPORT = "import";
    private final static String EXTENDS = "extends";
    private final static String PRINT = "print";
    private final static String IMPLEMENTS = "implements";
    private final static String CLASS = "class";
    private final static String SERVLETTAG = "servlettag";
    private final static String LINK = "link";
    // The java tag strings
    private final static String JavaBegin = "<java";
    private final static String JavaEnd = "</java>";
    // The servlet tag strings
    private final static String ServletBegin = "<servlet ";
    private final static String ServletEnd = "</servlet>";
    // The link tag strings
    private final static String LinkBegin = "<a ";

    // Is set to true if verbose mode is enabled.
    // Causes much information to be output by the servlet to stdout.
    private boolean verbose;

    // Passed to JIPageInfo for each cached page
    private int pageCheckSeconds;

    // Default page class name
    private String defaultPageClassName;

    // The extra parameters to the compile command
    private Vector compileOptions;

    // If true, compile the file even if the generated .class file
    // exists after a restart and it was modified after the .jhtml
    // file was last modified.
    private boolean compileAfterRestart;

    // The workingDir directory.
    private String workingDir;

    // The package prefix.  The default is "pagecompile".
    private String packagePrefix;

    // The cached page servlets.
    // [key] - lowercase file name
    // [value] - object of type JIPageInfo.
    private Hashtable pageInfo = new Hashtable();
    // Used to lock pages for parsing
    // [key] - filename
    // [value] - filename
    private Hashtable pageLock = new Hashtable();

    private String defaultEncoding;

    // The ServerHostinfo object
    private ServerHostInfo info;

    /**
     * Must be called before init, which reads the servlets folder from info, and before any page
     * is loaded, since loadFile passes info to the class loader and its context to each page's
     * config.
     */
    public void setServletHostInfo( ServerHostInfo hostInfo )
    {
	info = hostInfo;
    }

    /**
     * Applies defaults first, then the init parameters, whose names are matched without regard to
     * case. Unknown names are ignored, and an empty value keeps the default, except for
     * packagePrefix, where an empty value turns the prefix off.
     */
    public void init( ServletConfig config ) throws ServletException
    {
	super.init(config);

	// set defaults
	workingDir = info.getServletsFolder();
	verbose = false;
	pageCheckSeconds = 0;
	defaultPageClassName = "HttpServlet";
	packagePrefix = "pagecompile" ;
	compileOptions = new Vector();
	compileAfterRestart = true;

	// parse the init parameters and set the appropriate options
	Enumeration names = config.getInitParameterNames();
	if ( names != null )
	{
	    while ( names.hasMoreElements() )
	    {
		String name = (String) names.nextElement();
		String value = config.getInitParameter( name );
		if ( name.equalsIgnoreCase( "verbose" ) )
		{
		    if ( value.equalsIgnoreCase( "true" ) )
			verbose = true;
		}
		else if ( name.equalsIgnoreCase( "defaultPageClassName" ) )
		{
		    if ( value.length() > 0 )
			defaultPageClassName = value;
		}
		else if ( name.equalsIgnoreCase( "compileCommand" ) )
		{
		    if ( value.length() > 0 )
			initCompileOptions( value );
		}
		else if ( name.equalsIgnoreCase( "workingDir" ) )
		{
		    if ( value.length() > 0 )
			workingDir = value;
		}
		else if ( name.equalsIgnoreCase( "packagePrefix" ) )
		{
		    if ( value.length() > 0 )
			packagePrefix = value;
		    else
			packagePrefix = null;
		}
 		else if ( name.equalsIgnoreCase( "pageCheckSeconds" ) )
		{
		    // A value that is not an integer leaves pageCheckSeconds at its default of 0.
		    try
		    {
			pageCheckSeconds = Integer.parseInt(value);
		    }
		    catch ( NumberFormatException nfe )
		    {}
		}
 		else if (name.equalsIgnoreCase("compileAfterRestart"))
		{
		    System.out.println("JIServlet: " +
                                "compileAfterRestart is no longer supported.");
		    if (value.equalsIgnoreCase("true"))
			compileAfterRestart = true;
		}
	    }
	}
	// workingDir must end in the separator because the source paths and the javac -d target are
	// built by appending to it directly.
	if ( workingDir.endsWith( ServletExec.FS ) == false )
	    workingDir += ServletExec.FS;
	// Pass our class path to the compiler unless the user already
	// set one in the compile command.
	String version = System.getProperty("java.version");
	// contains compares whole option strings, so a user's -classpath or -cp counts only when it
	// was its own token in compileCommand. On Java 1.1 and on Mac OS no class path option is
	// added.
	if ( version.startsWith( "1.1" ) == false &&
	     ServletExec.OS.equalsIgnoreCase( "Mac OS" ) == false &&
	     compileOptions.contains( "-classpath" ) == false &&
	     compileOptions.contains( "-cp" ) == false )
	{
	    compileOptions.addElement( "-classpath" );
	    compileOptions.addElement(System.getProperty( "java.class.path") );
	}
    }

    /*
     * Splits the compile command into options; quoted options may
     * contain spaces.
     */
    private void initCompileOptions( String compileCommand )
    {
	// Example: the command -g "-J-Dx=a b" -O yields the options -g, -J-Dx=a b and -O; the quotes
	// are dropped and the space inside them is kept.
	int begin = 0;
	while ( begin < compileCommand.length() )
	{
	    while ( begin < compileCommand.length() &&
		    compileCommand.charAt( begin ) ==  ' ' )
		begin++;
	    if ( begin < compileCommand.length() )
	    {
		// end is set before begin skips an opening quote, so for a quoted token it starts at the
		// first character inside the quotes; a pair of empty quotes therefore yields an empty
		// option.
		int end = begin+1;
		char endChar = ' ';  // assume whitespace-delimited token
		if (compileCommand.charAt(begin) == '"')
		{
		    endChar = '"';
		    begin++;
		}
		else if ( compileCommand.charAt( begin ) == '\'' )
		{
		    endChar = '\'';
		    begin++;
		}
		while ( end<compileCommand.length() &&
			compileCommand.charAt( end ) != endChar )
		    end++;
		String option;
		// A token with no closing delimiter runs to the end of the command, so an unclosed quote
		// takes the rest of the string as one option.
		if ( end < compileCommand.length() )
		{
		    option = compileCommand.substring( begin, end );
		}
		else
		{
		    option = compileCommand.substring( begin );
		}
		compileOptions.addElement( option );
		// end+1 steps over the closing quote or space that ended the token.
		begin = end+1;
	    }
	}
    }

    /**
     * A null servlet means generation failed, and getNewServlet has then written a 500 page or the
     * compiler output, or logged the problem, so nothing more is sent here.
     */
    public void service( HttpServletRequest req, HttpServletResponse res )
	throws ServletException, IOException
    {
	GenericServlet servlet = getServlet( req, res );
	if ( servlet != null )
	    servlet.service( req, res );
    }

    private GenericServlet getServlet( HttpServletRequest req,
				       HttpServletResponse res )
	throws IOException
    {
	GenericServlet servlet = null;

	// Get the request URI
	String url = req.getRequestURI();

	// Get the filename
	String filename  = req.getRealPath( url );

	// see if we have a cached servlet
	servlet = getCachedServlet( req, filename );
	// The first check runs without the per-file lock, so requests for pages that are already
	// cached never wait behind a page being generated.
	if ( servlet != null )
	    return servlet;

	// create a lock for the page if we don't have one yet
	synchronized( pageLock )
	{
	    // Each file gets its own lock object, created once under the pageLock monitor; the value
	    // is a new String so the monitor is an object that only this table hands out.
	    if ( pageLock.containsKey( filename ) == false )
		pageLock.put( filename, new String( filename ) );
	}

	// prevent two or more threads from parsing the same file at the
	// same time, but still allow other threads to continue
	synchronized( pageLock.get( filename ) )
	{
	    // don't parse it if another thread did while we waited for the lock
	    servlet = getCachedServlet( req, filename );
	    // Checking again inside the lock means a thread that waited while another generated the
	    // same page picks up that cached servlet instead of compiling again.
	    if ( servlet == null )
		return getNewServlet( req, res, filename, url );
	}

	return servlet;
    }

    /**
     * Derives the generated class and package names from the file and the URL, writes and compiles
     * the Java source when needed, then loads, initializes and caches the page servlet.
     */
    private GenericServlet getNewServlet( HttpServletRequest req,
					  HttpServletResponse res,
					  String filename,
					  String url )
	throws IOException
    {
	GenericServlet servlet = null;

	// create servlet name
	int beginExt = filename.lastIndexOf( '.' );
	// Assumes the real path has an extension: the name is '_' + base name + '_x' + extension, so
	// /site/docs/index.jhtml becomes _index_xjhtml.
	int beginFile = filename.lastIndexOf( ServletExec.FS ) + 1;
	String servletname = "_" + filename.substring(beginFile,beginExt) +
	                     "_x" + filename.substring( beginExt + 1 );

	// create package name
	int endpath = url.lastIndexOf( '/' );
	String urlpath = "";
	// urlpath is the URL's directory part without its trailing slash; for /index.jhtml it is
	// empty, so no package directories are added.
	if ( endpath != -1 )
	    urlpath = url.substring( 0, endpath );

	StringBuffer pkgPath = new StringBuffer( urlpath.length() );
	StringBuffer pkgJavaPath = new StringBuffer( urlpath.length() );

	// Each '/' starts a new segment prefixed with '_', and each listed punctuation character
	// becomes '_'. Example: /a/b-c/index.jhtml gives the directory part /_a/_b_c (with '/' as the
	// separator) and the package suffix ._a._b_c.
	for ( int i = 0; i < urlpath.length(); i++ )
	{
	    char c = url.charAt( i );
	    if ( ( c == '/' ) )
	    {
		pkgPath.append( ServletExec.FS );
		pkgPath.append( '_' );
		pkgJavaPath.append( "._" );
	    }
	    else if ( ( c == '-' ) || ( c == '`' ) || ( c == '~' ) ||
		      ( c == '!' ) || ( c == '@' ) || ( c == '#' ) ||
		      ( c == '%' ) || ( c == '^' ) || ( c == '&' ) ||
		      ( c == '*' ) || ( c == '(' ) || ( c == ')' ) ||
		      ( c == '+' ) || ( c == '=' ) || ( c == '{' ) ||
		      ( c == '}' ) || ( c == '[' ) || ( c == ']' ) ||
		      ( c == '|' ) || ( c == '\\' ) || ( c == ':' ) ||
		      ( c == ';' ) || ( c == '"' ) || ( c == '\'' ) ||
		      ( c == '<' ) || ( c == '>' ) || ( c == ',' ) ||
		      ( c == '?' ) )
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

	// set package name
	String path;
	// The directory must match the package line that writePackages writes, because javac -d
	// workingDir places the class under its package's directories and cfilename expects it there.
	// With the prefix pagecompile the example above gives workingDir/pagecompile/_a/_b_c; with no
	// prefix the leading separator is dropped, giving workingDir/_a/_b_c.
	if ( packagePrefix != null )
	    path = workingDir + packagePrefix + pkgPath.toString();
	else if ( pkgPath.length() > 1 )
	    path = workingDir + pkgPath.toString().substring( 1 );
	else
	    path = workingDir;

	String jfilename = path + ServletExec.FS + servletname + ".java";
	String cfilename = path + ServletExec.FS + servletname + ".class";

	// reuse the compiled class if it is newer than the jhtml file,
	// unless we always compile after a restart
	File jhtmlFile = new File( filename );
	File classFile = new File( cfilename );
	// A class file on disk is reused only when compileAfterRestart is false and the class is newer
	// than the page; otherwise the page is parsed and compiled again.
	if ( ( compileAfterRestart == false ) &&
	    classFile.exists() && jhtmlFile.exists() &&
	    ( classFile.lastModified() > jhtmlFile.lastModified() ) )
	{
	    servlet = loadFile( cfilename );
	    if ( servlet != null )
		cacheServlet( req, filename, servlet );
	}
	else
	{
	    String filedata = readFile( filename );

	    // looks like we have the file, so parse it
	    if ( filedata != null )
	    {
		File f = new File( path );
		// mkdirs creates the package directories so the .java file can be written there.
		f.mkdirs();
		// createFile returns false on a parse or write error, which leaves servlet null so the 500
		// response below is sent. A compile failure instead returns at once, because compileFile
		// has already written the compiler output or logged the missing file.
		if ( createFile( pkgJavaPath.toString(), servletname, jfilename,
				 filedata ) )
		{
		    // now, compile the file
		    if ( compileFile( req, res, jfilename ) == false )
			return null;

		    // Load the compiled class and create the servlet, which
		    // is then returned and its service method is called
		    // to execute.
		    servlet = loadFile( cfilename );
		    if ( servlet != null )
			cacheServlet( req, filename, servlet );
		}
	    }
	}

	if ( servlet == null )
	{
	    // Reached on any failure other than a failed compile: a page that cannot be read, a parse
	    // or write error, or a class that would not load.
	    res.setStatus( res.SC_INTERNAL_SERVER_ERROR );
	    ServletOutputStream out = res.getOutputStream();
	    out.print ("Error.  " +
		       "The server encountered an unexpected condition which " +
                       "prevented it from fulfilling the request. " +
                       "(Check ServletExec.log for error messages)");
	}

	return servlet;
    }

    /**
     * Synchronized on the servlet, so checks and removals of cache entries do not interleave
     * between threads. A cached page is destroyed and dropped once the file's modification time
     * differs from the recorded one and the current time has reached pi.pageCheckTime; returning
     * null then makes the caller regenerate it.
     */
    private synchronized GenericServlet getCachedServlet( HttpServletRequest req,
					     String filename )
    {
	GenericServlet servlet = null;
	String filenameLower = filename.toLowerCase();
	if ( pageInfo.containsKey( filenameLower ) )
	{
	    JIPageInfo pi = (JIPageInfo) pageInfo.get( filenameLower );
	    File f = new File( filename );
	    // If the page file has disappeared, the cached servlet keeps serving.
	    if ( f.exists() )
	    {
		if ( ( f.lastModified() != pi.lastModified ) &&
		     ( System.currentTimeMillis() >= pi.pageCheckTime ) )
		{
		    try
		    {
			// Exceptions and errors from destroy are logged and swallowed so the stale entry is
			// still removed.
			pi.servlet.destroy();
		    }
		    catch ( Exception e )
		    {
			System.out.println( "ServletExec:  JIServlet caught " +
			    "an exception when destroying " + filename + ":" +
			    " " + e );
			e.printStackTrace();
		    }
		    catch ( Error e )
		    {
			System.out.println( "ServletExec:  JIServlet caught " +
			    "an error when destroying " + filename + ":" +
			    " " + e );
			e.printStackTrace();
		    }
		    pageInfo.remove( filenameLower );
		}
		else
		    servlet = pi.servlet;
	    }
	    else
		servlet = pi.servlet;
	}
	return servlet;
    }

    /**
     * Records the file's modification time at the moment of caching, under the lowercased key that
     * getCachedServlet looks up; if the file no longer exists, nothing is cached.
     */
    private void cacheServlet( HttpServletRequest req,
			       String filename, GenericServlet servlet )
    {
	// now store the servlet in the hashtable
	File f = new File( filename );
	if ( f.exists() )
	{
	    JIPageInfo pi =
		new JIPageInfo( servlet, f.lastModified(), pageCheckSeconds );
	    pageInfo.put( filename.toLowerCase(), pi );
	}
    }

    // Prints the line number and the text of the line around pos.
    private void parseError( String filedata, int pos )
    {
	int begin, end;
	// Counts lines up to pos, treating \r\n, a lone \r and a lone \n each as one break; for the
	// text a\r\nb\nc with pos on c, lineNum ends at 3.
	int lineNum = 1;
	// Find the line number.
	for ( int temp = 0; temp < pos; temp++ )
	{
	    if ( filedata.charAt( temp ) == '\r' )
	    {
		lineNum++;
		if ( filedata.charAt( temp + 1 ) == '\n' )
		    temp++;
	    }
	    else if ( filedata.charAt( temp ) == '\n' )
		lineNum++;
	}
	// Find the beginning of this line.
	for ( begin = pos; begin > 0; begin-- )
	    if ( filedata.charAt( begin - 1 ) == '\r' ||
		 filedata.charAt( begin - 1 ) == '\n' )
		break;
	// Find the end of this line.
	if ( pos >= filedata.length() - 1 )
	    end = filedata.length() - 1;
	else
	    for ( end = pos + 1; end < filedata.length(); end++ )
		if ( filedata.charAt( end ) == '\r' ||
		     filedata.charAt( end ) == '\n' )
		    break;
	System.out.println("JIServlet:  the problem occurred around line " +
			   "number " + lineNum + ":");
	// The printed text runs from the start of pos's line up to, but not including, the next line
	// break.
	System.out.println("JIServlet:  [" + filedata.substring( begin, end )
			   + "]");
    }

    /**
     * Splits the page into the parallel type and data vectors, jumping from one '<' to the next
     * and appending one entry per element in page order. pos marks the start of text not yet given
     * to an element, and nextpos is where the next tag search begins. HTML that is only whitespace
     * between tags is dropped. Returns false after printing an error and the location when tags
     * are unbalanced or unterminated.
     */
    private boolean parseFile( String filedata, Vector type, Vector data )
    {
	int state;
	// javaType carries over between iterations so that the closing </java> files the body under
	// the type read from its opening tag.
	String javaType = CODE;

	state = lookingForBeginTag;

	int pos = 0, nextpos = 0;
    	int end;
	while ( pos < filedata.length() )
	{
	    // Each branch below either consumes the tag found here or moves nextpos ahead, so each
	    // pass moves forward through the page.
	    nextpos = filedata.indexOf( '<', nextpos );
	    if ( nextpos != -1 )
	    {
		if ( filedata.regionMatches(true,nextpos,JavaBegin,0,
					    JavaBegin.length() ) )
		{
		    if ( state != lookingForBeginTag )
		    {
			if ( state == lookingForEndJavaTag )
			    System.out.println( "JIServlet:  a </java> tag is missing." );
			else if ( state == lookingForEndServletTag )
			    System.out.println( "JIServlet:  a </servlet> tag is missing." );
			parseError( filedata, nextpos );
			return false;
		    }

		    // We begin a java tag.  Check its type attribute; a tag
		    // without a known type is a code tag.
		    end = filedata.indexOf( '>', nextpos );
		    if ( end != -1 )
		    {
			// Get the type of code, default CODE
			javaType = CODE;
			// Only a tag longer than <java carries attributes. The scan starts past the tag name
			// and takes everything after the first '=' up to '>', whatever the attribute's name.
			// For <java type="Import"> the value becomes import and the body is filed as IMPORT;
			// an unknown value leaves the tag as CODE.
			if ( end - nextpos > JavaBegin.length() )
			{
			    for ( int i=nextpos+JavaBegin.length()+1; i<end; i++ )
			    {
				if ( filedata.charAt(i) == '=' )
				{
				    String temp = filedata.substring( i+1, end ).trim();
				    // the type may or may not be quoted
				    temp = temp.toLowerCase();
				    if ( temp.charAt( 0 ) == '"' &&
					 temp.charAt( temp.length() - 1 ) == '"' )
					temp = temp.substring( 1, temp.length() - 1 );
				    if ( temp.equals( IMPORT ) )
				    {
					javaType = IMPORT;
					break;
				    }
				    else if ( temp.equals( EXTENDS ) )
				    {
					javaType = EXTENDS;
					break;
				    }
				    else if ( temp.equals( PRINT ) )
				    {
					javaType = PRINT;
					break;
				    }
				    else if ( temp.equals(IMPLEMENTS) )
				    {
					javaType = IMPLEMENTS;
					break;
				    }
				    else if ( temp.equals(CLASS) )
				    {
					javaType = CLASS;
					break;
				    }
				    else
				    {
					break; // this is actually a CODE tag
				    }
				}
			    }
			}
			// everything between the last tag and this new tag is
			// HTML
			if ( pos != nextpos &&
			     filedata.substring(pos,nextpos).trim().length() > 0 )
			{
			    type.addElement( HTML );
			    data.addElement( filedata.substring(pos,nextpos) );
			}
			// new begin code
			nextpos = end + 1;
			// The opening tag itself is not kept; pos now marks the start of the Java body.
			pos = nextpos;
			state = lookingForEndJavaTag;
		    }
		    else
		    {
			System.out.println( "JIServlet:  a <java ...> tag" +
					    " is missing a closing '>'." );
			parseError( filedata, nextpos );
			return false;
		    }
		}
		else if ( filedata.regionMatches(true,nextpos,JavaEnd,0,
						 JavaEnd.length()))
		{
		    if ( state != lookingForEndJavaTag )
		    {
			System.out.println("JIServlet:  a <java ...> tag " +
					   "is missing.");
			parseError(filedata,nextpos);
			return false;
		    }
		    // finish code
		    type.addElement( javaType );
		    // The body runs from just after the opening tag's '>' to the '<' of </java>, so
		    // neither tag appears in the element.
		    data.addElement( filedata.substring(pos,nextpos) );
		    nextpos += JavaEnd.length();
		    pos = nextpos;
		    state = lookingForBeginTag;
		}
		else if ( filedata.regionMatches( true, nextpos, ServletBegin, 0,
						  ServletBegin.length() ) )
		{
		    if ( state != lookingForBeginTag )
		    {
			if ( state == lookingForEndJavaTag )
			    System.out.println( "JIServlet:  a </java> tag is missing." );
			else if ( state == lookingForEndServletTag )
			    System.out.println( "JIServlet:  a </servlet> tag is missing." );
			parseError( filedata, nextpos );
			return false;
		    }
		    end = filedata.indexOf( '>', nextpos );
		    if ( end != -1 )
		    {
			// everything between the last tag and this new tag is
			// HTML
			if ( pos != nextpos &&
			     filedata.substring(pos,nextpos).trim().length( ) > 0 )
			{
			    type.addElement( HTML );
			    data.addElement( filedata.substring(pos,nextpos) );
			}
			// Unlike a java tag, pos is left at the '<' of <servlet, so the SERVLETTAG element
			// keeps everything from the opening tag through </servlet>. nextpos moves past the
			// opening '>' to look for the end tag.
			pos = nextpos;
			nextpos = end + 1;
			state = lookingForEndServletTag;
		    }
		    else
		    {
			System.out.println("JIServlet:  a <servlet ...> tag is missing a closing '>'.");
			parseError(filedata,nextpos);
			return false;
		    }
		}
		else if ( filedata.regionMatches( true, nextpos, ServletEnd, 0,
						  ServletEnd.length() ) )
		{
		    if ( state != lookingForEndServletTag )
		    {
			System.out.println("JIServlet:  a <servlet ...> tag is missing.");
			parseError(filedata,nextpos);
			return false;
		    }
		    nextpos += ServletEnd.length();
		    type.addElement( SERVLETTAG );
		    data.addElement( filedata.substring(pos,nextpos) );
		    pos = nextpos;
		    state = lookingForBeginTag;
		}
		else if ( filedata.regionMatches( true, nextpos, LinkBegin, 0,
						  LinkBegin.length() ) )
		{
		    // Inside a java or servlet body, '<a ' is not treated as a link; skipping two
		    // characters moves past it.
		    if ( state != lookingForBeginTag )
		    {
			nextpos += 2;
			continue;
		    }

		    // We begin a link tag.  See if there is an href
		    boolean nohref = false;
		    end = filedata.indexOf( '>', nextpos );
		    if ( end != -1 )
		    {
			int href = nextpos + LinkBegin.length();
			// Searches case-insensitively for href anywhere after '<a ' and before the tag's '>'.
			// Without one, nohref is set and pos is not moved, so the whole tag stays in the
			// surrounding HTML.
			while ( filedata.regionMatches(true,href,"href",0,4) == false )
			{
			    href++;
			    if ( href + 4 > end )
			    {
				nohref = true;
				break;
			    }
			}
			if ( nohref == false )
			{
			    nextpos = href + 4; // Skip the "href".
			    while ( filedata.charAt(nextpos) != '=' )
			    {
				if ( nextpos > end )
				{
				    System.out.println("JIServlet:  a <a ...> tag is missing a href value.");
				    parseError(filedata,nextpos);
				    return false;
				}
				nextpos++;
			    }
			    // The HTML element ends just after '=', so for <a href="x.jhtml?id=`n`">Go</a> it
			    // ends with <a href= and the link value starts after any spaces.
			    nextpos++; // Skip the '='.

			    // Everything between the last tag and this link tag is
			    // HTML
			    if ( pos != nextpos &&
				 filedata.substring(pos,nextpos).trim().length() > 0 )
			    {
				type.addElement( HTML );
				data.addElement( filedata.substring(pos,nextpos) );
			    }

			    // skip leading whitespace
			    while ( filedata.charAt(nextpos) == ' ' )
			    {
				if ( nextpos > end )
				{
				    System.out.println("JIServlet:  a <a ...> tag is missing a href value.");
				    parseError(filedata,nextpos);
				    return false;
				}
				nextpos++;
			    }

			    // An opening quote is dropped from the link and re-added by the generated code
			    // around the encoded URL. In the example, link becomes x.jhtml?id=`n` and pos
			    // moves past the closing quote, so the > after it becomes HTML.
			    char endChar = ' ';   // assume whitespace-delimited token
			    if ( filedata.charAt( nextpos ) == '"' )
			    {
				endChar = '"';
				nextpos++;
			    }
			    else if ( filedata.charAt( nextpos ) == '\'' )
			    {
				endChar = '\'';
				nextpos++;
			    }
			    int endHref = nextpos;
			    // An unquoted value ends at the next space or at the tag's '>'; pos then stays on
			    // that delimiter, so it remains in the next HTML element.
			    while ( filedata.charAt( endHref ) != endChar &&
				    ( endHref != end || endChar != ' ' ) )
			    {
				if ( endHref > end )
				{
				    System.out.println("JIServlet:  a <a ...> tag has a bad href value.");
				    parseError(filedata,end);
				    return false;
				}
				endHref++;
			    }
			    String link = filedata.substring( nextpos, endHref ).trim();
			    type.addElement( LINK );
			    data.addElement( link );
			    if ( endChar == ' ' )
				pos = endHref;
			    else
				pos = endHref + 1;
			}
			// Scanning resumes after the tag's '>', while the text from pos onward is left for the
			// next HTML element.
			nextpos = end + 1;
			state = lookingForBeginTag;
		    }
		    else
		    {
			System.out.println("JIServlet:  a <a ...> tag is missing a closing '>'.");
			parseError(filedata,nextpos);
			return false;
		    }
		}
		else
		{
		    // For any other tag outside java and servlet bodies, a pair of backquotes between this
		    // '<' and its '>', with no other '<' in between, is an expression. Example: for <img
		    // src=`pic`> the HTML element ends with <img src=, the PRINT element is pic, and
		    // scanning resumes after the second backquote, so the closing > stays HTML.
		    if ( state == lookingForBeginTag )
		    {
			// Are we inside an expression i.e., back-quotes (`)?
			// Count the number of chars to next '>'
			end = filedata.indexOf( '>', nextpos );
			if ( end != -1 )
			{
			    // Look for next begin tag
			    int open = filedata.indexOf( '<', nextpos + 1 );
			    // open is -1 when no '<' follows, which is less than end, so that case also steps
			    // forward one character.
			    if ( open > end )
			    {
			    	// Let's look for backquotes now
			    	String tag = filedata.substring( nextpos, end );
				int beginquote = tag.indexOf('`');
				if ( beginquote != -1 )
				{
				    int endquote = tag.indexOf('`',beginquote+1);
				    if (endquote != -1)
				    {
		    	    		// Found an expression
		    	    		// Everything between the last tag and this new tag is
		    	    		// HTML
		    	    		type.addElement( HTML );
		    	    		data.addElement( filedata.substring(pos,nextpos + beginquote) );
		    	    		// Get the expression
		    	    		type.addElement( PRINT );
		    	    		data.addElement( tag.substring(beginquote+1,endquote) );
		    	    		// Reset the start
		    	    		nextpos += endquote + 1;
		    	    		pos = nextpos;
		    	    		continue;
				    }
				    else
				    {
		    	    		// Didn't find expression; skip to next tag
		    	    		nextpos = end + 1;
		    	    		continue;
		    	    	    }
				}
				else
				{
		                    // Didn't find expression; skip to next tag
		                    nextpos = end + 1;
		                    continue;
		                }
			    }
			    else
			    {
			    	// This looks like another tag coming up; skip forward
			    	nextpos++;
			        continue;
			    }
			}
			else
			{
		    	    nextpos++;
		    	    continue;
		        }
		    }
		    // Inside a java or servlet body, other '<' characters, such as comparisons in code,
		    // are stepped over.
		    nextpos++;
		}
	    }
	    else
	    {
		// No '<' is left: ending inside an open java or servlet body is an error, reported at the
		// last character.
		if ( state != lookingForBeginTag )
		{
		    if ( state == lookingForEndJavaTag )
			System.out.println( "JIServlet:  a </java> tag is missing." );
		    else if ( state == lookingForEndServletTag )
			System.out.println( "JIServlet:  a </servlet> tag is missing." );
		    parseError( filedata, filedata.length() - 1 );
		    return false;
		}
		// mark the end
		break;
	    }
	}

	// Text after the last tag becomes a final HTML element, even if it is only whitespace.
	if ( pos < filedata.length() )
	{
	    type.addElement( HTML );
	    data.addElement( filedata.substring(pos) );
	}

	return true;
    }

    /**
     * Writes the package line matching the directory chosen in getNewServlet, then the fixed
     * imports, then one import per line of each IMPORT element. The lines java.net.* and import
     * java.text.*; give import java.net.*; and import java.text.*; because the keyword and the
     * semicolon are added only when missing. Blank lines give no token. With no prefix and an
     * empty URL path, no package line is written.
     */
    private void writePackages( String pkgJavaPath, Vector type, Vector data,
				PrintStream out )
    {
	if ( packagePrefix != null )
	    out.println( "package " + packagePrefix + pkgJavaPath + ";" );
	else if ( pkgJavaPath.length() > 1 )
	    out.println( "package " + pkgJavaPath.substring( 1 ) + ";" );
	out.print( ServletExec.NL );
	out.print( "import java.io.*;" + ServletExec.NL );
	out.print( "import java.util.*;" + ServletExec.NL );
	out.print( "import javax.servlet.*;" + ServletExec.NL );
	out.print( "import javax.servlet.http.*;" + ServletExec.NL );
	out.print( "import seldabex.servletexec.HostServletContext;" +
		   ServletExec.NL );
	for ( int i=0; i<type.size(); i++ )
	    if ( ((String)(type.elementAt( i ))).equals( IMPORT ) )
	    {
		StringTokenizer st =
		    new StringTokenizer( (String)(data.elementAt( i )),"\r\n");
		while ( st.hasMoreTokens() )
		{
		    String pkg = st.nextToken();
		    if ( pkg.startsWith( "import " ) == false )
			out.print( "import " );
		    out.print( pkg );
		    if ( pkg.endsWith( ";" ) == false )
			out.print( ";" );
		    out.print( ServletExec.NL );
		}
	    }
	out.print( ServletExec.NL );
    }

    /**
     * Emits the service method in element order. CODE text is copied verbatim, so it can use the
     * request, response and out locals declared here. HTML becomes a print of an escaped string
     * literal, and PRINT becomes out.print(String.valueOf(expr)). IMPORT, EXTENDS, IMPLEMENTS and
     * CLASS elements are skipped here.
     */
    private void writeServiceMethod( Vector type, Vector data, PrintStream out )
    {
	out.print( "\tpublic void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException" +
		   ServletExec.NL );
	out.print( "\t{ " + ServletExec.NL );
	out.print( "\t\tServletOutputStream out = response.getOutputStream();" + ServletExec.NL );
	for ( int i=0; i<type.size(); i++ )
	{
	    if ( ((String)(type.elementAt( i ))).equals( CODE ) )
	    {
		out.print( (String) (data.elementAt( i )) );
	    }
	    else if ( ((String)(type.elementAt( i ))).equals( HTML ) )
	    {
		out.print( "\t\tout.print( \"" +
			   escapeString( (String)(data.elementAt( i )) ) +
			   "\" );" + ServletExec.NL );
	    }
	    else if ( ((String)(type.elementAt( i ))).equals( PRINT ) )
	    {
		out.print( "\t\tout.print( String.valueOf( " +
			   (((String) (data.elementAt( i ))).trim() + " ) );" ) +
			   ServletExec.NL );
	    }
	    else if ( ((String)(type.elementAt( i ))).equals( LINK ) )
	    {
		// A link is printed in double quotes after passing through response.encodeURL. If it holds
		// a backquote pair, the text before and after becomes escaped literals and the backquoted
		// part is evaluated: x.jhtml?id=`n` gives selink = "x.jhtml?id=" + String.valueOf( n );
		// before encoding. Only the first pair is evaluated. With fewer than two backquotes, the
		// link text goes into the literal unchanged.
		String link = (String) data.elementAt( i );
		int begin, end;
		if ( ( begin = link.indexOf( '`' ) ) == -1 )
		{
		    out.print( "\t\tout.print( '\"' + response.encodeURL( \"" +
			link + "\" ) + '\"' );" + ServletExec.NL );
		}
		else if ( ( end =link.indexOf( '`',begin+1)) == -1 )
		{
		    out.print( "\t\tout.print( '\"' + response.encodeURL( \"" +
			link + "\" ) + '\"' );" + ServletExec.NL );
		}
		else
		{
		    out.print( "\t\t{" + ServletExec.NL );
		    out.print( "\t\t\tString selink;" + ServletExec.NL );
		    if ( begin > 0 )
			out.print( "\t\t\tselink = \"" +
			    escapeString( link.substring( 0, begin ) ) +
			    "\" + String.valueOf( " +
			    link.substring( begin + 1, end ) +
			    " );" + ServletExec.NL );
		    else
			out.print( "\t\t\tselink = String.valueOf( " +
			    link.substring( begin + 1, end ) +
			    " );" + ServletExec.NL );
		    if ( end + 1 != link.length() )
			out.print( "\t\t\tselink = selink + \"" +
			    escapeString( link.substring( end+1 ) ) + "\";" +
			    ServletExec.NL );
		    out.print( "\t\t\tout.print( '\"' + response.encodeURL( selink ) + '\"' );" + ServletExec.NL );
		    out.print( "\t\t}" + ServletExec.NL );
		}
	    }
	    else if ( ((String)(type.elementAt( i ))).equals( SERVLETTAG ) )
	    {
		// At run time this asks the host context for the servlet named SSIServlet and hands it the
		// original tag text as an escaped literal; if none is found, the tag produces no output.
		out.print( "\t\t{" + ServletExec.NL );
		out.print( "\t\t\tServlet s = ((HostServletContext)getServletContext()).getServlet( \"SSIServlet\" );" + ServletExec.NL );
		out.print( "\t\t\tif ( s != null )" + ServletExec.NL );
		out.print( "\t\t\t\t((seldabex.servletexec.SSIServlet)s).parseJHTMLServletTag( request, response, \"" +
			   escapeString((String)(data.elementAt( i ))) + "\" );" +
			   ServletExec.NL );
		out.print( "\t\t}" + ServletExec.NL );
	    }
	}
	out.print( "\t}" + ServletExec.NL );
    }

    /**
     * Joins each line of each IMPLEMENTS element with ", ", so the lines Runnable and
     * java.io.Serializable give Runnable, java.io.Serializable. Returns null when there are none,
     * so that createFile leaves out the implements clause.
     */
    private String getInterfaces( Vector type, Vector data )
    {
	StringBuffer intf = new StringBuffer();
	for ( int i = 0; i < type.size(); i++ )
	{
	    if ( ((String)(type.elementAt( i ))).equals( IMPLEMENTS ) )
	    {
		StringTokenizer st =
		    new StringTokenizer( (String)(data.elementAt( i )),"\r\n");
		while ( st.hasMoreTokens() )
		{
		    if ( intf.length() > 0 )
			intf.append( ", " );
		    intf.append( st.nextToken() );
		}
	    }
	}
	if ( intf.length() > 0 )
	    return intf.toString();
	return null;
    }


    /**
     * Parses the page, then writes the class: package and imports, the declaration, CLASS code
     * around the service method, and the closing brace. Returns false on a parse failure, before
     * the .java file is opened, or when the file cannot be written.
     */
    private boolean createFile( String pkgJavaPath, String servletname,
				String jfilename, String filedata )
    {
	Vector type, data;
	String base;

	type = new Vector();
	data = new Vector();
	base = defaultPageClassName;

	if ( parseFile( filedata, type, data ) == false )
	    return false;

	try
	{
	    File f = new File( jfilename );
	    FileOutputStream outStream = new FileOutputStream( f );
	    PrintStream out = new PrintStream( outStream );
	    // write out the packages
	    writePackages( pkgJavaPath, type, data, out );
	    // write out the declaration
	    for ( int i=0; i<type.size(); i++ )
		if ( ((String)(type.elementAt( i ))).equals( EXTENDS ) )
		    base = ((String)(data.elementAt( i ))).trim();
	    // base holds the last EXTENDS element, trimmed, because each one found overwrites it;
	    // without any, the class extends defaultPageClassName.
	    String intf = getInterfaces( type, data );
	    if ( intf == null )
	    {
		out.print( "public final class " + servletname + " extends " +
			   base + ServletExec.NL);
	    }
	    else
	    {
		out.print( "public final class " + servletname + " extends " +
			   base + " implements " + intf +
			   ServletExec.NL);
	    }
	    out.print( "{\t" + ServletExec.NL );
	    /*
	     * CLASS elements found before the first CODE, HTML, PRINT,
	     * LINK or SERVLETTAG element are written before the service
	     * method; the remaining CLASS elements are written after it.
	     */
	    int classpos;
	    // IMPORT, EXTENDS and IMPLEMENTS elements do not end this scan, and classpos is kept so
	    // the second loop resumes at the first body element.
	    for ( classpos = 0; classpos < type.size(); classpos++ )
	    {
	        if ( ((String)(type.elementAt(classpos))).equals(CODE) ||
	             ((String)(type.elementAt(classpos))).equals(HTML) ||
	             ((String)(type.elementAt(classpos))).equals(PRINT) ||
	             ((String)(type.elementAt(classpos))).equals(LINK)||
	             ((String)(type.elementAt(classpos))).equals(SERVLETTAG))
	        {
	            break;
	        }
	        if ( ((String)(type.elementAt( classpos ))).equals( CLASS ) )
		   out.print( ((String)(data.elementAt( classpos ))) );
	    }
	    // write the service method and associated code
	    writeServiceMethod( type, data, out );
	    // write rest of code
	    for ( ; classpos<type.size(); classpos++ )
	        if ( ((String)(type.elementAt( classpos ))).equals( CLASS ) )
		    out.print( ((String)(data.elementAt( classpos ))) );
	    out.print( "}" + ServletExec.NL );
	    // Closing the PrintStream flushes the generated source before compileFile reads the file.
	    out.close();
	    outStream.close();
	    return true;
	}
	catch ( FileNotFoundException e )
	{
	    System.out.println("ServletExec: JIServlet createFile received FileNotFoundException: " + e.getMessage());
	    e.printStackTrace();
	    return false;
	}
	catch ( IOException e )
	{
	    System.out.println("ServletExec: JIServlet createFile received IOException: " + e.getMessage());
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Escapes carriage return, newline, double quote and backslash so the text can sit inside a
     * Java string literal in the generated source; a"b followed by a newline becomes a\"b\n. Other
     * characters, tabs included, pass through unchanged.
     */
    private String escapeString( String s )
    {
	StringBuffer sb = new StringBuffer( s.length() * 2 );
	for ( int i = 0; i < s.length(); i++ )
	{
	    char c = s.charAt( i );
	    if ( c == '\r' )
		sb.append( "\\r" );
	    else if ( c == '\n' )
		sb.append( "\\n" );
	    else if ( c == '"' )
	    {
		sb.append( "\\\"" );
	    }
	    else if ( c == '\\' )
		sb.append( "\\\\" );
	    else
		sb.append( c );
	}
	return sb.toString();
    }

    /**
     * Runs javac in-process with the configured options followed by -d workingDir and the source
     * file; with the option -g this is -g -d workingDir followed by the .java path. On failure the
     * compiler output is sent to the client as an HTML page and false is returned; output from a
     * successful compile goes to stdout.
     */
    private boolean compileFile( HttpServletRequest req,
				 HttpServletResponse res,
				 String jfilename ) throws IOException
    {
	if ( verbose )
	    System.out.println( "ServletExec:  compiling the file " +
				jfilename );

	String[] javacArgs;
	if ( compileOptions.size() > 0 )
	{
	    int num = compileOptions.size();
	    javacArgs = new String[ num + 3 ];
	    for ( int i=0; i<num; i++ )
		javacArgs[i] = (String) compileOptions.elementAt( i );
	    javacArgs[ num+0 ] = "-d";
	    javacArgs[ num+1 ] = workingDir;
	    javacArgs[ num+2 ] = jfilename;
	}
	else
	{
	    javacArgs = new String[ 3 ];
	    javacArgs[ 0 ] = "-d";
	    javacArgs[ 1 ] = workingDir;
	    javacArgs[ 2 ] = jfilename;
	}

	File f = new File( jfilename );
	// A missing source file is only logged, and no response is written in that case.
	if ( f.exists() )   // compile the file if it exists
	{
	    ByteArrayOutputStream javacOut = new ByteArrayOutputStream();
	    Main javac = new Main(javacOut, "ServletExec JIServlet Compiler");
	    if ( javac.compile( javacArgs ) == false )
	    {
		ServletOutputStream out = res.getOutputStream();
		out.println( "<html><head><title>Error getting compiled page</title></head>" );
		out.println( "<body><h1>Error getting compiled page</h1><pre>" );
		out.println( javacOut.toString() );
		out.println( "</pre></body></html>" );
		return false;
	    }
	    if ( javacOut.size() > 0 )
		System.out.print( javacOut.toString() );
	    return true;
	}
	else
	{
	    System.out.println( "ServletExec: " +
		    "JIServlet failed to find " + jfilename );
	    return false;
	}
    }

    /**
     * A new JIClassLoader per load lets a recompiled page class of the same name be defined again,
     * since a class loader defines each name once. The instance is named after its class file and
     * initialized with a config built from the host context; any listed failure is logged and
     * yields null.
     */
    private GenericServlet loadFile( String cfilename )
    {
	File f = new File( cfilename );
	if ( f.exists() == false )
	{
	    System.out.println( "ServletExec: " +
		"JIServlet couldn't find file: " + cfilename );
	    return null;
	}

	try
	{
	    JIClassLoader jiloader = new JIClassLoader( info );
	    Class c = jiloader.loadClass( cfilename, true );
	    GenericServlet servlet = (GenericServlet) c.newInstance();
	    ServletExec.setServletName( servlet, cfilename );
	    servlet.init( new JSServletConfig(info.context) );
	    return servlet;
	}
	catch ( InstantiationException e )
	{
	    System.out.println( "ServletExec: " +
		"JIServlet loadFile exception: " + e );
	    e.printStackTrace();
	}
	catch ( IllegalAccessException e )
	{
	    System.out.println( "ServletExec: " +
		"JIServlet loadFile exception: " + e );
	    e.printStackTrace();
	}
	catch ( ClassNotFoundException e )
	{
	    System.out.println( "ServletExec: " +
		"JIServlet loadFile exception: " + e );
	    e.printStackTrace();
	}
	catch ( ServletException e )
	{
	    System.out.println( "ServletExec: " +
		"JIServlet loadFile exception: " + e );
	    e.printStackTrace();
	}
	return null;
    }

    // We use a byte array so that we can handle almost any kind of file.
    private static String readFile( String filename )
    {
	try
	{
	    File f = new File( filename );

	    if ( f.exists() )
	    {
		if ( f.canRead() )
		{
		    String data;

		    // A zero-length file gives an empty string; null means missing, unreadable or an I/O
		    // error.
		    if ( f.length() > 0 )
		    {
			int len = (int) f.length();
			InputStream in = new FileInputStream( f );
			byte[] file = new byte[len];
			int num = 0;
			int left = len;

			// read may return fewer bytes than asked, so the loop continues until the array is
			// filled or the end of the file is reached.
			while ( left > 0 )
			{
			    num = in.read( file, len-left, left );
			    if ( num == -1 )
				break;
			    left -= num;
			}
			in.close();

			data = new String( file, 0 ); // each byte becomes one char
			return data;
		    }
		    else
		    {
			data = new String( "" );
			return data;
		    }
		}
		else
		    System.out.println( "ServletExec: " +
			"JIServlet couldn't read file: " + filename );
	    }
	    else
		System.out.println( "ServletExec: " +
		    "JIServlet couldn't find file: " + filename );
	    return null;
	}
	catch ( FileNotFoundException e )
	{
	    System.out.println("ServletExec: JIServlet readFile received FileNotFoundException: " +
							     e.getMessage());
	    e.printStackTrace();
	    return null;
	}
	catch ( IOException e )
	{
	    System.out.println("ServletExec: JIServlet readFile received IOException: " +
							     e.getMessage());
	    e.printStackTrace();
	    return null;
	}
    }

    /*
     * Destroys all of the cached page servlets along with this servlet.
     */
    public void destroy()
    {
	super.destroy();
	// Now, destroy all of the servlets in the cache

	Enumeration enumeration = pageInfo.keys();
	// Each cached servlet is destroyed in its own try block so one failure does not stop the rest;
	// the entries stay in pageInfo.
	while ( enumeration != null && enumeration.hasMoreElements() )
	{
	    String filename = (String)enumeration.nextElement();
	    if ( filename != null )
	    {
		JIPageInfo pi = (JIPageInfo)pageInfo.get( filename );
		if ( pi != null && pi.servlet != null )
		{
		    try
		    {
			pi.servlet.destroy();
		    }
		    catch ( Exception e )
		    {
			System.out.println("ServletExec:  Caught an exception when destroying " +
					   filename + ": " + e );
			e.printStackTrace();
		    }
		    catch ( Error e )
		    {
			System.out.println("ServletExec:  Caught an error when destroying " +
					   filename + ": " + e );
			e.printStackTrace();
		    }
		}
	    }
	}
	return;
    }

    public String getServletInfo()
    { return "JIServlet"; }
}
