/*
 * Example host: a stand-in for the IIS (ISAPI) or Netscape (NSAPI) web server
 * whose plug-in runs the engine. It does the web server's part and no more:
 * it starts the engine with the native library stubs/native/senative.c,
 * serves static files, asks isServletAlias (and, as IIS, authIISRequest with
 * the Basic credentials) which requests are the engine's, and hands them to
 * ServletExec.ProcessRequest. The engine's native calls come back here, one
 * client connection per pb.
 *
 *   java ... examplehost.NativeHost -port N -home DIR -root DOCROOT [-type iis|nsapi] [-lib LIBRARY]
 */
package examplehost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Hashtable;

import seldabex.servletexec.ServletExec;

public class NativeHost extends Thread
{
    private static Hashtable sockets = new Hashtable();
    private static Hashtable inputs = new Hashtable();
    private static int nextPb = 1;
    private static String root;
    private static int port;
    private static boolean iis;
    private static boolean iisSecurity = false;
    private static PrintStream debug = System.err;

    private Socket socket;

    public NativeHost(Socket socket)
    {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException
    {
        port = 8080;
        String home = System.getProperty("user.dir");
        String lib = "target/native/libsenative.so";
        iis = true;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-home"))
                home = args[i + 1];
            else if (args[i].equals("-root"))
                root = args[i + 1];
            else if (args[i].equals("-type"))
                iis = !args[i + 1].equalsIgnoreCase("nsapi");
            else if (args[i].equals("-lib"))
                lib = args[i + 1];
        }
        if (root == null)
            root = home + File.separator + "public_html";
        new File(root).mkdirs();
        String servlets = home + File.separator + "Servlets";
        new File(servlets).mkdirs();
        ServletExec.Init(iis ? "Microsoft-IIS/4.0" : "Netscape-Enterprise/3.6", 0, null, 0,
                         home + File.separator + "ServletExec Data", servlets, new File(lib).getAbsolutePath());
        if (ServletExec.getInitStatus() != 0)
        {
            debug.println("NativeHost: ServletExec failed to initialize: " + ServletExec.getInitMsg());
            return;
        }

        ServerSocket listen = new ServerSocket(port);
        debug.println("NativeHost: " + (iis ? "IIS" : "NSAPI") + " listening on port " + port);
        while (!ServletExec.shutdown)
            new NativeHost(WAIHost.accept(listen)).start();
        WAIHost.exitHost();
    }

    public void run()
    {
        Integer pb;
        synchronized (sockets)
        {
            pb = new Integer(nextPb++);
        }
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            sockets.put(pb, socket);
            inputs.put(pb, in);
            String head = readHead(in);
            int sp = head.indexOf(' ');
            int sp2 = head.indexOf(' ', sp + 1);
            int eol = head.indexOf('\r');
            if (sp != -1)
            {
                String url = head.substring(sp + 1, (sp2 != -1 && sp2 < eol) ? sp2 : eol);
                String host = header(head, "host");
                if (!url.startsWith("/servlet/") && !ServletExec.isServletAlias(url, host))
                    WAIHost.sendFile(socket.getOutputStream(), root, url);
                else
                    serve(pb.intValue(), head, url, host, in);
            }
        }
        catch (IOException e)
        {
            debug.println("NativeHost: " + e);
        }
        sockets.remove(pb);
        inputs.remove(pb);
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    private void serve(int pb, String head, String url, String host, InputStream in) throws IOException
    {
        String user = null;
        if (iis)
        {
            String pass = "";
            String auth = header(head, "authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
            {
                String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "ISO8859_1");
                int colon = up.indexOf(':');
                user = (colon == -1) ? up : up.substring(0, colon);
                pass = (colon == -1) ? "" : up.substring(colon + 1);
            }
            if (iisSecurity && !ServletExec.authIISRequest(url, host, user == null ? "" : user, pass))
            {
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"" + host +
                           "\"\r\n\r\nAccess denied").getBytes("ISO8859_1"));
                out.flush();
                return;
            }
        }
        // the part of the body that has arrived; the engine reads the rest with readClient
        byte[] post = null;
        if (in.available() > 0)
        {
            post = new byte[in.available()];
            post = java.util.Arrays.copyOf(post, in.read(post));
        }
        ServletExec.ProcessRequest(head, post, socket.getInetAddress().getHostAddress(),
                                   socket.getInetAddress().getHostName(), socket.getLocalAddress().getHostName(),
                                   port, pb, root, false, null, user);
    }

    // the request line and header lines, up to and with the blank line
    private static String readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int nl = 0;
        while (nl < 2 && (c = in.read()) != -1)
        {
            head.write(c);
            if (c == '\n')
                nl++;
            else if (c != '\r')
                nl = 0;
        }
        return head.toString("ISO8859_1");
    }

    private static String header(String head, String name)
    {
        int pos = head.toLowerCase().indexOf("\n" + name + ":");
        if (pos == -1)
            return null;
        int end = head.indexOf('\r', pos + 1);
        return head.substring(pos + name.length() + 2, end == -1 ? head.length() : end).trim();
    }

    //------------------------------------------------------------------------
    // the web-server side of the native calls

    public static byte writeClient(int pb, byte[] data, int len, boolean hdr)
    {
        try
        {
            OutputStream out = ((Socket)sockets.get(new Integer(pb))).getOutputStream();
            out.write(data, 0, len);
            out.flush();
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static byte[] readClient(int pb, int len)
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            InputStream in = (InputStream)inputs.get(new Integer(pb));
            byte[] b = new byte[len];
            int n;
            while (data.size() < len && (n = in.read(b, 0, len - data.size())) != -1)
                data.write(b, 0, n);
        }
        catch (Exception e)
        {
            debug.println("NativeHost: readClient " + e);
        }
        return data.toByteArray();
    }

    public static int bytesAvailable(int pb)
    {
        try
        {
            return ((InputStream)inputs.get(new Integer(pb))).available();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static void outputDebugString(byte[] msg)
    {
        debug.write(msg, 0, msg.length);
    }

    public static String getRealPath(int pb, String path)
    {
        try
        {
            path = URLDecoder.decode(path.replace("+", "%2B"), "ISO8859_1");
        }
        catch (Exception e)
        {
        }
        return root + path.replace('/', File.separatorChar);
    }

    public static void setIISSecurity(boolean on)
    {
        iisSecurity = on;
    }
}
