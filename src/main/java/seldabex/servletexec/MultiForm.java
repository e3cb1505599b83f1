package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;

/**
 * Reads a multipart form body. Its first line, minus CRLF, is kept as the part delimiter.
 */
class MultiForm
{
	private final static boolean DEBUG = false;

	public static final int	BUFF_SIZE = 4096;
	
private BufferedInputStream	inStream;
private String				delimitor = null;
private boolean				initPassed = true;
public boolean getInitPassed() { return initPassed; }

public MultiForm(ServletInputStream In)
{
	//  create a buffer used to parse inStream 
	byte[] b = new byte[512];
	
	inStream = new BufferedInputStream(In, BUFF_SIZE);
	if (inStream == null)
	{
		System.out.println("MultiForm constructor problem!!!  inStream = null!!!");
		initPassed = false;
		return;
	}
	try
	{
		// The delimiter line, including its CRLF, must fit in 512 bytes.
		int result = readLine(inStream, b, 0, b.length);
		if (result == -1)
		{
			System.out.println("MultiForm constructor problem!!!  delimitor = null!!!");
			inStream = null;
			initPassed = false;
			return;
		}
		// Notice that we subtract 2 for the length of "\r\n"
		delimitor = new String(b, 0, result - 2);
	}
	catch (IOException e)
	{
        System.out.println("MultiForm exception: " + e);
        e.printStackTrace();
		inStream = null;
		initPassed = false;
		return;
	}
	
} // end of MultiForm constructor()


// Reads the header lines of the next part and returns the next
// piece of form data, or null if we are at the end of the data.
// Exceptions thrown: java.io.IOException
public FormData getNextFormData() throws IOException
{
    byte[] b = new byte[512];
	int result;

	// No available bytes is treated as the end of the form data.
	if (inStream == null || inStream.available() <= 0)
	{
		return null;
	}
	
	try
	{
		Hashtable headers = new Hashtable();

		String headerLine;
		int sep;
		
		// Header lines longer than 512 bytes come back in pieces.
		result = readLine(inStream, b, 0, b.length);
		if (result == -1)
		{
           	System.out.println("Error reading Form Data headers(1)");
			return null;
		}
		
		// Notice that we subtract 2 for the length of "\r\n"
		headerLine = new String(b, 0, result - 2);
		
		// A line that is only CRLF (result 2) ends the headers.
		while(headerLine.length() > 0)
		{
			// Names are lowercased and values trimmed. Lines without ':' are ignored, and a
			// repeated name keeps the last value.
			if ((sep = headerLine.indexOf(':')) != -1)
				headers.put(
					headerLine.substring(0, sep).toLowerCase(),
					headerLine.substring(sep+1).trim());
		
			result = readLine(inStream, b, 0, b.length);
			if (result == -1)
			{
				System.out.println("Error reading Form Data headers(2)");
				break; 
			}
			
			// Notice that we subtract 2 for the length of "\r\n"
			headerLine = new String(b, 0, result - 2);
		}

		if (headers.isEmpty() && inStream.available() <= 0)
			return null;

		// FormData goes on reading from the same shared stream.
		return (new FormData(inStream, delimitor, headers));
	}
	catch (Exception e)
	{
		System.out.println("getNextFormData() exception: " + e);
		e.printStackTrace();
		return null;
	}
} // end of getNextFormData()

/*****************************************************************************/
/*****************************************************************************/
// returns the exact number of bytes that have been read or 
// -1 if no data has been read
public static int readLine(InputStream in, byte[] b, int off, int len) 
	throws IOException
{
	// Reads up to and including CRLF. For example, "ab\r\n" returns 4 with the CR and LF stored. A
	// bare '\n' does not end the line. in must support mark.
	int count = 0, c;
	// Zero here means no room; -1 means end of stream.
	if (len <= 0) return 0;

	boolean foundCR = false;
	while (count < len && (c = in.read()) != -1)
	{
		// A CR that would fill the buffer is left for the next call, so that a CRLF is never
		// split between two lines.
		if (c == '\r' && count == len - 1 && count > 0)
		{
			in.reset();
			break;
		}
		b[off++] = (byte)c;
		count++;
		if (count == len - 1)
			in.mark(1);
		if (c == '\r')
		{
			foundCR = true;
		}
		else if (foundCR && c == '\n')
		{
			break;
		}
		else foundCR = false;
	}
	return (count > 0) ? count : -1;
}}
