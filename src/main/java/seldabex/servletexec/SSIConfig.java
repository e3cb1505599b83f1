package seldabex.servletexec;

import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Fixed configuration for a servlet run from an SSI tag. The context and init parameters are given
 * at construction and never change.
 */
final public class SSIConfig implements ServletConfig
{
    // instance vars
    private ServletContext context;
    /**
     * Must be non-null, since both parameter lookups call it directly.
     */
    private Hashtable      initParms;

//----------------------------------------------------------------------------
public SSIConfig( ServletContext con, Hashtable parms)
{
	context   = con;
	initParms = parms;
}

//----------------------------------------------------------------------------
public ServletContext getServletContext()
{
    return context;
}

//----------------------------------------------------------------------------
/**
 *  getInitParameter - Returns a String which contains the value
 * 					   of the initialization parameter.
 */
public String getInitParameter(String name)
{
    return (String)initParms.get(name);
}

//----------------------------------------------------------------------------
/**
 * This method retrieves the servlet parameter names.
 */
public java.util.Enumeration getInitParameterNames() 
{
	return initParms.keys();
}

//----------------------------------------------------------------------------
/**
 * A servlet run from an SSI tag has no configured name.
 */
public String getServletName()
{
	return null;
}
} // end of class
