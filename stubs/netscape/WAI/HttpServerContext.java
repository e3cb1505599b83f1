/*
 * Stand-in for the web server's WAI server context: the host and port the
 * connection came in on, and whether it is secure.
 */
package netscape.WAI;

public class HttpServerContext
{
    private String host;
    private int port;
    private boolean secure;

    public HttpServerContext(String host, int port, boolean secure)
    {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }
}
