/*
 * Example host: a stand-in for the web server that a WAI, Apache or
 * out-of-process plug-in runs in. It does the web server's part and no more:
 * it starts the engine with ServletExec.Init, serves static files from the
 * document root, and hands each servlet request to ServletExec.ProcessRequest
 * with a netscape.WAI.HttpServerRequest over the connection.
 *
 *   java ... examplehost.WAIHost -port N -home DIR -root DOCROOT [-type apache|wai|oop]
 */
package examplehost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import netscape.WAI.HttpServerRequest;
import seldabex.servletexec.ServletExec;
import seldabex.servletexec.WAIRequest;

public class WAIHost extends Thread
{
    private Socket socket;
    private String root;

    public WAIHost(Socket socket, String root)
    {
        this.socket = socket;
        this.root = root;
    }

    public static void main(String[] args) throws IOException
    {
        int port = 8080;
        String home = System.getProperty("user.dir");
        String root = null;
        String ending = "ServletExecApache/2.2";
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-home"))
                home = args[i + 1];
            else if (args[i].equals("-root"))
                root = args[i + 1];
            else if (args[i].equals("-type"))
                ending = args[i + 1].equalsIgnoreCase("wai") ? "ServletExecWAI/2.2" :
                         args[i + 1].equalsIgnoreCase("oop") ? "ServletExecOOP/2.2" : "ServletExecApache/2.2";
        }
        if (root == null)
            root = home + File.separator + "public_html";
        new File(root).mkdirs();
        WAIRequest.root.put("default", root);

        String servlets = home + File.separator + "Servlets";
        new File(servlets).mkdirs();
        ServletExec.Init("Example Web Server " + ending, null, home + File.separator + "ServletExec Data",
                         servlets, home + File.separator);
        if (ServletExec.getInitStatus() != 0)
        {
            System.out.println("WAIHost: ServletExec failed to initialize: " + ServletExec.getInitMsg());
            return;
        }

        ServerSocket listen = new ServerSocket(port);
        System.out.println("WAIHost: " + ending + " listening on port " + port);
        while (!ServletExec.shutdown)
            new WAIHost(accept(listen), root).start();
        exitHost();
    }

    public void run()
    {
        try
        {
            HttpServerRequest request = new HttpServerRequest(socket);
            String line = request.getRequestLine();
            int sp = (line == null) ? -1 : line.indexOf(' ');
            if (sp != -1)
            {
                String url = line.substring(sp + 1, line.indexOf(' ', sp + 1) == -1 ?
                                                    line.length() : line.indexOf(' ', sp + 1));
                org.omg.CORBA.StringHolder host = new org.omg.CORBA.StringHolder();
                request.getRequestHeader("host", host);
                if (url.startsWith("/servlet/") || ServletExec.isServletAlias(url, host.value))
                    ServletExec.ProcessRequest(line, readBody(request), request);
                else
                    sendFile(socket.getOutputStream(), root, url);
            }
        }
        catch (IOException e)
        {
            System.out.println("WAIHost: " + e);
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    // the part of the body that has arrived; the engine reads the rest with ReadClient
    private byte[] readBody(HttpServerRequest request) throws IOException
    {
        InputStream in = socket.getInputStream();
        int n = in.available();
        if (n == 0)
            return null;
        byte[] body = new byte[n];
        n = in.read(body);
        if (n < body.length)
        {
            byte[] part = new byte[n];
            System.arraycopy(body, 0, part, 0, n);
            return part;
        }
        return body;
    }

    // the next connection; the accept times out each second to re-check the shutdown flag, and
    // once the engine is shut down the host stops, as the debugger does
    static Socket accept(ServerSocket listen) throws IOException
    {
        listen.setSoTimeout(1000);
        while (!ServletExec.shutdown)
        {
            try
            {
                return listen.accept();
            }
            catch (SocketTimeoutException e)
            {
            }
        }
        exitHost();
        return null;
    }

    // ends the host a second after the shutdown, so that the last reply goes out
    static void exitHost()
    {
        System.out.println("Example host stopped.");
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
        }
        System.exit(0);
    }

    // a static file of the document root, as the web server serves it
    static void sendFile(OutputStream out, String root, String url) throws IOException
    {
        int q = url.indexOf('?');
        File f = new File(root, (q == -1) ? url : url.substring(0, q));
        if (f.getCanonicalPath().startsWith(new File(root).getCanonicalPath()) && f.isFile())
        {
            byte[] data = Files.readAllBytes(f.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-length: " + data.length + "\r\n\r\n").getBytes("ISO8859_1"));
            out.write(data);
        }
        else
            out.write("HTTP/1.0 404 Not Found\r\n\r\nNot found".getBytes("ISO8859_1"));
        out.flush();
    }
}
