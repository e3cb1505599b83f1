package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;

import javax.servlet.ServletInputStream;

/**
 * The input of a servlet in a chain or behind a filter: the output of the
 * servlet before it, read from the pipe that JSOutputStream filled. A null
 * pipe means that servlet wrote nothing.
 */
public class SEPipedInputStream extends ServletInputStream
{
	private PipedInputStream in;

	public SEPipedInputStream(PipedInputStream in)
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		if (in == null)
			return -1;
		return in.read();
	}

	public int read(byte[] b) throws IOException
	{
		// Goes through the three-argument read, so the null-pipe and zero-length rules are kept in
		// one place.
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (in == null)
			return -1;
		// Checked after the null test, so with no pipe even a zero-length read reports end of
		// stream (-1).
		if (len == 0)
			return 0;
		return in.read(b, off, len);
	}

	public int available() throws IOException
	{
		if (in == null)
			return 0;
		return in.available();
	}

	public long skip(long n) throws IOException
	{
		if (in == null)
			return 0;
		return in.skip(n);
	}

	public void close() throws IOException
	{
		if (in != null)
			in.close();
	}
}
