/*
 * Serves files from the web document root, wrapping HTML documents in a shared template. service
 * resolves the request to a file on disk (or takes bytes from a piped request stream), reads it,
 * and sends non-HTML content unchanged. For HTML it finds the nearest default.template by walking
 * up parent directories, copies the template, and replaces each <subst data=...> tag with either
 * the HEAD or BODY contents of the requested document or a named value from the nearest
 * default.definitions file. Parsed definitions files are cached per path and reparsed when their
 * modification time changes. Failures are reported through HTTP status codes appended as text to a
 * StringBuffer.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A single instance handles all requests, so the two definition caches below are shared between
 * them.
 */
public final class TemplateServlet extends HttpServlet {

  /**
   * Maps a definitions file path to the Hashtable of name-to-value entries parsed from it; entries
   * are added only by parseDefinitions and removed when the file disappears.
   */
  private Hashtable def_tables = new Hashtable();
  /**
   * Maps the same definitions file path to the Long modification time the file had when parsed, so
   * a changed file is detected and reparsed.
   */
  private Hashtable def_lastMod = new Hashtable();

  public void init ( ServletConfig config ) throws ServletException {
    super.init(config);

  }

  public void service ( 
    HttpServletRequest req, HttpServletResponse res
  ) throws ServletException, IOException {  

    // Declared outside the try so the SecurityException handler can still name the file in its
    // error message.
    String filename = null;
    ServletOutputStream output = res.getOutputStream();
    ServletInputStream input = req.getInputStream();

    try {
      byte file[] = null;
      StringBuffer rc = new StringBuffer();

      // The document path on disk is derived from the request URI; the cast requires the request
      // to be of the server's Request type.
      filename = req.getRealPath(((Request)req).URI());

      // Piped input supplies the document body directly, so neither the file system nor the
      // document-root check is used; the bytes reported by available() are taken as the whole
      // document.
      if (input instanceof SEPipedInputStream) {
        try {
          int len = input.available();
          file = new byte[len];
          input.read(file);
        }
        catch (IOException e) {
          System.err.println("TemplateServlet: service received IOException: " + e.getMessage());
          e.printStackTrace();
          rc.append(500);
          file = null;
        }
      }
      else if (!isWithinDocumentRoot(filename, req.getRealPath("/"))) {
        // A path that canonicalizes outside the document root is answered as not found.
        rc.append(404);
        file = null;
      }
      else
        file = getFile(filename,rc);

      // Every null result here comes with a code appended to rc, such as "404", which becomes both
      // the response status and the choice of message.
      if (file == null) { // something bad happened
        res.setStatus(Integer.parseInt(rc.toString()));
        switch (Integer.parseInt(rc.toString())) {
          case 403 :
            output.print("Error.  Permission Denied.(file = " + AdminServlet.encodeAttribute(filename) + ")");
            break;
          case 404 :
            output.print("Error.  The file was not found.(file = " + AdminServlet.encodeAttribute(filename) + ")");
            break;
          case 500 :
            output.print("Error.  The server encountered an unexpected condition "
                     + "which prevented it from fulfilling the request.(file = " + AdminServlet.encodeAttribute(filename) + ")");
            break;
          // An empty file yields 204 from readFile, yet a message body is still written.
          case 204 :
            output.print("Error.  The file contains no data.(file = " + AdminServlet.encodeAttribute(filename) + ")");
            break;
          default : // ok
            break;
        }            
        return;
      }

      String mimeType = getServletContext().getMimeType(filename);

      String servletPath = req.getServletPath();
      // Piped content, a request with no servlet path, an HTML MIME type, or an unknown type with
      // a .html name all go through template processing; everything else is passed through as raw
      // bytes.
      if ((input instanceof SEPipedInputStream) || 
          servletPath == null ||
          (mimeType != null &&
           mimeType.equalsIgnoreCase("text/html")) ||
          (mimeType == null &&
           filename.toLowerCase().endsWith(".html"))) {
        res.setContentType("text/html");
        // With a null servlet path the template and definition searches climb until no path
        // separator remains, instead of stopping at the servlet's directory.
        if (servletPath == null)
          processFile(null,filename,file,output);
        else
          processFile(req.getRealPath(req.getServletPath()),filename,file,output);
      }
      else {
        if (mimeType != null) res.setContentType(mimeType);    // pass-through
        output.write(file);
      }
    }
    catch (SecurityException e) {
      System.out.println("ServletExec:  TemplateServlet exception: " + e);
      System.out.println("ServletExec:  Add document directory to read/write directories and files.");
      e.printStackTrace();
      res.setStatus(500);
      output.print ("Error.  The server encountered an unexpected condition which prevented it"
                   +" from fulfilling the request.(file = "+AdminServlet.encodeAttribute(filename)+")");
    }
  }

  public void destroy() {

    super.destroy();
  }

  /**
   * Compares canonical paths so "..", "." and symbolic links are resolved first; e.g. root
   * /srv/docs with /srv/docs/../etc/x gives /srv/etc/x, which is rejected.
   */
  private boolean isWithinDocumentRoot(String path, String root) throws IOException {

    if (path == null) return false;
    if (root == null) return true;
    String base = new File(root).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    if (target.equals(base)) return true;
    // Appending the separator stops a sibling such as /srv/docs2 from matching the root /srv/docs
    // by plain prefix.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  public String getServletInfo() {

    return "TemplateServlet";
  }

  /**
   * Without a template anywhere up the directory chain, the document is sent unchanged.
   */
  private void processFile(
    String servletPath, String filename, byte[] file, ServletOutputStream output
  ) throws IOException { 

    String template = getTemplate(servletPath,filename);
    if (template == null) {
      System.out.println("ServletExec:  TemplateServlet couldn't find template for "+filename);
      output.write(file);
      return;
    }

    parseTemplate(servletPath,filename,template,new String(file),output);
  }

  /**
   * Copies the template to the output, replacing each <subst data=...> tag or tag pair with the
   * element it names; pos marks the first template character not yet written, beginpos the search
   * cursor.
   */
  private void parseTemplate(
    String servletPath,
    String filename,
    String template, // the template
    String file,     // the HTML document
    ServletOutputStream output
  ) throws IOException {

    int pos = 0;    // position in output of file
    int beginpos = 0; // begining position in output of <subst> tag
    int endpos = 0; // ending position in output <subst> tag

    while (pos < template.length()) {
      beginpos = template.indexOf('<',beginpos);
      if (beginpos == -1) break;
      // Matching is case-insensitive, so <SUBST and <Subst are recognized too.
      if (!template.regionMatches(true,beginpos,"<subst",0,6)) {
        beginpos++;
        continue;
      }

      endpos = template.indexOf('=',beginpos+6);
      if (endpos == -1) {
        System.out.println("ServletExec:  TemplateServlet found <subst> tag but no data parameter(1).");
        break;
      }
      String data = template.substring(beginpos+6,endpos).trim();
      if (!data.equalsIgnoreCase("data")) {
        System.out.println("ServletExec:  TemplateServlet found <subst> tag but no data parameter(2).");
        // pos is left unchanged, so this tag is later written out verbatim with the surrounding
        // template text.
        beginpos = endpos + 1; // treat this <subst> tag as if it were any old tag
        continue;
      }

      // look for end of subst tag
      boolean end = false; boolean inquotes = false;
      int endtag;
      // Double quotes toggle inquotes so a '>' inside a quoted value does not end the tag; on '>'
      // the break leaves endtag on that character, otherwise it runs to the template length.
      for (endtag = endpos+1; endtag < template.length() && !end; endtag++) {
        if (template.charAt(endtag) == '\"') {
          if (inquotes) inquotes = false;
          else inquotes = true;
          continue;
        }
        if (!inquotes && template.charAt(endtag) == '>') {
          end = true; break;
        }
      }

      if (endtag == template.length()) {
        System.out.println("ServletExec:  TemplateServlet didn't find end to <subst> tag.");
        break;
      }

      String element = null;

      // Self-closing form: for <subst data="BODY"/> the element is the text between '=' and '/',
      // here "BODY" with its quotes, and the tag ends at its own '>'.
      if (template.charAt(endtag-1) == '/') {
        element = template.substring(endpos+1,endtag-1).trim();
        endpos = endtag; // outside the <subst> tag
      }
      else {
        element = template.substring(endpos+1,endtag).trim();

        // look for end of subst pair
        endpos = template.indexOf('>',endtag+1);
        if (endpos == -1) {
          System.out.println("ServletExec:  TemplateServlet didn't find </subst> tag.");
          break;
        }
      }

      // Writes the template text preceding this tag, then moves both cursors past the tag so the
      // next search and the next copy start after it.
      output.print(template.substring(pos,beginpos));
      pos = endpos+1;
      beginpos = endpos+1;
      
      // Surrounding quotes are stripped, so data="BODY" and data=BODY name the same element.
      if (element.charAt(0) == '\"' && element.charAt(element.length()-1) == '\"')
        element = element.substring(1,element.length()-1);

      insertElement(element,servletPath,filename,file,output);
    }

    // After the last tag, or when parsing stops on a malformed tag, the rest of the template is
    // copied as is.
    output.print(template.substring(pos));
  }

  private void insertElement(
    String element,
    String servletPath,
    String filename,
    String file,
    ServletOutputStream output
  ) throws IOException {

    // Only HEAD and BODY, in any case, are taken from the document itself; every other name is
    // looked up in definitions files.
    if (element.equalsIgnoreCase("HEAD") || element.equalsIgnoreCase("BODY"))
      insertDataFromFile(filename,file,output,element);
    else
      insertElementDefinition(element,servletPath,filename,output);
  }

  private void insertElementDefinition(
    String element,
    String servletPath,
    String filename,
    ServletOutputStream output
  ) throws IOException {

    String def = getElementDefinition(element,servletPath,filename);
    if (def != null)
      output.print(def);
    else {
      System.out.println("ServletExec:  TemplateServlet couldn't find definition for element: "+element);
      // A missing definition leaves an HTML comment in the page instead of failing the response.
      output.print("<!-- ERROR: Couldn't find definition for element: "+element+" -->");
    }
  }

  /**
   * Searches default.definitions in the file's directory, then each parent, stopping after the
   * servlet directory or when the path has no separator left; e.g. /d/a/page.html checks /d/a,
   * then /d.
   */
  private String getElementDefinition(
    String element,
    String servletPath,
    String filename
  ) throws IOException {

    int pos = filename.lastIndexOf(ServletExec.FS);
    if (pos == -1) return null;
    String dir = filename.substring(0,pos);   // directory part of file

    String def_filename = dir+"/default.definitions";
    File f = new File(def_filename);
    Hashtable definitions = null;
    Long lastMod = null;
    // A deleted definitions file is dropped from both caches so a stale copy is not used.
    if (!f.exists()) {
      // just in case these exist already
      def_tables.remove(def_filename);
      def_lastMod.remove(def_filename);
    }
    else {
      Long currLastMod = new Long(f.lastModified());
      definitions = (Hashtable)def_tables.get(def_filename);
      lastMod = (Long)def_lastMod.get(def_filename);
      // Reparses when nothing is cached or the stored time differs from the file's current time.
      if (definitions == null || (lastMod != null &&
          !lastMod.equals(currLastMod))) {
        definitions = parseDefinitions(def_filename,currLastMod);
      }
    }

    if (definitions != null) {
      String def = (String)definitions.get(element);
      if (def != null) return def;
      else {
        if (servletPath != null && servletPath.equalsIgnoreCase(dir)) return null;
        // Recursing with dir as the file name makes the next call use its parent directory.
        return getElementDefinition(element,servletPath,dir); // try at another higher level
      }
    }

    if (servletPath != null && servletPath.equalsIgnoreCase(dir)) return null;
    return getElementDefinition(element,servletPath,dir); // try at another higher level
  }

  private Hashtable parseDefinitions(String def_filename, Long realLastMod) {

    Hashtable definitions = parsePropertyFile(def_filename);

    // A file that could not be parsed is not cached, so it is retried on the next request.
    if (definitions != null) {
      def_tables.put(def_filename, definitions);
      def_lastMod.put(def_filename, realLastMod);
    }

    return definitions;
  } 

  /**
   * Reads name=value lines; each line is trimmed, blank lines and lines starting with '#' are
   * skipped, and lines without '=' are ignored.
   */
  private Hashtable parsePropertyFile(String filename) {

    Hashtable properties = new Hashtable();

    File f = new File(filename);
    if (!f.exists() || !f.isFile()) {
      System.out.println("ServletExec:  TemplateServlet couldn't find: "+filename);
      return null;
    }
    if (!f.canRead()) {
      System.out.println("ServletExec:  TemplateServlet couldn't read: "+filename);
      return null;
    }

    try {
      FileReader fr = new FileReader(f);
      BufferedReader br = new BufferedReader(fr);
      String line; // the current line being read
      int pos; // location of the = sign.
      String name = null;
      String value = null;
      while ((line = br.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && line.charAt(0) != '#') {
          if (name == null) {
            pos = line.indexOf('=');
            if (pos != -1) {
              // The name is everything before '=', so "TITLE =x" stores the key "TITLE " with the
              // space.
              name = line.substring(0,pos);
              // A trailing backslash continues the value on the next line, e.g. "F=<p>a\" then
              // "b</p>" gives "<p>ab</p>"; a value still awaiting continuation at end of file is
              // not stored.
              if (line.charAt(line.length() - 1) != '\\') {
                value = line.substring(pos+1);
                properties.put(name,unescapeString(value));
                name = null;
                value = null;
              }
              else
                value = line.substring(pos+1,line.length()-1);
            }
          }
          else {
            // continuation of a value ended by a backslash
            if (line.charAt(line.length() - 1) != '\\') {
              value = value + line;
              properties.put(name,unescapeString(value));
              name = null;
              value = null;
            }
            else
              value = value + line.substring(0,line.length()-1);
          }
        }
      }
      br.close();
    }
    catch (FileNotFoundException fe) {
      System.out.println("ServletExec:  TemplateServlet exception: " + fe);
      fe.printStackTrace();
    }
    catch (IOException e) {
      System.out.println("ServletExec:  TemplateServlet exception: " + e);
      e.printStackTrace();
    }

    // On a read error the entries parsed so far are still returned.
    return properties;
  }

  /**
   * Converts \n, \r and \t to their control characters; any other escaped character is reported
   * and dropped together with its backslash.
   */
  private String unescapeString(String s) {

    StringBuffer buff = new StringBuffer(s.length());
    for (int i=0; i < s.length(); i++) {
      if (s.charAt(i) == '\\') {
        switch (s.charAt(++i)) {
          case 'n' : buff.append('\n');
                     break;
          case 'r' : buff.append('\r');
                     break;
          case 't' : buff.append('\t');
                     break;
          default :
            System.out.println("ServletExec:  TemplateServlet illegal char: "+s.charAt(i));
        }
      }
      else
        buff.append(s.charAt(i));

    }

    return buff.toString();
  }

  /**
   * Finds the first tag whose whole text between '<' and '>', spaces trimmed, equals element
   * ignoring case, then prints everything up to its matching closing tag; a tag with attributes,
   * such as <body bgcolor=x>, does not match.
   */
  private void insertDataFromFile(
    String filename,
    String file,
    ServletOutputStream output,
    String element
  ) throws IOException {

    int pos = 0;
    int nextpos = 0;
    String temp;

    // Writes nothing when no matching opening tag exists.
    while (nextpos < file.length()) {
      pos = file.indexOf('<',nextpos);
      if (pos == -1) return;

      pos++;
      while (file.charAt(pos) == ' ') pos++;
      nextpos = file.indexOf('>',pos);
      if (nextpos == -1) return;

      int end = nextpos-1;
      while (file.charAt(end) == ' ') end--;
      temp = file.substring(pos,end+1);

      if (temp.equalsIgnoreCase(element)) {
        int endtag = nextpos;
        int endelement = 0;
        int beginelement = 0;
        // Example: in "<html><BODY >hi</body>" with element BODY, the opening tag matches, the
        // first "</" is followed by "body", and "hi" is printed.
        int endpos = file.indexOf("</",endtag+1);
        while (endpos != -1) {
          beginelement = endpos+2;
          while (file.charAt(beginelement) == ' ') beginelement++;
          endtag = file.indexOf('>',beginelement);
          if (endtag == -1) break;
          endelement = endtag-1;
          while (file.charAt(endelement) == ' ') endelement--;
          temp = file.substring(beginelement,endelement+1);

          if (temp.equalsIgnoreCase(element)) {
            output.print(file.substring(nextpos+1,endpos));
            return;
          }
          endpos = file.indexOf("</",endtag+1);
        }
        System.out.println("ServletExec: TemplateServlet couldn't find </"+element+"> tag in "+filename);
        output.print("<!-- ERROR:  Couldn't find closing "+element+" tag in "+filename+" -->");
        return;
      }
    }
  }

  /**
   * Looks for default.template in the file's directory and then its parents, with the same
   * stopping rule as the definitions search; templates are read again on every request.
   */
  private String getTemplate(String servletPath, String filename) {

    int pos = filename.lastIndexOf(ServletExec.FS);
    if (pos == -1) return null;
    String dir = filename.substring(0,pos); // directory part of file

    StringBuffer rc = new StringBuffer();
    byte template[] = null;
    try {
      template = getFile(dir+"/default.template",rc);
    }
    catch (IOException e) {
      System.out.println("ServletExec:  TemplateServlet exception: " + e);
      e.printStackTrace();
    }
    if (template == null) { // this way the template applies to subdirectories, too
      if (servletPath != null && servletPath.equalsIgnoreCase(dir)) return null;
      return getTemplate(servletPath,dir);
    }

    return new String(template);
  }

  /**
   * Appends 404 for a missing path or non-file, 403 for an unreadable file; readFile adds 204 or
   * 500 for empty or failed reads.
   */
  private byte[] getFile(String filename, StringBuffer rc) throws IOException {

    File f = new File(filename);
    if (!f.exists() || !f.isFile()) {
      rc.append(404);
      return null;
    }
    if (!f.canRead()) {
      rc.append(403);
      return null;
    }

    return readFile(rc,f);
   
  }

  private byte[] readFile(StringBuffer rc, File f) throws IOException {

    byte[] file = null;
    InputStream in = null;
    try {
      // An empty file yields null with 204 rather than an empty array.
      if (f.length() > 0) {
        int len = (int)f.length();
        in = new FileInputStream(f);
        file = new byte[len];
        int num = 0;

        // read may return fewer bytes than requested, so it is repeated at the next offset until
        // the array is full or the stream ends.
        for (int left = len; left > 0;) {
          num = in.read(file,len-left,left);
          if (num == -1) break;
          left -= num;
        }

        in.close();
      }
      else
        rc.append(204);
    }
    catch (FileNotFoundException e) {
      System.err.println("readFile received FileNotFoundException: " + e.getMessage());
      e.printStackTrace();
      rc.append(500);
      return null;
    }
    catch (IOException e) {
      System.err.println("readFile received IOException: " + e.getMessage());
      e.printStackTrace();
      if (in != null) in.close();
      rc.append(500);
      return null;
    }
    
    return file;
  }
}
