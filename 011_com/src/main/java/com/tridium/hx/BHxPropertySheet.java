/*
 * Renders an HTML edit form for a property container and carries that form's editors through
 * processing, updating and saving. Each of write, process, update and save walks the container's
 * properties in the same order and resolves each one through handleOrd. Each drops properties
 * whose target is unreadable, that are HIDDEN, or whose value is an annotation, action, topic or
 * link. It then builds a child HxOp named after the property, with the slot's facets merged in,
 * and asks BHxFieldEditor for an editor, using BHxDefaultFE when that throws a RuntimeException.
 * The op path written as a span id in write is the same child op used later, so each editor sees
 * the same name in every phase.
 */
package com.tridium.hx;

import com.tridium.hx.fieldeditors.BHxDefaultFE;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BWsAnnotation;
import javax.baja.workbench.CannotSaveException;

/**
 * Renders a form which may be used to edit the properties of a
 * Baja object.
 */
public class BHxPropertySheet extends BHxView
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * Shared instance; the protected constructor leaves other instances to subclasses.
   */
  public static final BHxPropertySheet INSTANCE = new BHxPropertySheet();
  public static final Type TYPE = Sys.loadType(BHxPropertySheet.class);
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  protected BHxPropertySheet() {}

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  /**
   * Render this form to the specified HxOperation.
   */
  public void write(HxOp op) throws Exception
  {
    op.setDynamic();
    // The op's target must be a BIPropertyContainer; any other target fails this cast before any
    // HTML is written.
    final BIPropertyContainer container = (BIPropertyContainer)op.get();
    final HtmlWriter out = op.getHtmlWriter();
    
    final String dataClass = "window-bg hx-PropertySheet";
    final String headerClass = "window-bg control-border hx-PropertySheet-header";
    final String rowClass = "window-bg control-border hx-PropertySheet-row";
    
    out.w("<div class='hx-PropertySheet-header'>");
    // The header icon comes from findIcon, so containers that are not BObjects still get a nav
    // icon or the default icon.
    HxUtil.makeImage(BImage.make(findIcon(container)), "style='vertical-align:middle;'", op);
    out.println("&nbsp;");
    out.safe(container.getDisplayName(op));
    out.w(" (").safe(container.getType().toString()).println(")");
    out.println("</div>");
    
    out.w("<div class='").w(dataClass);
    // The extra hollyHack class is added only when the user agent reports IE.
    if (op.getUserAgent().isIE())  out.print(" hollyHack");
    out.println("'>");
    out.println("<table width='100%' cellpadding='3' cellspacing='0'>");
    SlotCursor c = container.getProperties();
    int alt = 0;
    while (c.next())
    {
      Property prop = c.property();
      BObject value = container.get(prop);
      
      String displayName = container.getDisplayName(prop, op);
      BImage image = BImage.make(value.getIcon());

      // Builds a "slot:<name>" ord relative to the container's handle or nav ord, so the property
      // can be resolved, and its access checked, like any other target.
      BOrd valueOrd = handleOrd(container, "slot:" + prop.getName());

      // Readability is decided by the resolved target, not by the slot flags; an unreadable
      // property is dropped just as a hidden one is.
      OrdTarget valueTarget = valueOrd.resolve((BObject)container, op);
      boolean readable = valueTarget.canRead();

      int flags = container.getFlags(prop);

      boolean hidden = false;
      if (  (flags & Flags.HIDDEN) != 0) hidden = true;
      else
      {
        // A value that is not hidden by flags is still hidden when its type is an annotation,
        // action, topic or link.
        Type t = value.getType();
        //don't display ANY Annotations... aliases could be any Type
        if(t.is(BWsAnnotation.TYPE)){hidden = true;}
        else if ( t.is(BAction.TYPE)     ) hidden = true;
        else if ( t.is(BTopic.TYPE)      ) hidden = true;
        else if ( t.is(BLink.TYPE)       ) hidden = true;        
      }

      if (!readable || hidden) continue;
      
      out.println("<tr>");
      String clz = rowClass;
      out.w("<td ").attr("class",clz).w(">");
      HxUtil.makeImage(image, op);
      out.println("</td>");      
      out.w("<td ").attr("class",clz).w(">");
      out.w("<span style='white-space:nowrap;'>");
      // Values that are themselves property containers get a link so the user can drill into them.
      // The link uses the value's own nav ord, or the container's nav ord plus the slot when the
      // value has none.
      if (value instanceof BIPropertyContainer)
      {
        BOrd navOrd = ((value instanceof BINavNode)?((BINavNode)value).getNavOrd():null);
        if ((navOrd == null || navOrd.isNull()) && container instanceof BINavNode)
          navOrd = BOrd.make(((BINavNode)container).getNavOrd(), "slot:" + prop.getName());
        out.print("<a href='" + HxUtil.encodeURLForHref(navOrd.toString()) + "'>");
        out.safe(displayName);
        out.print("</a>");
      }
      else
        out.safe(displayName);
      out.w("</span>");
      out.println("</td>");
      out.w("<td ").attr("class",clz).w(">&nbsp;</td>");

      out.w("<td ").attr("class",clz).attr(" style","width:100%").w(">");

      // The child op is named after the property and carries the slot facets, so editors see
      // units, ranges and similar per-slot settings.
      HxOp fop = op.make(prop.getName(), valueTarget)
                   .mergeFacets(container.getSlotFacets(prop));
      BHxFieldEditor ed;
      try
      {
        ed = BHxFieldEditor.makeFor(value, fop);
      }
      catch(RuntimeException e)
      {
        // Any RuntimeException from editor lookup falls back to the default editor instead of
        // aborting the whole form.
        ed = BHxDefaultFE.INSTANCE;
      }

      // The span id is the child op path, tying this markup to the same op rebuilt in process,
      // update and save.
      out.println("<span id='" + fop.getPath() + "'>");
      ed.write(fop);
      out.println("</span>");
      
      out.println("</td>");
      out.println("</tr>");
    }
    out.println("</table>");

    out.println("<br/>");
    
    //buttons
    out.println("<div style='text-align:center;'>");
    // Refresh reloads the page. Save is a submit button, so it posts whatever form contains this
    // markup.
    out.println("<input type='button' class='button' value='Refresh' onclick='window.location.reload()'/>");
    out.println("<input type='submit' class='button' value='Save'/>");
    out.println("</div>");

    out.println("</div>");    
  }

////////////////////////////////////////////////////////////////
// Process
////////////////////////////////////////////////////////////////

  /**
   * Process all field editors.
   */
  public boolean process(HxOp op)
    throws Exception
  {
    // If the base view handles the request, the field editors are not consulted at all.
    if (super.process(op)) return true;

    BIPropertyContainer container = (BIPropertyContainer)op.get();
    final HtmlWriter out = op.getHtmlWriter();

    SlotCursor c = container.getProperties();
    while (c.next())
    {
      Property prop = c.property();
      BObject value = container.get(prop);

      BOrd valueOrd = handleOrd(container, "slot:" + prop.getName());
      OrdTarget valueTarget = valueOrd.resolve((BObject)container, op);
      boolean readable = valueTarget.canRead();

      //filter exclusions here
      if (!readable || (container.getFlags(prop) & Flags.HIDDEN) != 0) continue;
      Type t = value.getType();
      if(t.is(BWsAnnotation.TYPE)){continue;}
      if ( t.is(BAction.TYPE)     ) continue;
      if ( t.is(BTopic.TYPE)      ) continue;
      if ( t.is(BLink.TYPE)       ) continue;

      HxOp fop = op.make(prop.getName(), valueTarget)
                   .mergeFacets(container.getSlotFacets(prop));
      BHxFieldEditor ed;
      try
      {
        ed = BHxFieldEditor.makeFor(value, fop);
      }
      catch(RuntimeException e)
      {
        ed = BHxDefaultFE.INSTANCE;
      }
      
      // The first editor that reports the request as handled stops the loop; properties after it
      // are not processed.
      if (ed.process(fop)) return true;
    }
    return false;
  }
  
////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /**
   * Update all field editors.
   */
  public void update(HxOp op)
    throws Exception
  {
    BIPropertyContainer container = (BIPropertyContainer)op.get();
    final HtmlWriter out = op.getHtmlWriter();

    SlotCursor c = container.getProperties();
    while (c.next())
    {
      Property prop = c.property();
      BObject value = container.get(prop);

      BOrd valueOrd = handleOrd(container, "slot:" + prop.getName());
      OrdTarget valueTarget = valueOrd.resolve((BObject)container, op);
      boolean readable = valueTarget.canRead();

      //filter exclusions here
      if (!readable || (container.getFlags(prop) & Flags.HIDDEN) != 0) continue;
      Type t = value.getType();
      if(t.is(BWsAnnotation.TYPE)){continue;}
      if ( t.is(BAction.TYPE)     ) continue;
      if ( t.is(BTopic.TYPE)      ) continue;
      if ( t.is(BLink.TYPE)       ) continue;
      // Writable simple values are skipped, so update reaches only read-only values and complex
      // values.
      if (valueTarget.canWrite() && value.isSimple()) continue;

      HxOp fop = op.make(prop.getName(), valueTarget)
                   .mergeFacets(container.getSlotFacets(prop));
      BHxFieldEditor ed;
      try
      {
        ed = BHxFieldEditor.makeFor(value, fop);
      }
      catch(RuntimeException e)
      {
        ed = BHxDefaultFE.INSTANCE;
      }
      ed.update(fop);
    }
  }
  
////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////

  /**
   * Save all field editors.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    BIPropertyContainer container = (BIPropertyContainer)op.get();
    final HtmlWriter out = op.getHtmlWriter();
    
    SlotCursor c = container.getProperties();
    // curPropName tracks the property being saved so that an error message can name it; it stays
    // empty if the failure comes before the first property.
    String curPropName = "";
    try{
      while (c.next())
      {
        Property prop = c.property();
        BObject value = container.get(prop);
        curPropName = prop.getName();

        BOrd valueOrd = handleOrd(container, "slot:" + prop.getName());
        OrdTarget valueTarget = valueOrd.resolve((BObject)container, op);
        // Writability here comes from the READONLY slot flag, not from the target's canWrite used
        // in update.
        boolean writeable = (container.getFlags(prop) & Flags.READONLY) == 0;
        if (valueTarget.canRead()){
          if((container.getFlags(prop) & Flags.HIDDEN) == 0 && writeable){
            Type t = value.getType();
            //filter exclusions here
            if(t.is(BWsAnnotation.TYPE)){continue;}
            if ( t.is(BAction.TYPE)     ) continue;
            if ( t.is(BTopic.TYPE)      ) continue;
            if ( t.is(BLink.TYPE)       ) continue;

            HxOp fop = op.make(prop.getName(), valueTarget)
                         .mergeFacets(container.getSlotFacets(prop));
            BHxFieldEditor ed;
            try
            {
              ed = BHxFieldEditor.makeFor(value, fop);
            }
            catch(RuntimeException e)
            {
              ed = BHxDefaultFE.INSTANCE;
            }
            // The container is set only when the editor's value differs from the current one, or
            // when it is a non-simple value and the container is not a BComplex. For example, an
            // unchanged simple value is left alone and fires no set.
            BObject origVal = container.get(prop);
            BObject newVal = ed.fwSave(fop);
            if(   (!newVal.isSimple() && !(container instanceof BComplex))
                || !origVal.equals(newVal)
              ){
              container.set(prop, (BValue)newVal, op);
            }
          }
        }
      }
    }
    catch(CannotSaveException e)
    {
      // An editor's CannotSaveException is rewrapped with the lexicon message for the failing
      // property, followed by the original message.
      String errStr = UiLexicon.bajaui.getText("plugin.saveProp.error", new Object[] { curPropName });
      errStr += "  "+e.getMessage();
      throw new CannotSaveException(errStr, e);
    }
    catch(Exception e)
    {
      // Any other exception gets only the lexicon message; the original stays as the cause.
      String errStr = UiLexicon.bajaui.getText("plugin.saveProp.error", new Object[] { curPropName });
      throw new CannotSaveException(errStr, e);
    }    
    return (BObject)container;
  }
  
////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  /**
   * Find a BIcon for a property container
   */
  private final BIcon findIcon(BIPropertyContainer container)
  {
    // Prefers the object's own icon, then the nav icon, and falls back to the standard object icon
    // for containers that are neither.
    if (container instanceof BObject)
      return ((BObject)container).getIcon();
    else if (container instanceof BINavNode)
      return ((BINavNode)container).getNavIcon();
    else
      return DEFAULT_ICON;
  }  
  private static final BIcon DEFAULT_ICON = BIcon.std("object.png");    

  /**
   * A component with a non-null handle ord is addressed by handle first, then by nav ord. A
   * container that is neither a component with a handle nor a nav node yields BOrd.NULL.
   */
  private final BOrd handleOrd(BIPropertyContainer container, String ordStr)
  {
    if (container instanceof BComponent)
    {
      BOrd handleOrd = ((BComponent)container).getHandleOrd();
      if (handleOrd != null && !handleOrd.isNull())
        return BOrd.make(handleOrd, ordStr);
    }

    if (container instanceof BINavNode)
      return BOrd.make(((BINavNode)container).getNavOrd(), ordStr);
    else
      return BOrd.NULL;
  }  
}
