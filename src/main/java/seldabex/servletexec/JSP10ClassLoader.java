package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  This class is used to reload the .class files produced by the javac
 *  compiler for previously compiled JSP pages.
 */
final public class JSP10ClassLoader extends SEClassLoader {
	/**
	 * Holds the folder, with trailing separator, of the last .class file loaded by path; other
	 * class names are looked up relative to it.
	 */
	private String jspFolder;


	public JSP10ClassLoader( final ServerHostInfo shi ) {
		super( shi );
	}
	
	/**
	 *  Loads in the contents of the .class file specified by the parameter.
	 *
	 *  @param name  String filename of the .class file to load.
	 *
	 *  @return      byte[] containing the raw bytes of the .class file.
	 */
	private byte [] reloadClassFile( final String name, 
	                                 final File file ) {
		InputStream in;
		int len, left, num;
		byte [] cdata = null;

		// Returns null for an unreadable or empty file, which makes loadJSPClass fall back to null
		// and loadClass to the system class.
		if ( file.canRead() ) {
			if ( file.length() > 0 ) {
				try {
					len = (int) file.length();
					in = new FileInputStream( file );
					cdata = new byte[len];
					num = 0;
					// read() may return fewer bytes than asked, so it loops until all len bytes
					// are read or end of file is hit.
					for ( left = len; left > 0; left -= num ) {
						num = in.read( cdata, len - left, left );
						// On early end of file the array is still returned with its tail left as
						// zeros.
						if ( num == -1 ) {
							break;
						}
					}
					in.close();
				}
				catch ( IOException ioe ) {
					System.out.println( "ServletExec: JSP10ClassLoader caught IOException: "
					                    + ioe.getMessage() );
					ioe.printStackTrace();
					cdata = null;
				}
			}
			else {
				System.out.println( "ServletExec: JSP10ClassLoader found empty file: "
				                    + name + ".class" );
			}
		}
		else {
			System.out.println( "ServletExec: JSP10ClassLoader can't read file: "
			                    + name + ".class" );
		}

		return cdata;
	}


	/**
	 *  Loads in the contents of the .class file specified by the parameter and
	 *  turns them into a class.
	 *
	 *  @param name  String filename of the .class file to load.
	 *
	 *  @return      Class loaded representing the .class file.
	 */
	private Class loadJSPClass( final String name ) {
		byte [] cdata = null;

		File file = new File( name );
		if ( file.exists() ) {
			cdata = reloadClassFile( name, file );
		}
		else {
			return null;
		}

		if ( cdata != null ) {
			return defineClass( cdata, 0, cdata.length );
		}
		return null;
	}


	/**
	 *  Attempts to load a .class file and turn it into a Java Class.  If no
	 *  such file can be loaded, the class is looked up as a system class.
	 *
	 *  @param name     String containing either the filename or class name of
	 *                  the class to load.
	 *  @param resolve  boolean which indicates if the class should be resolved
	 *                  after being loaded.
	 *
	 *  @return         Class representing the .class file.
	 */
	public synchronized Class loadClass( final String name, 
	                                     final boolean resolve ) 
	throws ClassNotFoundException {
		int pos, period;
		Class clazz = null;
		String innername;
		
		// A name ending in ".class" is taken as a file path and also resets jspFolder for later
		// lookups of related classes.
		if ( name.endsWith(".class") ) {
			pos = name.lastIndexOf( ServletExec.FS );
			if ( pos != -1 ) {
				jspFolder = name.substring( 0, pos + 1 );
			}
			else {
				jspFolder = "";
			}
			clazz = loadJSPClass( name );
		}
		else {
			// Look for the class file in the folder of the last loaded JSP class.
			period = name.lastIndexOf( '.' );
			if ( period == -1 ) {
				innername = name;
			}
			else {
				innername = name.substring( period + 1 );
			}
		
			clazz = loadJSPClass( jspFolder + innername + ".class" );
		}

		// Anything not found as a file is looked up as a system class; any failure there becomes
		// ClassNotFoundException.
		if ( clazz == null ) {
			try {
				clazz = findSystemClass( name );
				if ( clazz == null ) {
					throw new ClassNotFoundException( name );
				}
			}
			catch ( Exception e ) {
				throw new ClassNotFoundException( name + ", " + e.toString() );
			}
		}

		if ( resolve )
			resolveClass( clazz );

		return clazz;
	}
}
