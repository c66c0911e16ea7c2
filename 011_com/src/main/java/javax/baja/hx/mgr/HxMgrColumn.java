/*
 * Table columns for a manager view, each turning a row component into a cell. get pulls the cell
 * value out of a row and toDisplayString renders it. A column that supports editing also supplies
 * a field editor, facets and a save method that writes the edited value back to the selected
 * components. The model attaches itself through init, and the flags bitmask marks columns as
 * editable, unseen or readonly. Nested subclasses cover the slot name, type, slot path, toString
 * text, a single property and a nested property path.
 */
package javax.baja.hx.mgr;

import com.tridium.hx.fieldeditors.BHxStringFE;

import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.util.UiLexicon;

////////////////////////////////////////////////////////////////
/**
 * Column defines editing and display of individual columns in a MgrModel.
 *
 **/
public abstract class HxMgrColumn
{   
  //////////////////////////////////////////////////////////////////////////
  // Common Columns
  //////////////////////////////////////////////////////////////////////////

  public static class Name extends HxMgrColumn
  {
    public Name(int flags) 
    {
      // The header text is the lexicon string loaded once when the class is initialized.
      super(lexName, flags);
    }
    
    public Name()
    {
      // The no-argument Name column is editable by default.
      this(EDITABLE);
    }

    public Object get(Object row)
    {
      BComponent cb = (BComponent)row;
      String name = cb.getName();
      // A component with no name falls back to BString.DEFAULT instead of escaping null.
      if (name != null)
        return BString.make(SlotPath.unescape(name));
      else
        return BString.DEFAULT;
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      // Unescapes the value's string form so escaped slot names read as plain text.
      return SlotPath.unescape(value.toString());      
    }
    
    public BHxFieldEditor getEditor(BComponent[] selection)
    {
      // save renames only selection[0], so an editor is offered only when exactly one row is
      // selected; otherwise the edit form shows "Cannot edit".
      if (selection.length != 1) return null;
      return BHxStringFE.INSTANCE;
    }

    public void save(BComponent[] selection, BValue newValue, Context cx)
    {
      String name = ((BString)newValue).getString();
      // Re-escapes the typed name, reversing the unescape done in get, so the text becomes a slot
      // name again.
      name = SlotPath.escape(name);
      BComponent parent = selection[0].getParent().asComponent();
      // The rename goes through the parent using the row's property, so the selected row must sit
      // in a component parent.
      parent.rename(selection[0].getPropertyInParent(), name, cx);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////

  public static class Type extends HxMgrColumn 
  {
    public Type(int flags) 
    {
      super(lexType, flags);
    }
    
    public Type()
    {
      // Type has no getEditor override, so even with EDITABLE the base null editor applies and the
      // edit form writes "Cannot edit" for it.
      this(EDITABLE);
    }

    public Object get(Object row)
    {
      BComponent cb = (BComponent)row;
      // Returns the Type object itself; since it is not BFacets, toDisplayString shows it through
      // String.valueOf.
      return cb.getType();
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      // Facets values are shown by their pickle string, not their default toString.
      if (value instanceof BFacets)
        return ((BFacets)value).getPickle().toString();
      else
        return String.valueOf(value);
    }

  }  

//////////////////////////////////////////////////////////////////////////
// Path
//////////////////////////////////////////////////////////////////////////

public static class Path extends HxMgrColumn 
{
    public Path(int flags)
    {
        super(lexPath, flags);
    }

    public Object get(Object row)
    {
        BComponent cb = (BComponent)row;
        // Stores the display string of the slot path, so the cell value is already text.
        return cb.getSlotPath().toDisplayString();
    }
}

//////////////////////////////////////////////////////////////////////////
// ToString
//////////////////////////////////////////////////////////////////////////

public static class ToString extends HxMgrColumn 
{
  public ToString(String displayName, int flags) 
  {
    super(displayName, flags);
  }

  public Object get(Object row)
  {
    BComponent cb = (BComponent)row;
    // Uses a null context, so no facets or user context shape the text.
    return cb.toString(null);    
  }
}

//////////////////////////////////////////////////////////////////////////
// Prop
//////////////////////////////////////////////////////////////////////////
  
  public static class Prop extends HxMgrColumn 
  {          
    public Prop(Property prop) 
    { 
      // Flags 0 leaves the column not editable, not unseen and not readonly.
      this(prop, 0); 
    }
    
    public Prop(Property prop, int flags) 
    { 
      // The header defaults to the property's display name, resolved with a null context.
      this(prop.getDefaultDisplayName(null), prop, flags); 
    }
    
    public Prop(String displayName, Property prop, int flags) 
    { 
      super(displayName, flags); 
      this.prop = prop;
      this.props = new Property[] { prop }; 
    }
    
    public Object get(Object row)
    {
      BComplex cb = (BComplex)row;
      // The row must be a BComplex that has this property.
      return cb.get(prop);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BComplex cb = (BComplex)row;
      BFacets facets = cb.getSlotFacets(prop);
      // Merges the property's slot facets into the context so the value formats by them; when the
      // facets are null the caller's context is used unchanged.
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)value).toString(cx);
    }
    
    public BHxFieldEditor getEditor(BComponent[] selection) throws Exception
    {
      // The editor is chosen from the first selected row's current value, even when several rows
      // are selected.
      return BHxFieldEditor.makeFor(selection[0].get(prop), null);
    }
    
    public void save(BComponent[] selection, BValue val, Context cx) throws Exception
    {
      for(int i=0; i<selection.length; ++i)
      {
        BComponent comp = selection[i];
        // Rows whose value is already equivalent are skipped, and each written row gets its own
        // newCopy instead of sharing val.
        if (!comp.get(prop).equivalent(val)) 
          comp.set(prop, val.newCopy(), cx);
      }
    }
    
    public BFacets getFacets(javax.baja.sys.BComplex selectionBase, BComplex slot)
    {
      // Facets are read from selectionBase, which HxMgrEdit passes as the manager's component, not
      // from the row.
      return selectionBase.getSlotFacets(prop);
    }
    
    Property prop;
    Property[] props;
  }

//////////////////////////////////////////////////////////////////////////
// PropPath
//////////////////////////////////////////////////////////////////////////
  
  public static class PropPath extends HxMgrColumn 
  {          
    public PropPath(Property[] propPath) 
    { 
      this(propPath, 0); 
    }
    
    public PropPath(Property[] propPath, int flags) 
    { 
      // The header comes from the last property in the path; an empty path fails here with an
      // index error.
      this(propPath[propPath.length-1].getDefaultDisplayName(null), propPath, flags); 
    }
    
    public PropPath(String displayName, Property[] propPath, int flags) 
    { 
      super(displayName, flags); 
      this.props = propPath; 
    }
    
    public Object get(Object row)
    {
      BComplex comp = (BComplex)row;
      // Walks every property except the last, and each step must yield a BComplex; for path [a, b,
      // c] it reads row.a, then .b, then returns c from that.
      for(int i=0; i<props.length-1; ++i)
        comp = (BComplex)comp.get(props[i]);
      return comp.get(props[props.length-1]);
    }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      BComplex comp = (BComplex)row;
      for(int i=0; i<props.length-1; ++i)
        comp = (BComplex)comp.get(props[i]);
      // The leaf's facets are read from its immediate owner, found by the same walk as get.
      BFacets facets = comp.getSlotFacets(props[props.length-1]);
      if (!facets.isNull()) cx = new BasicContext(cx, facets);
      return ((BObject)value).toString(cx);
    }
    
    public BHxFieldEditor getEditor(BComponent[] selection) throws Exception
    {
      // The first row's type is the reference that every selected row must satisfy.
      javax.baja.sys.Type type = selection[0].getType();
      for(int i=0; i<selection.length; ++i)
      {
        // A row that is not the first row's type or a subtype turns editing off: for rows X and Y
        // where Y is not an X, this returns null.
        if (!selection[i].getType().is(type)) return null;
      }
      try
      {
        // The editor is built from the first row's leaf value; when no editor agent exists for
        // that value, null is returned and the column shows "Cannot edit".
        return BHxFieldEditor.makeFor((BObject)get(selection[0]), null);
      }
      catch (NoSuchAgentException e)
      {
        return null;
      }
    }
    
    public void save(BComponent[] selection, BValue val, Context cx) throws Exception
    {
      for(int i=0; i<selection.length; ++i)
      {
        // Each row walks the path on its own, so the leaf owner is that row's nested object, not
        // the first row's.
        BComplex comp = selection[i];
        for(int j=0; j<props.length-1; ++j)
          comp = (BComplex)comp.get(props[j]);
        
        Property prop = props[props.length-1];
        // As in Prop, unchanged values are skipped and changed ones get a fresh copy.
        if (!comp.get(prop).equivalent(val)) 
          comp.set(prop, val.newCopy(), cx);        
      }
    }
    
    public BFacets getFacets(javax.baja.sys.BComplex selectionBase, BComplex slot)
    {
      // Unlike Prop, facets come from walking the slot argument (HxMgrEdit passes selected[0]), so
      // selectionBase is not used.
      BComplex comp = slot;
      for(int j=0; j<props.length-1; ++j)
        comp = (BComplex)comp.get(props[j]);
      
      return comp.getSlotFacets(props[props.length-1]);        
    }
    
    Property[] props;
  }

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////  
  
  protected HxMgrColumn(String displayName)
  {
    // Columns built this way have flags 0, so none of the flags are set.
    this(displayName, 0);
  }

  protected HxMgrColumn(String displayName, int flags)
  {
    this.displayName = displayName;
    this.flags = flags;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // HxMgrColumn
  //////////////////////////////////////////////////////////////////////////  
  
  /** 
   * Initialize the column with its model.
   */
  void init(HxMgrModel model) { this.model = model; }

  /**
   * Get the model.
   */
  public HxMgrModel getModel()  { return model; }

  /**
   * Get the display name to show in the column header.
   */
  public String getDisplayName() { return displayName; }
  
  /**
   * Given a row from the manager's model, return the value for the column.
   */
  public abstract Object get(Object row);

  /** 
   * Return string representation for value.  
   */
  public String toDisplayString(Object row, Object value, Context cx)
  {
    // Values that are not BObjects go through String.valueOf, which gives "null" for a null value.
    if (value instanceof BObject) 
      return ((BObject)value).toString(cx);
    else 
      return String.valueOf(value);
  }  
  
  /**
   * Get a hyperlink for the row value.  Return null
   * if the hyperlink cannot be computed.
   */
  public String getHyperlink(Object row, Object value, Context cx)
  {
    // The base column never supplies a link.
    return null; 
  }

  /**
   * Get the bitmask of flag values for this column.
   * @see #EDITABLE
   * @see #UNSEEN
   * @see #READONLY
   */  
  public int getFlags() { return flags; }
  
  /**
   * Does this column represent an editable property.
   */
  public boolean isEditable() { return (flags & EDITABLE) != 0; }

  /**
   * Is this column unseen.
   */
  public boolean isUnseen() { return (flags & UNSEEN) != 0; }
  
  /**
   * Is this column readonly (selection is disabled).
   */
  public boolean isReadonly() { return (flags & READONLY) != 0; }
  
  ////////////////////////////////////////////////////////
  // Debug
  ////////////////////////////////////////////////////////  
    
  public String toString() { return displayName + '[' + getClass().getName() + ']'; }
  
  ////////////////////////////////////////////////////////
  // Editable
  ////////////////////////////////////////////////////////  
  
  /** Add this flag to make a column editable **/
  public static final int EDITABLE = 1;
  
  /** Add this flag to make column initially unseen **/
  public static final int UNSEEN    = 2;
  
  /** Add this flag to make column readonly **/
  public static final int READONLY  = 4;
  
  /** 
   * Get the facets for the property for edits.  Override if 
   * a subclass overrides getEditor().
   */
  public BFacets getFacets(BComplex selectionBase, BComplex slot)
  {
    // NULL facets add nothing when HxMgrEdit merges them into the editor op.
    return BFacets.NULL;
  }

  /** 
   * Get the field editor to handle editing the currently
   * selected rows.  Return null if this column cannot be edited.
   */
  public BHxFieldEditor getEditor(BComponent[] selection) throws Exception
  {
    // A null editor makes HxMgrEdit write "Cannot edit" for the column and skip it on save and
    // process.
    return null;
  }

  /** 
   * Commit the new editor value for the selected rows.
   */
  public void save(BComponent[] selection, BValue newValue, Context cx) throws Exception
  {
  }
    
  ////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////

  HxMgrModel model;
  /**
   * Shown in the column header and used by toString.
   */
  String displayName;
  /**
   * Bitmask of EDITABLE, UNSEEN and READONLY, which are distinct bits; for example,
   * EDITABLE|READONLY is 5, which reports editable and readonly but not unseen.
   */
  int flags;

  /**
   * These lexicon strings are loaded once and shared by every Name, Type and Path column.
   */
  static String lexName = UiLexicon.bajaui.getText("name");
  static String lexType = UiLexicon.bajaui.getText("type");
  static String lexPath = UiLexicon.bajaui.getText("path");
  
}
