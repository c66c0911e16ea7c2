/*
 * Edits a BBooleanFilter through a single BBooleanFE. doLoadValue wraps the filter's primitive
 * value in a BBoolean for the editor, doSaveValue unwraps the editor's value back into the same
 * filter, and doSetReadonly passes straight through to the editor.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BBooleanFilter;
import com.tridium.workbench.fieldeditors.BBooleanFE;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * BBooleanFilterFE is the Field Editor for
 * the BBooleanFilter.
 */
public class BBooleanFilterFE extends BFilterFE
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public javax.baja.sys.Type getType() { return TYPE; }

 public static final Type TYPE = Sys.loadType(BBooleanFilterFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBooleanFilterFE()
  {
    setContent(valueField);
    // An unnamed link that marks this editor modified whenever the inner boolean editor fires its
    // setModified slot.
    add(null, new BLink(valueField, BBooleanFE.setModified, setModified));
  }

////////////////////////////////////////////////////////////////
// Logic
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BBooleanFilter boolFilter = (BBooleanFilter)obj;
    // The primitive boolean is wrapped because the inner editor loads BObject values.
    valueField.loadValue(BBoolean.make(boolFilter.getValue()), cx);
  }

  protected BObject doSaveValue(BObject obj, Context cx)
    throws CannotSaveException, Exception
  {
    BBooleanFilter boolFilter = (BBooleanFilter)obj;
    // The inner editor's value is cast to BBoolean and unwrapped. The passed filter is updated in
    // place and returned.
    boolFilter.setValue(((BBoolean)valueField.saveValue(cx)).getBoolean());
    return obj;
  }

  public void doSetReadonly(boolean readonly)
  {
    valueField.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("workbench");
  private BBooleanFE valueField = new BBooleanFE();
}
