package seldabex.servletexec;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * Holds session attributes in two tables: values that are Serializable or Externalizable go in
 * valuesSer, all others in valuesUnSer. A name lives in at most one of them, because putValue
 * removes it from both before storing it.
 */
public final class SEHttpSession implements HttpSession, Serializable {

   private transient HttpSessionContext     context       = null;

   /**
    * Transient, so a deserialized session has no tables until setValuesUnSer and setValuesSer are
    * called; any attribute method before that throws NullPointerException.
    */
   private transient Hashtable              valuesUnSer;

   /**
    * Transient as well; getValuesSer exposes this table so the serializable bindings can be
    * carried separately from the session object.
    */
   private transient Hashtable              valuesSer;

   private String                           sessionId;

   private long                             creationTime;

   private long                             accessedTime;

   private boolean                          newSession;

   private boolean                          cookieSupportDetermined;

   private boolean                          usingCookies;

   private boolean                          usingURL;

   private int                              maxInactive;
	
   /**
    * Once true, every attribute method and isNew and getMaxInactiveInterval throw
    * IllegalStateException; nothing resets it.
    */
   private boolean                          invalidated   = false;

   public boolean getInvalidated() { return invalidated; }

   public Hashtable getValuesSer() { return valuesSer; }

   public void setContext(HttpSessionContext sessionContext) {
     context = sessionContext;
   }

   public void setValuesUnSer(Hashtable table) { valuesUnSer = table; }

   public void setValuesSer(Hashtable table) { valuesSer = table; }

   public void setNewSession(boolean value) { newSession = value; }

   public void setCookieSupportDetermined(boolean value) {
     cookieSupportDetermined = value;
   }

   public void setUsingCookies(boolean value) { usingCookies = value; }

   public void setUsingURL(boolean value) { usingURL = value; }

   public void setLastAccessedTime(long time) { accessedTime = time; }

   public SEHttpSession(HttpSessionContext sessionContext, String id) {
      valuesUnSer = new Hashtable();
      valuesSer = new Hashtable();
      newSession = true;
      cookieSupportDetermined = false;
      usingCookies = false;
      usingURL = false;
      creationTime = System.currentTimeMillis();
      accessedTime = creationTime;
      context = sessionContext;
      sessionId = id;
      // The context timeout is in milliseconds and this field is in seconds, so 1800000 becomes
      // 1800; integer division drops any remainder, so 999 becomes 0.
      maxInactive = ((SEHttpSessionContext) sessionContext)
            .getInvalidationtime() / 1000;
      // Only reached when cookies are off; with cookies on, both usage flags stay false and the
      // choice stays open.
      if ((((SEHttpSessionContext)sessionContext).getCookiesEnabled()) == false) {
		 // if cookies are disabled by the servlet container then determine that this
		 // session is not using cookies and consider that statement final
         cookieSupportDetermined = true;
         if ((((SEHttpSessionContext)sessionContext).getUrlrewriting()) == true)
            // url-rewriting is true so this session is using it.
            usingURL = true;
      }
   }

   /**
    * @return java.lang.String Returns this session's id
    * 
    */
   public String getId() {
      return sessionId;
   }

   /**
    * @return javax.servlet.http.HttpSessionContext Returns this session's
    *         context
    * 
    */
   public HttpSessionContext getSessionContext() {
      return context;
   }

   public SEHttpSessionContext getSESessionContext() {
      return (SEHttpSessionContext) context;
   }

   /**
    * @return long Returns the creation time of this session in milliseconds
    * 
    */
   public long getCreationTime() {
      return creationTime;
   }

   /**
    * @return long Returns the last accessed time of this session in milliseconds,
    *         or -1 while the session is new
    */
   public long getLastAccessedTime() {
      // A session still marked new reports -1 rather than its access time, so callers must check
      // for -1 before doing time arithmetic.
      if (newSession == true)
         return -1;
      else
         return accessedTime;
   }

   /**
    * The order matters: removeValue throws once invalidated is set, so both tables must be emptied
    * and listeners told before the flag goes up. If a valueUnbound callback throws, the session
    * stays registered and is not marked invalid.
    */
   public void invalidate() {
      // serializable bindings are removed first, then the others
      removeValuesSer();
      removeValuesUnser();
      ((SEHttpSessionContext) context).removeSession(sessionId);
      invalidated = true;
   }

	/**
	 * Removes every serializable binding, notifying listeners as they are unbound.
	 */
   public void removeValuesSer() {
	   // Each removal deletes from the table being enumerated; the loop depends on Hashtable's key
	   // enumeration tolerating that.
	   Enumeration enum_ = valuesSer.keys();
	   while (enum_.hasMoreElements())
       removeValue((String) enum_.nextElement());
   }

	/**
	 * Removes every non-serializable binding, notifying listeners as they are unbound.
	 */
   public void removeValuesUnser() {
	   Enumeration enum_ = valuesUnSer.keys();
	   while (enum_.hasMoreElements())
       removeValue((String) enum_.nextElement());
   }

   /**
    * A null name or value makes the Hashtable put throw NullPointerException, but only after
    * removeValue has already unbound any old value under that name.
    */
   public void putValue(String n, Object o) {
      if (invalidated == true)
         throw new IllegalStateException("the session has been invalidated");
      HttpSessionBindingEvent httpSessionBindingEvent;
      // remove duplicate entries before adding
      removeValue(n);
      // Anything that is not Serializable goes to valuesUnSer, so it is left out when the
      // serializable table is carried.
      if ((o instanceof Serializable) || (o instanceof Externalizable))
         valuesSer.put(n, o);
      else
         valuesUnSer.put(n, o);
      if (o instanceof HttpSessionBindingListener) {
         httpSessionBindingEvent = new HttpSessionBindingEvent(this, n);
         ((HttpSessionBindingListener) o)
               .valueBound(httpSessionBindingEvent);
      }
   }

   public Object getValue(String n) {
      if (invalidated == true)
         throw new IllegalStateException("the session has been invalidated");
      Object o = valuesSer.get(n);
      if (o == null)
         o = valuesUnSer.get(n);
      return o;
   }

 /**
	* Remove the binding n added to this session.  If the object is an instance of javax.servlet.http.HttpSessionBindingListener, 
	* notifies the object that it has been unbound from the session.
    * 
    * @param n -
    *            the name of the object to remove
    *  
    */
   public void removeValue(String n) {
      if (invalidated == true)
         throw new IllegalStateException("the session has been invalidated");
      HttpSessionBindingEvent httpSessionBindingEvent;
      // A name is in only one table, so the second table is searched only when the first had
      // nothing under it.
      Object o = valuesSer.remove(n);
      if (o == null) {
        o = valuesUnSer.remove(n);
      }
      if (o instanceof HttpSessionBindingListener) {
            httpSessionBindingEvent = new HttpSessionBindingEvent(this, n);
            ((HttpSessionBindingListener) o).valueUnbound(httpSessionBindingEvent);
      }
   }

   /**
    * @return java.lang.String[] Returns the names of the objects bound to this
    *         session in an array of java.lang.String, or null if there are none
    * 
    */
   public String[] getValueNames() {
      if (invalidated == true)
         throw new IllegalStateException("the session has been invalidated");
      // Returns null rather than an empty array when nothing is bound, so callers must check for
      // null.
      if ((valuesSer.size() == 0) && (valuesUnSer.size() == 0))
         return null;
      else {
         // The array is sized for both tables; this stays correct only because no name can be in
         // both.
         String[] s = new String[valuesSer.size() + valuesUnSer.size()];
         Enumeration enum_;
         int sPos = 0;
         enum_ = valuesSer.keys();
         while (enum_.hasMoreElements()) {
            s[sPos] = (String) enum_.nextElement();
            sPos++;
         }
         enum_ = valuesUnSer.keys();
         while (enum_.hasMoreElements()) {
            s[sPos] = (String) enum_.nextElement();
            sPos++;
         }
         return s;
      }
   }

   // The Servlet 2.2 names of getValue, putValue, removeValue and getValueNames.
   public Object getAttribute(String n) {
      return getValue(n);
   }

   public void setAttribute(String n, Object o) {
      putValue(n, o);
   }

   public void removeAttribute(String n) {
      removeValue(n);
   }

   public Enumeration getAttributeNames() {
      Vector names = new Vector();
      String[] s = getValueNames();
      for (int i = 0; s != null && i < s.length; i++)
         names.addElement(s[i]);
      return names.elements();
   }

   /**
    * @return boolean Returns whether or not this session is new
    * 
    */
   public boolean isNew() {
      if (invalidated == true)
         throw new IllegalStateException("the session has been invalidated");
      return newSession;
   }

   public boolean isCookieSupportDetermined() {
      return cookieSupportDetermined;
   }

   /**
    * @return boolean Returns whether or not this session is using cookies
    * 
    */
   public boolean isUsingCookies() {
      return usingCookies;
   }

   /**
    * @return boolean Returns whether or not this session is using URL rewriting
    * 
    */
   public boolean isUsingUrlRewriting() {
      return usingURL;
   }

   /**
    * @return int Returns the maximum time interval, in seconds, that the
    *         servlet container will keep this session open between client
    *         accesses
    * 
    */
   public int getMaxInactiveInterval() {
      if (invalidated == true)
         throw new IllegalStateException("the session has been invalidated");
      return maxInactive;
   }

   /**
    * Specifies the time, in seconds, between client requests before the servlet
    * container will invalidate this session.
    * 
    * @param i -
    *            an integer specifying the number of seconds
    *  
    */
   public void setMaxInactiveInterval(int i) {
      // Unlike the other members, this setter does not check invalidated and takes any value
      // without checking its range.
      maxInactive = i;
   }

}
