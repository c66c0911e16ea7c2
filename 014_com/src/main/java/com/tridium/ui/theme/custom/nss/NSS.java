/*
 * Holds a style sheet as a tree of sorted maps, where each key is a tag name and each value is
 * either a converted property or a nested NSS node. Trees are built by NSSReader or by
 * setBySelector, which walks a space-separated selector and creates missing intermediate nodes as
 * it goes. Every node records its parent and a selector made from its ancestors' names. Lookups by
 * selector string or by stylable widget are passed to NSSSelector, with this node as the root.
 */
package com.tridium.ui.theme.custom.nss;

import com.tridium.ui.theme.custom.nss.selector.NSSPath;
import com.tridium.ui.theme.custom.nss.selector.NSSSelector;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.baja.ui.style.IStylable;

public class NSS extends TreeMap
{
  public Object select(String selector)
  {
    return new NSSSelector(selector).select(this);
  }

  public Object selectStrict(String selector)
  {
    return new NSSSelector(selector).selectStrict(this);
  }

  public NSS selectNode(String selector) throws NSSException
  {
    return new NSSSelector(selector).selectNode(this);
  }

  public Object selectProperty(String selector) throws NSSException
  {
    return new NSSSelector(selector).selectProperty(this);
  }

  public Object select(IStylable stylable, String typeName, String theme)
  {
    return new NSSSelector(stylable, typeName, theme).select(this);
  }

  public Object selectStrict(IStylable stylable, String typeName, String theme)
  {
    return new NSSSelector(stylable, typeName, theme).selectStrict(this);
  }

  public Object selectProperty(IStylable stylable, String typeName, String theme) throws NSSException
  {
    return new NSSSelector(stylable, typeName, theme).select(this);
  }

  public NSS selectNode(IStylable stylable, String typeName, String theme) throws NSSException
  {
    return new NSSSelector(stylable, typeName, theme).selectNode(this);
  }

  /**
   * Uses a strict lookup, so an entry that already exists, including one loaded from a file, is
   * never overwritten. Returns true only when it wrote a value.
   */
  public boolean ensure(String selector, String value)
  {
    if (selectStrict(selector) == null)
    {
      setBySelector(selector, value);
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean has(String selector)
  {
    boolean found = false;

    if (select(selector) != null)
    {
      found = true;
    }

    return found;
  }

  /**
   * Every token except the last names a node, which is added if absent, and the last token becomes
   * the key for the converted value. For "button font" with "Arial", "button" is reused or created
   * under this node, and its "font" key gets the BFont from NSSUtils.makeValueByTag. A one-token
   * selector writes straight into this node. On success the raw value string is returned.
   */
  public Object setBySelector(String selector, String value)
      throws NSSException
  {
    StringTokenizer st = new StringTokenizer(selector);
    Object current = this;
    Object previous = null;
    // has to be initialized to something
    String token = null;

    while (st.hasMoreTokens())
    {
      token = st.nextToken();

      if (!st.hasMoreTokens())
      {
        break;
      }
      else if (current instanceof NSS)
      {

        NSS cNSS = (NSS) current;
        Object obj = cNSS.get(token);

        if (obj == null)
        {
          current = new NSS(cNSS, token);
          cNSS.put(token, current);
        }
        else
        {
          current = obj;
        }
      }
      else if (current != null)
      {
        // Reached when an earlier token already holds a plain value, so the path cannot go through
        // it. The call fails instead of replacing that value.
        StringBuffer sb = new StringBuffer();
        sb.append("selector '").append(token).append(
            "' was used as a selector but")
            .append(" was already set to value '").append(current).append(
                '\'');
        throw new NSSException(sb.toString());
      }
    }

    if (current instanceof NSS)
    {
      ((NSS) current).put(token, NSSUtils.makeValueByTag(token, value));
      return value;
    }

    return null;
  }

  public String toString()
  {
    return toString(0);
  }

  /**
   * Each entry prints as "tag: ClassName value", and a child node prints its own block one tab
   * deeper in place of its value. An empty node prints "{}" with no newline. Entries appear in key
   * order because this is a TreeMap.
   */
  private final String toString(int depth)
  {
    String ret = null;

    if (isEmpty())
    {
      return "{}";
    }

    Iterator it = entrySet().iterator();

    StringBuffer sb = new StringBuffer();
    StringBuffer spc = new StringBuffer();
    for (int i = 0; i < depth; i++)
    {
      spc.append("\t");
    }
    String spaces = spc.toString();

    sb.append("{\n");

    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry) it.next();
      String tag = (String) entry.getKey();
      Object val = entry.getValue();
      // simple class name of the value
      String clazz = val.getClass().getName();
      // Drops the package, so "javax.baja.gx.BFont" becomes "BFont".
      clazz = clazz.substring(clazz.lastIndexOf('.') + 1);

      sb.append(spaces)
          .append("\t")
          .append(tag)
          .append(": ");

      if (val instanceof NSS)
      {
        val = ((NSS) val).toString(depth + 1);
      }

      val = clazz + ' ' + val;

      sb.append(val)
          .append("\n");
    }

    sb.append(spaces)
        .append("}");
    ret = sb.toString();

    return ret;
  }

  public String getSelector()
  {
    return selector;
  }

  public String getName()
  {
    return name;
  }

  public NSS getParent()
  {
    return parent;
  }

  /**
   * Any NSS stored here gets this node as its parent, and overrideNSS relies on this when it moves
   * subtrees. The child's selector and name keep the values computed in its constructor.
   */
  public Object put(Object name, Object val)
  {
    if (val instanceof NSS)
    {
      ((NSS) val).parent = this;
    }

    return super.put(name, val);
  }

  /**
   * When the parent is null or has an empty selector, the bare name is the selector. Otherwise the
   * parent selector and the name are joined with one space, so parent "button" and name "font"
   * give "button font".
   */
  public NSS(NSS parent, String name)
  {
    this.parent = parent;

    if (parent == null || (parent.getSelector() == null)
        || (parent.getSelector().length() <= 0))
    {
      this.selector = name;
    }
    else
    {
      this.selector = new StringBuffer().append(parent.getSelector()).append(
          ' ').append(name).toString();
    }

    this.name = new NSSPath(selector).getName();
  }

  /**
   * Root node: its selector is empty, so its direct children use their plain names as selectors.
   */
  NSS()
  {
    this(null, "");
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private String selector;
  private String name;
  private NSS parent;

  private static final long serialVersionUID = 1;
}
