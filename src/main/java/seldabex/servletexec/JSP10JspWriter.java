package seldabex.servletexec;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

//
// JspWriter
//
//
public final class JSP10JspWriter extends JspWriter {
  /**
   * Buffered output is held in buffer[0..index) until flush.
   */
  private PrintWriter out;
  private char[] buffer;
  private int index = 0;
  /**
   * Set once anything reaches out; after that, clear() throws instead of discarding output.
   */
  private boolean sentData = false;

  //  
  // constructor
  //
  //              
  public JSP10JspWriter( PrintWriter o, int bufferSize, 
															boolean autoFlush ) {
    super( bufferSize, autoFlush );
    out = o;
    // buffer size is given in kilobytes
    if ( bufferSize != 0 )
      buffer = new char[bufferSize * 1024];
  }

  //  
  // Writes a line separator
  //
  //  
  public final void newLine() throws IOException {
    write( System.getProperty( "line.separator" ).toCharArray() );
  }

  //  
  // Prints a boolean value
  //
  //  
  public final void print( boolean b ) throws IOException {
    write( String.valueOf( b ).toCharArray() );
  }

  //  
  // Prints a character
  //
  //  
  public final void print( char c ) throws IOException {
    write( String.valueOf( c ).toCharArray() );
  }

  //  
  // Prints an integer
  //
  //  
  public final void print( int i ) throws IOException {
    write( String.valueOf( i ).toCharArray() );
  }

  //  
  // Prints a long integer
  //
  //  
  public final void print( long l ) throws IOException {
    write( String.valueOf( l ).toCharArray() );
  }

  //
  // Prints a floating-point number
  //
  //
  public final void print( float f ) throws IOException {
    write( String.valueOf( f ).toCharArray() );
  }

  //  
  // Prints a double-precision floating-point number
  //
  //  
  public final void print( double d ) throws IOException {
    write( String.valueOf( d ).toCharArray() );
  }

  //  
  // Prints an array of characters
  //
  //  
  public final void print( char[] s ) throws IOException {
    write( s );
  }

  //  
  // Prints a String
  //
  //  
  public final void print( String s ) throws IOException {
    if ( s == null )
      write( String.valueOf( "null" ).toCharArray() );
    else
      write( s.toCharArray() );
  }

  //  
  // Prints an Object
  //
  //  
  public final void print( Object obj ) throws IOException {
    write( String.valueOf( obj ).toCharArray() );
  }

  //  
  // Prints a line separator
  //
  //  
  public final void println() throws IOException {
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( boolean x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( char x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( int x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( long x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( float x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( double x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( char[] x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( String x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // Prints a value followed by a line separator
  //
  //  
  public final void println( Object x ) throws IOException {
    print( x );
    newLine();
  }

  //  
  // clears the buffer if no data has been sent
  //
  //  
  public final void clear() throws IOException {
    // Discarding is refused once anything was sent, because those bytes cannot be taken back.
    if ( sentData )
      throw new IOException( "some data has already been written to the client" );
    else
      index = 0;
  }

  //  
  // clears the buffer
  //
  //  
  public final void clearBuffer() throws IOException {
    // Unlike clear, this discards without checking whether data was already sent.
    index = 0;
  }

  //  
  // flushes output
  //
  //  
  public final void flush() throws IOException {
    // Nothing is written or marked sent when the buffer is empty.
    if ( index > 0 ) {
      out.write( buffer, 0, index );
      out.flush();
      index = 0;
      sentData = true;
    }
  }

  //  
  // close stream
  //
  //  
  public final void close() throws IOException {
    flush();
    out.close();
  }

  //  
  // get bytes remaining
  //
  //  
  public final int getRemaining() {
    return ( buffer.length - index );
  }

  //
  // write
  //
  //
  public void write( char[] b, int off, int len )
									throws IOException {
	// unbuffered: write straight through
	if ( bufferSize == 0) {
      out.write( b, off, len );
      out.flush();
      index = 0;
      sentData = true;
      return;
	}

	// Make room first: with autoFlush the buffer is emptied, otherwise the write fails before any
	// data is copied.
	if ( ( buffer.length - index ) < len )
	  if ( autoFlush )
	    this.flush();
	  else
		throw new IOException( "no more room in buffer and autoFlush = false" );

	// have room?
	if ( buffer.length > len ) {
	  // After the flush above index is 0 when space ran short, so this copy fits.
	  System.arraycopy( b, off, buffer, index, len );

      index += len;
	}
	else
      if ( autoFlush ) {
        // A chunk at least as large as the whole buffer bypasses it and goes straight to the
        // client.
        out.write( b, off, len );
        out.flush();
        index = 0;
        sentData = true;
	  }
      else
		throw new IOException( "data is bigger than buffer and autoFlush = false" );
  }
}
