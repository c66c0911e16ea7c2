/*
 * Serves the file or directory named by a request's path info, for GET and HEAD. getRealPath maps
 * that path under the docRoot given at construction, or through the container's own mapping when
 * docRoot is null. sendFile then answers in one of four ways: 404 for a missing path, an HTML
 * listing for a directory, 304 when the file is no newer than If-Modified-Since, or headers
 * followed by the file's bytes. The listing is built by beginFileList, one writeFileLink per entry
 * and endFileList, which lay out names, dates and sizes in fixed-width columns inside pre blocks.
 */
package com.tridium.httpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * FileServlet is a very simple file server.  Useful when developing
 * a server and you just need to display collateral like html, jpg, gif, etc.
 * 
 */
public class FileServlet extends HttpServlet
{
  public FileServlet()
  {
    // A null docRoot makes getRealPath ask the request for the real path instead of HttpdUtils.
    this(null);
  }

  public FileServlet(String docRoot)
  {
    // getLinkLine needs the scratch buffer, and it is created here for both constructors because
    // the no-arg one delegates.
    initScratch();
    this.docRoot = docRoot;
  }

  protected String getRealPath(HttpServletRequest request)
  {
    String pathInfo = request.getPathInfo();
    // With no path info the document root itself is served; otherwise a slash is put in front of
    // the path info before it is mapped.
    if (pathInfo == null)
      pathInfo = "/";
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append("/").append(pathInfo);
      pathInfo = sb.toString();
    }
    
    if (docRoot == null)
    {
      return request.getRealPath(pathInfo);
    }
    else
    {
      return HttpdUtils.getRealPath(docRoot, pathInfo);
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // GET and HEAD share sendFile and differ only in the flag, so HEAD gets the same status and
    // headers but no body.
    sendFile(request, response, true);
  }

  public void doHead(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    sendFile(request, response, false);
  }

  public void sendFile(HttpServletRequest request, HttpServletResponse response,
                       boolean sendOutput)
    throws IOException
  {
    // get the real path
    String path = getRealPath(request);

    // Get a File for that path
    File fp = new File(path);
    if (!fp.exists())
    {
      response.sendError(response.SC_NOT_FOUND);
      return;
    }

    // Directories are listed instead of sent. A failure while listing is only printed, so the
    // client may get a partial or empty page.
    if (fp.isDirectory())
    {
      try
      {
        sendDirectory(fp, request, response);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      return;
    }

    // getDateHeader returns -1 when the header is absent, and that value skips the 304 check.
    long timeInMillis = request.getDateHeader("If-Modified-Since");
    // HTTP times work on a one-second granularity
    long modifiedMillis = fp.lastModified() / 1000 * 1000;
    // Because of the truncation above, a file stamped 1234567 ms compares as 1234000, so a header
    // of 1234000 yields 304 and the file is not sent again.
    if (timeInMillis != -1 && modifiedMillis <= timeInMillis)
    {
      response.sendError(response.SC_NOT_MODIFIED);
      return;
    }
    
    response.setStatus(response.SC_OK);
    ServletContext ctx = getServletConfig().getServletContext();
    String contentType = ctx.getMimeType(path);
    response.setContentType(contentType);
    int contentLength = -1; 

    // This length goes out as Content-Length and is also the byte count that sendKnownSize stops
    // at.
    contentLength = (int)fp.length();
    response.setContentLength(contentLength);
    response.setDateHeader("Last-Modified", modifiedMillis);

    // If no output is desired (e.g. HEAD) return now
    if (!sendOutput)
    {
      // HEAD returns here with status, type, length and Last-Modified already set, and the body
      // stays empty.
      return;
    }

    // Set up the input file
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(new FileInputStream(fp));
    }
    catch(Exception e)
    {
      // A file that exists but cannot be opened is also reported as 404.
      response.sendError(response.SC_NOT_FOUND);
      return;
    }

    // Send the data
    try
    {
      BufferedOutputStream out = new BufferedOutputStream(
        response.getOutputStream());
      if (contentLength != -1)
      {
        sendKnownSize(contentLength, in, out);
      }
      else
      {
        sendUnknownSize(in, out);
      }
      out.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // Once the response is committed the status line has already gone out, so a 500 is sent only
      // before that point; after it, the error is just printed.
      if (!response.isCommitted())
        response.sendError(response.SC_INTERNAL_SERVER_ERROR);
    }

    // Close the file (even if something went wrong)
    try
    {
      // Runs both on success and after a copy failure, so the file is closed either way. in is set
      // here because a failed open returns above.
      in.close();
    }
    catch(Exception e)
    {
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // POST and DELETE fall through to HttpServlet's default handling, which rejects the method.
    super.doPost(request, response);
  }

  public void doDelete(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    super.doDelete(request, response);
  }

  private final void sendKnownSize(int contentLength, 
                                   InputStream in, OutputStream out)      
    throws IOException
  {

    if (contentLength == -1)
    {
      sendUnknownSize(in, out);
      return;
    }

    // The buffer is capped at 16 KB and shrinks for small files. For an empty file it has length
    // 0, read returns 0, and the loop ends at once because totalOut 0 already meets contentLength
    // 0.
    byte bytes[] = new byte[ Math.min(contentLength, 16384)];
    int n = 0;
    int totalOut = 0;
    for(;;)
    {
      n = in.read(bytes);
      if (n != -1)
      {
        out.write(bytes, 0, n);
        totalOut += n;
      }
      // Stops when the expected byte count has been written or the file ends early, whichever
      // comes first.
      if (totalOut >= contentLength || n == -1)
      {
        break;
      }
    }
  }

  private final void sendUnknownSize(InputStream in, OutputStream out)
    throws IOException
  {
    byte bytes[] = new byte[2048];
    int n;
    int totalOut = 0;
    for(;;)
    {
      n = in.read(bytes);
      if (n != -1)
      {
        out.write(bytes, 0, n);
      }
      if (n == -1)
      {
        break;
      }
    }
  }

///////////////////////////////////////////////////////////////////
// Directory listing supplemental
///////////////////////////////////////////////////////////////////

  public void sendDirectory(File directory, 
                            HttpServletRequest request,
                            HttpServletResponse response)
    throws IOException
  {
    // The request URI is both the heading and the base of every entry link.
    String requestURI = request.getRequestURI();

    response.setStatus(response.SC_OK);
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    out.print("<html>\n");
    String title = "<h1>Index of ";
    StringBuffer tb = new StringBuffer();
    tb.append(title).append(escapeHtml(requestURI)).append("</h1>");
    title = tb.toString();

    out.println(title);
    
    // There is no parent link at the root or at the servlet's own path, which is compared
    // case-insensitively. For example, "/docs/sub/" links to "/docs" through getParent.
    if (requestURI.length() != 0 && 
        !requestURI.equals("/") &&
        !requestURI.equalsIgnoreCase(request.getServletPath()))
    {
      out.print("<b>");
      writeLink(out, "Parent Directory", getParent(requestURI));
      out.println("</b>");
    }
    beginFileList(out);
    
    boolean needSuffix = false;
    // A slash is added only when the URI lacks one. "/docs" plus "a.txt" gives "/docs/a.txt", and
    // "/docs/" gives the same.
    if (requestURI.charAt(requestURI.length()-1) != '/')
    {
      needSuffix = true;
    }
    
    String s[] = directory.list();
    String url = null;
    for (int i=0; i<s.length; i++)
    {
      url = null;
      if (needSuffix)
      {
        StringBuffer sb = new StringBuffer();
        sb.append(requestURI).append('/').append(s[i]);
        url = sb.toString();
      }
      else
      {
        StringBuffer sb = new StringBuffer();
        sb.append(requestURI).append(s[i]);
        url = sb.toString();
      }

      writeFileLink(out, new File(directory, s[i]), url);
    }
    endFileList(out);
    out.print("</html>");
    out.flush();
  }

  public void writeLink(PrintWriter out, String name, String link)
  {
    // Both the target and the text are escaped, so a quote in a file name cannot end the href
    // attribute.
    out.print("<a href=\"" + escapeHtml(link) + "\">" + escapeHtml(name) + "</a>");
  }

  public String getLinkLine(String name, String link)
  {
    // scratch is one buffer per servlet instance, so the lock stops concurrent requests from
    // mixing their appends before toString copies the result.
    synchronized (scratch)
    {
      scratch.setLength(0); // clear
      scratch.append("<a href=\"").append(escapeHtml(link)).append("\">");
      scratch.append(escapeHtml(name)).append("</a>");
      return scratch.toString();
    }

  }

  /**
   * Escape the characters that are markup in HTML text and attributes.
   */
  private static String escapeHtml(String s)
  {
    // A null input comes back as null, not as an empty string.
    if (s == null)
    {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  public String pad(String s, int width)
  {
    String result = null;
    // Adds at most 30 spaces, the length of the literal. pad("Name", 25) gives "Name" plus 21
    // spaces, and a string already at or over width is returned unchanged.
    int pad = width - s.length();

    if (pad > 0)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(s);
      int pl = "                              ".length();
      int pid = Math.min(pad, pl);
      sb.append("                              ".substring(0, pid));
      return sb.toString();
    }
    else
    {
      result = s;
    }

    return result;
  }
  
  public void beginFileList(PrintWriter out)
  {
    out.print("<pre>");

    // These header widths of 25 and 28 match the widths that writeFileLink pads each row to.
    out.print(pad("Name", 25));
    out.print(pad("Last Modified", 28));
    out.print("Size");
    out.println("</pre><hr>");
    out.println("<pre>");
  }

  public void endFileList(PrintWriter out)
  {
    out.println("</pre>");
  }

  public void writeFileLink(
    PrintWriter p_out,
    File fp, 
    String name)
  {
    boolean isDir = fp.isDirectory();
    if (isDir)
    {
      p_out.print("<b>");
    }

    String fileName = fp.getName();
    writeLink(p_out, fileName, name);

    if (isDir)
    {
      p_out.print("</b>");
    }

    // Pad the name column (25)
    int pad = 25 - fileName.length();
    // The width comes from the bare file name because the anchor and bold tags take no room in the
    // rendered pre text. pad(" ", n) yields n spaces, so n = 21 gives " " plus 20.
    if (pad > 0)
    {
      p_out.print(pad(" ", pad));
    }

    // Write file date, padded to 28
    String x = getTime(fp.lastModified());
    p_out.print(x);
    pad = 28 - x.length();
    if (pad > 0)
    {
      p_out.print(pad(" ", pad));
    }

    if (!fp.isDirectory())
    {
      x = getSize(fp.length());
      p_out.print(x);
    }
    p_out.println();
  }

  public String getTime(long timeInMillis)
  {

    // The formatter is made on first use and then kept. With no time zone set, it formats in the
    // JVM's default zone.
    if (df == null)
    {
      df = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
    }

    Date d = new Date(timeInMillis);
    return df.format(d);
  }

  protected String getSize(long fileSize)
  {
    String size = null;
    // Sizes use 1000-byte units with one truncated decimal. 1234 bytes gives kSize 1 and extra
    // 234, so "1.2K"; 1050 gives "1.0K" because 50/100 is 0; exactly 2000 gives "2K".
    long kSize = fileSize / 1000;
    long extra = fileSize - kSize * 1000;

    if (extra > 0)
    {
      // First decimal digit of the remainder
      String x5 = Long.toString(extra / 100);
      StringBuffer sb = new StringBuffer();
      sb.append(kSize);
      sb.append('.');
      char first = x5.charAt(0);
      sb.append(first);
      sb.append('K');
      size = sb.toString();
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      sb.append(kSize);
      sb.append('K');
      size = sb.toString();
    }

    return size;
  }

  public String getParent(String url)
  {
    // Search from before the last char, which may be a trailing "/"
    String parent = url.substring(0, url.lastIndexOf("/", url.length() - 2));
    // For "/a/b/" the search starts at index 3 and finds the slash at 2, giving "/a"; "/a/b" gives
    // the same.
    return parent;
  }

  protected String getExtension(String s)
  {
    String ext = null;
    // Returns the text after the last dot, for example "gz" for "a.tar.gz", or null when there is
    // no dot.
    int i = s.lastIndexOf('.');
    if (i >= 0)
    {
      ext = s.substring(i+1);
    }
    return ext;
  }
  
  private final void initScratch()
  {
    scratch = new StringBuffer(30);
  }

///////////////////////////////////////////////////////////////////
// Scratch buffers
///////////////////////////////////////////////////////////////////

  private StringBuffer scratch;

  private DateFormat df;
  /**
   * When null, the container maps paths; otherwise HttpdUtils resolves request paths under this
   * root.
   */
  private String docRoot;
  public static final String padding = "                              ";
}
