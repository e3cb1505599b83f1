/*
 * Wraps a Netscape WAI server request as a ServletExec Request, taking the request line and any
 * already-read post data as input. The constructor parses method, URL, query string and protocol
 * from the request line, strips a URL-embedded session id, and picks the document root from the
 * static root table by Host header. Server-side values such as remote address, remote user,
 * scheme, server name, port and headers are fetched from the WAI request on first use and cached
 * in fields. readClient and writeClient move raw body bytes between the servlet and the client
 * through the WAI request.
 */
package seldabex.servletexec;

import netscape.WAI.HttpServerBufferHolder;
import netscape.WAI.HttpServerRequest;
import netscape.WAI.HttpServerReturnType;

public final class WAIRequest extends Request
{
    /**
     * Maps a Host header value to a document directory; the entry under "default" is used when the
     * host has no entry or no Host header was sent.
     */
    public static java.util.Hashtable root = new java.util.Hashtable(1);
    private HttpServerRequest waiRequest;
    private String serverProtocol;
    /**
     * Header values keyed by lower-cased name; only headers the server actually returned are
     * stored.
     */
    private java.util.Hashtable cachedHeaders;
    /**
     * Guards the lazily computed https flag, so the server's secure context is queried at most
     * once per request.
     */
    private boolean calledIsSecure = false;

    public WAIRequest (String header, byte[] Postdata, Object req)
    {
        HttpServerRequest httpRequest = (HttpServerRequest)req;
        waiRequest = httpRequest;
        // Null, and -1 for the port, mark these values as not yet fetched; the getters below test
        // for them before asking the server.
        remoteAddr = null;
        remoteHost = null;
        serverName = null;
        serverPort = -1;
        serverProtocol = null;
        // Must exist before getHeader("host") runs a few lines below, since getHeader reads and
        // fills this table.
        cachedHeaders = new java.util.Hashtable ();
        sinput = new SEInputStream(0, this);
        postArgs = Postdata;
        info = (ServerHostInfo)ServletExec.serverHosts.get(getServerHost ());
        docDir = null;
        String host = getHeader ("host");
        if (host != null)
            docDir = (String)root.get (host);
        if (docDir == null)
            docDir = (String)root.get ("default");
        firstLine = header;
        ExtractCookies ();
        int beginId = firstLine.indexOf (";$sessionid$");
        if (beginId != -1)
        {
            // The id is taken as a fixed SESSIONIDLEN characters after the marker, and the marker
            // plus id are cut out, so the rest of the line parses as if no id had been present.
            int endId = beginId + 12 + SEHttpSessionContext.SESSIONIDLEN; // 12 = len(";$sessionid$");
            urlSessionId = firstLine.substring (beginId + 12, endId);
            firstLine = firstLine.substring (0, beginId).concat(firstLine.substring (endId));
        }
        // For "GET /x?a=1 HTTP/1.0", fsp is 3 and nsp is 10, so url becomes "/x?a=1", uri "/x",
        // queryString "a=1" and protocol "HTTP/1.0".
        int fsp = firstLine.indexOf (' ');
        int nsp = firstLine.indexOf (' ', (fsp + 1));
        method = firstLine.substring (0, fsp);
        url = firstLine.substring ((fsp + 1), nsp);
        int pos = url.indexOf ('?');
        // A '?' at position 0 does not split the URL; the whole URL is then kept as uri with no
        // query string.
        if (pos > 0)
        {
            uri = url.substring (0, pos);
            queryString = url.substring (pos + 1);
        }
        else
        {
            uri = url;
            queryString = null;
        }
        protocol = firstLine.substring ((nsp + 1));
        // Runs last, once urlSessionId, uri and queryString have been set.
        SetSessionInfo();
     }

    public String getRemoteAddr ()
    {
        if (remoteAddr == null)
        {
            org.omg.CORBA.StringHolder attrValue =
                new org.omg.CORBA.StringHolder();
            // A failed lookup caches "unknown", so the server is asked only once even when it has
            // no value.
            if (waiRequest.getRequestInfo ("REMOTE_ADDR", attrValue) ==
                HttpServerReturnType.Success)
                remoteAddr = attrValue.value;
            else
                remoteAddr = "unknown";
        }
        return remoteAddr;
    }

    public String getRemoteHost ()
    {
        if (remoteHost == null)
        {
            org.omg.CORBA.StringHolder attrValue =
                new org.omg.CORBA.StringHolder();
            if (waiRequest.getRequestInfo ("REMOTE_HOST", attrValue) ==
                HttpServerReturnType.Success)
                remoteHost = attrValue.value;
            else
                remoteHost = "unknown";
        }
        return remoteHost;
    }

    public String getRemoteUser ()
    {
        if (remoteUser == null)
        {
            org.omg.CORBA.StringHolder attrValue =
                new org.omg.CORBA.StringHolder();
            if (waiRequest.getRequestInfo ("REMOTE_USER", attrValue) ==
                HttpServerReturnType.Success)
                remoteUser = attrValue.value;
            else
            {
                // With an Authorization header present, the superclass result is returned and
                // nothing is cached, so the next call repeats the server lookup.
                if (getHeader ("authorization") != null)
                   return super.getRemoteUser();
                remoteUser = "unknown";
            }
        }
        // "unknown" is the cached marker for no user, so callers receive null rather than that
        // string.
        if (remoteUser.equals ("unknown"))
        {
            return null;
        }
        else
            return remoteUser;
    }

    public String getScheme()
    {
        if (!calledIsSecure)
        {
            https = (waiRequest.getContext().isSecure()) ? true : false;
            calledIsSecure = true;
        }
        return (https ? "https" : "http");
    }

    public String getServerName ()
    {
        if (serverName == null)
        {
            String host = getHeader ("host");
            if (host != null)
            {
                int pos;
                // Drops any port from the Host header, so "myhost:8080" gives "myhost"; without a
                // Host header the server context's host name is used.
                if ((pos = host.indexOf (':')) != -1)
                    serverName = host.substring (0, pos);
                else
                    serverName = host;
            }
            else
                serverName = waiRequest.getContext().getHost();
        }
        return serverName;
    }

    public int getServerPort ()
    {
        if (serverPort == -1)
            serverPort = waiRequest.getContext().getPort();
        return serverPort;
    }

    /**
     * Returns the server's SERVER_PROTOCOL value, not the protocol parsed from the request line,
     * and "unknown" when the server gives none.
     */
    public String getProtocol ()
    {
        if (serverProtocol == null)
        {
            org.omg.CORBA.StringHolder attrValue =
                new org.omg.CORBA.StringHolder();
            if (waiRequest.getRequestInfo("SERVER_PROTOCOL", attrValue) ==
                HttpServerReturnType.Success)
                serverProtocol = attrValue.value;
            else
                serverProtocol = "unknown";
        }
        return serverProtocol;
    }

    public long getDateHeader (String hdr)
    {
        // Stays -1 when the header is absent or its text cannot be parsed; otherwise holds
        // Date.parse's milliseconds since the epoch.
        long value = -1;
        String st = getHeader (hdr);
        if (st != null)
        {
            //
            // An if-modified-since value may carry extra
            // parameters after a ';'; keep only the date.
            //
            if (hdr.equalsIgnoreCase("If-Modified-Since"))
            {
                int pos = st.indexOf (';');
                // A ';' at position 0 is left in place; only a trailing part after a non-empty
                // date is cut.
                if (pos > 0)
                    st = st.substring (0, pos);
            }
            try
            {
                value = java.util.Date.parse (st);
            }
            catch (IllegalArgumentException e)
            {
                System.out.println ("ServletExec error: getDateHeader() " + e +
                                    ", argument = " + st);
            }
        }
        return value;
    }


    public String getHeader (String hdr)
    {
        // Lower-casing makes both the cache and the server lookup insensitive to the caller's name
        // case.
        hdr = hdr.toLowerCase ();
        String value = (String)cachedHeaders.get (hdr);
        if (value == null)
        {
                org.omg.CORBA.StringHolder attrValue =
                    new org.omg.CORBA.StringHolder();
                if (waiRequest.getRequestHeader (hdr, attrValue) ==
                    HttpServerReturnType.Success)
                {
                    value = attrValue.value;
                    // Missing headers are not cached, so asking for an absent header queries the
                    // server again each time.
                    cachedHeaders.put (hdr, value);
                }
        }

        return value;
    }

    /**
      * Returns the header names only for server types APACHE and OOP;
      * otherwise returns null.
      */
    public java.util.Enumeration getHeaderNames ()
    {
        switch (ServletExec.context.getServerType())
        {
        case SEServletContext.APACHE:
        case SEServletContext.OOP:
        {
            // Reads the pseudo-header "all" and splits it on spaces, commas and brackets, so
            // "[host, accept]" yields "host" and "accept".
            String all = getHeader ("all");
            java.util.StringTokenizer st =
                new java.util.StringTokenizer (all, " ,[]");
            java.util.Vector headers =
                new java.util.Vector (st.countTokens());
            while (st.hasMoreTokens())
                headers.addElement (st.nextToken());
            return headers.elements();
        }
        default:
            return null;
        }
    }

    public int getIntHeader (String hdr)
    {
        // -1 is returned both when the header is missing and when its value is not a decimal
        // integer.
        int value = -1;
        try
        {
            String st = getHeader (hdr);
            if (st != null)
                value = Integer.parseInt (st);
        }
        catch (NumberFormatException e)
        {
            System.out.println ("ServletExec: getIntHeader() caught " +
                                "NumberFormatException: " + e);
        }
        return value;
    }

    /**
     * Returns the post data, reading from the client whatever
     * is not already held in postArgs.
     */
    public String PostArgs ()
    {
        // With Content-Length 100 and 40 bytes already held, 60 more bytes are read from the
        // client and appended; if at least 100 are held, the held bytes are returned as they are.
        int len = getContentLength ();
        if (len > 0)
            if (postArgs != null)
                if (len > postArgs.length)
                {
                    byte[] buffer = readClient (len - postArgs.length);
                    // The byte-to-String conversions use the platform default charset.
                    return (new String (postArgs)).concat (new String (buffer));
                }
                else
                    return new String (postArgs);
            else
                return new String (readClient(len));
        else
            return null;
    }


    public byte[] readClient (int Len)
    {
        int data_left = Len;
        try
        {
            java.io.ByteArrayOutputStream postargs =
                new java.io.ByteArrayOutputStream(Math.min(Len, 4096));
            byte[] temp = new byte[4096];
            while (data_left > 0)
            {
                if (data_left < 4096)
                    temp = new byte[data_left];
                HttpServerBufferHolder inbuff =
                    new HttpServerBufferHolder(temp);
                int cnt = waiRequest.ReadClient(inbuff);
                // An empty read ends the loop early, so the returned array may be shorter than
                // Len.
                if (cnt == 0) // if read returned 0 bytes then we must be done.
                    data_left = 0;
                else
                {
                    // When the server returns more than was asked for, only data_left bytes are
                    // kept, which is what drives data_left to zero or below and ends the loop.
                    if (cnt> data_left)
                        // Just in case we got too much.
                        postargs.write(inbuff.value, 0, data_left);
                    else
                        postargs.write(inbuff.value, 0, cnt);
                    data_left -= cnt;
                }
            }
            return postargs.toByteArray();
         }
         catch (Exception e)
         {
             System.out.println ("ServletExec: readClient() exception: " + e);
             e.printStackTrace();
         }
        // Reached only when reading threw; the caller then gets null instead of a byte array.
        return null;
    }

   public byte writeClient (byte[] data, int length)
    {

        // Returns -1 when length exceeds the array or the WAI write reports -1, and 0 otherwise.
        if (length > data.length)
        {
            System.out.println ("ServletExec: " +
                                "writeClient(): the length is more than the data.");
            return -1;
        }
        if (data.length == length)
        {
            if (waiRequest.WriteClient (data) == -1)
                return -1;
        }
        else
        {
            // A shorter length is met by copying just the first length bytes, because WriteClient
            // takes a whole array.
            byte[] temp = new byte[length];
            System.arraycopy (data, 0, temp, 0, length);
            if (waiRequest.WriteClient (temp) == -1)
                return -1;
        }

        return 0;
    }

}
