package com.tridium.ui.theme.custom.nss;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * Helpers that treat a style class string as whitespace separated tokens, so every rewrite
 * normalizes separators to single spaces.
 */
public class StyleUtils
{
  /**
   * Add a style class to the given stylable object.
   *
   * @param stylable the stylable.
   * @param styleClass the style class.
   */
   public static void addStyleClass(IStylable stylable, String styleClass)
   {
     // A null stylable or class is ignored rather than clearing or rewriting the existing classes.
     if ((stylable != null) && (styleClass != null))
       stylable.setStyleClasses(addStyleClass(stylable.getStyleClasses(), styleClass));
   }

  /**
   * Add a style class to the given style classes.
   *
   * @param classes the style classes.
   * @param styleClass the style class.
   * @return the new style classes as a string.
   */
  public static String addStyleClass(String classes, String styleClass)
  {
    List list = toStyleClassList(classes);

    // Duplicates are never added, so adding a class twice leaves the string unchanged apart from
    // normalized spacing.
    if (!list.contains(styleClass))
      list.add(styleClass);

    return toStyleClassString(list);
  }

  /**
   * Remove a style class from the given stylable object.
   *
   * @param stylable the stylable.
   * @param styleClass the style class.
   */
  public static void removeStyleClass(IStylable stylable, String styleClass)
  {
    if ((stylable != null) && (styleClass != null))
      stylable.setStyleClasses(removeStyleClass(stylable.getStyleClasses(), styleClass));
  }

  /**
   * Remove a style class from the given style classes.
   *
   * @param classes the style classes.
   * @param styleClass the style class.
   * @return the new style classes as string.
   */
  public static String removeStyleClass(String classes, String styleClass)
  {
    List list = toStyleClassList(classes);

    // Removes only the first occurrence; duplicates already present in the string survive one
    // removal.
    list.remove(styleClass);

    return toStyleClassString(list);
  }

  /**
   * Add or remove a style class from a stylable object.
   *
   * @param stylable the stylable.
   * @param styleClass the style class.
   * @param enabled true to add, or false to remove the given style class.
   */
  public static void toggleStyleClass(IStylable stylable, String styleClass, boolean enabled)
  {
    // Both branches ignore a null stylable or class, so toggling never throws on null input.
    if (enabled)
      addStyleClass(stylable, styleClass);
    else
      removeStyleClass(stylable, styleClass);
  }

  /**
   * Test whether the given stylable object has the given style.
   *
   * @param stylable the stylable.
   * @param styleClass the style class.
   * @return true if the stylable object has the given style class,
   * otherwise false.
   */
  public static boolean hasStyle(IStylable stylable, String styleClass)
  {
    if ((stylable == null) || (styleClass == null)) return false;

    String classes = stylable.getStyleClasses();

    List classList = toStyleClassList(classes);

    return classList.contains(styleClass);
  }

  /**
   * Get style class tokens
   *
   * @param classes the style classes.
   * @return list of style class tokens.
   */
  public static List toStyleClassList(String classes)
  {
    List list = new ArrayList();

    if (classes != null)
    {
      // StringTokenizer splits on default whitespace, so a null, empty or blank string gives an
      // empty list.
      StringTokenizer tokenizer = new StringTokenizer(classes);

      while (tokenizer.hasMoreTokens())
        list.add(tokenizer.nextToken());
    }

    return list;
  }

  /**
   * Returns render classes for the disabled state
   * @param stylable stylable component we're interested in
   */
  public static List getAutoClasses(IStylable stylable)
  {
    List list = new ArrayList();

    // Only widgets get the automatic "disabled" class; other stylables always get an empty list.
    if (stylable instanceof BWidget)
      if (!((BWidget)stylable).isEnabled())
        list.add("disabled");

    return list;
  }

  /**
   * Converts list of style class tokens into style classes string.
   *
   * @param list list of style class tokens.
   * @return the style classes string.
   */
  public static String toStyleClassString(List list)
  {
    // A null list gives an empty string rather than null, matching an empty list.
    if (list == null) return "";

    StringBuffer buf = new StringBuffer();

    // Despite its name, the flag becomes true once the first token is written, so a space goes
    // only between tokens: ["a","b"] gives "a b".
    boolean first = false;

    for (int i = 0; i < list.size(); i++)
    {
      if (first) buf.append(" ");

      buf.append(list.get(i));

      first = true;
    }

    return buf.toString();
  }
}
