package seldabex.servletexec;

import java.text.DateFormat;
import java.util.Calendar;

/**
 *  This class is to be used with Beta releases of ServletExec.  It
 *  holds the expiry date of a Beta release and builds the messages
 *  shown once that Beta has expired.
 *  
 *  The EXPIRY_YEAR is a four digit int, such as "1999".  The MONTH and DAY
 *  are integers whose values range from 0-11 for the month and 1-31 for the
 *  day.  Thus, to set the expiration date to January 1, 1999, the intVals
 *  would be: 1999, 0, 1.
 *  
 *  The expired() method returns the EXPIRED flag.
 *
 */

public class Beta {
  public static final boolean BETA = false;

  //	Expiry Dates: month values are 0-11 (0=Jan, 1=Feb, ..., 11=Dec), day values are 1-31
	private static final int EXPIRY_YEAR  = 1999;
	/**
	 * Calendar months are zero-based, so 9 with day 31 is October 31, 1999.
	 */
	private static final int EXPIRY_MONTH = 9;
	private static final int EXPIRY_DAY   = 31;

	/**
	 * Nothing in this class sets the flag, so expired() prints and reports true only once other
	 * code has set it.
	 */
	private static boolean EXPIRED = false;							// flag to prevent needless printing
	private static String EXPIRED_DATE;


	/*
	 *		Prints out the following only if ServletExec has expired.
	 */
	public static boolean expired()
	{
		// The banner goes to standard output on every call while the flag is set; the result is
		// the flag either way.
		if ( EXPIRED )
		{
			// ServletExec has expired, so print the message
			System.out.println( " " );
			System.out.println( "*******************************************************************" );
			System.out.println( "******                                                       ******" );
			System.out.println( "******      This ServletExec beta has expired.  Visit        ******" );
			System.out.println( "******  www.vendor.example to upgrade to the latest version. ******" );
			System.out.println( "******                                                       ******" );
			System.out.println( "*******************************************************************" );
			System.out.println( " " );
		}

		return EXPIRED;
	}


	public static String getExpiredDate()
	{
		// Nothing in this class assigns this field, so it is null until other code sets it.
		return EXPIRED_DATE;
	}


	/**
	 * The style is passed to DateFormat.getDateInstance, so it must be one of DateFormat's style
	 * constants, such as SHORT or LONG.
	 */
	public static String getExpiredDate( int style )
	{
		// Only year, month and day are set, so the formatted date is unaffected by the current
		// time of day.
		Calendar calendar = Calendar.getInstance();
		DateFormat formatter = DateFormat.getDateInstance( style );

		calendar.set( EXPIRY_YEAR, EXPIRY_MONTH, EXPIRY_DAY );

		return formatter.format( calendar.getTime() );
	}


	/*
	 *		Build and return an HTML reply indicating that ServletExec has expired
	 */
	public static byte[] getExpiredReply()
	{
		StringBuffer reply = new StringBuffer();

		reply.append( "HTTP/1.0 200 OK\r\nServer: " );
		// Only server types 4, 6 and 7 name a server; any other value leaves the Server header
		// value empty.
		switch ( ServletExec.context.getServerType() )
		{
			case 4:
				reply.append( "Netscape WAI" );
				break;
			case 6:
				reply.append( "Apache" );
				break;
			case 7:
				reply.append( "ServletExec OOP" );
				break;
			default:
				break;
		}
		// Status 200 is sent even though the request was refused, so clients see the expiry page
		// as an ordinary response.
		reply.append( "\r\nMIME-Version 1.0\r\nContent-type: text/html\r\n\r\n" );
		reply.append( "<html><head><title>ServletExec Beta Has Expired</title></head><body bgcolor=#ffffff>" );
		reply.append( "<center><h2><font color=#FF0000>ServletExec Beta Has Expired</font></h2>" );
		reply.append( "<p>The request could not be processed because the ServletExec beta has expired." );
		reply.append( "<p>Please contact the site administrator.</center></body></html>" );

		// getBytes() uses the platform default charset; the page is plain ASCII, so the bytes
		// match on ASCII-based platforms.
		return reply.toString().getBytes();
	}
}
