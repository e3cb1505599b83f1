/*
 * Stand-in for the web server's WAI (Web Application Interface) return
 * codes, in the IDL enum form.
 */
package netscape.WAI;

public final class HttpServerReturnType
{
    public static final int _Success = 0;
    public static final int _Failure = 1;

    public static final HttpServerReturnType Success = new HttpServerReturnType(_Success);
    public static final HttpServerReturnType Failure = new HttpServerReturnType(_Failure);

    private int value;

    private HttpServerReturnType(int value)
    {
        this.value = value;
    }
}
