/*
 * Parses a jsp:useBean action out of JSP source text and writes Java statements into the generated
 * servlet that look the bean up by id in a scope and, if it is absent, create and store it. parse
 * finds the end of the opening tag and hands its attribute text to the base class's
 * extractAttributes. storeAttributes then checks those attributes and fills id, scope, clazz, type
 * and beanName. When the tag has a body, the text up to the closing tag is parsed into its own
 * JSP10ParsedPage, whose tags format writes inside the creation block. format reads the fields
 * parse sets, so it must only follow a successful parse.
 */
package seldabex.servletexec;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 *          This is the standard action, jsp:useBean, which helps
 *          establish access to a bean within a JSP file.
 *
 * @see         JSP10Tag.java
 */

final public class JSP10UseBeanTag extends JSP10Tag
{
  private boolean hasBody = false;
  private JSP10ParsedPage parsedBody;
  private String id = null;
  /**
   * Stays -1 when no scope attribute is given; both format helpers send every value other than
   * request, session or application to page scope.
   */
  private int scope = -1;
  private String clazz = null;
  private String type = null;
  private String beanName = null;

  final private static int PAGE_SCOPE    = 1;
  final private static int REQUEST_SCOPE = 2;
  final private static int SESSION_SCOPE = 3;
  final private static int APPL_SCOPE    = 4;

/**
  *  Takes a reference to the source file, and an index that points to the
  *  beginning of the JSP tag.  Returns -1 if parsing failed, otherwise 
  *  it returns the index to the end of this tag.
  */

  public int parse ( HttpServletRequest req, JSP10ParsedPage parsedPage, String filedata, int nextpos )
  {
    this.filedata = filedata;
    // bodyBegin first marks the attribute text just after "<jsp:useBean"; it is reassigned below
    // to the start of the body.
    bodyBegin = nextpos + "<jsp:useBean".length();

    // find the unescaped '>' that closes the opening tag

    int pos = bodyBegin;
    while ( true )
    {
      if ( (pos = filedata.indexOf ( '>', pos )) == -1 )
      {
        System.out.println ( "JSP10Servlet:  failed to find end of useBean tag(\'>\' or \'/>\')" );
        return -1;
      }
      // A '>' right after a backslash or '%' (for example a "%>" inside a quoted value) does not
      // close the tag, so the search resumes one character later.
      if ( filedata.charAt ( pos-1 ) == '\\' || filedata.charAt ( pos-1 ) == '%' )
      {
        pos++;
        continue;
      }
      break;
    }
    // Only a "/>" ending means an empty action; with a plain '>' the body up to the closing tag
    // must be parsed.
    if ( filedata.charAt ( pos-1 ) != '/' )
      hasBody = true;
    if ( !extractAttributes ( filedata.substring ( bodyBegin, pos ) ) )
      return -1;
    if ( !storeAttributes () )
      return -1;

    // we only have a body if no '/' before '>'

    if ( !hasBody )
      return pos+1;

    // if there is a body, parse it

    bodyBegin = pos+1;
    // bodyEnd is first the index of the '<' that starts the closing tag, which is the exclusive
    // end for the substring calls below.
    bodyEnd = filedata.indexOf (  "</jsp:useBean>", bodyBegin );
    if ( bodyEnd == -1 )
    {
      System.out.println ( "JSP10Servlet:  failed to find end of useBean tag(\'</jsp:useBean>\')" );
      return -1;
    }

    parsedBody = new JSP10ParsedPage ();
    // The body is turned back into bytes with the page's encoding so parseFile reads it as it read
    // the page; with no encoding the platform default from getBytes() is used.
    parsedBody.encoding = parsedPage.encoding;
    if ( parsedBody.encoding == null )
    {
      if ( !JSP10Servlet.parseFile ( req, (filedata.substring ( bodyBegin, bodyEnd )).getBytes(), parsedBody ) )
        return -1;
    }
    else
    {
      try
      {
        if ( !JSP10Servlet.parseFile ( req, (filedata.substring ( bodyBegin, bodyEnd )).getBytes ( parsedBody.encoding ), parsedBody ) )
          return -1;
      }
      catch ( UnsupportedEncodingException e )
      {
        System.out.println ( "JSP10Servlet:  useBean caught exception: " + e );
        e.printStackTrace ();
        return -1;
      }
    }
    // This makes bodyEnd the inclusive last body character. With the closing tag at index 100,
    // bodyEnd becomes 99 and parse returns 99+1+14 = 114, the index just past "</jsp:useBean>".
    bodyEnd--;

    return bodyEnd+1+"</jsp:useBean>".length();
  }

  /**
   * Copies the parsed name/value pairs into the fields and returns false, after printing a
   * message, on the first missing, repeated, unknown or conflicting attribute.
   */
  private boolean storeAttributes ()
  {
    if ( attrNames.size() == 0 )
    {
      System.out.println ( "JSP10Servlet:  useBean action must have an attribute." );
      return false;
    };
    for ( int i = 0; i < attrNames.size(); i++ )
    {
      String name = (String)attrNames.elementAt ( i );
      String value = (String)attrValues.elementAt ( i );

      // Names are matched case-sensitively, so "ID" falls through to the unknown-attribute error.
      if ( name.equals ( "id" ) )
      {
        if ( id != null )
        {
          System.out.println ( "JSP10Servlet:  useBean can only have 1 id attribute." );
          return false;
        }
        id = value;
      }
      else if ( name.equals ( "scope" ) )
      {
        if ( scope != -1 )
        {
          System.out.println ( "JSP10Servlet:  useBean can only have 1 scope attribute." );
          return false;
        }
        if ( value.equals ( "page" ) )
          scope = PAGE_SCOPE;
        else if ( value.equals ( "request" ) )
          scope = REQUEST_SCOPE;
        else if ( value.equals ( "session" ) )
          scope = SESSION_SCOPE;
        else if ( value.equals ( "application" ) )
          scope = APPL_SCOPE;
        else
        {
          System.out.println ( "JSP10Servlet:  useBean cannot have a scope attribute with value: "+value+"." );
          return false;
        }
      }
      else if ( name.equals ( "class" ) )
      {
        if ( clazz != null )
        {
          System.out.println ( "JSP10Servlet:  useBean can only have 1 class attribute." );
          return false;
        }
        clazz = value;
      }
      else if ( name.equals ( "type" ) )
      {
        if ( type != null )
        {
          System.out.println ( "JSP10Servlet:  useBean can only have 1 type attribute." );
          return false;
        }
        type = value;
      }
      else if ( name.equals ( "beanName" ) )
      {
        if ( beanName != null )
        {
          System.out.println ( "JSP10Servlet:  useBean can only have 1 beanName attribute." );
          return false;
        }
        beanName = value;
      }
      else
      {
        System.out.println ( "JSP10Servlet:  useBean doesn\'t recognize "+name+" attribute." );
        return false;
      }
    }

    // now check some basic requirements

    if ( id == null )
    {
      System.out.println ( "JSP10Servlet:  useBean must have an id attribute." );
      return false;
    }
    // From here on at least one of clazz or type is non-null, which the generated declarations and
    // casts rely on.
    if ( clazz == null && type == null )
    {
      System.out.println ( "JSP10Servlet:  useBean must have a class or type attribute." );
      return false;
    }
    if ( clazz != null && beanName != null )
    {
      System.out.println ( "JSP10Servlet:  useBean cannot have a class and beanName attribute." );
      return false;
    }

    return true;
  }

/**
  *  Formats the Java tag for the target Servlet file.
  *  @param out a PrintStream pointing to the output JSP10Servlet.java file.
  */

   public void format ( PrintStream out, String indent )
   {
     // The finder declares and initialises the variable named by id; the creator's code tests and
     // assigns that same variable, so this order is needed.
     formatBeanFinder ( out, indent );
     formatBeanCreator ( out, indent );
   }

/**
  *  Formats the Java tag that calls the code to find the bean.
  *  @param out a PrintStream pointing to the output JSP10Servlet.java file.
  */

   public void formatBeanFinder ( PrintStream out, String indent )
   {
     // The declared and cast type is type when present, otherwise clazz; for example class="A"
     // type="B" gives "B x = (B)request.getAttribute( "x" );".
     if ( scope == REQUEST_SCOPE )
     {
       if ( type != null )
         out.println ( indent + type + ' ' + id + " = (" + type + ")request.getAttribute( \"" + id + "\" );" );
       else
         out.println ( indent + clazz + ' ' + id + " = (" + clazz + ")request.getAttribute( \"" + id + "\" );" );
     }
     else if ( scope == SESSION_SCOPE )
     {
       // Session scope uses the session's getValue and putValue calls rather than getAttribute and
       // setAttribute.
       if ( type != null )
         out.println ( indent + type + ' ' + id + " = (" + type + ")session.getValue( \"" + id + "\" );" );
       else
         out.println ( indent + clazz + ' ' + id + " = (" + clazz + ")session.getValue( \"" + id + "\" );" );
     }
     else if ( scope == APPL_SCOPE )
     {
       if ( type != null )
         out.println ( indent + type + ' ' + id + " = (" + type + ")application.getAttribute( \"" + id + "\" );" );
       else
         out.println ( indent + clazz + ' ' + id + " = (" + clazz + ")application.getAttribute( \"" + id + "\" );" );
     }
     else   // PAGE_SCOPE
     {
       if ( type != null )
         out.println ( indent + type + ' ' + id + " = (" + type + ")pageContext.getAttribute( \"" + id + "\" );" );
       else
         out.println ( indent + clazz + ' ' + id + " = (" + clazz + ")pageContext.getAttribute( \"" + id + "\" );" );
     }
   }

/**
  *  Formats the Java tag that creates the original bean (not finds an
  *  existing one).
  *  @param out a PrintStream pointing to the output JSP10Servlet.java file.
  */

   public void formatBeanCreator ( PrintStream out, String indent )
   {
     out.println ( indent + "if ( " + id + " == null )" );
     out.println ( indent + '{' );
     // With only type given, a bean missing from the scope makes the generated code throw
     // InstantiationException.
     if ( clazz == null && beanName == null )
     {
       out.println ( indent + "    throw new InstantiationException( \"Failed to find bean in specified scope.\" );" );
     }
     else
     {
       // In the else branch clazz is null, so type is non-null by storeAttributes' check and
       // Beans.instantiate is given beanName.
       if ( clazz != null )
       {
         if ( type != null )
           out.println ( indent + "    " + id + " = (" + type + ")new " + clazz + "();" );
         else
           out.println ( indent + "    " + id + " = (" + clazz + ")new " + clazz + "();" );
       }
       else
         out.println ( indent + "    " + id + " = (" + type + ")Beans.instantiate( null, \"" + beanName + "\" );" );

       if ( scope == REQUEST_SCOPE )
        out.println ( indent + "    request.setAttribute( \"" + id + "\", " + id + " );" );
       else if ( scope == SESSION_SCOPE )
         out.println ( indent + "    session.putValue( \"" + id + "\", " + id + " );" );
       else if ( scope == APPL_SCOPE )
         out.println ( indent + "    application.setAttribute( \"" + id + "\", " + id + " );" );
       else   // PAGE_SCOPE
         out.println ( indent + "    pageContext.setAttribute( \"" + id + "\", " + id + " );" );

       // The body's tags are emitted only inside the creation block, so they run only when the
       // bean was just created, indented eight spaces past the current level.
       if ( hasBody )
       {
         out.println ( indent + "    if ( " + id + " != null )" );
         out.println ( indent + "    {" );
         for ( int i = 0; i < parsedBody.getServiceTagSize(); i++ )
         {
           (parsedBody.getServiceTag ( i )).format ( out, indent + "        " );
         }
         out.println ( indent + "    }" );
       }
     }
     out.println ( indent + "}" );
   }
}
