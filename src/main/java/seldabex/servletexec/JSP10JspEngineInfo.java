package seldabex.servletexec;

import javax.servlet.jsp.JspEngineInfo;

//
// JSP engine info class
//
//
public final class JSP10JspEngineInfo extends JspEngineInfo {

  //  
  // constructor
  //  
  //              
  JSP10JspEngineInfo() {
  }

  //  
  // return implementation              
  //  
  //
  public final String getImplementationVersion() {
    // The engine version string is fixed.
    return( "1.0" );
  }

  //  
  // return the JSP specification version
  //  
  //
  public String getSpecificationVersion() {
    return( "1.0" );
  }
}
