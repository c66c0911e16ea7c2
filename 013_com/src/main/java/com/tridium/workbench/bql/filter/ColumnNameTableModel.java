package com.tridium.workbench.bql.filter;

import javax.baja.nre.util.IntHashMap;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.WrapperTableModel;
import javax.baja.util.Lexicon;

/**
   A TableModel wrapper which changes the names of columns with alternate names.

   The name mapping is a hashmap where the key is the column index.
 */
public class ColumnNameTableModel
  extends WrapperTableModel
{
  /**
   * Constructor.
   */
  public ColumnNameTableModel(TableModel model, Lexicon lex)
  {
    // Starts with an empty map, so every column keeps the wrapped model's name until a key is set.
    this(model, new IntHashMap(5), lex);
  }

  /**
   * Constructor.
   */
  public ColumnNameTableModel(TableModel model, IntHashMap map, Lexicon lex)
  {
    super(model);
    nameMap = map;
    this.lex = lex;
  }

  /**
   * Set the name key for a column.
   */
  public void setColumnNameKey(int col, String key)
  {
    // A later key for the same column replaces the earlier one.
    nameMap.put(col, key);
  }

  /**
   * Set the name mapping object.
   */
  public void setNameMap(IntHashMap map)
  {
    nameMap = map;
  }

  /**
   * Returns the local column name.
   */
  public String getColumnName(int col)
  {
    String key = null;
    if (nameMap != null) key = (String)nameMap.get(col);

    // Columns with no key, or a null map, fall back to the wrapped model's name.
    if (key == null)
      return getRootModel().getColumnName(col);

    // Without a lexicon the key itself is shown as the column name.
    if (lex != null)
      return lex.getText(key);
    else
      return key;
  }

  /**
   * The name mapping object.
   */
  private IntHashMap nameMap;

  /**
   * The lexicon used to look up column name keys.
   */
  private Lexicon lex;
}
