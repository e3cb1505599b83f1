/*
 * Receives multipart/form-data uploads, writes each file part to a folder on disk, and answers
 * with a configured result page or a generated HTML table. Init parameters set the default folder,
 * the result pages and a size limit, and any other name maps a content type to a Mac creator code.
 * service walks the parts in stream order. Plain fields can redirect the folder, name the next
 * file or pick result pages, and each file part is written under the current folder and recorded
 * in three parallel vectors. Those vectors feed ReturnSuccess or ReturnError, and the parsed
 * fields plus a success flag are stored back on the request.
 */
package seldabex.servletexec;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Fields are written only during init, and each request's upload state lives in locals of service,
 * so concurrent requests share only configuration.
 */
public class UploadServlet extends HttpServlet
{
	/**
	 * Sent in place of any upload handling when ServletExec.mode is 1.
	 */
	public static final String LiteUploadMsg ="<HTML><HEAD><TITLE>ServletExec Lite" +
		"</TITLE></HEAD><BODY BGCOLOR=#FFFFFF><CENTER><H1>" +
		"ServletExec<SUP><FONT SIZE=-2>TM</FONT></SUP> Lite</H1><p>" +
		"<FONT COLOR=#FF0000><B>ServletExec Lite does not support the " +
		"UploadServlet.</B></FONT></CENTER></BODY></HTML>";

	/**
	 * Turned on by the mere presence of a debug init parameter; its value is never read.
	 */
	private boolean DEBUG = false;
	/**
	 * Paths starting with '/' are resolved under the document root through getRealPath; others are
	 * used as file system paths.
	 */
	private String defaultDir = "/upload";
	private String defaultSuccessPage = null;
	private String defaultErrorPage = null;
	/**
	 * Request size limit in bytes; -1 means no limit.
	 */
	private int limit = -1;
	/**
	 * Maps a part's Content-type header value to a four-character creator code, filled from every
	 * init parameter whose name is not one of the recognized ones.
	 */
	private Hashtable creators = new Hashtable();

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Names are matched case-insensitively, so DefaultDir and defaultdir both set the folder.
		Enumeration names = config.getInitParameterNames();
		if (names != null) {
			while (names.hasMoreElements()) {
				String name = (String)names.nextElement();
				if (name.equalsIgnoreCase("defaultDir")) {
					defaultDir = EncodeDirString(config.getInitParameter(name));
				}
				else if (name.equalsIgnoreCase("defaultSuccessPage")) {
					defaultSuccessPage = EncodeDirString(config.getInitParameter(name));
				}
				else if (name.equalsIgnoreCase("defaultErrorPage")) {
					defaultErrorPage = EncodeDirString(config.getInitParameter(name));
				}
				else if (name.equalsIgnoreCase("debug")) {
					DEBUG = true;
				}
				else if (name.equalsIgnoreCase("limit")) {
					setLimit(config.getInitParameter(name));
				}
				else {
					creators.put(name, config.getInitParameter(name));
				}
			}
		}
	}

	/**
	 * Parses a size with an optional k or m suffix, and no suffix counts as megabytes: "512k"
	 * gives 1024*512 = 524288 bytes and "2" gives 1024*2*1024 = 2097152 bytes.
	 */
	private void setLimit(String text) {
		boolean meg = true;

		if (text.endsWith("m") || text.endsWith("M")) {
			text = text.substring(0, text.length() - 1);
		}
		else if (text.endsWith("k") || text.endsWith("K")) {
			meg = false;
			text = text.substring(0, text.length() - 1);
		}
		// Text such as "10mb" keeps its last letter, fails parseInt and leaves the limit at -1
		// instead of aborting init.
		try {
			limit = 1024 * Integer.parseInt(text);
			if (meg)
				limit *= 1024;
		}
		catch (Exception e) {
			limit = -1;
		}
	}

	/**
	 * Parses the body only for a multipart request under the limit, then always writes a success
	 * or error page and replaces the request's parameters with the parsed fields.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// In this mode nothing is read from the request and its parameters are left as they were.
		if (ServletExec.mode == 1) {
			System.out.println("ServletExec:  ServletExec Lite doesn't support the UploadServlet.");
			res.getOutputStream().print(LiteUploadMsg);
			return;
		}
		else if (DEBUG)
			System.out.println("Called UploadServlet.");

		// Per-request copies, so a form field can override the defaults for this request without
		// touching the servlet's fields.
		String uploadDir = defaultDir;
		String uploadFileName = null;
		String successPage = defaultSuccessPage;
		String errorPage = defaultErrorPage;
		// Parallel vectors: index i holds the original name, the folder, and the name actually
		// written for the i-th stored file.
		Vector uploadedFile = new Vector(1);
		Vector uploadedDir = new Vector(1);
		Vector uploadedFileName = new Vector(1);
		boolean success = true;
		String contentType = req.getHeader("Content-Type");
		Hashtable parameters = new Hashtable();
		// A request whose length is unknown reports -1, which is below any configured limit.
		int len = req.getContentLength();

		if (contentType != null && contentType.startsWith("multipart/form-data") &&
		    (limit == -1 || len < limit)) {

			try {
				FormData formData;
				String filename, name, dirname, filepath;

				if (DEBUG)
					System.out.println(new StringBuffer().append("Creating multiform object. (length = ").append(len).append(")").toString());
				// getInitPassed must be checked before reading parts; a false result ends the
				// request as a failure with nothing written.
				MultiForm multiForm = new MultiForm(req.getInputStream());
				if (multiForm.getInitPassed()) {
					if (DEBUG)
						System.out.println("Retrieving multiform data.");
					// Parts are handled in stream order, so uploadDir and uploadFileName fields
					// affect only file parts that come after them in the form.
					while ((formData = multiForm.getNextFormData()) != null) {
						if ((filename = formData.getFileName()) != null) {
							if ((name = formData.getName()) != null) {
								// The client's file name is recorded under the input's name, so
								// the parameter map shows which file each input held.
								addParameter(parameters, name, filename);
							}
							if (DEBUG)
								System.out.println(new StringBuffer().append("Filename = \"").append(filename).append("\"").toString());
							// An empty file name means the file input was left blank; its body is
							// still flushed so the next part can be read.
							if (filename.length() == 0) {
								// We got passed no file.
								if (!formData.flushData()) {
									success = false;
									break;
								}
							}
							else {
								if (uploadDir.charAt(0) == '/') {
									dirname = req.getRealPath(uploadDir);
								}
								else {
									if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
										dirname = new StringBuffer().append("/").append(uploadDir).toString();
									}
									else
										dirname = uploadDir;
								}
								// a folder outside the document root has no real path
								if (dirname == null) {
									success = false;
									break;
								}
								File dir = new File(dirname);
								dir.mkdirs();

								if (DEBUG) {
									if (uploadFileName == null) {
										System.out.println(new StringBuffer().append("Writing \"").append(filename).append("\" to \"").append(dirname).append("\" as \"").append(filename).append("\"").toString());
									}
									else {
										System.out.println(new StringBuffer().append("Writing \"").append(filename).append("\" to \"").append(dirname).append("\" as \"").append(uploadFileName).append("\"").toString());
									}
								}
								// Avoids a doubled separator when the folder already ends with
								// one: "/docs/up/" and "/docs/up" both yield "/docs/up/a.txt" for
								// "a.txt".
								if (dirname.charAt(dirname.length()-1) == ServletExec.FS.charAt(0)) {
									if (uploadFileName == null) {
										filepath = new StringBuffer().append(dirname).append(filename).toString();
									}
									else {
										filepath = new StringBuffer().append(dirname).append(uploadFileName).toString();
									}
								}
								else {
									if (uploadFileName == null) {
										filepath = new StringBuffer().append(dirname).append(ServletExec.FS).append(filename).toString();
									}
									else {
										filepath = new StringBuffer().append(dirname).append(ServletExec.FS).append(uploadFileName).toString();
									}
								}
								// the file name may not lead out of the upload folder
								if (!new File(filepath).getCanonicalPath().startsWith(new File(dirname).getCanonicalPath() + ServletExec.FS)) {
									success = false;
									break;
								}
								// Any failed write stops the loop, so the vectors list only the
								// files stored before it.
								if (formData.writeData(filepath)) {
									uploadedFile.addElement(filename);
									uploadedDir.addElement(dirname);
									if (uploadFileName == null) {
										uploadedFileName.addElement(filename);
									}
									else {
										uploadedFileName.addElement(uploadFileName);
									}
									if (DEBUG) {
										if (uploadFileName == null) {
											System.out.println(new StringBuffer().append("Wrote \"").append(filename).append("\" to \"").append(dirname).append("\" as \"").append(filename).append("\"").toString());
										}
										else {
											System.out.println(new StringBuffer().append("Wrote \"").append(filename).append("\" to \"").append(dirname).append("\" as \"").append(uploadFileName).append("\"").toString());
										}
									}
									// The name override is consumed here, so it renames only this
									// one file and later files keep their own names.
									uploadFileName = null;
									// Creator codes are set only on Mac OS, keyed by this part's
									// Content-type header.
									if (ServletExec.OS.equals("Mac OS"))
										SetCreator(formData.getHeader("Content-type"), filepath);
								}
								else {
									success = false;
									break;
								}
							}
						}
						else {
							//	This is not a file, this is a plain form field.
							name = formData.getName();
							// A null value signals a read failure and stops the loop; an empty
							// value is stored as a parameter but never changes the settings.
							String value = formData.getData();
							if (value != null) {
								addParameter(parameters, name, value);
								if (value.length() > 0) {
									// the folder and pages that the form names are paths under the document root
									if (name.equalsIgnoreCase("uploadDir") && value.charAt(0) == '/')
										uploadDir = EncodeDirString(value);
									// uploadFileName has no leading-slash rule; the canonical-path
									// check above keeps the resulting file inside the folder.
									if (name.equalsIgnoreCase("uploadFileName"))
										uploadFileName = EncodeDirString(value);
									else if (name.equalsIgnoreCase("successPage") && value.charAt(0) == '/')
										successPage = EncodeDirString(value);
									else if (name.equalsIgnoreCase("errorPage") && value.charAt(0) == '/')
										errorPage = EncodeDirString(value);
								}
							}
							else {
								//	Failed reading form field data.
								success = false;
								break;
							}
						}
					}
				}
				else {
					System.out.println("UploadServlet failed to create MultiForm object.");
					success = false;
				}
			}
			catch (IOException e) {
				System.out.println(new StringBuffer().append("UploadServlet exception: ").append(e).toString());
				e.printStackTrace();
				success = false;
			}
		}
		else if (contentType == null || !contentType.startsWith("multipart/form-data")) {
			System.out.println(new StringBuffer().append("UploadServlet received a bad request, Content-Type: ").append(contentType).toString());
			success = false;
		}
		else {
			System.out.println(new StringBuffer().append("UploadServlet received request greater than limit, length: ").append(len).append(", limit:").append(limit).toString());
			success = false;
		}

		/*
		 * Write out the resulting page.
		 */
		if (success) {
			// The page is written before the success flag is added, so success=true or false
			// appears in the parameters only after the body is produced.
			ReturnSuccess(req, res, successPage, uploadedFile, uploadedDir, uploadedFileName);
			addParameter(parameters, "success", "true");
		}
		else {
			ReturnError(req, res, errorPage, uploadedFile, uploadedDir, uploadedFileName);
			addParameter(parameters, "success", "false");
		}

		((Request)req).parameters = parameters;
	}


	/**
	 * Keeps every value of a repeated name in arrival order, copying into a longer array each
	 * time: two "tag" fields a and b give {"a","b"}.
	 */
	private void addParameter(Hashtable parameters, String name, String value) {
		String[] old, values;

		if (parameters.containsKey(name)) {
			old = (String[])parameters.get(name);
			values = new String[old.length + 1];
			for (int i=0; i < old.length; i++)
				values[i] = old[i];
			values[old.length] = value;
			parameters.put(name, values);
		}
		else {
			values = new String[1];
			values[0] = value;
			parameters.put(name, values);
		}
	}

	/**
	 * Serves the configured success page when ReturnFile can send it, and otherwise generates a
	 * table of the stored files; I/O errors are only logged.
	 */
	private void ReturnSuccess(HttpServletRequest req, HttpServletResponse res, String successPage, Vector uploadedFile, Vector uploadedDir, Vector uploadedFileName) {
		try {
			ServletOutputStream out = res.getOutputStream();
			boolean returnDefault = true;

			res.setContentType("text/html");

			if (successPage != null) {
				// getRealPath may return null here, and ReturnFile treats null as not found, so
				// the generated page is used.
				if (successPage.charAt(0) == '/') {
					successPage = req.getRealPath(successPage);
				}
				else if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
					successPage = new StringBuffer().append("/").append(successPage).toString();
				}
				if (ReturnFile(out, successPage)) {
					returnDefault = false;
				}
			}
			if (returnDefault) {
				out.print("<html><head><title>Upload Completed Successfully</title><head><body><center>");
				out.print("<h1>Upload Completed Successfully</h1>");
				out.print("<p>The following files were uploaded successfully:");
				out.print("<p><table border=1><th>File</th><th>Upload Directory</th><th>Upload File Name</th>");
				// Each cell is escaped with encodeAttribute, and the folder and written name first
				// pass through DecodeDirString because they may carry EncodeDirString's Mac OS
				// encoding.
				for (int i=0; i < uploadedFile.size(); i++) {
					out.print(new StringBuffer().append("<tr><td>").append(AdminServlet.encodeAttribute((String)uploadedFile.elementAt(i))).append("</td><td>").append(AdminServlet.encodeAttribute(AdminServlet.DecodeDirString((String)uploadedDir.elementAt(i)))).append("</td><td>").append(AdminServlet.encodeAttribute(AdminServlet.DecodeDirString((String)uploadedFileName.elementAt(i)))).append("</td></tr>").toString());
				}
				out.print("</table></center></body></html>");
			}
		}
		catch (IOException e) {
			System.out.println(new StringBuffer().append("UploadServlet ReturnSuccess exception: ").append(e).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same resolution and fallback as ReturnSuccess, but the generated table lists the files
	 * stored before the failure.
	 */
	private void ReturnError(HttpServletRequest req, HttpServletResponse res, String errorPage, Vector uploadedFile, Vector uploadedDir, Vector uploadedFileName) {
		try {
			ServletOutputStream out = res.getOutputStream();
			boolean returnDefault = true;

			res.setContentType("text/html");

			if (errorPage != null) {
				if (errorPage.charAt(0) == '/') {
					errorPage = req.getRealPath(errorPage);
				}
				else if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
					errorPage = new StringBuffer().append("/").append(errorPage).toString();
				}
				if (ReturnFile(out, errorPage)) {
					returnDefault = false;
				}
			}
			if (returnDefault) {
				out.print("<html><head><title>Upload Failed</title><head><body><center>");
				out.print("<h1>Upload Failed</h1>");
				out.print("<p>The following files were uploaded successfully before the failure occurred:");
				out.print("<p><table border=1><th>File</th><th>Upload Directory</th><th>Upload File Name</th>");
				for (int i=0; i < uploadedFile.size(); i++) {
					out.print(new StringBuffer().append("<tr><td>").append(AdminServlet.encodeAttribute((String)uploadedFile.elementAt(i))).append("</td><td>").append(AdminServlet.encodeAttribute(AdminServlet.DecodeDirString((String)uploadedDir.elementAt(i)))).append("</td><td>").append(AdminServlet.encodeAttribute(AdminServlet.DecodeDirString((String)uploadedFileName.elementAt(i)))).append("</td></tr>").toString());
				}
				out.print("</table></center></body></html>");
			}
		}
		catch (IOException e) {
			System.out.println(new StringBuffer().append("UploadServlet ReturnError exception: ").append(e).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the file exists, is readable, is non-empty and was copied to out;
	 * every other case logs and returns false so the caller falls back.
	 */
	private boolean ReturnFile(ServletOutputStream out, String filename) {
		if (filename == null)		// a page outside the document root
			return false;
		try {
			File f = new File(filename);
			if (f.exists()) {
				if (f.canRead()) {
					if (f.length() > 0) {
						InputStream in = new FileInputStream(f);
						// The buffer is sized by available() and reused for each read until read
						// returns -1.
						int n = in.available();
						byte[] buf = new byte[n];
						while ((n = in.read(buf)) >= 0) {
							out.write(buf);
						}
						in.close();
						return true;
					}
					else
						System.out.println(new StringBuffer().append("UploadServlet ReturnFile found empty file: ").append(filename).toString());
				}
				else
					System.out.println(new StringBuffer().append("UploadServlet ReturnFile couldn't read file: ").append(filename).toString());
			}
			else
				System.out.println(new StringBuffer().append("UploadServlet ReturnFile couldn't find file: ").append(filename).toString());
		}
		catch (FileNotFoundException e) {
			System.out.println(new StringBuffer().append("UploadServlet ReturnFile received FileNotFoundException: ").append(e).toString());
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println(new StringBuffer().append("UploadServlet ReturnFile received IOException: ").append(e).toString());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up the creator code for the part's content type and applies it through MRJFileUtils; a
	 * missing type or unmapped type leaves the file untouched.
	 */
	private void SetCreator(String content, String filepath) {
		String creatorStr;

		if (DEBUG)
			System.out.println(new StringBuffer().append("The content-type of ").append(filepath).append(" is ").append(content).toString());
		if (content != null) {
			creatorStr = (String)creators.get(content);
			if (creatorStr != null) {
				if (DEBUG)
					System.out.println(new StringBuffer().append("Setting creator of ").append(filepath).append(" to ").append(creatorStr).toString());
				File f = new File(filepath);
				try {
					// Probes for the MRJ classes; when they are absent the ClassNotFoundException
					// is swallowed and no creator is set.
					Class.forName("com.apple.mrj.MRJFileUtils");
					// Packs the first four characters big-endian into one int, so "ABCD" becomes
					// 0x41424344; the mapped value needs at least four characters.
					int creator = (creatorStr.charAt(0) << 24) + (creatorStr.charAt(1) << 16) + (creatorStr.charAt(2) << 8) + creatorStr.charAt(3);
					MRJFileUtils.setFileCreator(f, new MRJOSType(creator));
					if (DEBUG)
						System.out.println(new StringBuffer().append("Set creator of ").append(filepath).append(" to ").append(creatorStr).toString());
				}
				catch (ClassNotFoundException e) {
				}
				catch (IOException e) {
					System.out.println(new StringBuffer().append("ServletExec: MRJFileUtils.setFileCreator threw exception: ").append(e).toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Off Mac OS the path is returned unchanged. On Mac OS, spaces, '#', '%', '/', the ranges
	 * <..@, [..^ and {..~, '`' and characters above 127 become %xx, and ':' becomes '/', so "My
	 * Disk:up" gives "My%20Disk/up".
	 */
	private static String EncodeDirString(String dir)
	{
		if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
			return dir;

		StringBuffer encodedDir = new StringBuffer();

		for (int i=0; i < dir.length(); i++) {
			if (dir.charAt(i) == ' ' || dir.charAt(i) == '#' ||
			    dir.charAt(i) == '%' || dir.charAt(i) == '/' ||
			    (dir.charAt(i) >= '<' && dir.charAt(i) <= '@') ||
			    (dir.charAt(i) >= '[' && dir.charAt(i) <= '^') ||
			    dir.charAt(i) == '`' ||
			    (dir.charAt(i) >= '{' && dir.charAt(i) <= '~') ||
			    dir.charAt(i) > 127) {

				encodedDir.append('%');
				// Two hex digits from the low eight bits, and forDigit yields lowercase, so '#'
				// (0x23) becomes %23 and '[' (0x5b) becomes %5b.
				encodedDir.append(Character.forDigit((dir.charAt(i) >> 4) & 0xF, 16));
				encodedDir.append(Character.forDigit(dir.charAt(i) & 0xF, 16));
			}
			else if (dir.charAt(i) == ':') {
				// Since '/' was already escaped, every '/' in the result comes from a colon.
				encodedDir.append('/');
			}
			else {
				encodedDir.append(dir.charAt(i));
			}
		}

		return encodedDir.toString();
	}
}
