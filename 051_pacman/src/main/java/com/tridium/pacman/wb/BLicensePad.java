/*
 * A form pane with one labelled text field per license contact field, used to fill in or edit an
 * XLicense. Field defaults come from class-wide last-used values, seeded from this host's id and
 * the workbench license name, company and email. save writes each entry back to them, so the next
 * pad opens prefilled. save reads the entries in order: the first required entry left blank shows
 * an error dialog and throws SaveException, which save catches and turns into null.
 */
package com.tridium.pacman.wb;

import com.tridium.pacman.api.PacmanApi;
import com.tridium.pacman.api.XLicense;
import com.tridium.workbench.shell.WbMain;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BLicensePad displays the user fields for editing
 * the XLicense model for submitting a request.
 */
public class BLicensePad extends BEdgePane
{

  public static final Type TYPE = Sys.loadType(BLicensePad.class);
  public Type getType() { return TYPE; }

  final static Lexicon lex = LicenseProcedure.lex;
  static String lastHostId  = PacmanApi.myHostId;
  static String lastName    = WbMain.getLicenseName();
  static String lastCompany = WbMain.getLicenseCompany();
  static String lastEmail   = WbMain.getLicenseEmail();
  static String lastPo      = "";

  /**
   * The workbench getters may return null, so blanking them guarantees every field default is a
   * string.
   */
  static
  {
    if (lastName == null) lastName = "";
    if (lastCompany == null) lastCompany = "";
    if (lastEmail == null) lastEmail = "";
  }

/**
 * Load the XLicense into the user interface fields
 */
  public void load(XLicense lic)
  {
    // Only fills the text fields; the shared last-used values change only in save.
    hostId.load(lic.hostId);
    name.load(lic.name);
    company.load(lic.company);
    email.load(lic.email);
    po.load(lic.po);
  }

/**
 * Save the user interface fields into a XLicense.
 * If there are missing fields, then post an error dialog
 * and return null.
 */
  public XLicense save()
  {
    try
    {
      XLicense x = new XLicense();
      // Each chained assignment updates the shared last-used value as soon as that entry passes.
      // If a later required entry fails, the earlier ones are already remembered.
      x.hostId  = lastHostId  = hostId.save();
      x.name    = lastName    = name.save();
      x.company = lastCompany = company.save();
      x.email   = lastEmail   = email.save();
      x.po      = lastPo      = po.save();
      // version is not user-entered; it is taken from the baja module's vendor version.
      x.version = Sys.getBajaModule().getVendorVersion()+"";
      return x;
    }
    catch (SaveException e)
    {
      return null;
    }
  }

  /**
   * Pairs a label, whose text is looked up in the lexicon by key, with a text field, and enforces
   * the required rule when saving.
   */
  class Entry
  {
    Entry(String key, String def, int cols, boolean required)
    {
      this.name = lex.getText(key);
      this.label = new BLabel(name);
      this.field = new BTextField(def, cols);
      this.required = required;
    }
    public void load(String val) { field.setText(val.trim()); }
    public String save()
    {
      String val = field.getText().trim();
      // Text is trimmed first, so whitespace alone counts as blank; an optional entry such as po
      // returns the empty string.
      if (val.length() <= 0 && required)
      {
        String msg = lex.getText("requiredField", new Object[] { name });
        BDialog.error(BLicensePad.this, msg);
        // Unwinds out of BLicensePad.save so the remaining entries are not read.
        throw new SaveException();
      }
      return val;
    }
    // fields
    String name;
    BLabel label;
    BTextField field;
    boolean required;
  }

  private final void initFields()
  {
    // po is the only optional entry; every field is 40 columns wide.
    hostId = new Entry("hostId", lastHostId, 40, true);
    name = new Entry("name", lastName, 40, true);
    company = new Entry("company", lastCompany, 40, true);
    email = new Entry("email", lastEmail, 40, true);
    po = new Entry("po", lastPo, 40, false);
  }
  Entry hostId;
  Entry name;
  Entry company;
  Entry email;
  Entry po;

  public BLicensePad()
  {
    initFields();
    BGridPane grid = new BGridPane();
    // Each entry is added as its label followed by its field, in the same order save reads them.
    grid.add(null, hostId.label); grid.add(null, hostId.field);
    grid.add(null, name.label);   grid.add(null, name.field);
    grid.add(null, company.label); grid.add(null, company.field);
    grid.add(null, email.label); grid.add(null, email.field);
    grid.add(null, po.label); grid.add(null, po.field);
    setCenter(grid);
  }

  /**
   * Unchecked, so Entry.save can throw it without a throws clause; save catches it, so it does not
   * reach save's callers.
   */
  static class SaveException extends RuntimeException {}


}
