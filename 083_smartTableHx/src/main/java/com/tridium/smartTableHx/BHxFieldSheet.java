/*
 * Builds a two-column form of label and field editor for properties of a BComplex target, and
 * writes edited values back to it. getTabs picks the properties from the op facets: either an
 * explicit '|'-separated fieldsProvided list, which can have parallel labels, editor types and
 * dotted paths, or every visible property after the summary, userDefined4, deep and typesExcluded
 * filters. Each chosen property becomes a PropertyTab that holds a field editor and its own child
 * HxOp. write renders one row per tab. save rebuilds the tabs from the same facets and saves each
 * one in turn, inside a Transaction when the target is a BComponent. A failed row is remembered in
 * the HTTP session under a scoped "saveError" key, and that key is cleared on the tab's next
 * successful save.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.fieldeditors.BHxSmartDefaultFE;
import com.tridium.smartTableHx.filter.BHxFilterEntryFE;
import com.tridium.smartTableHx.tab.BHxTabbedView;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import java.text.MessageFormat;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sync.Transaction;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUuid;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;
import javax.baja.workbench.CannotSaveException;

/**
 * Generates a html of field sheet table with editable table cells using HtmlViews
 * and creates the field editors using the table cell's html op
 *
 */
public class BHxFieldSheet
  extends BHxTabbedView
{
  /**
   * Shared instance with no per-request state; tabs are rebuilt from the op on every call.
   */
  public static final BHxFieldSheet INSTANCE = new BHxFieldSheet();

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFieldSheet.class);

  
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public BHxFieldSheet() {}

///////////////////////////////////////////////////////////////
// Local Representation of Slots
///////////////////////////////////////////////////////////////

  public static final String TYPES_EXCLUDED = "typesExcluded";
  /**
   * Keys read from the op facets by getTabs, addTabs, addMatchedTabs and write. The list-valued
   * keys hold strings separated by '|'.
   */
  public static final String FIELD_EDITORS_PROVIDED = "fieldEditorsProvided";
  public static final String FIELDS_PROVIDED = "fieldsProvided";
  public static final String FIELD_NAMES_PROVIDED = "fieldNamesProvided";
  public static final String NO_TABLE_START = "noTableStart";
  public static final String SUMMARY = "summary";
  public static final String DEEP = "deep";
  public static final String USER_DEFINED_4 = "userDefined4";
  public static final String NO_MISSING_LOG = "noMissingLog";

  /**
   * Ready-made facets that turn each boolean switch on.
   */
  public static final BFacets noTableStart = BFacets.make(NO_TABLE_START, true);
  public static final BFacets userDefined4 = BFacets.make(USER_DEFINED_4, true);
  public static final BFacets summary = BFacets.make(SUMMARY, true);
  public static final BFacets deep = BFacets.make(DEEP, true);
  public static final BFacets noMissingLog = BFacets.make(NO_MISSING_LOG, true);

///////////////////////////////////////////////////////////////
// Static Methods
///////////////////////////////////////////////////////////////    

  public static BFacets getTypesExcludedFacets(String[] types) 
  { 
    // An empty array gives BFacets.DEFAULT, so the key is absent and addTabs excludes nothing.
    // {"baja:String","baja:Boolean"} gives "baja:String|baja:Boolean".
    return                     
      types.length > 0 ? 
        BFacets.make(
          TYPES_EXCLUDED, TextUtil.join(types, '|')) : BFacets.DEFAULT;  
  }  
  
  /**
   * This always sets the key, and the key's presence alone switches getTabs into match mode.
   */
  public static BFacets getFieldsProvidedFacets(String[] fieldsProvided) 
  {
    return 
    BFacets.make(FIELDS_PROVIDED, TextUtil.join(fieldsProvided, '|')); 
  }

  /**
   * Labels are matched to fieldsProvided by index.
   */
  public static BFacets getFieldNamesProvidedFacets(String[] fieldNamesProvided)
  {
    return BFacets.make(FIELD_NAMES_PROVIDED, TextUtil.join(fieldNamesProvided, '|'));
  }

  public static BFacets getFieldEditorsProvidedFacets(String[] fieldEditorsProvided)
  {
    // Editor type specs are matched to fieldsProvided by index, and the text "null" means no
    // override (see makeFor).
    return BFacets.make(FIELD_EDITORS_PROVIDED, TextUtil.join(fieldEditorsProvided, '|'));
  } 

///////////////////////////////////////////////////////////////
// HxView 
///////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    // Setting noTableStart leaves out the table tags, so a caller can put the rows inside its own
    // table.
    HtmlWriter html = op.getHtmlWriter();
    
    // toggle table <table> </table>? via facet
    boolean notable = op.getFacets().getb(NO_TABLE_START, false);
    if(!notable) { html.w("<table>"); }
    
    Tab[] tabs = getTabs(op);
    for (int i = 0; i < tabs.length; i++)
    {
      writeRow(tabs[i], html, op);
    }    
    
    if(!notable) { html.w("</table>"); }
  }

  /**
   * The row id and name are the tab op's path, the same path saveRow uses when it reports or
   * clears an error for that field.
   */
  public void writeRow(Tab tab, HtmlWriter html, HxOp op)
    throws Exception
  {
    html.w("<tr ");
    html.attr("id", tab.op.getPath());
    html.attr("name", tab.op.getPath());
    html.w("><td class='smartTable-setup-label'>");
    // The title is turned back from slot-path escaped form before it is written.
    html.safe(SlotPath.unescape(tab.title));
    html.w("</td>");
    html.w("<td>");
    // The field editor renders itself into the second cell, using the tab's own op.
    tab.write();
    html.w("</td></tr>");
    
    
  }

  /**
   * persists field via fw-gx save
   * @param tab  the tab/field to save
   * @throws Exception
   */
  public void saveRow(Tab tab, Context c, HxOp op)
    throws Exception
  {
    
    // Only PropertyTabs carry a property and parent to write into; other tabs are skipped.
    if (!(tab instanceof PropertyTab)) return;
    Property p = ((PropertyTab)tab).property;        
    BComplex complex = ((PropertyTab)tab).parent;   
    BValue val = null;

    try
    {
      // framework overrides
      HxOp hxOp = tab.op;
      BHxView hxView = tab.view;
      // Field editors are saved through fwSave, and any other view through its plain save.
      if (hxView instanceof BHxFieldEditor)
      {
        val = (BValue)((BHxFieldEditor)hxView).fwSave(hxOp);
      }
      else
      {
        val = (BValue)hxView.save(hxOp);
      }
      
      // The value is written only when it differs from the tab op's current value.
      if (!val.equals(hxOp.get()))
      { // set on model
        // A mounted component whose handle is a String is set with the op as context. Other
        // mounted components, and all non-component complexes, are set with a null context.
        if ((complex instanceof BComponent)&&((BComponent)complex).isMounted())
        {
          if (((BComponent)complex).asComponent().getHandle() instanceof String) 
            ((BComponent)complex).set(p, val, op);
          else
            complex.set(p, val, null); ;
        }
        else complex.set(p, val, null);
      }
    }
    catch (Exception cannotChangeUnmountedEngine)
    {

      // Any failure is reported against the tab's path and remembered in the session, then
      // rethrown as a CannotSaveException, wrapping other exception types. The loop in save
      // therefore stops at the first failing row.
      HtmlWriter html = op.getHtmlWriter();
      String exMsg = cannotChangeUnmountedEngine.getLocalizedMessage();
      SmartCommand.exception(tab.op.getPath(), exMsg, op);      
      op.getRequest().getSession().setAttribute(tab.op.scope("saveError"), tab.op.getPath());
      if(cannotChangeUnmountedEngine instanceof CannotSaveException)
        throw cannotChangeUnmountedEngine;
      else
        throw new CannotSaveException(cannotChangeUnmountedEngine.getMessage(), cannotChangeUnmountedEngine);
 
    }
    
    // we only arrive at this code if all strong cast operations succeeded
    String errSlot = (String)op.getRequest().getSession().getAttribute(tab.op.scope("saveError"));
    // A path left by an earlier failed save of this tab is cleared from the page and from the
    // session once the save succeeds.
    if (errSlot != null)
    {
      HtmlWriter html = op.getHtmlWriter();
      SmartCommand.clearException(errSlot, op);
      op.getRequest().getSession().removeAttribute(tab.op.scope("saveError"));
    }
    
  }
  
  /**
   * Persist field sheet via Gx transaction
   * 
   * @return BComplex to save (local)
   * @throws Exception
   */
  public BObject save(HxOp hxOp) 
    throws Exception
  {

    // if op.get is a BComponent, be sure to enclose in transaction
    Context cx = hxOp;
    // Transaction.start returns the context passed to each saveRow when the target is a
    // BComponent; otherwise the op itself is used.
    if (hxOp.get() instanceof BComponent)
    {
      cx = Transaction.start((BComponent)hxOp.get(), hxOp);
    }
    
    BComplex complex = (BComplex)hxOp.get();
    // The tabs are rebuilt from the op facets, so they match the written rows only when the facets
    // and target are the same.
    Tab[] tabs = getTabs(hxOp);
    for (int i = 0; i < tabs.length; i++)
    {
      saveRow(tabs[i], cx, hxOp);
    }    
    
    if (hxOp.get() instanceof BComponent)
    {
      Transaction.end((BComponent)hxOp.get(), cx);
    }

    
    // The same complex that was edited in place is returned.
    return complex;
  }
//////////////////////////////////////////////////////////////////
//Tab manipulations
//////////////////////////////////////////////////////////////////
  
  /**
   * Builds the tabs for the properties of the target complex.
   * @return Tab[]
   */
  public Tab[] getTabs(HxOp hxOp) 
  {
    
    // The Array is typed as Tab, so trim yields a Tab[] for the cast below.
    Array list = new Array(Tab.class);
    
    // match either the fieldsProvided OR the dynamic inclusive facets
    // together they provide field specific and generic inclusions/exclusions
    
    BComplex propTarget = (BComplex)hxOp.get();
    // Match mode depends only on whether fieldsProvided is present. With no fieldsProvided, all
    // filtered properties are shown. With fieldsProvided alone, only the listed fields are shown.
    // With fieldsProvided plus summary or userDefined4, the filtered tabs come first and the
    // listed ones follow.
    boolean matchMode = hxOp.getFacets().get(FIELDS_PROVIDED) != null;

    boolean useMatched = hxOp.getFacets().getb(SUMMARY, false);
    useMatched = useMatched || hxOp.getFacets().getb(USER_DEFINED_4, false);
    if (!matchMode || useMatched)
    {
      addTabs(propTarget, list, hxOp);
    }  
    
    if (matchMode)
    {
      addMatchedTabs(propTarget, list, hxOp);
      useMatched = true;
    }

    return (Tab[])list.trim();
  }
   
  /**
   * Logs to the "hx" log unless the noMissingLog facet is true.
   */
  public void logMissingProperty(String prop, Type source, HxOp hxOp)
  {
    if (!hxOp.getFacets().getb("noMissingLog", false))
    {
      String msg = "BHxFieldSheet: '" + prop + "' is not a property in '" + source + "'";
      Log.getLog("hx").error(msg);
    }
  }
  
  public void addMatchedTabs(BComplex complex, Array list, HxOp op)
  {
    HxOp tabOp = op;
    
    // Without the optional lists, labels and editor types are arrays of nulls, so addTab falls
    // back to lexicon names and the default editor choice. When given, those lists need at least
    // as many entries as fields.
    String[] fields = TextUtil.split(op.getFacets().get(FIELDS_PROVIDED).toString(), '|');
    String[] labels = new String[fields.length];
    if (op.getFacets().get(FIELD_NAMES_PROVIDED) != null)
    {
      labels = TextUtil.split(op.getFacets().get(FIELD_NAMES_PROVIDED).toString(), '|');
    }
    String[] editTypes = new String[fields.length];
    if (op.getFacets().get(FIELD_EDITORS_PROVIDED) != null)
    {
      editTypes = TextUtil.split(op.getFacets().get(FIELD_EDITORS_PROVIDED).toString(), '|');
    }

    // dotted fields are resolved by walking the property path
    for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
    {
      String prop = fields[fieldIndex];
      // A dotted field such as "a.b.c" is resolved by walking "a" and "b" as complexes, then
      // taking "c" from the last one.
      if (prop.indexOf(".") != -1)
      {
        BComplex target = complex;
        tabOp = op;
        Property property = null;
        boolean fail = false;
        BValue val = null;
        String[] path = TextUtil.split(prop, '.');
        
        // walk the property list to set the 'target' for the ord
        for (int i = 0; i < path.length - 1; i++)
        {
          // Each step moves the op one level down, so the final tab op's path follows the whole
          // dotted path.
          property = target.getProperty(path[i]);
          val = target.get(path[i]);
          // A missing intermediate value logs the segment and skips this field only.
          if (val == null)
          { // abort if value fails to resolve
            logMissingProperty(path[i], target.getType(), op);
            fail = true;
            break;
          }
          // drill-down
          target = val.asComplex();
         OrdTarget ord = new OrdTarget(tabOp, val);

          // Read-only is taken from the op before the step, so a read-only parent keeps the child
          // op read-only.
          boolean readonly = !tabOp.canWrite();
          // A mounted component whose security target is the top complex gets an ord-based op.
          // Otherwise the op is made directly from the value and its slot facets.
          if ((target instanceof BComponent)&&((BComponent)target).isMounted()&&(ord.getSecurityTarget() == complex))
          {
            HxOp nextOp = tabOp.make(property.getName(), ord);
            tabOp = nextOp.mergeFacets(target.getSlotFacets(property));
          }
          else
          {
            HxOp u = tabOp.make(property.getName(), val, target.getSlotFacets(property));
            tabOp = u;
          }
          if (readonly) { tabOp.setReadonly(true); }
        }
        
        // obtain the last entry (the actual property to display)
        if (!fail)
        {
          // The last segment must be a property of the innermost complex, or the field is logged
          // and skipped.
          property = target.getProperty(path[path.length-1]);
          if (property == null)
          { // abort if value fails to resolve
            logMissingProperty(prop, target.getType(), op);
            continue;
          }
          BValue propValue = target.get(property);
          // The tab is attached to the innermost complex and uses the op built during the walk.
          addTab(target, property, propValue, list, labels[fieldIndex], editTypes[fieldIndex], tabOp);
        }
      }
      else
      {
        // A plain name is looked up directly on the target; an unknown name is logged and skipped.
        Property p = complex.getProperty(prop);
        if (p == null)
        { // abort if value fails to resolve
          logMissingProperty(prop, complex.getType(), op);
        }
        else
        {
          addTab(complex, p, complex.get(p), list, labels[fieldIndex], editTypes[fieldIndex], op);
        }
      }
    }
  }
  
  public void addTabs(BComplex propTarget, Array list, HxOp op) { addTabs(propTarget, list, op, false, null); }
  /**
   * page and parent are used only by the deep recursion, so that an empty nested complex can be
   * shown as one tab under its parent's op.
   */
  public void addTabs(BComplex propTarget, Array list, HxOp hxOp, boolean page, HxOp parent)
  {
    BComplex target = propTarget;
    HxOp op = hxOp;
    
    // exclude types (deep search) via facet
    Type[] types = null;
    // Each excluded type spec is resolved once, before the property loop.
    if ((hxOp.getFacets().get(TYPES_EXCLUDED) != null))
    {
      String[] strList = TextUtil.split(hxOp.getFacets().get(TYPES_EXCLUDED).toString(), '|');
      types = new Type[strList.length];
      for (int i = 0; i < strList.length; i++)
      {
        types[i] = BTypeSpec.make(strList[i]).getResolvedType();
      }      
    }
    
    Property[] props = target.getPropertiesArray();
    Property prop;
    
    // if the summary switch is active skip any property whose not part of the summary slots
    boolean onlySummary = hxOp.getFacets().getb(SUMMARY, false);    
    boolean onlyUd4Fx = hxOp.getFacets().getb(USER_DEFINED_4, false);
    boolean onlyComplex = hxOp.getFacets().getb(DEEP, false);

    boolean handled = false;
    
    for(int i = 0; i<props.length; i++)
    {
      prop = props[i];
      BValue val = target.get(prop);
      // Links, annotations, actions and topics are never shown.
      if ((val instanceof BLink)||(val instanceof BWsAnnotation)||(val instanceof BAction)||(val instanceof BTopic)) 
      {
        continue;
      }
      
      // Hidden properties are skipped, and so are properties whose default value is a BUuid.
      if (Flags.isHidden(target, prop)) continue;
      

      // dont present uuid properties
      if (prop.getDefaultValue().getType().equals(BUuid.TYPE)) continue;

      // check if user defined field 
      if (onlyUd4Fx && !Flags.isUserDefined4(target, prop)) continue;
      // With summary or userDefined4 on, a property must carry the matching flag; both switches
      // can apply at the same time.
      if (onlySummary && !Flags.isSummary(target, prop)) continue;

      boolean exclude = false;
      if (types != null)
      {
        for (int t = 0; t < types.length; t++)
        {
          // Uses is(), so subtypes of an excluded type are excluded too.
          if (prop.getDefaultValue().getType().is(types[t])) { exclude = true;}
        }
      }
      if (exclude) continue;
      
      // Set once any property passes the filters, even one that adds no tab itself.
      handled = true;
      // With deep on, complex values are recursed into with a child op whose read-only state
      // matches the parent, and other non-simple values get no tab. Without deep, every remaining
      // value gets its own tab.
      if (!(val instanceof BSimple) && onlyComplex)
      {
        if (onlyComplex && (val instanceof BComplex))
        {
          op = hxOp.make(prop.getName(), val, hxOp.getFacets());
          SmartCommand.matchReadonly(op, hxOp);
          addTabs((BComplex)val, list, op, true, hxOp);
        }
      }
      else
      {
        addTab(target, prop, val, list, hxOp);
      }

    }    
    
    // A nested complex reached by deep recursion that had no property pass the filters is shown as
    // a single tab of its own, under its parent's op.
    if (onlyComplex && !handled && page)
    {
      addTab(target.getParent(), target.getPropertyInParent(), target, list, parent);
    } 
    
  }
  
  public void addTab(BComplex target, Property prop, BValue val, Array list, HxOp op) 
  {
    addTab(target, prop, val, list, null, null, op);
  }
  
  public void addTab(BComplex target, Property prop, BValue val, Array list, String labelProvided, String editTypeProvided, HxOp op) 
  {
    HxOp tabOp;
    // dont show annotation properties
    if (val instanceof BWsAnnotation)
    {
      return;
    }
    
    if (Flags.isHidden(target, prop)) return;

    
    
    // The editor is chosen before the label, because a filter entry editor blanks the label below.
    BHxFieldEditor editor = makeFor(target, prop, val, editTypeProvided, op);

    OrdTarget ord = new OrdTarget(op, val);

    Context cx = null;
    
    Lexicon lex = Lexicon.make(target.getClass()); 
    
    String slot = prop.getName(); 
    StringBuffer cf = new StringBuffer();
    cf.append(target.getType().getTypeName()).append('.').append(prop.getName());
    // A provided label wins. Otherwise HxTabUtil looks up "TypeName.propName" in the target
    // class's lexicon, with the slot display name as the fallback and argument.
    String label = labelProvided != null ? labelProvided : HxTabUtil.getDisplayName(cf.toString(), target.getDisplayName(prop,op), new Object[] {target.getDisplayName(prop, op)}, lex, null, op);
    
    // A property of a nested complex gets a path such as "limits.high", which keeps tab op paths
    // unique in the form.
    if (!(op.get() == target))
    { // add complex name to slot for unique paths formation
      slot = target.getName()+"."+slot;
    }
    
    if (editor instanceof BHxFilterEntryFE) label = "";
    
    // must use direct from parent if available...
    if ((target instanceof BComponent)&&((BComponent)target).isMounted()&&(ord.getSecurityTarget() == target))
    {
      // The ord-based op is used only for a mounted component that is its own security target; the
      // op is then given the slot's facets.
      HxOp nextOp = op.make(slot, ord);
      tabOp = nextOp.mergeFacets(target.getSlotFacets(prop));
    }
    else
    {
      HxOp tabOp2 = op.make(slot, val, target.getSlotFacets(prop));  
    tabOp = tabOp2;
    }
    // Read-only comes from the slot flags first, and is then made to match the parent op.
    tabOp.setReadonly(Flags.isReadonly(target, prop));
    SmartCommand.matchReadonly(tabOp, op);

      list.add(new PropertyTab(editor, label, tabOp, prop, target));
  }

  /**
   * Lexicon looks up added elsewhere via registry
   */
  public static String getLexiconText(String tag)
  { return Sys.getRegistry().getDef("manageDevices.lexicon."+tag); }
  /**
   * Formats the registry definition with MessageFormat, so "Found {0}" with args {3} gives "Found
   * 3". An unknown tag returns the tag text itself.
   */
  public static String getLexiconText(String tag, Object[] args)
  {
    String  s   = Sys.getRegistry().getDef("manageDevices.lexicon."+tag);
    if(s == null) return tag;//for when the tag isnt found
    return MessageFormat.format(s,args);
  }

  /*-------------------------------
   * Field Editor Support
   * -------------------------------*/
  
  /**
   * Makes the field editor for a property. A non-null editor type spec
   * replaces the "fieldEditor" slot facet; if no editor can be made from
   * the facets, the op is tried, and finally the default smart field editor
   * is used.
   * 
   * @param target target complex
   * @param prop property whose value is edited.
   * @param val current value
   * @param editor field editor type spec, or null
   * @param op
   * @return target typed bhxFieldEditor
   */
  public BHxFieldEditor makeFor(BComplex target, Property prop, BValue val, String editor, HxOp op)
  {
    // An editor type spec from fieldEditorsProvided arrives as a string, so the literal text
    // "null" counts as no override.
    BHxFieldEditor fe = null;
    BFacets disp = target.getSlotFacets(prop);
    if (editor != null && !editor.equals("null"))
    {
      disp = BFacets.make(disp, "fieldEditor", BString.make(editor));
    }
    
    try
    {
      // Tries the facets first, then the op, then BHxSmartDefaultFE, so the result is never null.
      fe = BHxFieldEditor.makeFor(val, disp);
    }
    catch (Exception dontKnow) 
    {
      try
      {
        fe = BHxFieldEditor.makeFor(val, op);
      }
      catch (Exception couldntFind)
      {
        fe = BHxSmartDefaultFE.INSTANCE;
      }
    }
    
    return fe;
  }
  
  /**
   * 
   *     The BHxFieldSheet Tab class.  Created by BHxFieldSheet.getTabs(op)
   */
  public class PropertyTab
    extends Tab
  {
    /**
     * Used by saveRow to write the edited value back into the parent.
     */
    public Property property;
    public BComplex parent;

    public PropertyTab(BHxView view, String title, HxOp op, Property property, BComplex parent)
    {
      super(view, title, op);
      this.property = property;
      this.parent = parent;
    }
  }
  

}
