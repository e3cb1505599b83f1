package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 *	This is an extension of PipedInputStream that is used to pipe data from a data
 *	producer (that is, an output stream) to a data consumer (that is, an input stream)
 *	when an undetermined amount of data has to be written.
 *
 *	This class acts as a normal PipedInputStream with a fixed-size buffer until it is full.
 *	At that point the receive() method increases the buffer in GROW_SIZE increments.
 */
public class GrowPipedInputStream extends PipedInputStream
{
	private static final int GROW_SIZE = 16384;


	public GrowPipedInputStream( PipedOutputStream source ) throws IOException
	{
		super( source );
		// Replaces the buffer made by the superclass constructor before any data arrives, so the
		// starting capacity is GROW_SIZE.
		buffer = new byte[ GROW_SIZE ];
	}


	public GrowPipedInputStream()
	{
		buffer = new byte[ GROW_SIZE ];
	}


	/**
	 *	Increase the buffer's size by GROW_SIZE each time it fills.
	 */
	protected synchronized void receive( int b ) throws IOException
	{
		// Grows while one slot is still free, so this override never blocks a writer; e.g. 16384
		// bytes become 32768.
		if ( in + 1 == buffer.length )
		{
			byte[] temp = new byte[buffer.length + GROW_SIZE ];
		
			// A plain copy keeps byte positions, so this assumes unread data has not wrapped past
			// the end of the buffer.
			System.arraycopy( buffer, 0, temp, 0, buffer.length );
			buffer = temp;
		}

		super.receive( b );
	}
}
