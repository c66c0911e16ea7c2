package com.tridium.ui.theme.custom.nss;

/**
 * The values a custom theme falls back to where its NSS file names none: the plain look of the
 * default (palladium) theme, written as NSS selectors and values.
 */
public class NSSDefaults
{
  /**
   * Put each default into nss where nss has no value for it yet.
   */
  public static void setPalladiumDefaults(NSS nss)
  {
    // DEFAULTS holds a selector and its value in turn, so its length must stay even; an odd length
    // throws ArrayIndexOutOfBoundsException here.
    for (int i = 0; i < DEFAULTS.length; i += 2)
      nss.ensure(DEFAULTS[i], DEFAULTS[i + 1]);
  }

  /**
   * Selector and value pairs. Colors are written #rrggbb; fonts as an optional bold, a point size
   * and a family.
   */
  private static final String[] DEFAULTS =
  {
    "color",                        "#000000",
    "background-color",             "#d4d0c8",
    "window-color",                 "#000000",
    "window-background-color",      "#ffffff",
    "outline",                      "#000000",
    "highlight",                    "#ffffff",
    "shadow",                       "#808080",
    "auxiliary-color",              "#404040",
    "selection-color",              "#ffffff",
    "selection-background-color",   "#0a246a",
    "drop-ok-color",                "#000000",
    "drop-ok-background-color",     "#c0ffc0",
    "focus-color",                  "#000000",
    "font",                         "12pt Tahoma",
    "bold-font",                    "bold 12pt Tahoma",
    "large-font",                   "16pt Tahoma",
    "large-bold-font",              "bold 16pt Tahoma",
    "fixed-font",                   "12pt monospaced",
    "fixed-bold-font",              "bold 12pt monospaced",
    "title font",                   "bold 12pt Tahoma",
    "subtitle font",                "10pt Tahoma",
    "grid-color",                   "#c0c0c0",
    "band-color",                   "#f0f0f0",
    "header color",                 "#000000",
    "header background-color",      "#d4d0c8",
    "button color",                 "#000000",
    "button background-color",     "#d4d0c8",
    "button outline",               "#000000",
    "button highlight",             "#ffffff",
    "button shadow",                "#808080",
    "thumb background-color",       "#d4d0c8",
    "thumb outline",                "#000000",
    "thumb highlight",              "#ffffff",
    "thumb shadow",                 "#808080",
    "track background-color",       "#e0e0e0",
    "track outline",                "#808080",
    "track highlight",              "#ffffff",
    "track shadow",                 "#808080",
    "divider highlight",            "#ffffff",
    "divider shadow",               "#808080",
    ".disabled color",              "#808080",
  };
}
