/*
 * Fetches an XML document over HTTP or HTTPS and parses it into an XElem tree. A single static
 * method opens a connection to the server and path, follows 301 and 302 redirects by rebuilding
 * the server, path and scheme from each Location header, rejects any other non-2xx status, reads
 * the body as text and hands it to XParser. It closes the connection on every exit path, and it
 * reports every failure as an IOException.
 */
package com.tridium.weather.nws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.net.HttpsConnection;
import javax.baja.weather.BWeatherService;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * FeedReader gets NWS weather feeds using HTTP.
 */
public class FeedReader  {
  
  /**
   * The server and path are separate arguments because the Baja connection takes a host and a
   * path. The URL built below exists only so that each redirect target can be compared with the
   * previous one.
   */
  public static XElem getFeed(String server, String path, int maxRedirects, boolean secure)  
    throws IOException
  {
    int count = 0;
    HttpConnection c = null;
    URL url = new URL(((secure) ? "https://" : "http://") + server + path);

    while (true) {
            
      if (secure)
        c = new HttpsConnection(new BIpHost(server), 443, path);
      else
        c = new HttpConnection(new BIpHost(server), 80, path);
      
      c.setTimeout(BNwsWeatherProvider.READ_TIMEOUT);
      c.connect(BNwsWeatherProvider.CONNECT_TIMEOUT);
      
      if ((c.getStatusCode() == 301) || (c.getStatusCode() == 302)) {
        
        // The counter is incremented before it is tested. With maxRedirects of 5, the fifth
        // redirect throws, so at most four redirects are followed.
        if(++count >= maxRedirects)
        {
          c.close();
          throw new IOException("Maximum number of redirects exceeded"); 
        }
        
        String urlStr = c.getResponseHeader("Location");
        BWeatherService.log.trace("Redirect to " + urlStr);
        
        // java.net.URL throws MalformedURLException, which is an IOException, if the Location
        // value is not an absolute URL.
        URL newUrl = new URL(urlStr);
        
        if(url.equals(newUrl)) {
          c.close();
          throw new IOException("Redirect URL same as requested URL: " + server + path);
        }
        
        url = newUrl;
        server = url.getHost();
        path = url.getPath() + ((url.getQuery() == null) ? "" : ("?" + url.getQuery()));
        secure = url.getProtocol().equals("https");
        
        c.close();
        continue;
      }

      int statusCode = c.getStatusCode();
      if (statusCode / 100 != 2) {
        c.close();
        throw new IOException("Bad Status Code: " + statusCode);
      }
      
      break;
    }
    
    XElem elem;
    try {
      BufferedReader reader = null;
      StringBuffer buf = new StringBuffer();
      
      try  {
        reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
  
        String line = null;
        while ((line = reader.readLine()) != null)  {
          // readLine strips the line terminators, so the body is rebuilt with '\n' after every
          // line, including the last one.
          buf.append(line + '\n');
        }
      }
      catch (IOException e) {
         c.close();
         e.printStackTrace();
      }
      finally {
         if (reader != null)  {
            try {
               reader.close();
            }catch (IOException e)  {
               c.close();
               e.printStackTrace();
            }
         }
      }
      // Any parser exception, and any other exception in this block, is rethrown as an IOException
      // that carries only the original message.
      elem = XParser.make(buf.toString()).parse();
    }
    catch (Exception e) {
      c.close();
      throw new IOException("Could not parse response: " + e.getMessage());
    }
    c.close();
    return elem;
  }
	
}
