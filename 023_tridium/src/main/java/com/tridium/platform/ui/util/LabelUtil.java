/*
 * Builds captioned rows in grid panes and makes labels. Each addLabelWidgetPair resolves its
 * lexicon text (a null LexiconText becomes ""), adds a label under a slot name not yet used on the
 * pane, then adds the widget right after it. The makeLabel overloads all end in one builder that
 * left-aligns by default and applies the theme's bold font on request. formatTime renders an
 * absolute time as text.
 */
package com.tridium.platform.ui.util;

import com.tridium.ui.theme.Theme;
import com.tridium.util.ObjectUtil;

import java.text.DateFormat;

import javax.baja.gx.BFont;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;

public class LabelUtil
{

  public static void addLabelWidgetPair(BGridPane gp, LexiconText textLabel,
                                 BWidget widget, boolean bold)
  {
    addLabelWidgetPair(gp, textLabel == null ? "" : textLabel.getText(null), widget, bold);
  }

  /**
   * Pairs added without a bold flag default to a bold label, unlike makeLabel, which defaults to
   * plain.
   */
  public static void addLabelWidgetPair(BGridPane gp, LexiconText textLabel,
                                 BWidget widget) { addLabelWidgetPair(gp, textLabel, widget, true); }

  public static void addLabelWidgetPair(BCoordinatedGridPane gp, LexiconText textLabel,
                                 BWidget widget)
  {
    addLabelWidgetPair(gp, textLabel == null ? "" : textLabel.getText(null), widget, true);
  }

  public static void addLabelWidgetPair(BGridPane gp, LexiconText textLabel, Object[] args,
                                 BWidget widget, boolean bold) 
  {
    // The args are substituted into the lexicon text, resolved with a null context.
    addLabelWidgetPair(gp, textLabel == null ? "" : textLabel.getText(null, args), widget, bold);
  }

  public static void addLabelWidgetPair(BGridPane gp, LexiconText textLabel, Object[] args,
                                 BWidget widget)
  {
    addLabelWidgetPair(gp, textLabel == null ? "" : textLabel.getText(null, args), widget, true);
  }

  public static void addLabelWidgetPair(BGridPane gp, String textLabel, BWidget widget)
  {
    addLabelWidgetPair(gp, textLabel, widget, true);
  }
  
  public static void addLabelWidgetPair(BGridPane gp, String textLabel, BWidget widget, boolean bold)
  {
    // textLabel must not be null or trim throws; the LexiconText overloads map null to "" first.
    // Only the slot name is cut to 10 characters, for example "Host Name Address" becomes "Host
    // Name ", while the label keeps the full untrimmed text.
    String slotLabel = textLabel.trim();
    if( slotLabel.length() > 10)
      slotLabel = slotLabel.substring(0, 10);

    ObjectUtil.NameContainer nc = new NameContainer(gp);
    // The escaped prefix is made unique by checking it against the slots already on gp, so
    // repeated captions do not clash.
    String slotName = ObjectUtil.generateUniqueSlotName(SlotPath.escape(slotLabel), nc);
    gp.add(slotName, makeLabel(textLabel, bold));
    
    // The widget is added with no chosen name.
    gp.add(null, widget);
  }

  /**
   * Same steps as the BGridPane version, so a change to one should be made to both.
   */
  public static void addLabelWidgetPair(BCoordinatedGridPane gp, String textLabel, BWidget widget, boolean bold)
  {
    String slotLabel = textLabel.trim();
    if( slotLabel.length() > 10)
      slotLabel = slotLabel.substring(0, 10);

    ObjectUtil.NameContainer nc = new NameContainer(gp);
    String slotName = ObjectUtil.generateUniqueSlotName(SlotPath.escape(slotLabel), nc);
    gp.add(slotName, makeLabel(textLabel, bold));

    gp.add(null, widget);
  }

  //////////////////////////////////////////////////////////////////////////
  // Private
  //////////////////////////////////////////////////////////////////////////

  private static class NameContainer
    implements ObjectUtil.NameContainer
  {
    public NameContainer(BComplex cmp) { complex = cmp; }
    /**
     * A name counts as taken when the complex already has a slot by that name.
     */
    public boolean contains(String name) { return complex.getSlot(name) != null; }
    BComplex complex;
  }

  public static BLabel makeLabel(LexiconText lt) { return makeLabel(lt, false, BHalign.left); }
  public static BLabel makeLabel(LexiconText lt, boolean bold) { return makeLabel(lt, bold, BHalign.left); }
  public static BLabel makeLabel(LexiconText lt, boolean bold, BHalign halign) 
  { 
    // A null LexiconText passes null on, and the final builder turns it into "".
    return makeLabel(lt == null ? null : lt.getText(null), bold, halign); 
  }

  public static BLabel makeLabel(LexiconText lt, Object[] args) { return makeLabel(lt, args, false, BHalign.left); }
  public static BLabel makeLabel(LexiconText lt, Object[] args, boolean bold) 
  { 
    return makeLabel(lt, args, bold, BHalign.left); 
  }
  public static BLabel makeLabel(LexiconText lt, Object[] args, boolean bold, BHalign halign) 
  {
    return makeLabel(lt == null ? null : lt.getText(null, args), bold, halign);
  }

  public static BLabel makeLabel(String text, boolean bold) { return makeLabel(text, bold, BHalign.left); }
  public static BLabel makeLabel(String text, boolean bold, BHalign halign)
  {
    BLabel l = new BLabel(text == null ? "" : text, halign);
    // BOLD_TEXT_FONT is a public non-final static read on every call, so reassigning it changes
    // labels made afterwards.
    if( bold )
      l.setFont(BOLD_TEXT_FONT);

    return l;
  }

  public static String formatTime(BAbsTime absTime)
  {
    // Java null yields "null"; a null-valued BAbsTime yields its own string form instead of a
    // formatted date.
    if(absTime == null || absTime.isNull())
      return String.valueOf(absTime);

    // getInstance gives the default locale's short date and time style, using the JVM's default
    // time zone.
    DateFormat df = DateFormat.getInstance();
    return df.format(new java.util.Date(absTime.getMillis()));
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  public static BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
}
