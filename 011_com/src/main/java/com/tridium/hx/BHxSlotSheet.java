/*
 * Renders an HTML table of every slot of a property container, including properties, actions and
 * topics. Each slot gets one row with kind and icon, index, name, display name, frozen or dynamic
 * definition, encoded flags, type and facets. write first scans the property slots for one named
 * "displayNames" whose value is a BNameMap. It then builds one SlotEntry per slot, which gathers
 * the row's text and icon and uses that map to override display names. Headers and labels are
 * static lexicon strings resolved once when the class loads.
 */
package com.tridium.hx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * Renders a form which may be used to browse the slots of a Baja object.
 */
public class BHxSlotSheet
  extends BHxView
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public static final BHxSlotSheet INSTANCE = new BHxSlotSheet();
  public static final Type TYPE = Sys.loadType(BHxSlotSheet.class);
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  protected BHxSlotSheet() {}

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  /**
   * Render this form to the specified HxOperation.
   */
  public void write(HxOp op) throws Exception
  {
    final HtmlWriter out = op.getHtmlWriter();
    out.w("<table width='100%' cellspacing='0' class='table'>");
    
    out.w("<tr>");
    out.w(" <th>").safe(lexSlot).w("</th>");
    out.w(" <th>").safe(lexIndex).w("</th>");
    out.w(" <th>").safe(lexName).w("</th>");
    out.w(" <th>").safe(lexDisplayName).w("</th>");
    out.w(" <th>").safe(lexDefinition).w("</th>");
    out.w(" <th>").safe(lexFlags).w("</th>");
    out.w(" <th>").safe(lexType).w("</th>");
    out.w(" <th>").safe(lexFacets).w("</th>");
    out.w("</tr>");    
    
    BIPropertyContainer container = (BIPropertyContainer)op.get();
    // The index column is each slot's position in this array, counting actions and topics as well
    // as properties.
    Slot[] slots = container.getSlotsArray();
    BValue displayNamesValue = null;
    BNameMap displayNames = null;

    // Only a property named exactly "displayNames" whose value is a BNameMap is used; otherwise
    // displayNames stays null and every row falls back to the container's display name.
    for(int i=0 ; i<slots.length ; i++) {
      if(!slots[i].isProperty()) {
        continue;
      }

      if(slots[i].getName().equals("displayNames")) {
        displayNamesValue = container.get(slots[i].asProperty());

        if(displayNamesValue instanceof BNameMap) {
          displayNames = (BNameMap)displayNamesValue;
        }
      }
    }

    for(int i=0; i<slots.length; i++)
    {
      SlotEntry e = new SlotEntry(container, i, slots[i], displayNames);
      // Empty flag or facet strings are written as &nbsp; below so the cell still renders.
      String flags = Flags.encodeToString(e.flags);
      String facets = e.facetsString;
      
      out.w("<tr>");
      out.w(" <td>");
      out.w(" <span style='white-space:nowrap;'>");
      HxUtil.makeImage(e.icon, "style='vertical-align:middle;'", op);
      out.w("&nbsp;").safe(e.summary);
      out.w(" </span>");
      out.w(" </td>");
      out.w(" <td>").w(String.valueOf(e.index)).w("</td>");
      out.w(" <td>").safe(e.slot.getName()).w("</td>");
      out.w(" <td>").safe(e.toDisplayName()).w("</td>");
      out.w(" <td>").safe(e.definition).w("</td>");
      out.w(" <td>"); if (flags.length() > 0)  out.safe(flags);  else out.w("&nbsp;"); out.w("</td>");
      out.w(" <td>").safe(e.type).w("</td>");
      out.w(" <td>"); if (facets.length() > 0) out.safe(facets); else out.w("&nbsp;"); out.w("</td>");
      out.w("</tr>");
    }
    
    out.w("</table>");
  }
  
////////////////////////////////////////////////////////////////
// SlotEntry
////////////////////////////////////////////////////////////////
  
  /**
   * SlotEntry is used to assemble the summary and icon for 
   * a slot.
   */
  class SlotEntry
  {
    String summary;
    String definition;
    String type;
    String facetsString;
    BImage icon;
    int flags;
    int index;
    BIPropertyContainer component;
    Slot slot;
    BNameMap displayNames;
    
    /**
     * Everything a row needs is computed here at construction, except the display name, which is
     * looked up on demand.
     */
    SlotEntry(BIPropertyContainer cont, int index, Slot slot, BNameMap displayNames)
    {
      this.component = cont;
      this.slot      = slot;
      this.index     = index;
      this.flags     = cont.getFlags(slot);
      this.facetsString = cont.getSlotFacets(slot).toString();
      this.displayNames = displayNames;

      definition = slot.isFrozen()?lexFrozen:lexDynamic;

      // summary & icon
      if (slot.isAction())
      {
        summary = lexAction;
        icon    = actionIcon;
        // An action's type reads as return type then parameter type in parentheses, with a missing
        // type shown as "void". For example, an action with no return value and no parameter shows
        // "void (void)".
        type = typestr(slot.asAction().getReturnType()) + " ("+typestr(slot.asAction().getParameterType())+")";
      }
      else if (slot.isTopic())
      {
        summary = lexTopic;
        icon    = topicIcon;
        type = typestr(slot.asTopic().getEventType());
      }
      else
      {
        summary = lexProperty;
        icon    = propertyIcon;
        // Frozen properties report their declared type; dynamic properties report the runtime type
        // of their current value.
        if (slot.isFrozen())
        {
          type = typestr(slot.asProperty().getType());
        }
        else
        {
          type = cont.get(slot.asProperty()).getType().toString();          
        }
      }      
    }
    
        
    String typestr(Type type)
    {
      if (type == null) return "void";
      else        return type.toString();
    }

    /**
     * True only when the name map exists and holds an entry for this slot's name.
     */
    boolean isDisplayNameOverridden(){
      boolean overridden = false;
      if((displayNames != null) && (displayNames.get(slot.getName()) != null)) {
        overridden = true;
      }
      return overridden;
    }

    /**
     * The map entry's raw format pattern is returned as is, without being formatted. Without an
     * entry, the container's display name is used with a null context.
     */
    String toDisplayName(){
      String dName = null;
      if(displayNames != null) {
        BFormat fmt = displayNames.get(slot.getName());
        if(fmt != null) {
          dName = fmt.getFormat();
        }
      }

      if(dName != null) {
        return dName;
      } else {
        return component.getDisplayName(slot, null);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  static UiLexicon lex = UiLexicon.bajaui;
  /**
   * These labels are read once, when the class is initialised, not per request.
   */
  static String lexProperty = lex.getText("slotsheet.property");
  static String lexAction   = lex.getText("slotsheet.action");
  static String lexTopic    = lex.getText("slotsheet.topic");
  static String lexFrozen   = lex.getText("slotsheet.frozen");
  static String lexDynamic  = lex.getText("slotsheet.dynamic");
  static String lexSlot      = lex.getText("slotsheet.slot");
  static String lexIndex     = lex.getText("slotsheet.index");
  static String lexName      = lex.getText("slotsheet.name");
  static String lexDisplayName = lex.getText("slotsheet.displayName");
  static String lexDefinition= lex.getText("slotsheet.definition");
  static String lexFlags     = lex.getText("slotsheet.flags");
  static String lexType      = lex.getText("slotsheet.type");
  static String lexFacets    = lex.getText("slotsheet.facets");
  static String lexNameMap   = lex.getText("slotsheet.nameMap");
  
  /**
   * Each slot kind has one fixed icon for its row.
   */
  static BImage propertyIcon = BImage.make("module://icons/x16/object.png");
  static BImage actionIcon   = BImage.make("module://icons/x16/shapes/circleGreen.png");
  static BImage topicIcon    = BImage.make("module://icons/x16/shapes/circleGold.png");

}
