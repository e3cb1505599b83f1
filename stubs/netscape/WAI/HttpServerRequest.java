/*
 * Stand-in for the web server's WAI request object, working over one
 * accepted connection: it reads the request line and the headers from the
 * socket; the body is read with ReadClient and the response written with
 * WriteClient.
 */
package netscape.WAI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import org.omg.CORBA.StringHolder;

public class HttpServerRequest
{
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private String requestLine;
    private Hashtable headers = new Hashtable();
    private Vector headerNames = new Vector();
    private HttpServerContext context;

    public HttpServerRequest(Socket socket) throws IOException
    {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
        requestLine = readLine();
        String line;
        while ((line = readLine()) != null && line.length() > 0)
        {
            int pos = line.indexOf(':');
            if (pos <= 0)
                continue;
            String name = line.substring(0, pos).trim();
            String value = line.substring(pos + 1).trim();
            String key = name.toLowerCase();
            String old = (String) headers.get(key);
            headers.put(key, old == null ? value : old + ", " + value);
            if (old == null)
                headerNames.addElement(name);
        }
        context = new HttpServerContext(socket.getLocalAddress().getHostName(),
                                        socket.getLocalPort(), false);
    }

    private String readLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString("ISO-8859-1");
    }

    /** The request line, as the client sent it. */
    public String getRequestLine()
    {
        return requestLine;
    }

    public HttpServerReturnType getRequestInfo(String name, StringHolder value)
    {
        if (name.equals("REMOTE_ADDR"))
            value.value = socket.getInetAddress().getHostAddress();
        else if (name.equals("REMOTE_HOST"))
            value.value = socket.getInetAddress().getHostName();
        else if (name.equals("SERVER_PROTOCOL") && requestLine != null
                 && requestLine.lastIndexOf(' ') > 0)
            value.value = requestLine.substring(requestLine.lastIndexOf(' ') + 1);
        else
            return HttpServerReturnType.Failure;   // REMOTE_USER: this server authenticates nobody
        return HttpServerReturnType.Success;
    }

    public HttpServerReturnType getRequestHeader(String name, StringHolder value)
    {
        if (name.equals("all"))
        {
            StringBuffer all = new StringBuffer();
            for (int i = 0; i < headerNames.size(); i++)
                all.append(i == 0 ? "" : ",").append(headerNames.elementAt(i));
            value.value = all.toString();
            return HttpServerReturnType.Success;
        }
        String v = (String) headers.get(name);
        if (v == null)
            return HttpServerReturnType.Failure;
        value.value = v;
        return HttpServerReturnType.Success;
    }

    public HttpServerContext getContext()
    {
        return context;
    }

    public int ReadClient(HttpServerBufferHolder buf)
    {
        try
        {
            int n = in.read(buf.value, 0, buf.value.length);
            return n < 0 ? 0 : n;
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public int WriteClient(byte[] data)
    {
        try
        {
            out.write(data);
            out.flush();
            return data.length;
        }
        catch (IOException e)
        {
            return -1;
        }
    }
}
