package seldabex.servletexec;

import java.util.Vector;

//
// class for parsed page info
//
//
public final class JSP10ParsedPage {
  public String lang = null;
  public String extend = null;
  public Vector imports = new Vector();
  public boolean session = true;
  /**
   * The buffer is in kilobytes, as JSP10JspWriter multiplies it by 1024.
   */
  public int buffer = 8;
  public boolean autoFlush = true;
  public boolean isThreadSafe = true;
  public String info = null;
  public boolean isErrorPage = false;
  public String errorPage = null;
  public String contentType = null;
  public String encoding = null;
  public boolean encodingChanged = false;
  /**
   * Class tags and service tags are kept apart and read back in insertion order by index.
   */
  private Vector classTags = new Vector();
  private Vector serviceTags = new Vector();

  // 
  // get class tag vector size
  //
  //
  public int getClassTagSize() {
	return ( classTags.size() );
  }

  //
  // get class tag
  //
  // 
  public JSP10Tag getClassTag( int i ) {
    // Throws for an index outside 0..getClassTagSize()-1.
    return ( (JSP10Tag)classTags.elementAt( i ) );
  }

  //
  // add class tag
  //
  //
  public void addClassTag( JSP10Tag tag ) {
    classTags.addElement( tag );
  }

  // 
  // get service tag vector size
  //
  //
  public int getServiceTagSize() {
	return ( serviceTags.size() );
  }

  //
  // get service tag
  //
  // 
  public JSP10Tag getServiceTag( int i ) {
    // Throws for an index outside 0..getServiceTagSize()-1.
    return ( (JSP10Tag)serviceTags.elementAt( i ) );
  }

  //
  // add service tag
  //
  //
  public void addServiceTag( JSP10Tag tag ) {
    serviceTags.addElement( tag );
  }
}
