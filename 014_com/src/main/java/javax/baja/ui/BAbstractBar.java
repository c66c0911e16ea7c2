/*
 * Prunes a bar's child properties and tidies its separators. strip removes the listed names, keep
 * removes every non-separator child not listed, and both then call removeConsecutiveSeparators,
 * which drops leading and repeated separators, recurses into each submenu's menu and finally drops
 * a trailing separator.
 */
package javax.baja.ui;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BAbstractBar is the base class for all toolbar/menu bars.
 */
public class BAbstractBar extends BWidget
{
  public Type getType() { return TYPE; }

  public void removeConsecutiveSeparators()
  {
    Property[] props = getPropertiesArray();
    boolean isPrevSep = true;   // leading separators are removed
    // Example: children [sep, A, sep, sep, B, sep] become [A, sep, B, sep] in this loop and [A,
    // sep, B] after the trailing check below.
    for (int i = 0; i < props.length; i++)
    {
      if (props[i].isFrozen()) continue;
      BValue curValue = get(props[i]);
      boolean isCurSep = curValue instanceof BSeparator;
      if (isCurSep && isPrevSep)
      {
        remove(props[i]);
      }
      else
      {
        // Only a kept child updates the flag, so after a removed separator it stays true and the
        // next separator in the run goes too.
        isPrevSep = isCurSep;
      }

      if (curValue instanceof BSubMenuItem)
      {
        BSubMenuItem sub = (BSubMenuItem)curValue;
        sub.getMenu().removeConsecutiveSeparators();
      }

    }
    // The earlier array was read before the removals, so it is read again to find the current last
    // child.
    props = getPropertiesArray();
    if (props.length > 0)
    {
      Property last = props[props.length-1];
      if (get(last) instanceof BSeparator)
        remove(last);
    }
  }

  public void strip(String[] names)
  {
    Property[] props = getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      Property prop = props[i];
      if (prop.isFrozen()) continue;
      get(prop);

      for (int j = 0; j < names.length; j++)
      {
        if (prop.getName().equals(names[j]))
        {
          remove(prop);
          break;
        }
      }
    }

    removeConsecutiveSeparators();
  }

  public void keep(String[] names)
  {
    Property[] props = getPropertiesArray();
    for (int i = 0; i < props.length; i++)
    {
      Property prop = props[i];
      if (prop.isFrozen()) continue;

      BValue curValue = get(prop);
      // Separators are left for removeConsecutiveSeparators to thin out; an empty names array
      // removes every non-frozen, non-separator child.
      if (curValue instanceof BSeparator) continue;

      boolean keep = false;
      for (int j = 0; j < names.length; j++)
      {
        if (prop.getName().equals(names[j]))
        {
          keep = true;
          break;
        }
      }

      if (!keep)
        remove(prop);
    }
    removeConsecutiveSeparators();
  }

  public static final Type TYPE = Sys.loadType(BAbstractBar.class);
}
