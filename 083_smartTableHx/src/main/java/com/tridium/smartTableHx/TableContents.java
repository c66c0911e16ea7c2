/*
 * Holds a table's rows, its column header row and an onload script buffer, and serves them page by
 * page. Rows are Tr objects in tr, each holding Td cells in an Array. hashCode folds the table
 * settings, every row and every cell into one value. getPage slices tr into a copy built by
 * getBasicCopy and keeps the last slice for repeated requests.
 */
package com.tridium.smartTableHx;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;

public class TableContents {

  public TableContents(String tableId) {
    this.tableId = tableId;
    // Typed to Tr, so the tr.get results can be cast back to Tr in hashCode and getPage.
    tr = new Array(Tr.class);
    addOnload = new StringBuffer();
    columns = new Tr();
  }

  public void addOnload(String code) {
    addOnload.append(code);
  }

  public String getOnload() {
    return addOnload.toString();
  }

  public static class Tr {
    public Tr() {
      td = new Array(Td.class);
    }

    public Tr(Array td) {
      this.td = td;
    }

    public Array td;
    public BImage[] icons;
    public String id;
    public String onclick;
    public boolean hidden;

    /**
     * Combines hidden, id and onclick, then the sum of non-null icon hashes, so icon order does
     * not change it, then each cell in order.
     */
    public int hashCode() {
      int result = 37 * 23 + (hidden ? 1 : 0);
      result = result * 37 + ((id == null)?0:id.hashCode());
      result = result * 37 + ((onclick == null)?0:onclick.hashCode());
      int iconsHash = 0;
      if (icons != null) {
        for (int i = 0; i < icons.length; i++) {
          if (icons[i] != null)
            iconsHash += icons[i].hashCode();
        }
      }
      result = result * 37 + iconsHash;
      int topLim = (td == null)?0:td.size();
      for (int i = 0; i < topLim; i++) {
        result = result * 37 + ((Td)td.get(i)).hashCode();
      }
      return result;
    }
  }

  public static class Td {
    public Td(String s) {
      this();
      text = s;
    }

    public Td() {
      text = "";
    }

    public int hashCode() {
      int result = 23;
      result = result * 37 + ((text == null)?0:text.hashCode());
      result = result * 37 + ((width == null)?0:width.hashCode());
      result = result * 37 + ((className == null)?0:className.hashCode());
      result = result * 37 + ((additionalClassName == null)?0:additionalClassName.hashCode());
      return result;
    }

    public String text;
    public String width;
    public String className;
    public String additionalClassName;
  }

  public Tr columns;
  public Array tr;
  public int iconHeight = -1;

  public boolean writeSafe = true;
  public String tableId;
  public String className;
  public String warning = null;

  /**
   * Computed on the first call and kept in hash; later changes to fields or rows do not alter the
   * returned value unless the stored result happens to be -1.
   */
  public int hashCode() {
    if (hash == -1) {
      int tableIdHash = (tableId == null)?0:tableId.hashCode();
      int classNameHash = (className == null)?0:className.hashCode();
      int onloadHash = (getOnload() == null)?0:getOnload().hashCode();
      int warningHash = (warning == null)?0:warning.hashCode();
      hash = 37 * 23 + (writeSafe ? 1 : 0);
      hash = hash * 37 + tableIdHash;
      hash = hash * 37 + classNameHash;
      hash = hash * 37 + onloadHash;
      hash = hash * 37 + warningHash;
      int trSize = (tr == null)?0:tr.size();
      for (int i = 0; i < trSize; i++) {
        hash = hash * 37 + ((Tr)tr.get(i)).hashCode();
      }
    }
    return hash;
  }

  private int hash = -1;

  private StringBuffer addOnload;
  private int lastPage = -1; // This is the last page of
  private int lastPageSize = -1; // tr records collected.

  private TableContents lastPageContents = null;

  /**
   * Synchronized so the three cache fields change together. For example, 25 rows at pageSize 10
   * make three pages, page 2 copies rows 20 to 24, and page 3 or higher yields a copy with no
   * rows. pageSize must be nonzero.
   */
  public synchronized TableContents getPage(int page, int pageSize) {
    if ((page == lastPage)
      && (pageSize == lastPageSize)
      && (lastPageContents != null))
      return lastPageContents;
    TableContents result = getBasicCopy();

    int trSize = tr.size();

    int lastPage = trSize / pageSize;
    if (trSize % pageSize > 0)
      lastPage++;

    // Start and end calc is 0 based
    int pageStart = page * pageSize;
    int pageEnd = pageStart + pageSize;

    if (page < lastPage) {
      if (pageEnd > trSize) pageEnd = trSize;
      for (int i = pageStart; i < pageEnd; i++)
        result.tr.add(tr.get(i));
    }

    lastPageContents = result;
    this.lastPage = page;
    this.lastPageSize = pageSize;

    return result;
  }

  /**
   * Copies the settings and shares the columns row and the onload buffer with this instance, so
   * onload code added to either shows in both; rows are not copied.
   */
  public TableContents getBasicCopy() {
    TableContents result = new TableContents(tableId);
    result.columns = this.columns;
    result.addOnload = this.addOnload;
    result.className = this.className;
    result.writeSafe = writeSafe;
    result.iconHeight = iconHeight;
    result.warning = warning;
    return result;
  }

  /**
   * Ceiling of rows over pageSize; for example, 21 rows at 10 per page gives 3.
   */
  public int getPageCount(int pageSize) {
    int result = 0;
    int trSize = tr.size();

    result = trSize / pageSize;
    if (trSize % pageSize > 0)
      result++;
    return result;
  }

  public int getRecordCount() {
    return tr.size();
  }
}
