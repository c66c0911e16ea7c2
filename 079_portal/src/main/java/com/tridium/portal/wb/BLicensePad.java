/*
 * Builds a form of labeled text fields for license request details: five fixed fields (host id,
 * name, company, email, PO) plus any brand keys of the form "submit.N", which are added in numeric
 * order. Field values start from the static lastValues map, which every instance shares, so text
 * saved in one pad pre-fills the next pad opened in the same VM. load copies an XLicense into the
 * fields. save trims the fields into a new XLicense and writes them back to lastValues, or returns
 * null after an error dialog when a required field is blank.
 */
package com.tridium.portal.wb;

import com.tridium.portal.api.PortalApi;
import com.tridium.portal.api.XLicense;
import com.tridium.workbench.shell.WbMain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * Displays license information parameters.
 *
 */
public class BLicensePad extends BEdgePane {
////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(com.tridium.portal.wb.BLicensePad.class);
  

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////  

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static KeyComparator KEY_COMPARATOR = new KeyComparator();

  static final Lexicon lex = LicenseProcedure.lex;
  /**
   * The map is keyed by entry key. save() updates it, so later pads pre-fill with the last
   * submitted values.
   */
  public static HashMap lastValues = new HashMap();

  static
  {
    // The host id is stored without a null check, unlike the WbMain values below, which turn null
    // into "".
    lastValues.put("hostId", PortalApi.myHostId);
    lastValues.put("name", WbMain.getLicenseName() == null ? "" : WbMain.getLicenseName());
    lastValues.put("company", WbMain.getLicenseCompany() == null ? "" : WbMain.getLicenseCompany());
    lastValues.put("email", WbMain.getLicenseEmail() == null ? "" : WbMain.getLicenseEmail());
    lastValues.put("po", "");
  }

  BWidget owner;
  ArrayList entries;
  /**
   * These initializer entries are replaced in the constructor. Only the constructor's instances
   * reach the entries list and the grid.
   */
  Entry hostId  = new Entry("hostId",  lex.getText("hostId"),  (String)lastValues.get("hostId"),  40, true);
  Entry name    = new Entry("name",    lex.getText("name"),    (String)lastValues.get("name"),    40, true);
  Entry company = new Entry("company", lex.getText("company"), (String)lastValues.get("company"), 40, true);
  Entry email   = new Entry("email",   lex.getText("email"),   (String)lastValues.get("email"),   40, true);
  Entry po      = new Entry("po",      lex.getText("po"),      (String)lastValues.get("po"),      40, true);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BLicensePad()
  {
    this(null);
  }

  /**
   * Construct with owner.
   */
  public BLicensePad(BWidget owner)
  {
    // owner is the parent for the error dialog in Entry.save. It is null when the no-arg
    // constructor is used.
    this.owner = owner;
    entries = new ArrayList(10);

    hostId  = new Entry("hostId",  lex.getText("hostId"),  (String)lastValues.get("hostId"),  40, true);
    entries.add(hostId);
    name    = new Entry("name",    lex.getText("name"),    (String)lastValues.get("name"),    40, true);
    entries.add(name);
    company = new Entry("company", lex.getText("company"), (String)lastValues.get("company"), 40, true);
    entries.add(company);
    email   = new Entry("email",   lex.getText("email"),   (String)lastValues.get("email"),   40, true);
    entries.add(email);
    po      = new Entry("po",      lex.getText("po"),      (String)lastValues.get("po"),      40, true);
    entries.add(po);

    // brand submit.n keys
    String[] keys = PortalApi.getBrandKeys();
    // Only keys that start with "submit." and whose suffix parses as an int are kept. For example
    // "submit.3" is kept, while "submit.x" prints a stack trace and is skipped.
    ArrayList mine = new ArrayList(keys.length);
    for (int i = 0; i < keys.length; i++)
      if (keys[i].startsWith("submit."))
      {
        int dot = keys[i].indexOf('.');
        if (dot == -1) continue; // error
        try { Integer.parseInt(keys[i].substring(dot+1)); } catch (Exception e) { e.printStackTrace(); continue; } // error
        mine.add(keys[i]);
      }
    String[] skeys = (String[])mine.toArray(new String[mine.size()]);
    // Sorting by numeric suffix puts "submit.10" after "submit.2", where plain string order would
    // put it before.
    SortUtil.sort(skeys, skeys, KEY_COMPARATOR);
    for (int i = 0; i < skeys.length; i++)
    {
      String value = PortalApi.brandGet(skeys[i], null);
      if (value == null) continue; // error
      // The brand value needs at least three comma-separated tokens (key,required,label). For
      // example "site,true,Site Name" gives key "site", required true and label "Site Name". Fewer
      // tokens make nextToken throw NoSuchElementException.
      StringTokenizer t = new StringTokenizer(value, ",");
      String k = t.nextToken();
      boolean req = t.nextToken().equals("true");
      String l = t.nextToken();
      // A lexicon entry for the key takes precedence over the label written in the brand value.
      String ll = lex.get(k);
      if (ll == null) ll = l;
      String lv = (String)lastValues.get(k);
      if (lv == null) lv = "";
      // The dynamic flag makes load and save read and write this field through license.get and
      // license.add rather than a fixed XLicense field.
      entries.add(new Entry(k, ll, lv, 40, req, true));
    }

    // create entries here
    BGridPane p = new BGridPane();
    // Each entry adds its label and then its text field, in entries order: fixed fields first,
    // then brand fields.
    for (int i = 0; i < entries.size(); i++)
    {
      Entry e = (Entry)entries.get(i);
      p.add(null, e.label);
      p.add(null, e.field);
    }
    setCenter(p);

    // The asterisk footnote matches the '*' that Entry appends to required labels.
    BLabel l = new BLabel("* - "+lex.getText("indicateRequired"));
    l.setHalign(BHalign.left);
    setBottom(new BBorderPane(l, 8,4,4,0));
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Load the info object.
   */
  public void load(XLicense license)
  {
    // Entry.load trims its argument, so these XLicense fields must be non-null. Dynamic values get
    // a null-to-"" guard instead.
    hostId.load(license.hostId);
    name.load(license.name);
    company.load(license.company);
    email.load(license.email);
    po.load(license.po);
    for (int i = 0, sz = entries.size(); i < sz; i++)
    {
      Entry e = (Entry)entries.get(i);
      if (e.dynamic)
      {
        String v = license.get(e.key);
        if (v == null) v = "";
        e.load(v);
      }
    }
  }

  /**
   * Construct a new instance of a license containing the fields.
   *
   * @return null if current fields are invalid
   */
  public XLicense save()
  {
    try
    {
      XLicense license = new XLicense();
      // Fields are saved in order, and the first blank required field throws. Values saved before
      // it stay in lastValues. For example, a blank name leaves the new hostId recorded even
      // though save returns null.
      license.hostId  = hostId.save();  lastValues.put("hostId",  license.hostId);
      license.name    = name.save();    lastValues.put("name",    license.name);
      license.company = company.save(); lastValues.put("company", license.company);
      license.email   = email.save();   lastValues.put("email",   license.email);
      license.po      = po.save();      lastValues.put("po",      license.po);
      // Appending "" turns the vendor version into a String.
      license.version = Sys.getBajaModule().getVendorVersion()+"";
      for (int i = 0, sz = entries.size(); i < sz; i++)
      {
        Entry e = (Entry)entries.get(i);
        if (e.dynamic)
        {
          String v = e.save();
          license.add(e.key, v);
          lastValues.put(e.key, v);
        }
      }
      return license;
    }
    catch (SaveException e) { return null; }
  }

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  class Entry
  {
    Entry(String key, String labelText, String defaultValue, int col, boolean req)
    {
      // Entries built with this constructor are non-dynamic and map to the fixed XLicense fields.
      this(key, labelText, defaultValue, col, req, false);
    }

    Entry(String key, String labelText, String defaultValue, int col, boolean req, boolean dynamic)
    {
      this.key = key;
      this.labelText = labelText;
      // A required field's label gets a trailing asterisk, so "Name" becomes "Name*".
      this.label = new BLabel(req ? labelText+'*' : labelText);
      this.field = new BTextField(defaultValue, col);
      this.required = req;
      this.dynamic = dynamic;
    }

    public void load(String value)
    {
      field.setText(value.trim());
    }

    public String save()
    {
      // Trimming makes a whitespace-only field count as empty.
      String value = field.getText().trim();
      if (value.length() <= 0 && required)
      {
        String msg = lex.getText("requiredField", new Object[] { labelText });
        // The dialog is shown before throwing, so the caller of BLicensePad.save only sees a null
        // result.
        BDialog.error(owner, msg);
        throw new SaveException();
      }
      return value;
    }

    String key;
    String labelText;
    BLabel label;
    BTextField field;
    boolean required, dynamic;
  }

  /**
   * This unchecked exception carries the failure from Entry.save out to BLicensePad.save, which
   * turns it into a null return.
   */
  static class SaveException extends RuntimeException {}

////////////////////////////////////////////////////////////////
// KeyComparator
////////////////////////////////////////////////////////////////

  private static class KeyComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      String s1 = (String)o1;
      String s2 = (String)o2;
      // Comparing by subtracting the parsed suffixes orders "submit.N" keys numerically.
      return index(s1) - index(s2);
    }

    public int index(String key)
    {
      // The suffix is parsed from the text after the first dot. The constructor's filter
      // guarantees it is an int.
      return Integer.parseInt(key.substring(key.indexOf('.')+1));
    }
  }

}
