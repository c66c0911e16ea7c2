package com.tridium.workbench.shell;

import com.tridium.sys.Nre;
import com.tridium.sys.NreLib;
import com.tridium.ui.theme.custom.CustomThemeModuleManager;
import com.tridium.ui.theme.custom.nss.NSSUtils;
import com.tridium.util.TimeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;
import javax.baja.units.BUnitConversion;

/**
 *  General workbench user preferences.
 */
public class BGeneralOptions
  extends BUserOptions
{

////////////////////////////////////////////////////////////////
// Property "timeFormat"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code timeFormat} property.
   * @see #getTimeFormat
   * @see #setTimeFormat
   */
  public static final Property timeFormat = newProperty(0, "", BFacets.make("fieldEditor", "workbench:TimeFormatFE"));

  /**
   * Get the {@code timeFormat} property.
   * @see #timeFormat
   */
  public String getTimeFormat() { return getString(timeFormat); }

  /**
   * Set the {@code timeFormat} property.
   * @see #timeFormat
   */
  public void setTimeFormat(String v) { setString(timeFormat, v, null); }

////////////////////////////////////////////////////////////////
// Property "unitConversion"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code unitConversion} property.
   * @see #getUnitConversion
   * @see #setUnitConversion
   */
  public static final Property unitConversion = newProperty(0, BUnitConversion.none, null);

  /**
   * Get the {@code unitConversion} property.
   * @see #unitConversion
   */
  public BUnitConversion getUnitConversion() { return (BUnitConversion)get(unitConversion); }

  /**
   * Set the {@code unitConversion} property.
   * @see #unitConversion
   */
  public void setUnitConversion(BUnitConversion v) { set(unitConversion, v, null); }

////////////////////////////////////////////////////////////////
// Property "autoLogoffEnabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code autoLogoffEnabled} property.
   * @see #getAutoLogoffEnabled
   * @see #setAutoLogoffEnabled
   */
  public static final Property autoLogoffEnabled = newProperty(0, false, null);

  /**
   * Get the {@code autoLogoffEnabled} property.
   * @see #autoLogoffEnabled
   */
  public boolean getAutoLogoffEnabled() { return getBoolean(autoLogoffEnabled); }

  /**
   * Set the {@code autoLogoffEnabled} property.
   * @see #autoLogoffEnabled
   */
  public void setAutoLogoffEnabled(boolean v) { setBoolean(autoLogoffEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "autoLogoffPeriod"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code autoLogoffPeriod} property.
   * @see #getAutoLogoffPeriod
   * @see #setAutoLogoffPeriod
   */
  public static final Property autoLogoffPeriod = newProperty(0, BRelTime.make(15*60*1000L), null);

  /**
   * Get the {@code autoLogoffPeriod} property.
   * @see #autoLogoffPeriod
   */
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get(autoLogoffPeriod); }

  /**
   * Set the {@code autoLogoffPeriod} property.
   * @see #autoLogoffPeriod
   */
  public void setAutoLogoffPeriod(BRelTime v) { set(autoLogoffPeriod, v, null); }

////////////////////////////////////////////////////////////////
// Property "promptForNameOnInsert"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code promptForNameOnInsert} property.
   * @see #getPromptForNameOnInsert
   * @see #setPromptForNameOnInsert
   */
  public static final Property promptForNameOnInsert = newProperty(0, true, null);

  /**
   * Get the {@code promptForNameOnInsert} property.
   * @see #promptForNameOnInsert
   */
  public boolean getPromptForNameOnInsert() { return getBoolean(promptForNameOnInsert); }

  /**
   * Set the {@code promptForNameOnInsert} property.
   * @see #promptForNameOnInsert
   */
  public void setPromptForNameOnInsert(boolean v) { setBoolean(promptForNameOnInsert, v, null); }

////////////////////////////////////////////////////////////////
// Property "useAntiAlias"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code useAntiAlias} property.
   * @see #getUseAntiAlias
   * @see #setUseAntiAlias
   */
  public static final Property useAntiAlias = newProperty(4, true, null);

  /**
   * Get the {@code useAntiAlias} property.
   * @see #useAntiAlias
   */
  public boolean getUseAntiAlias() { return getBoolean(useAntiAlias); }

  /**
   * Set the {@code useAntiAlias} property.
   * @see #useAntiAlias
   */
  public void setUseAntiAlias(boolean v) { setBoolean(useAntiAlias, v, null); }

////////////////////////////////////////////////////////////////
// Property "fontSize"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code fontSize} property.
   * @see #getFontSize
   * @see #setFontSize
   */
  public static final Property fontSize = newProperty(0, BFontSize.normal, null);

  /**
   * Get the {@code fontSize} property.
   * @see #fontSize
   */
  public BFontSize getFontSize() { return (BFontSize)get(fontSize); }

  /**
   * Set the {@code fontSize} property.
   * @see #fontSize
   */
  public void setFontSize(BFontSize v) { set(fontSize, v, null); }

////////////////////////////////////////////////////////////////
// Property "activeTheme"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code activeTheme} property.
   * @see #getActiveTheme
   * @see #setActiveTheme
   */
  public static final Property activeTheme = newProperty(0, BDynamicEnum.DEFAULT, null);

  /**
   * Get the {@code activeTheme} property.
   * @see #activeTheme
   */
  public BDynamicEnum getActiveTheme() { return (BDynamicEnum)get(activeTheme); }

  /**
   * Set the {@code activeTheme} property.
   * @see #activeTheme
   */
  public void setActiveTheme(BDynamicEnum v) { set(activeTheme, v, null); }

////////////////////////////////////////////////////////////////
// Property "allowUserCredentialCaching"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code allowUserCredentialCaching} property.
   * @see #getAllowUserCredentialCaching
   * @see #setAllowUserCredentialCaching
   */
  public static final Property allowUserCredentialCaching = newProperty(0, true, null);

  /**
   * Get the {@code allowUserCredentialCaching} property.
   * @see #allowUserCredentialCaching
   */
  public boolean getAllowUserCredentialCaching() { return getBoolean(allowUserCredentialCaching); }

  /**
   * Set the {@code allowUserCredentialCaching} property.
   * @see #allowUserCredentialCaching
   */
  public void setAllowUserCredentialCaching(boolean v) { setBoolean(allowUserCredentialCaching, v, null); }

////////////////////////////////////////////////////////////////
// Property "locale"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code locale} property.
   * @see #getLocale
   * @see #setLocale
   */
  public static final Property locale = newProperty(2, Locale.getDefault().toString(), BFacets.make(new String[] { "min", "fieldWidth" }, new BInteger[] { BInteger.make(2), BInteger.make(8) }));

  /**
   * Get the {@code locale} property.
   * @see #locale
   */
  public String getLocale() { return getString(locale); }

  /**
   * Set the {@code locale} property.
   * @see #locale
   */
  public void setLocale(String v) { setString(locale, v, null); }

////////////////////////////////////////////////////////////////
// Property "isDefaultConnectionTypeSsl"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code isDefaultConnectionTypeSsl} property.
   * @see #getIsDefaultConnectionTypeSsl
   * @see #setIsDefaultConnectionTypeSsl
   */
  public static final Property isDefaultConnectionTypeSsl = newProperty(4, true, null);

  /**
   * Get the {@code isDefaultConnectionTypeSsl} property.
   * @see #isDefaultConnectionTypeSsl
   */
  public boolean getIsDefaultConnectionTypeSsl() { return getBoolean(isDefaultConnectionTypeSsl); }

  /**
   * Set the {@code isDefaultConnectionTypeSsl} property.
   * @see #isDefaultConnectionTypeSsl
   */
  public void setIsDefaultConnectionTypeSsl(boolean v) { setBoolean(isDefaultConnectionTypeSsl, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGeneralOptions.class);

////////////////////////////////////////////////////////////////
// static construct
////////////////////////////////////////////////////////////////

  public static BGeneralOptions make()
  {

    // Lazily built once and then cached in a static field; the check is not synchronized.
    if (options == null)
    {
      // The brand must be read first, because the theme choice below depends on brandThemeDefault
      // and brandThemeLocked.
      loadBrand();
      options = (BGeneralOptions)load(TYPE);

      // load nss settings
      NSSUtils.setIncreaseFontSize(options.getFontSize() == BFontSize.large);

      // Works out the theme to apply; a locked brand always wins, and an unlocked brand only fills
      // in a theme that was never set.
      BDynamicEnum activeTheme = options.getActiveTheme();
      String activeThemeTag = activeTheme.getTag();
      Slot activeThemeSlot = options.getSlot("activeTheme");
      // Flag 4 on the activeTheme slot is set when the brand locks the theme and cleared
      // otherwise, so an old lock does not survive in saved options.
      int slotFlags = options.getFlags(activeThemeSlot);
      if(brandThemeLocked)
      {
        // Brands can lock us to a particular theme
        options.setFlags(activeThemeSlot, slotFlags | 4);
        if(brandThemeDefault != null)
          activeThemeTag = brandThemeDefault;
      }
      else
      {
        options.setFlags(activeThemeSlot, slotFlags & (~4));

        // If the theme hasn't been set or it's set to the default range value, then
        // use the brand theme (if one exists)
        boolean useBrandTheme = (activeThemeTag == null || (activeThemeTag.equals("0") && activeTheme.getRange().isNull()));
        if( brandThemeDefault != null && useBrandTheme)
          activeThemeTag = brandThemeDefault;
      }
      // The chosen tag is always mapped back to a theme enum and stored, even when it did not
      // change.
      options.setActiveTheme(CustomThemeModuleManager.getModuleEnumForTag(activeThemeTag));
    }

    return options;
  }

  /**
   * Load up (if available) the theme default and lock values supplied in the brand
   */
  private static void loadBrand()
  {
    // Read from lib/brand.properties under the baja home.
    File props = new File(Sys.getBajaHome(), "lib" + File.separator + "brand.properties");

    try
    {
      Properties brand = new Properties();
      // The stream is not closed if load throws; every error here falls into the catch below.
      FileInputStream fis = new FileInputStream(props);
      brand.load(fis);
      fis.close();

      // When the file exists but names no theme, "Lucid" is the default; when the file is missing,
      // brandThemeDefault stays null and the stored theme is kept.
      brandThemeDefault = brand.getProperty("workbench.theme.default", "Lucid");
      // Only the exact string "true" locks the theme.
      brandThemeLocked = "true".equals(brand.getProperty("workbench.theme.locked"));
    }
    catch (Exception e)
    {
      // Ignored...
    }
  }
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private static BGeneralOptions options;
  private static String brandThemeDefault;
  private static boolean brandThemeLocked = false;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Callback when property changes.
   */
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Any property change at once applies all settings to the running workbench, not only the one
    // that changed.
    apply();
  }

////////////////////////////////////////////////////////////////
// Facets
////////////////////////////////////////////////////////////////

  /**
   * Initialize properties from user facets:
   *   "timeFormat" = String
   *   "unitConversion" = int
   */
  @Override
  public void initFromUserFacets(BFacets f)
  {
    // Facets override only what they carry; a missing key leaves the current value alone, and -1
    // is the marker for a missing unitConversion.
    String tf = f.gets("timeFormat", null);
    if (tf != null) setTimeFormat(tf);

    int uc = f.geti("unitConversion", -1);
    if (uc != -1) setUnitConversion(BUnitConversion.make(uc));

  }

////////////////////////////////////////////////////////////////
// Apply
////////////////////////////////////////////////////////////////

  /**
   * Apply to current workbench.
   */
  @Override
  public void apply()
  {
    TimeFormat.setDefaultPattern(getTimeFormat());
    // The ordinal is published globally, so every later unit display follows this choice.
    Nre.unitConversion = getUnitConversion().getOrdinal();

    // niagara.lang is only written when the chosen locale differs from the JVM default, compared
    // without regard to case.
    if (!getLocale().equalsIgnoreCase(Locale.getDefault().toString()))
    {
      // store the chosen locale in the niagara.lang system property
      NreLib.setSystemProperty("niagara.lang", getLocale());
    }
  }
}
