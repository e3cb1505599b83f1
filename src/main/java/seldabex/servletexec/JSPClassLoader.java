package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class loader used exclusively for JSP.  Note that JSPClassLoader expects a
 * fully qualified file, including the .class suffix.
 *
 * @see         SEClassLoader.java
 */

public final class JSPClassLoader extends SEClassLoader
{
  private String jspFolder;

  public JSPClassLoader( ServerHostInfo info )
  {
    super ( info );
  }

/**
 * Gets the contents of the file and returns the information, otherwise
 * null is returned.
 *
 * @param name The fully qualified path of file.
 * @param f The file itself.
 */

  private byte[] reloadClassFile( String name, File f )
  {
    // Stays null on an unreadable or empty file or on an IOException, which tells the caller to
    // fall back.
    byte cdata[] = null;

    if ( f.canRead () )
    {
      if ( f.length() > 0 )
      {
        // The length is cast to int, so the whole file is assumed to fit in one array.
        int len = (int)f.length();

        InputStream in = null;
        try
        {
          in = new FileInputStream( f );
          cdata = new byte[len];

          int num = 0;
          int left = len;
          // read may return fewer bytes than asked for, so the loop continues until the array is
          // full or the stream ends.
          while ( left > 0 )
          {
            num = in.read( cdata, len-left, left );
            if ( num == -1 )
              break;
            left -= num;
          }
          in.close();
          return cdata;
        }
        catch ( IOException e )
        {
          System.out.println( "ServletExec: JSPClassLoader caught IOException: "+e.getMessage() );
          e.printStackTrace();
          try { if ( in != null ) in.close(); } catch ( IOException e2 ) { }
          cdata = null;
        }
      }
      else
      {
        System.out.println( "ServletExec: JSPClassLoader found empty file: "+name+".class" );
      }
    }
    else
    {
      System.out.println( "ServletExec: JSPClassLoader can't read file: "+name+".class" );
    }
    return cdata;
  }

/**
 * Loads the class from the file.
 *
 * @param name The fully qualified path of the class file.
 */

  private Class loadJSPClass ( String name )
  {
    byte cdata[] = null;

    File f = new File( name );
    if ( f.exists() == true )
    {
      cdata = reloadClassFile( name, f );
      if ( cdata != null )
      {
        return defineClass( cdata, 0, cdata.length );
      }
    }
    return null;
  }


/**
 * Loads the class from the file, or through the system class loader if not found.
 *
 * @param name The fully qualified path of the class file, or a class name.
 * @param resolve The flag to do class resolution.
 */

  public synchronized Class loadClass ( String name, boolean resolve )
      throws ClassNotFoundException
  {
    // Names ending in ".class" also reset jspFolder, so later plain names are looked up next to
    // the last JSP class loaded.
    Class c = null;

    // A name ending in ".class" is the path of the JSP class file and sets
    // the folder; other names are first looked up as class files in that
    // folder, then passed on to the system class loader.

    if ( name.endsWith( ".class" ) )
    {
      int pos;
      if ( (pos=name.lastIndexOf( ServletExec.FS )) != -1 )
        jspFolder = name.substring( 0, pos+1 );
      else
        jspFolder = "";

      c = loadJSPClass ( name );
    }
    else
    {
      // Only the simple name after the last '.' is used; e.g. "a.b.Foo" looks for
      // jspFolder+"Foo.class".
      int period = name.lastIndexOf('.');
      String innername;

      if ( period == -1 )
        innername = name;
      else
        innername = name.substring( period+1 );


      c = loadJSPClass ( jspFolder + innername + ".class" );
    }

    // Anything not found as a file goes to the system loader, and every failure is reported as
    // ClassNotFoundException.
    if ( c == null )
    {
      try
      {
        c = this.findSystemClass( name );
        if ( c == null )
          throw new ClassNotFoundException( name );
      }
      catch( Exception e )
      {
        throw new ClassNotFoundException( name+", "+e.toString() );
      }
    }
    if ( resolve == true )
    {
      resolveClass( c );
    }
    return c;
  }
}
