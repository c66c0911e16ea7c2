package com.tridium.pdf;

/**
 * PdfCidFontInfo describes the CJK fonts that a PDF viewer brings itself
 * (the Adobe CJK font packs), so that no font needs to be embedded: for each
 * type, its CID font name, the CMap that maps the text bytes onto CIDs, the
 * character collection it uses and the Java encoding of the text bytes.
 * <p>
 * The type is chosen from a font description such as "12pt MS Mincho":
 * 0 means no CJK font, then JAPANESE, KOREAN, CHINESE_SIMPLIFIED and
 * CHINESE_TRADITIONAL.
 */
public class PdfCidFontInfo
{
  public static final int NONE                = 0;
  public static final int JAPANESE            = 1;
  public static final int KOREAN              = 2;
  public static final int CHINESE_SIMPLIFIED  = 3;
  public static final int CHINESE_TRADITIONAL = 4;

  /**
   * The CJK type for a font description, by the family names it contains
   * (case does not matter), or NONE.
   */
  public static int cjkFontType(String fontDescription)
  {
    if (fontDescription == null) return NONE;
    // The family names are all lower case, so the description is lowered before matching.
    String s = fontDescription.toLowerCase();
    // Types are tried in order and matched as substrings, so the first type with any matching
    // family wins.
    for (int type=1; type<families.length; ++type)
      for (int i=0; i<families[type].length; ++i)
        if (s.indexOf(families[type][i]) >= 0) return type;
    return NONE;
  }

  /**
   * The CID font name for a type, for example "HeiseiMin-W3".
   */
  public static String getFontNameForType(int type)
  {
    return info(type)[0];
  }

  /**
   * The Java encoding of the text bytes for a type: the horizontal UCS-2
   * CMaps take big-endian UTF-16.
   */
  public static String getFontEncodingForType(int type)
  {
    // The info call only rejects a type that is not CJK, with the same exception as the other
    // getters. The encoding is the same for all types.
    info(type);
    return "UTF-16BE";
  }

  /**
   * The CMap name for a type, for example "UniJIS-UCS2-H".
   */
  public static String getCMapForType(int type)
  {
    return info(type)[1];
  }

  /**
   * The Adobe character collection ("Japan1", "Korea1", "GB1", "CNS1").
   */
  public static String getOrderingForType(int type)
  {
    return info(type)[2];
  }

  /**
   * The supplement of the character collection.
   */
  public static int getSupplementForType(int type)
  {
    // The supplement is kept as a string in the same table and parsed on each call.
    return Integer.parseInt(info(type)[3]);
  }

  private static String[] info(int type)
  {
    // NONE and any number past the table throw. Callers must check cjkFontType first.
    if (type < 1 || type >= fonts.length)
      throw new IllegalArgumentException("Not a CJK font type: " + type);
    return fonts[type];
  }

  /**
   * The row index is the type constant, and row 0 stands for NONE. The columns are the CID font
   * name, the CMap, the ordering and the supplement.
   */
  private static final String[][] fonts =
  {
    null,
    { "HeiseiMin-W3",       "UniJIS-UCS2-H", "Japan1", "2" },
    { "HYSMyeongJo-Medium", "UniKS-UCS2-H",  "Korea1", "1" },
    { "STSong-Light",       "UniGB-UCS2-H",  "GB1",    "2" },
    { "MSung-Light",        "UniCNS-UCS2-H", "CNS1",   "0" },
  };

  /**
   * Indexed like fonts. Every entry must be lower case to match the lowered description.
   */
  private static final String[][] families =
  {
    null,
    { "mincho", "gothic", "meiryo", "heisei", "kozmin", "kozgo" },
    { "gulim", "batang", "dotum", "gungsuh", "malgun", "myeongjo", "hysm" },
    { "simsun", "simhei", "nsimsun", "stsong", "yahei", "kaiti" },
    { "mingliu", "pmingliu", "msung", "jhenghei" },
  };
}
