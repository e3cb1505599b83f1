package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

class FormData {
	private static final int FILEBUFF_SIZE = 1024;
	private static final int STRINGBUFF_SIZE = 1024;

	private BufferedInputStream inStream;
	private Hashtable headers ;
	private String delimitor;

	public FormData( BufferedInputStream in, String delim, Hashtable headerTable ) {
		inStream = in;
		headers = headerTable;
		delimitor = delim;
	}

	public String getHeader( String name ) {
		if ( headers != null )
			return (String) headers.get( name.toLowerCase() );
		else
			return null;
	}

	public String getData() {
		StringBuffer dataBuff = new StringBuffer( STRINGBUFF_SIZE );

		if ( readData( dataBuff ) )
			return dataBuff.toString();
		else
			return null;
	}

	public boolean writeData( String filepath ) {
		boolean success = true;

		try {
			FileOutputStream f = new FileOutputStream( filepath );
			BufferedOutputStream file = new BufferedOutputStream( f, FILEBUFF_SIZE );

			success = readData( file );
			file.close();
			return success;
		}
		catch ( Exception e ) {
			System.out.println( "writeData() exception: " + e );
			e.printStackTrace();
			return false;
		}
	}

	public boolean flushData() {
		return readData();
	}

	// Writes data to the specified OutputStream
	private boolean readData( BufferedOutputStream file ) {
		int result = -55;
		byte b[] = new byte[4096];
		// A line's trailing CRLF is held back until the next line shows it is not the one before
		// the delimiter.
		byte twoBytes[] = new byte[2]; 	// the last two bytes of a read must be reserved
		boolean writeTwo = false;		// so the line break before the delimitor is not written with the data

		try {
			while ( ( result = MultiForm.readLine( inStream, b, 0, b.length ) ) != -1 ) {
				// A delimiter line is the delimiter plus CRLF, hence length + 2.
				if ( ( result - 2 ) == delimitor.length() ) {	// may be found the delimitor; check it
					String temp = new String( b, 0, result - 2 );

					if ( temp.equals( delimitor ) )				// just read in the delimitor
						return true;
				}

				// the closing delimitor, "--" after it, ends the last part
				if ( ( result - 4 ) == delimitor.length() && b[result - 4] == '-' && b[result - 3] == '-' &&
					 new String( b, 0, result - 4 ).equals( delimitor ) )
					return true;

				if ( writeTwo )									// the reserved bytes were data after all
					file.write( twoBytes, 0, 2 );

				// Lines of one byte have no CRLF to hold back and are written whole.
				if ( result > 1 ) {
					// keep copy of last two bytes
					System.arraycopy( b, result - 2, twoBytes, 0, 2 );

					if ( result > 2 )							// need to write all but the last two
						file.write( b, 0, result - 2 );			// bytes of a read; they'll get written
																// on the next pass
					writeTwo = true;
				}
				else {
					file.write( b, 0, result );					// need to write whole line
					writeTwo = false;
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( "readData( BufferedOutputStream ) exception: " + e );
			System.out.println( "result: " + result );
			e.printStackTrace();
			return false;
		}

		return true;
	}

	// Reads a line of text at a time to the specified StringBuffer
	private boolean readData( StringBuffer dataBuff ) {
		int result = -55;
		byte b[] = new byte[4096];

		try {
			while ( ( result = MultiForm.readLine( inStream, b, 0, b.length ) ) != -1 ) {
				// Bytes are decoded with the platform default charset.
				String temp = new String( b, 0, result );

				if ( temp.startsWith( delimitor ) ) {		// found the delimitor
					// Drops the CRLF that ends the last data line; assumes at least two characters
					// were read before the delimiter.
					dataBuff.setLength( dataBuff.length() - 2 );
					return true;
				}

				dataBuff.append( temp );
			}
		}
		catch ( Exception e ) {
			System.out.println( "readData( StringBuffer ) exception: " + e );
			System.out.println( "result: " + result );
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Reads and discards input up to and including the next delimiter line.
	 */
	private boolean readData() {
		int result = -55;
		byte b[] = new byte[4096];

		try {
			while ( ( result = MultiForm.readLine( inStream, b, 0, b.length ) ) != -1 ) {
				if ( ( result - 2 ) == delimitor.length() ) {	// may be found the delimitor; check it
					String temp = new String( b, 0, result - 2 );

					if ( temp.equals( delimitor ) )				// just read in the delimitor
						return true;
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( "readData() exception: " + e );
			System.out.println( "result: " + result );
			e.printStackTrace();
			return false;
		}

		return true;
	}

	//	Methods for use with files
	public String getFileName() {
		int begin, end;
		int pos1, pos2;
		String filepath;
		String contentDisp = getHeader( "content-disposition" );

		if ( contentDisp != null ) {
			begin = contentDisp.indexOf( "filename=" );

			if ( begin != -1 ) {
				// Skips 'filename="' (10 characters) so begin points at the first character of the
				// value.
				begin += 10;
				end = contentDisp.indexOf( "\"", begin );

				if ( end != -1 ) {
					filepath = parseString( contentDisp.substring( begin, end ) );
					pos1 = filepath.lastIndexOf( "/" );
					pos2 = filepath.lastIndexOf( "\\" );

					// Keeps only the part after the last '/' or '\', so client paths from either
					// style of system become a bare file name.
					if ( pos1 > pos2 )
						return filepath.substring( pos1 + 1 );
					else
						if ( pos2 != -1 )
							return filepath.substring( pos2 + 1 );
						else
							return filepath;
				}
			}
		}

		return null;
	}

	public String getName() {
		int begin, end;
		String contentDisp = getHeader( "content-disposition" );

		if ( contentDisp != null ) {
			// indexOf finds the first "name=", which occurs inside "filename=" if that appears
			// first in the header.
			begin = contentDisp.indexOf( "name=" );

			if ( begin != -1 ) {
				// Skips 'name="' (6 characters).
				begin += 6;
				end = contentDisp.indexOf( "\"", begin );

				if ( end != -1 )
					return contentDisp.substring( begin, end );
			}
		}

		return null;
	}

	private static String parseString( String s ) {
		StringBuffer sb = new StringBuffer( s.length() );
		char c;

		for ( int i=0; i < s.length(); i++ ) {
			c = s.charAt( i );

			switch ( c ) {
				case '+':
					// a file name is not form encoded, so '+' is itself
					sb.append( '+' );
					break;
				case '%':
					try {
						sb.append( ( char ) Integer.parseInt( s.substring( i+1, i+3 ), 16 ) );
						i += 2;
					}
					catch ( RuntimeException e ) {
						// a '%' without two hex digits after it is itself
						sb.append( c );
					}
					break;
				default:
					sb.append( c );
					break;
			}
		}

		return sb.toString();
	}
}
