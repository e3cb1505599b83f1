/*
 * Carries a servlet's class name, code base, load-at-init flag and parallel vectors of
 * init-parameter names, values and ops, and serves them through the ServletConfig methods. The
 * servlet name it reports is the class name.
 */
package seldabex.servletexec;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * This class is used to wrap up all of the information about a 
 * servlet that is needed during initialization.
 *
 */

public final class JSServletConfig implements ServletConfig
{
  private ServletContext context;
  public String cName;
  public String cBase;
  public boolean ldAtInit;
  public Vector argNames;
  public Vector argValues;
  public Vector argOps;

  public JSServletConfig( ServletContext con )
  {
    context = con;
    cName = null;
    ldAtInit = false;
    argNames = null;
    argValues = null;
    argOps = null;
  }

  public JSServletConfig( ServletContext con, 
                          String className, 
                          String codeBase, 
                          String loadAtInit,
                          Vector names, 
                          Vector values, 
                          Vector ops )
  {
    context = con;
    cName = className;
    cBase = codeBase;

    // loadAtInit must not be null; "yes" in any letter case sets the flag, and every other value
    // clears it.
    if ( loadAtInit.equalsIgnoreCase ( "yes" ) )
      ldAtInit = true;
    else
      ldAtInit = false;

    argNames = names;
    argValues = values;
    argOps = ops;
  }

  public String getClassName()
  {
    return cName;
  }

  public boolean getLoadAtInit()
  {
    return ldAtInit;
  }

  public String getServletName()
  {
    return cName;
  }

  public ServletContext getServletContext()
  {
    return context;
  }

  public String getInitParameter( String name )
  {
    if ( argNames == null )
      return null;
    // Names match case-insensitively and the first match wins; argValues must hold at least as
    // many elements as argNames.
    for ( int i = 0; i < argNames.size(); i++ )
      if ( ((String)argNames.elementAt ( i )).equalsIgnoreCase ( name ) )
        return (String)argValues.elementAt ( i );
    return null;
  }

  public Enumeration getInitParameterNames()
  {
    if ( argNames != null )
      return argNames.elements();
    // A fresh empty Vector supplies an empty enumeration when no names were given.
    Vector empty = new Vector();
    return empty.elements();
  }
}
