/*
 * Fills a Velocity context for field editor scripts. It adds a lazily rendered "contents" entry
 * that streams a JavaScript file, plus the comma-split type specs and the field editor type spec.
 * The caller must supply both specs.
 */
package com.tridium.mobile.fieldeditors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.file.types.text.BJavascriptFile;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.Renderable;

public class MobileFieldEditorUtil {

  /**
   * StringTokenizer drops empty tokens. For example, "a,,b" gives ["a","b"], and an empty string
   * gives an empty array.
   */
  private static final String[] tokenize(String typeSpec) {
    List ret = new ArrayList();
    StringTokenizer tokenizer = new StringTokenizer(typeSpec, ",");
    
    while (tokenizer.hasMoreElements()) {
      ret.add(tokenizer.nextToken());
    }
  
    return (String[])ret.toArray(new String[ret.size()]);
  }

  public static VelocityContext extendVelocityContext(final VelocityContext context, final BJavascriptFile file, String feType, String typeSpec) {

    if (typeSpec == null || feType == null) {
      throw new IllegalArgumentException("typeSpecs/feTypeSpec view parameters are required");
    }
    
    // Strip any additional parameters
    int index = typeSpec.indexOf("&");
    // Only an '&' after the first character truncates the spec. For example, "x,y&z=1" becomes
    // "x,y", but a spec starting with '&' is left whole.
    if (index > 0) {
      typeSpec = typeSpec.substring(0, index);
    }

    // Render the script file contents line by line
    context.put("contents", new Renderable() {
        // Runs each time the template renders "$contents" and reopens the file every time. The
        // stream is decoded with the platform default charset. Every line, including the last, is
        // written with a trailing '\n', so CRLF line endings become LF.
        public boolean render(InternalContextAdapter cx, Writer writer)
          throws IOException, MethodInvocationException, ParseErrorException, ResourceNotFoundException {

        InputStream is = file.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
          String str = null;
          while ((str = br.readLine()) != null) {
            writer.write(str + '\n');
          }
        } finally {
          // Closing in finally releases the file even when a write to the template's writer fails.
          br.close();
        }
        return true;
      }
      });

    context.put("typeSpecs", tokenize(typeSpec));
    context.put("feTypeSpec", feType);
      

    return context;
  }


}
