/*
 * Base for documentation entries that carry tags on top of the description and summary parsed by
 * Description; it looks tags up by name and returns no icon unless a subclass overrides icon().
 */
package com.tridium.help.bajadoc;

import java.util.ArrayList;

import javax.baja.sys.BIcon;

/**
 * Doc is the base class for help Docs
 */
public abstract class Doc
  extends Description
{                     

  protected Doc(String description, Tag[] tags)
  {                       
    super(description);
    this.tags = tags;
  }               

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon icon() { return null; }

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public Tag[] tags() { return tags; }

  /**
   * Linear scan returning the first tag whose name is exactly equal, or null; the tags array and
   * every tag name must be non-null.
   */
  public Tag tag(String name)
  {
    for(int i=0; i<tags.length; ++i)
      if (tags[i].name.equals(name)) return tags[i];
    return null;
  }

  public Tag[] tags(String name)
  {
    ArrayList acc = new ArrayList();
    for(int i=0; i<tags.length; ++i)
      if (tags[i].name.equals(name)) acc.add(tags[i]);
    // Returns the shared Tag.none when nothing matches instead of allocating an empty array.
    if (acc.size() == 0) return Tag.none;
    else return (Tag[])acc.toArray(new Tag[acc.size()]);
  }                     

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////80

  protected Tag[] tags;

}
