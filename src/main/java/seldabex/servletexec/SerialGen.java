/*
 * Declares two platform labels and a 32-character serial length. generate returns null, and decode
 * returns true without changing its StringBuffer arguments. The private encode and decode helpers
 * have empty bodies, and nothing shown calls them.
 */
package seldabex.servletexec;

final public class SerialGen
{
	public static final String 	PC_PLATFORM   = "Mac OS/Windows";
	public static final String 	UNIX_PLATFORM = "UNIX";

	public static final int	SERIAL_LEN    = 32;

	
	public String
	generate(String addr, String expire, String seq, String platform)
	{
		return(null);
	}

	private void
	encodeName(String addr, StringBuffer serial)
	{
	}

	private void
	encodeId(String expire, StringBuffer serial)
	{
	}

	private void
	encodeSeq(String seq, StringBuffer serial)
	{
	}

	public boolean
	decode(String serial, StringBuffer addr, StringBuffer expire, StringBuffer seq, StringBuffer platform)
	{
		return(true);
	}

	private void
	decodeName(String serial, StringBuffer addr)
	{
	}

	private void
	decodeId(String serial, StringBuffer expire)
	{
	}

	private boolean
	decodeSeq(String serial, StringBuffer addr, StringBuffer seq, StringBuffer platform)
	{
		return(true);
	}
}
