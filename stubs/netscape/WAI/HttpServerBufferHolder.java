/*
 * Stand-in for the web server's WAI buffer holder: ReadClient fills value.
 */
package netscape.WAI;

public final class HttpServerBufferHolder
{
    public byte[] value;

    public HttpServerBufferHolder(byte[] initial)
    {
        value = initial;
    }
}
