package com.tridium.help.bajadoc;

import javax.baja.nre.util.TextUtil;

/**
 * Description is the base class for help Docs with a description
 * and summary
 */
public abstract class Description
{               

  /**
   * The summary is derived once here; setDescription is the only other place that keeps the two in
   * step.
   */
  protected Description(String description)
  {
    this.description = description;
    this.summary = parseSummary(description);
  }           

////////////////////////////////////////////////////////////////
// Summary
////////////////////////////////////////////////////////////////

  public static String parseSummary(String s)
  {
    // A null description gives an empty summary, never null.
    if (s == null) return "";

    // start by constraining summary to only the first sentence 
    // (first period followed by a space)
    String sentence = s;
    int i = 0;
    while (true)
    {                      
      // The search starts at index 1, so a period at position 0 never ends the sentence; a period
      // at the very end is left out of the cut because the whole text is kept anyway.
      i = s.indexOf('.', i+1);
      if (i < 0 || i >= s.length()-1) break;
      if (Character.isWhitespace(s.charAt(i+1)))
      {
        sentence = s.substring(0, i+1);
        break;
      }
    }
    
    // now remove all the extra crap to render 
    // this as a simple one line in a tooltip
    char[] chars = TextUtil.stripMarkup(sentence).toCharArray();
    StringBuffer dst = new StringBuffer();
    // Starting true drops leading whitespace; any whitespace run becomes one space, but one
    // trailing space can remain.
    boolean space = true;
    for(int j=0; j<chars.length; ++j)
    {
      char ch = chars[j];
      if (Character.isWhitespace(ch))
      {
        if (!space) dst.append(' ');
        space = true;
      }
      else
      {
        dst.append(ch);
        space = false;
      }
    }
    return dst.toString();
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////80

  public String description() { return description; } 

  public String summary() { return summary; } 

  /**
   * Updates the summary together with the description so the two always match.
   */
  public void setDescription(String s)
  {
    this.description = s;
    this.summary = parseSummary(s);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////80

  // arbitrary rendering pickle used by HelpSystem
  public Object pickle;

  // descrption and summary documentation text
  protected String description;
  protected String summary;   


}
