/*
 * A component carrying the choices for one table export: title, range, file type, page orientation
 * and the name of a PDF style. The enum properties use three ranges whose display text comes from
 * the module's lexicon. The boolean helpers turn enum ordinals into choices, and the file type
 * drives getExporter, getMimeType and getFileName together. The table contents and a maximum
 * result size are held in plain fields, not properties. setTableContents fills them and
 * removeTableContents clears them, and getTableTitleDisplay uses them to mark a truncated result.
 */
package com.tridium.smartTableHx.export;

import com.tridium.bql.cursor.BogCursor;
import com.tridium.smartTableHx.TableContents;

import javax.baja.file.BExporter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.TextUtil;

/**
 * BExportData 
 */
public class BExportData
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////
  
  private static BFacets options = BFacets.make("lexicon", Sys.getModuleForClass(BExportData.class).getModuleName());
  /**
   * Ordinal 0 is landscape and 1 is portrait, and getLandscape tests only for 0.
   */
  public static BEnumRange alignmentRange = BEnumRange.make(null, new int[] {0,1}, new String[] {"landscape","portrait"}, 2, options);
  /**
   * Ordinal 0 is pdf and 1 is csv. isPdf, getMimeType and getExporter all branch on ordinal 0.
   */
  public static BEnumRange fileTypeRange = BEnumRange.make(null, new int[] {0,1}, new String[] {"pdf","csv"}, 2, options);
  /**
   * Ordinal 0 exports all rows, 1 only the current page (isSinglePage) and 2 the current selection
   * (isCurrentSelection).
   */
  public static BEnumRange exportRangeRange = BEnumRange.make(null, new int[] {0,1,2}, new String[] {"all","currentPage","currentSelection"}, 3, options);
  
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  
  public static final Property tableTitle     = newProperty(Flags.SUMMARY, "", BFacets.make("allowNull", false));
  /**
   * Defaults to ordinal 0, which is all rows.
   */
  public static final Property exportRange    = newProperty(0, BDynamicEnum.make(0, BExportData.exportRangeRange), BFacets.make("range", BExportData.exportRangeRange));
  public static final Property fileType       = newProperty(0, BDynamicEnum.make(0, BExportData.fileTypeRange), BFacets.make("range", BExportData.fileTypeRange));
  public static final Property alignment      = newProperty(Flags.SUMMARY, BDynamicEnum.make(0, BExportData.alignmentRange), BFacets.make("range", BExportData.alignmentRange));
  /**
   * Holds the name of a BPdfStyle and is edited through the style picker field editor.
   * getResolvedStyle matches it against component names.
   */
  public static final Property style          = newProperty(Flags.SUMMARY, "", BFacets.make("fieldEditor", BPdfStylePickerFE.TYPE.toString()));

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////

  public String getTableTitle() { return getString(tableTitle); }
  public void setTableTitle(String s) { setString(tableTitle, s, null); }
  
  public BDynamicEnum getExportRange() { return (BDynamicEnum) get(exportRange); }
  public void setExportRange(BDynamicEnum t) { set(exportRange, t, null); }
  
  public BDynamicEnum getFileType() { return (BDynamicEnum) get(fileType); }
  public void setFileType(BDynamicEnum t) { set(fileType, t, null); }
  
  public BDynamicEnum getAlignment() { return (BDynamicEnum) get(alignment); }
  public void setAlignment(BDynamicEnum t) { set(alignment, t, null); }
  
  public String getStyle() { return getString(style); }
  public void setStyle(String s) { setString(style, s, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportData.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public BExportData() { }
  public BExportData(String tableTitle) { setTableTitle(tableTitle); }
  public BExportData(String tableTitle, String style) 
  { 
    this(tableTitle);
    setStyle(style);
  }
  
  public BPdfStyle getResolvedStyle()
  {
    // The cursor walks BPdfStyle components in the station, and the first one whose name equals
    // the style property is returned.
    BogCursor bc = new BogCursor(Sys.getStation(), 10, new Type[] {BPdfStyle.TYPE}, true, null);
    while (bc.next())
    {
      BPdfStyle s = (BPdfStyle) bc.get();
      if (s.getName().equals(getStyle()))
      {
        return s;
      }
    }
    // If no component name matches, a new BPdfStyle with default values is returned, so callers
    // never get null.
    return new BPdfStyle();
  }
  
  /**
   * boolean return from attributes
   */
  
  public boolean getLandscape()
  {
    boolean isLandscape = false;
    if (getAlignment().getOrdinal() == 0)    
      isLandscape = true;

    return isLandscape;
  }
  
  public String getTableTitleDisplay()
  {
    // A row count exactly equal to the maximum is taken as a cut-off result. For example, with a
    // maximum of 500, 500 entries in tr and the title "Sales", the result is "Sales (Top 500)".
    // Before setTableContents, or after removeTableContents, tableContents is null and the plain
    // title comes back.
    if (tableContents != null && tableContents.tr.size() == maxResultsSize)
      return getTableTitle() + " (Top " + maxResultsSize + ")";
    return getTableTitle();
  }
  
  public String getFileName()
  {
    StringBuffer sb = new StringBuffer();
    String t = getTableTitleDisplay();
    // Only spaces become underscores, so "Sales (Top 500)" gives "Sales_(Top_500)" followed by a
    // dot and the exporter's extension. All other characters are kept.
    t = TextUtil.replace(t, " ", "_");
    sb.append(t);
    sb.append('.');
    // A new exporter is built only to read its file extension, so the extension always matches the
    // chosen file type.
    sb.append(getExporter().getFileExtension());
    
    return sb.toString();
  }
  
  public String getMimeType()
  {
    if (isPdf())
    {
      return "application/pdf";
    }
    // Every file type other than ordinal 0 is reported as CSV.
    return "text/csv";
  }
  
  public boolean isPdf()
  {
    boolean isPdf = false;
    if (getFileType().getOrdinal() == 0)    
      isPdf = true;
    
    return isPdf;
  }
  
  public boolean isSinglePage()
  {
    boolean singlePage = false;
    if (getExportRange().getOrdinal() == 1)    
      singlePage = true;
    
    return singlePage;
  }
  
  public boolean isCurrentSelection()
  {
    boolean currentSelection = false;
    if (getExportRange().getOrdinal() == 2)    
      currentSelection = true;
    
    return currentSelection;
  }

  public BExporter getExporter()
  {
    // Each call returns a new exporter instance chosen by file type.
    if (isPdf())
      return new BSmartTableToPdf();
    return new BSmartTableToCsv();
  }
  
  public void setTableContents(TableContents tc, int maxSize)
  {
    // These live in plain Java fields, not component properties. They belong only to this
    // in-memory instance and must be set before getTableTitleDisplay can report truncation.
    tableContents = tc;
    maxResultsSize = maxSize;
  }
  
  public TableContents getTableContents()
  {
    return tableContents;
  }
  
  public int getMaxResultSize()
  {
    return maxResultsSize;
  }
  
  /**
   * Remove Table Contents
   */

  public void removeTableContents()
  {
    tableContents = null;
    // -1 can never equal a list size, so getTableTitleDisplay shows the plain title afterwards.
    maxResultsSize = -1;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private TableContents tableContents;
  private int maxResultsSize;
}
