package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * This class subclasses ServletOutputStream and adds buffer management.
 * This is the OutputStream that is available when programming a servlet.
 * Ie. it is wrapped by the getWriter() function of Response/ServletResponse.
 *
 * 
 * @see ServletOutputStream
 */
public final class JSOutputStream extends ServletOutputStream
{
	private static final int BUFF_SIZE = 4096;
	private static final int GROW_SIZE = 16384;
	
	private int cmdPB;
	private Response response;
	
	private String bufferedHeader;
	
	private byte[] buffer;

	private int buff_len = 0;
	
	private PipedInputStream pipedIn = null;
	private PipedOutputStream pipedOut = null;
	private boolean inChain = false;
	
	public int getBuffLen()
	{
		return buff_len;
	}
	
	/**
	 * Constructor creates buffer.  If buffering is turned on, buffer is initial
	 * size of GROW_SIZE.  Otherwise it's initial size is BUFF_SIZE.
	 * 
	 * @param cmdPB The command parameter block.  How the servlet communicates
	 * with its server.
	 * @param response The response object associated with this output stream.
	 * Needed to access the filter chain.
	 */
	public JSOutputStream(int cmdPB, Response response)
	{
		this.cmdPB = cmdPB;
		this.response = response;
		
		// Buffered mode keeps the whole response in memory, grown on demand. Unbuffered mode sends
		// in 4096-byte chunks.
		if (ServletExec.bufferResponse)
			buffer = new byte[GROW_SIZE];
		else
			buffer = new byte[BUFF_SIZE];
	}
	
	/**
	 * @return byte array containing headers and buffer (contects) of response
	 */	
	public byte[] getResponse()
	{
		// The header saved by flush, if any, precedes the body.
		byte[] rsp;
		if (bufferedHeader == null)
		{
			rsp = new byte[buff_len];
			System.arraycopy(buffer, 0, rsp, 0, buff_len);
		}
		else
		{
			byte[] hdr = bufferedHeader.getBytes();
			rsp = new byte[hdr.length + buff_len];
			System.arraycopy(hdr, 0, rsp, 0, hdr.length);
			System.arraycopy(buffer, 0, rsp, hdr.length, buff_len);
		}
		
		return(rsp);
	}
	
	public void reset()
	{
		pipedIn = null;
		pipedOut = null;
	}
	
	public void setInChain(boolean b)
	{
		inChain = b;
	}
	
	public PipedInputStream getPipedInput()
	{
		return pipedIn;
	}
	
	private String getHeader()
		throws IOException
	{
		return response.getResponseHeader();
	}
	
	/**
	 * Flushes any non-flushed data then closes the piped stream if one
	 * was opened.  Note that NO actual communication with the server
	 * takes place in this closing.
	 */
	public void close()
		throws IOException
	{		
		flush();
		
		if (pipedOut != null)
			pipedOut.close();
	}
	
	/**
	 * Empties buffer and resets its position.  Note that it will still
	 * point to the same buffer area, so be careful not to keep something
	 * from this buffer until next writes.
	 */
	public void flush()
		throws IOException
	{
		// The header is kept so getResponse can prepend it in buffered mode. With a filter or
		// inside a chain, body data goes to the pipe and no header is written natively.
		String hdr = getHeader();
		
		if (hdr != null)
			bufferedHeader = hdr;
			
		if (response.getFilter() == null && !inChain)
		{
			// When buffering, nothing is written here.
			if (ServletExec.bufferResponse)
				return;
				
			if (hdr != null)
			{
				byte error = nativeWrite(hdr.getBytes(), hdr.getBytes().length, true);
				if (error != 0)
					throw(new IOException("Error writing Response Header: " + error));
			}				
			
			if (buff_len > 0)
			{
				byte error = nativeWrite(buffer, buff_len);
				// Cleared before throwing, so a failed body is not sent again on the next flush.
				buff_len = 0;
				if (error != 0)
					throw(new IOException("Error writing Response Body: " + error));
			}
		}	
		else
		{
			if (buff_len > 0)
			{
				writePipedData(buffer, 0, buff_len);
				buff_len = 0;
			}
		}	
	}
	
	/**
	 * Writes one byte to the buffer.
	 */
	public void write(int b)
		throws IOException
	{
		// Goes through write(byte[]), so the same buffering rules apply.
		byte[] c = new byte[1];
		c[0] = (byte) b;
		write(c);
	}
	
	/**
	 * Writes byte array to buffer
	 */
	public void write(byte[] b)
		throws IOException
	{		
		if (ServletExec.bufferResponse)
		{
			byte[] temp;
			if (buffer.length - buff_len >= b.length)
				System.arraycopy(b, 0, buffer, buff_len, b.length);
			else
			{
				// Grows by GROW_SIZE when that fits, else by b.length. E.g. 16000 of 16384 used
				// plus 1000 gives 32768, while plus 20000 gives 36384.
				if ((buffer.length + GROW_SIZE) >= (buff_len + b.length))
					temp = new byte[buffer.length + GROW_SIZE];
				else
					temp = new byte[buffer.length + b.length];
				
				// Copy original buffer into temp buffer.
				System.arraycopy(buffer, 0, temp, 0, buff_len);

				// Copy new data into temp buffer.					
				System.arraycopy(b, 0, temp, buff_len, b.length);
				buffer = temp;
			}
			
			// Update buff_len
			buff_len += b.length;
		}
		else
		{
			// Find out if b.length will exceed space in buffer (by at least one).
			int room = BUFF_SIZE - buff_len;
			// The buffer is topped up to exactly 4096 and sent, then full 4096 chunks are sent and
			// the rest is kept. E.g. 1000 buffered plus 10000 sends 4096 twice and keeps 2808.
			if (b.length > room)
			{
				// The response header should be available now.
				String hdr = getHeader();
				
				int remaining, pos;
				
				System.arraycopy(b, 0, buffer, buff_len, room);
				buff_len += room;
				
				if (response.getFilter() == null && !inChain)
				{
					if (hdr != null)
					{
						// Write header to socket using native method.
						byte error = nativeWrite(hdr.getBytes(), hdr.getBytes().length, true);
						if (error != 0)
							throw(new IOException("Error writing Response Header: " + error));
					}
										
					// Write buffer to socket using native method.
					byte error = nativeWrite(buffer, buff_len);
					if (error != 0)
						throw(new IOException("Error writing Response Body: " + error));
				} 
				else 
				{
					writePipedData(buffer, 0, buff_len);
				}
				
				buff_len = 0;
				remaining = b.length - room;
				pos = room;
				while (remaining >= BUFF_SIZE)
				{
					System.arraycopy(b, pos, buffer, 0, BUFF_SIZE);
					buff_len = BUFF_SIZE;
					
					if (response.getFilter() == null && !inChain)
					{			
						byte error = nativeWrite(buffer, buff_len);
						if (error != 0)
							throw(new IOException("Error writing OutputStream: " + error));
					} 
					else 
					{
						writePipedData(buffer, 0, buff_len);
					}
					
					remaining -= BUFF_SIZE;
					pos += BUFF_SIZE;
					buff_len = 0;						
				}			
				
				if (remaining > 0)
				{
					System.arraycopy(b, pos, buffer, 0, remaining);
					buff_len = remaining;
				}
			}
			else
			{
				// Copy new data into buffer.					
				System.arraycopy(b, 0, buffer, buff_len, b.length);
				
				// Update buff_len
				buff_len += b.length;
			}
		}
	}
	
	/**
	 * Writes the portion of the byte array starting at <i>off</i>
	 * and copying <i>len</i> characters to the buffer.
	 */
	public void write(byte[] b, int off, int len)
		throws IOException
	{
		// Copies the slice, so write(byte[]) sees exactly len bytes.
		byte [] c = new byte [len];
		System.arraycopy(b,off,c,0,len);
		write(c);
	}

	private byte nativeWrite(byte[] b, int len)
		throws IOException
	{
		return (nativeWrite(b, len, false));
	}

	/**
	 * Picks the writer by server type. The WAI path ignores the header flag.
	 */
	private byte nativeWrite(byte[] b, int len, boolean hdr)
		throws IOException
	{
		// 0 is ISAPI, 2 is NSAPI, anything else is WAI
		switch (ServletExec.context.getServerType())
		{
			case SEServletContext.IIS:
				return ISAPINativeLib.writeClient(cmdPB, b, len, hdr);
			case SEServletContext.NS:
				return NSAPINativeLib.writeClient(cmdPB, b, len, hdr);
			default:
				return ((WAIRequest) response.getRequest()).writeClient(b, len);
		}
	}
	
	private void writePipedData(byte[] b, int off, int len)
		throws IOException
	{
		// The pipe is created on first use and exposed through getPipedInput. reset() drops it so
		// the next piped write starts a new one.
		if (pipedOut == null)
		{
			pipedIn = new GrowPipedInputStream();
			pipedOut = new PipedOutputStream(pipedIn);
		}
		
		// One byte at a time: only PipedInputStream.receive(int), which GrowPipedInputStream
		// overrides, grows the pipe; the array form fills it and then waits for a reader.
		for (int i = off; i < off + len; i++)
			pipedOut.write(b[i]);
	}
}
