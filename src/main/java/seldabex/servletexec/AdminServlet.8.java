package seldabex.servletexec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServlet;

public final class AdminServlet extends HttpServlet
   {
   private static void ReturnGroups(Response response, JSOutputStream output, ServerHostInfo info) throws IOException
      {
      Hashtable users;
      String groupname, usersStr;
      Vector alpha;
      int i;
      
      response.setContentType("text/html");
      output.print (StandardHeader("/servlet/admin?SetGroups", "Groups", info.serverHost));
      output.print("<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>");
      output.print("<CENTER>");
      if (ServletExec.mode == 1)
         {
         output.print("<FONT COLOR=#FF0000><B>");
         output.print("<P>ServletExec Lite does not support IIS Security.");
         output.print("</B></FONT>");
         output.print("<HR NOSHADE>");
         }
      output.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      output.print("<th>ServletExec Group</th>");
      output.print("<th>Windows NT Users</th>");
      output.print("<tr>");
      output.print("<td align=center><input type=text size=30 name=\"group\"></td>");
      output.print("<td align=center><input type=text size=30 name=\"users\"></td>");
      output.print("</tr>");
      alpha = HashKeysToVector(info.groups);
      for (i = 0; i < alpha.size(); i++)
         {
         groupname = (String)alpha.elementAt(i);
         users = (Hashtable)info.groups.get(groupname);
         usersStr = HashtableToString(users);
         output.print("<tr>");
         output.print(new StringBuffer("<td align=center><input type=text size=30 name=\"group\" value=\"").append(groupname).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=30 name=\"users\" value=\"").append(usersStr).append("\"></td>").toString());
         output.print("</tr>");
         }
      output.print("</table>");
      output.print("<HR NOSHADE>");
      output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");
      output.print("<H3>Quick Help:</H3>");
      output.print("<UL><LI><U>ServletExec Group</U> the name of the ServletExec group");
      output.print("<LI><U>Windows NT Users</U> list of comma separated Windows NT users");
      output.print("</UL>");
      output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      }

   private static void SetGroups(Response response, JSOutputStream output,
                        String postArgs, ServerHostInfo info) throws IOException
      {
      StringTokenizer st;
      String str;
      Hashtable users;
      NVPair group, usersNVP;
      
      if (postArgs != null)
         {
         Decoder dec = new Decoder(postArgs);
         info.groups.clear();
         while (((group = dec.getNVPair()) != null) &&
                 group.name.equalsIgnoreCase("group"))
            {
            usersNVP = dec.getNVPair();
            if ((group.value.length() > 0) && (usersNVP.value.length() > 0))
               {
               st = new StringTokenizer(usersNVP.value, ",");
               users = new Hashtable();
               while (st.hasMoreTokens())
                  {
                  str = st.nextToken().trim();
                  users.put(str, "");
                  }
               info.groups.put(group.value, users);
               }
            }
      
         info.WriteGroupPrefs();
         }
      ReturnGroups(response, output, info);
      }

   private static void ReturnResources(Response response, JSOutputStream output, ServerHostInfo info) throws IOException
      {
      Vector alpha;
      Hashtable groups, users;
      String resource, groupsStr, usersStr;
      int i;
      
      response.setContentType("text/html");
      output.print (StandardHeader("/servlet/admin?SetResources", "Resources", info.serverHost));
      output.print("<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>");
      output.print("<CENTER>");
      if (ServletExec.mode == 1)
         {
         output.print("<FONT COLOR=#FF0000><B>");
         output.print("<P>ServletExec Lite does not support IIS Security.");
         output.print("</B></FONT>");
         output.print("<HR NOSHADE>");
         }
      output.print("<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      output.print("<th>Resource</th>");
      output.print("<th>ServletExec Groups</th>");
      output.print("<th>Windows NT Users</th>");
      output.print("<tr>");
      output.print("<td align=center><input type=text size=15 name=\"resource\"></td>");
      output.print("<td align=center><input type=text size=15 name=\"groups\"></td>");
      output.print("<td align=center><input type=text size=15 name=\"users\"></td>");
      output.print("</tr>");
      for (i = 0; i < info.urlResources.size(); i++)
         {
         resource = (String)info.urlResources.elementAt(i);
         groups = (Hashtable)info.urlResourceGroups.elementAt(i);
         users = (Hashtable)info.urlResourceUsers.elementAt(i);
         groupsStr = HashtableToString(groups);
         usersStr = HashtableToString(users);
         output.print("<tr>");
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"resource\" value=\"").append(resource).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"groups\" value=\"").append(groupsStr).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"users\" value=\"").append(usersStr).append("\"></td>").toString());
         output.print("</tr>");
         }
      alpha = HashKeysToVector(info.servletResourceGroups);
      for (i = 0; i < alpha.size(); i++)
         {
         resource = (String)alpha.elementAt(i);
         groups = (Hashtable)info.servletResourceGroups.get(resource);
         users = (Hashtable)info.servletResourceUsers.get(resource);
         groupsStr = HashtableToString(groups);
         usersStr = HashtableToString(users);
         output.print("<tr>");
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"resource\" value=\"").append(resource).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"groups\" value=\"").append(groupsStr).append("\"></td>").toString());
         output.print(new StringBuffer("<td align=center><input type=text size=15 name=\"users\" value=\"").append(usersStr).append("\"></td>").toString());
         output.print("</tr>");
         }
      output.print("</table>");
      output.print("<HR NOSHADE>");
      output.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">");
      output.print("&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\"></CENTER>");
      output.print("<H3>Quick Help:</H3>");
      output.print("<UL><LI><U>Resource</U> a servlet name or a URL which invokes a servlet<br>");
      output.print("(NOTE:  for URLs, all URLs which begin with a configured URL are protected.)");
      output.print("<LI><U>ServletExec Groups</U> list of comma separated ServletExec groups");
      output.print("<LI><U>Windows NT Users</U> list of comma separated Windows NT users");
      output.print("</UL>");
      output.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
      }

   private static void SetResources(Response response, JSOutputStream output,
                        String postArgs, ServerHostInfo info) throws IOException
      {
      StringTokenizer st;
      NVPair resource, groupsNVP, usersNVP;
      Hashtable groups, users;
      String temp;
      int i, size;
      
      if (postArgs != null)
         {
         Decoder dec = new Decoder(postArgs);
         info.urlResources.removeAllElements();
         info.urlResourceUsers.removeAllElements();
         info.urlResourceGroups.removeAllElements();
         info.servletResourceUsers.clear ();
         info.servletResourceGroups.clear();
         while (((resource = dec.getNVPair()) != null) &&
                 resource.name.equalsIgnoreCase("resource"))
            {
            groupsNVP = dec.getNVPair();
            usersNVP = dec.getNVPair();
            if ((resource.value.length() > 0) &&
                ((groupsNVP.value.length() > 0) ||
                (usersNVP.value.length() > 0)))
               {
               st = new StringTokenizer(groupsNVP.value, ",");
               groups = new Hashtable();
               while (st.hasMoreTokens())
                  groups.put(st.nextToken().trim(), "");
               st = new StringTokenizer(usersNVP.value, ",");
               users = new Hashtable();
               while (st.hasMoreTokens())
                  users.put(st.nextToken().trim(), "");
               if (resource.value.charAt(0) == '/')
                  {
                  // URL resources are kept ordered longest first
                  size = info.urlResources.size();
                  for (i = 0; i < size; i++)
                     {
                     temp = (String)info.urlResources.elementAt(i);
                     if (resource.value.length() > temp.length())
                        {
                        info.urlResources.insertElementAt(resource.value, i);
                        info.urlResourceGroups.insertElementAt(groups, i);
                        info.urlResourceUsers.insertElementAt(users, i);
                        break;
                        }
                     }
                  if (i == size)
                     {   // Insert at end
                     info.urlResources.addElement(resource.value);
                     info.urlResourceGroups.addElement(groups);
                     info.urlResourceUsers.addElement(users);
                     }
                  }
               else
                  {
                  info.servletResourceGroups.put(resource.value, groups);
                  info.servletResourceUsers.put(resource.value, users);
                  }
               }
            }
         info.WriteResourcePrefs();
         }
      ReturnResources(response, output, info);
      }

   public static String HashtableToString(Hashtable h)
      {
      String str;
      Vector alpha;
      int i;
      boolean first;
      
      if (h == null)
         return "";
      alpha = HashKeysToVector(h);
      str = "";
      first = true;
      for (i = 0; i < alpha.size(); i++)
         {
         if (first)
            {
            str = (String)alpha.elementAt(i);
            first = false;
            }
         else
            str = new StringBuffer(String.valueOf(str)).append(",").append(
               alpha.elementAt(i)).toString();
         }
      return str;
      }

   public static Vector HashKeysToVector(Hashtable h)
      {
      Vector alpha = new Vector();
      if (h == null)
         return alpha;
      Enumeration enumeration = h.keys();
      while (enumeration.hasMoreElements())
         {
         String key = (String)enumeration.nextElement();
         boolean inserted = false;
         for (int i = 0; i < alpha.size(); i++)
            {
            if (key.compareTo((String)alpha.elementAt(i)) < 0)
               {
               alpha.insertElementAt(key, i);
               inserted = true;
               break;
               }
            }
         if (!inserted)
            alpha.addElement(key);
         }
      return alpha;
      }

   public static String DecodeDirString(String dir)
      {
      int i;
      char highChar;
      char lowChar;
      char AsciiChar;
      StringBuffer decodedDir;

      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
         decodedDir = new StringBuffer();
         if (dir.charAt(0) == '/')
            i = 1;
         else
            {
            decodedDir.append(':');
            i = 0;
            }
         for (; i < dir.length(); i++)
            {
            if (dir.charAt(i) == '%')
               {
               highChar = dir.charAt(i + 1);
               lowChar = dir.charAt(i + 2);
               if ((highChar >= 'A') && (highChar <= 'F'))
                  AsciiChar = (char)(highChar - 'A' + 10);
               else if ((highChar >= 'a') && (highChar <= 'f'))
                  AsciiChar = (char)(highChar - 'a' + 10);
               else
                  AsciiChar = (char)(highChar - '0');
               AsciiChar *= 16;
               if ((lowChar >= 'A') && (lowChar <= 'F'))
                  AsciiChar += (lowChar - 'A' + 10);
               else if ((lowChar >= 'a') && (lowChar <= 'f'))
                  AsciiChar += (lowChar - 'a' + 10);
               else
                  AsciiChar += (lowChar - '0');
               decodedDir.append(AsciiChar);
               i += 2;
               }
            else if (dir.charAt(i) == '/')
               decodedDir.append(':');
            else
               decodedDir.append(dir.charAt(i));
            }
         return decodedDir.toString();
         }
      else
         return dir;
      }

   private static String EncodeDirString(String dir, boolean makeAbsolute)
      {
      int i;
      StringBuffer encodedDir;
      
      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
         encodedDir = new StringBuffer();
         
         i = 0;
         if (dir.charAt(0) == ':')
            {
            if (makeAbsolute)
               {
               encodedDir.append(ServletExec.WD);
               i = 1;
               }
            }
         else
            encodedDir.append('/');
         for (; i < dir.length(); i++)
            {
            if ((dir.charAt(i) == ' ') ||
                (dir.charAt(i) == '#') ||
                (dir.charAt(i) == '%') ||
                (dir.charAt(i) == '/') ||
                ((dir.charAt(i) >= '<') && (dir.charAt(i) <= '@')) ||
                ((dir.charAt(i) >= '[') && (dir.charAt(i) <= '^')) ||
                (dir.charAt(i) == '`') ||
                ((dir.charAt(i) >= '{') && (dir.charAt(i) <= '~')) ||
                (dir.charAt(i) > 127))
               {
               encodedDir.append('%');
               encodedDir.append(Character.forDigit((dir.charAt(i) >> 4) & 0x000F, 16));
               encodedDir.append(Character.forDigit(dir.charAt(i) & 0x000F, 16));
               }
            else if (dir.charAt(i) == ':')
               encodedDir.append('/');
            else
               encodedDir.append(dir.charAt(i));
            }
         return encodedDir.toString();
         }
      else
         return dir;
      }

   public static String StandardHeader(String action, String title, String serverHost)
      {
      StringBuffer header = new StringBuffer("<HTML><BODY BGCOLOR=#FFFFFF>");
      header.append (new StringBuffer("<FORM ACTION=\"").append(action).append("\" METHOD=\"POST\">").toString());
      header.append ("<CENTER><IMG SRC=\"/servlet/admin.gif\" ALT=\"ServletExec Admin\" WIDTH=333 HEIGHT=50>");
      header.append ("<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=4 CELLPADDING=2>");
      header.append (new StringBuffer("<TR><TD><H2>").append(title).toString());
      if ((serverHost != null) && (ServletExec.serverHosts.size() > 2) && (ServletExec.mode != 1))
         header.append(new StringBuffer("<BR>&nbsp;&nbsp;for Virtual Server: ").append(serverHost).toString());
      header.append ("</H2>");
      return header.toString();
      }

   public static boolean allowIP(Socket s, int[] allowedIPs)
      {
      return allowIP (s.getInetAddress().getAddress(), allowedIPs);
      }

   public static boolean allowIP(String ipStr, int[] allowedIPs)
      {
      int i;
      byte[] ip;

      ip = new byte[4];
      StringTokenizer nums = new StringTokenizer(ipStr, ".");
      for (i = 0; i < 4; i++)
         {
         try
            {
            ip[i] = (byte)Integer.parseInt(nums.nextToken());
            }
         catch (Exception e)
            {
            return false;
            }
         }
      return allowIP(ip, allowedIPs);
      }

   public static boolean allowIP(byte[] ip, int[] allowedIPs)
      {
      int i;

      if (allowedIPs != null)
         {
         // -1 in an octet position matches any value
         for (i = 0; i < allowedIPs.length; i += 4)
            {
            if (((allowedIPs[i] == -1) ||
                 (ip[0] == (byte)allowedIPs[i])) &&
                ((allowedIPs[i + 1] == -1) ||
                 (ip[1] == (byte)allowedIPs[i + 1])) &&
                ((allowedIPs[i + 2] == -1) ||
                 (ip[2] == (byte)allowedIPs[i + 2])) &&
                ((allowedIPs[i + 3] == -1) ||
                 (ip[3] == (byte)allowedIPs[i + 3])))
               return true;
            }
         }

      // Always allow 127.0.0.1
      if ((ip[0] == (byte)127) &&
          (ip[1] == 0x00) &&
          (ip[2] == 0x00) &&
          (ip[3] == (byte)1))
         return true;

      try
         {
         byte[] localip = InetAddress.getLocalHost().getAddress();
         if ((ip[0] == localip[0]) &&
             (ip[1] == localip[1]) &&
             (ip[2] == localip[2]) &&
             (ip[3] == localip[3]))
            return true;
         }
      catch (Exception e)
         {
         // ignored
         }
      return false;
      }
   }
