/*
 * Edits a BSimpleMap of property names to pattern strings, one row per entry. Each row holds two
 * string editors, named "propName" and "pattern", with labels. makeRowValues splits the map into
 * Pair rows, addRowWidget builds a bordered row for each pair, and makeSaveValue finds the two
 * editors in each row by name to rebuild the map in row order.
 */
package com.tridium.exporttags.ui;

import com.tridium.nd.util.BSimpleMap;
import com.tridium.workbench.fieldeditors.BMultiRowFE;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public final class BPropertyFiltersFE
  extends BMultiRowFE
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertyFiltersFE.class);
  private static final Lexicon lex = Lexicon.make(BPropertyFiltersFE.class);

  protected Object[] makeRowValues(BObject value, Context cx)
    throws Exception
  {
    BSimpleMap map = (BSimpleMap) value;
    // Keys and values are both cast to BString, so a map holding other simple types fails here.
    BSimple[]keys = map.list();
    Pair[] array = new Pair[keys.length];
    for (int i=0; i<array.length; ++i)
    {
      array[i] = new Pair();
      array[i].name = (BString) keys[i];
      array[i].pattern = (BString) map.get(keys[i]);
    }
    return array;
  }

  protected BObject makeSaveValue(BWidget[] rows, BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    // A LinkedHashMap keeps rows in screen order in the saved map. If a name appears twice, the
    // later pattern replaces the earlier one but keeps the first position.
    Map map = new LinkedHashMap();
    for (int i=0; i<rows.length; ++i)
    {
      // These names must match the ones given to contents.add in addRowWidget.
      BWbFieldEditor namePropEditor = (BWbFieldEditor) findWidget(rows[i], "propName");
      BWbFieldEditor patternEditor = (BWbFieldEditor) findWidget(rows[i], "pattern");

      BString bname = (BString) namePropEditor.saveValue(cx);
      BString bpattern = (BString) patternEditor.saveValue(cx);

      // A row is kept if either field is non-empty, so a name with an empty pattern, or a pattern
      // with an empty name, is still saved.
      if (bname.getString().length() > 0 || bpattern.getString().length() > 0)
      {
        map.put(bname, bpattern);
      }
    }
    return BSimpleMap.make(map);
  }

  protected BWidget addRowWidget(BWidget table, Object rowValue, Context cx)
  {
    // A null row value, as for a newly added row, starts with both fields empty.
    BString bname = BString.DEFAULT;
    BString bpattern = BString.DEFAULT;
    if (rowValue != null)
    {
      bname = ((Pair)rowValue).name;
      bpattern = ((Pair)rowValue).pattern;
    }

    // Asking for the editor of a BString yields a string editor, which is then loaded with the
    // row's actual values.
    BWbFieldEditor namePropEditor = BWbFieldEditor.makeFor(BString.DEFAULT);
    BWbFieldEditor patternEditor = BWbFieldEditor.makeFor(BString.DEFAULT);

    // The fieldWidth facet of 20 is layered over the caller's context for both editors.
    BasicContext context = new BasicContext(cx, BFacets.make("fieldWidth", BInteger.make(20)));
    namePropEditor.loadValue(bname, context);
    patternEditor.loadValue(bpattern, context);

    BGridPane contents = new BGridPane(4);
    contents.add(null, new BLabel(lex.getText("propFiltersFe.propName")));
    contents.add("propName", namePropEditor);
    contents.add(null, new BLabel("  " + lex.getText("propFiltersFe.patternFilter")));
    contents.add("pattern", patternEditor);

    // Only one of the four edge specs has a nonzero width and a non-null brush, so each row gets a
    // single black rule.
    BBorder top = BBorder.make(0.0, 0, BBrush.NULL, 0.0, 0, BBrush.NULL, 1.0, 4, BColor.black.toBrush(), 0.0, 0, BBrush.NULL);

    namePropEditor.setReadonly(isReadonly());
    patternEditor.setReadonly(isReadonly());
    linkTo(namePropEditor, BWbFieldEditor.setModified, setModified);
    linkTo(patternEditor, BWbFieldEditor.setModified, setModified);

    // The border pane, not the grid, is the row widget, so findWidget must search inside it for
    // the named editors.
    BBorderPane border = new BBorderPane(contents, top, BInsets.make(0, 0, 3, 0));

    table.add(null, border);
    return border;
  }

  /**
   * One map entry in transit between makeRowValues and addRowWidget.
   */
  private static class Pair
  {
    BString name;
    BString pattern;
  }
}
