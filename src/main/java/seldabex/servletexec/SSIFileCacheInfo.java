/*
 * Holds one cached file: its name, its bytes and when it was cached.
 */
package seldabex.servletexec;

import java.util.Date;

final public class
SSIFileCacheInfo
{
	public String	filename;
	public byte[]	file;
	public Date		dateCached;

	public
	SSIFileCacheInfo(String fn, byte[] f, Date d)
	{
		filename = fn;
		file = f;
		dateCached = d;
	}
}
