/*
 * Writes output to a file, starting each line with a bracketed date. All three write methods end
 * up in write(byte[]), which may first copy the bytes to a native debug output, depending on the
 * server type.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SESystemOutputStream extends FileOutputStream {

	/**
	 * Starts true, so the first write gets a timestamp.
	 */
	private boolean writeTimestamp = true;

	public SESystemOutputStream(String name) throws IOException {
		super(name);
	}

	public SESystemOutputStream(String name, boolean append) throws IOException {
		super(name, append);
	}

	public SESystemOutputStream(File file) throws IOException {
		super(file);
	}

	public SESystemOutputStream(FileDescriptor fdObj) throws IOException {
		super(fdObj);
	}

	public void write(int c) throws IOException {
		byte []b = new byte[1];

		b[0] = (byte) c;
		write(b);
	}

	public void write(byte []b) throws IOException {
		// On IIS the bytes always go to the native debug output. On NS they go there only on Mac
		// OS or Windows.
		switch (ServletExec.context.getServerType()) {
			case SEServletContext.IIS: {
				ISAPINativeLib.outputDebugString(b);
				break;
			}
			case SEServletContext.NS: {
				if (ServletExec.OS.equalsIgnoreCase("Mac OS") ||
					ServletExec.OS.startsWith("Windows")) {
					NSAPINativeLib.outputDebugString(b);
				}
			}
		}

		if (writeTimestamp) {
			String timestamp = "[" + (new Date()) + "] ";

			super.write(timestamp.getBytes());
			writeTimestamp = false;
		}

		super.write(b);

		// a line ending starts a new timestamped line
		if (b.length == 1) {
			// A line ends only when a whole write is a single '\r' or '\n', or exactly "\r\n".
			if (b[0] == '\r' || b[0] == '\n') {
				writeTimestamp = true;
			}
		}
		else if (b.length == 2 && b[0] == '\r' && b[1] == '\n') {
			writeTimestamp = true;
		}
	}

	public void write(byte []b, int off, int len) throws IOException {
		// Copies only the slice, so the line-ending check sees just these len bytes. For example,
		// off 4 and len 2 over "\r\n" starts a new timestamped line.
		byte []c = new byte[len];

		System.arraycopy(b, off, c, 0, len);
		write(c);
	}
}
