package com.tridium.ui.theme.custom.nss.selector;

import com.tridium.ui.theme.custom.nss.NSS;
import com.tridium.ui.theme.custom.nss.NSSException;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.ArrayList;
import java.util.List;

import javax.baja.ui.style.IStylable;

/**
 * Resolves a whitespace separated selector against an NSS tree. Leading
 * stops starting with '.' name style classes, the first stop starting
 * with '#' names the style id, and the last token is the element name.
 * Lookups in a node try the #id child first, then the .class children,
 * then the node itself.
 */
public class NSSSelector
{
  /**
   * The id is the first '#' stop; every '.' stop adds a class, and the last token is the tag.
   */
  public NSSSelector(String selector)
  {
    path     = new NSSPath(selector);
    classes  = getStyleClassList(path);
    id       = getStyleId(path);
    tag      = path.getName();
  }

  public NSSSelector(IStylable owner, String parentSelector, String propertiesName)
  {
    // A null parent selector still leaves a leading space, which the tokenizer drops.
    this((parentSelector != null ? parentSelector : "") + " " + propertiesName);

    // The owner's own classes and auto classes come first, then the path's classes, so owner
    // classes are tried first in lookups.
    classes = getStyleClassList(owner);
    classes.addAll(getStyleClassList(path));
    // The owner's id replaces any '#' id found in the parent selector.
    id = owner.getStyleId();
    tag     = path.getName();
  }

  public Object select(NSS nss)
  {
    // try and match on #id then moving forward to tag result
    Object r = selectForward(nss, path);

    // Forward matching failed, so fall back to the plain tag name, trying each ancestor up to the
    // root.
    if (r == null)
      // try and match on the name by walking up the tree
      r = selectBackward(nss, path.getName());

    return r;
  }

  private Object selectBackward(NSS nss, String name)
  {
    Object r = null;

    while (r == null && nss != null)
    {
      r = doSelectWithClassAndId(nss, name);
      nss = nss.getParent();
    }

    return r;
  }

  private Object selectForward(NSS nss, NSSPath path)
  {
    // result is instance state, so the best match seen so far survives recursion and a deeper
    // match overrides a shallower one.
    if (nss == null) return result;

    Object r = doSelectWithClassAndId(nss, tag);

    if (r != null)
      result = r;

    if (path.size() == 0) return result;

    // Descends only when the head names a child node; a missing head or property stops the walk
    // with the last match.
    Object node = nss.get(path.getHead());

    if (node instanceof NSS)
    {
      NSSPath newPath = path.removeHead();

      return selectForward((NSS)node, newPath);
    }

    return result;
  }

  /**
   * Resolve the NSS selector to an NSS node. If the selector references an NSS key,
   * then the containing node is returned.
   *
   * @param nss the nss to resolve against.
   * @return the matching node.
   */
  public NSS selectNode(NSS nss)
  {
    Object entry = select(nss);

    // A property match or no match yields the node passed in.
    return entry instanceof NSS? (NSS)entry : nss;
  }

  /**
   * Resolve the NSS selector to a property value.
   *
   * @param nss the nss to resolve against.
   * @return the matching property value.
   */
  public Object selectProperty(NSS nss)
  {
    return convertToProperty(select(nss));
  }

  /**
   * Convert the node to a property.
   *
   * @param obj the object to resolve.
   * @return the entry value.
   */
  private Object convertToProperty(Object obj)
  {
    if (obj == null) return null;

    // Asking for a property that resolves to a node is an error, not a silent null.
    if (obj instanceof NSS)
      throw new NSSException("NSS selector '" + path + "' references an NSS node, not a property.");

    return obj;
  }

  private Object doSelectStrict(NSS nss, NSSPath path)
  {
    Object r = doSelectWithClassAndId(nss, path.getHead());

    // A path with no stops matches against its head, which is then the name.
    if (path.size() == 0) return r;

    if (r instanceof NSS)
    {
      NSSPath newPath = path.removeHead();

      return doSelectStrict((NSS)r, newPath);
    }

    return null;
  }

  public Object selectStrict(NSS nss)
  {
    return doSelectStrict(nss, path);
  }

  private List getStyleClassList(IStylable owner)
  {
    // use the owner's styles too
    List ls = StyleUtils.toStyleClassList(owner.getStyleClasses());
    // add auto classes (i.e. disabled)
    ls.addAll(StyleUtils.getAutoClasses(owner));

    return ls;
  }

  private List getStyleClassList(NSSPath path)
  {
    List ls = new ArrayList();

    for (int i = 0; i < path.size(); i++)
    {
      String s = path.get(i);

      // Assumes no empty stop; StringTokenizer never yields one.
      if (s.charAt(0) == '.')
        ls.add(s.substring(1));
    }

    return ls;
  }

  private String getStyleId(NSSPath path)
  {
    for (int i = 0; i < path.size(); i++)
    {
      String s = path.get(i);

      if (s.charAt(0) == '#')
        return s.substring(1);
    }

    return null;
  }

  private Object doSelectWithClassAndId(NSS nss, String name)
  {
    return getFromNode(nss, name, true);
  }

  private Object getFromNode(NSS nss, String name, boolean strict)
  {
    Object result = null;

    NSS idNode = getIdNode(nss);

    if (idNode != null)
    {
      result = idNode.get(name);
      if (result != null)
        found = BY_ID;
    }

    // found persists across calls: after an id match, strict lookups skip class and tag children,
    // so a more specific source is never overridden by a less specific one.
    if (result == null && (found < BY_ID || !strict))
    {
      List classNodes = getClassNodes(nss);

      for (int i = 0; i < classNodes.size() && result == null; i++)
      {
        // Nested class nodes are searched non strictly, so they can still fall back to their own
        // tag entries.
        Object child = getFromNode((NSS)classNodes.get(i), name, false);

        if (child != null)
        {
          result = child;
          found = BY_CLASS;
        }
      }
    }

    // Tag lookup is used only if nothing more specific has been found yet, or when not strict.
    if (result == null &&
        (found < BY_CLASS || !strict))
    {
      result = nss.get(name);
      found = BY_TAG;
    }

    return result;
  }

  private NSS getIdNode(NSS nss)
  {
    // With no id, no id node is ever consulted.
    if (id != null)
    {
      Object r = nss.get("#" + id);

      if (r instanceof NSS)
        return (NSS)r;
    }

    return null;
  }

  private List getClassNodes(NSS nss)
  {
    List ls = new ArrayList();

    for (int i = 0; i < classes.size(); i++)
    {
      Object o = nss.get("." + classes.get(i));

      if (o instanceof NSS)
        ls.add(o);
    }

    return ls;
  }

  private List classes;
  private String id;
  private String tag;
  private Object result;
  private int found = -1;
  private NSSPath path;
  private static final int BY_ID = 2;
  private static final int BY_CLASS = 1;
  private static final int BY_TAG = 0;
}
