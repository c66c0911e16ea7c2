/*
 * Holds the process-wide set of theme objects, one per widget kind, and replaces them all at once.
 * The static block installs a built-in theme before any accessor can run. installTheme builds
 * class names from a package root and loads them reflectively, while installCustomTheme loads
 * fonts and an NSS stylesheet from a module and then instantiates the Custom* classes. Accessors
 * return whatever instance the last install assigned, so widgets that ask later see the new theme.
 * A failed custom install falls back to the default theme, which reassigns every field.
 */
package com.tridium.ui.theme;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.ImageManager;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.custom.CustomWidgetTheme;
import com.tridium.ui.theme.custom.nss.NSS;
import com.tridium.ui.theme.custom.nss.NSSException;
import com.tridium.ui.theme.custom.nss.NSSReader;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;

public class Theme
{

  /**
   * This block runs before the field declarations further down in the class. The theme fields have
   * no initializers, so the values assigned here persist. The logger, however, is still null at
   * this point, so the path reached from here (installTheme, then install) must not use logger.
   */
  static
  {
    installDefaultTheme();
  }

  /**
   * Accessors return the current field without any check. After installTheme, a field is null if
   * its class failed to load, so callers may receive null.
   */
  public static BorderPaneTheme borderPane()
  {
    return borderPane;
  }

  public static ButtonTheme button()
  {
    return button;
  }

  public static CheckBoxTheme checkBox()
  {
    return checkBox;
  }

  public static DropDownTheme dropDown()
  {
    return dropDown;
  }

  public static ExpandablePaneTheme expandablePane()
  {
    return expandablePane;
  }

  public static GridPaneTheme gridPane()
  {
    return gridPane;
  }

  public static LabelTheme label()
  {
    return label;
  }

  public static MenuTheme menu()
  {
    return menu;
  }

  public static MenuBarTheme menuBar()
  {
    return menuBar;
  }

  public static MenuItemTheme menuItem()
  {
    return menuItem;
  }

  public static PaneTheme pane()
  {
    return pane;
  }

  public static PathBarTheme pathBar()
  {
    return pathBar;
  }

  public static ProgressBarTheme progressBar()
  {
    return progressBar;
  }

  public static RadioButtonTheme radioButton()
  {
    return radioButton;
  }

  public static ScrollBarTheme scrollBar()
  {
    return scrollBar;
  }

  public static ScrollPaneTheme scrollPane()
  {
    return scrollPane;
  }

  public static SeparatorTheme separator()
  {
    return separator;
  }

  public static SliderTheme slider()
  {
    return slider;
  }

  public static SpinnerButtonTheme spinner()
  {
    return spinner;
  }

  public static SplitPaneTheme splitPane()
  {
    return splitPane;
  }

  public static TabbedPaneTheme tabbedPane()
  {
    return tabbedPane;
  }

  public static TableTheme table()
  {
    return table;
  }

  public static TextEditorTheme textEditor()
  {
    return textEditor;
  }

  public static TextFieldTheme textField()
  {
    return textField;
  }

  public static TextEditorPaneTheme textEditorPane()
  {
    return textEditorPane;
  }

  public static TitlePaneTheme titlePane()
  {
    return titlePane;
  }

  public static ToggleButtonTheme toggleButton()
  {
    return toggleButton;
  }

  public static ToolBarTheme toolBar()
  {
    return toolBar;
  }

  public static ToolPaneTheme toolPane()
  {
    return toolPane;
  }

  public static TreeTheme tree()
  {
    return tree;
  }

  public static PropertySheetTreeTheme propertySheetTree()
  {
    return propSheetTree;
  }

  public static TreeTableTheme treeTable()
  {
    return treeTable;
  }

  /**
   * ThemeUtils takes its default shadow and highlight brushes from this base theme.
   */
  public static WidgetTheme widget()
  {
    return widget;
  }

  public static WiresheetTheme wiresheet()
  {
    return wiresheet;
  }

//////////////////////////////////////////////////////////////////
// Installation
//////////////////////////////////////////////////////////////////  

  public static void installTheme( BModule module, String themeRoot )
  {
    // A null module means the classes are loaded through the module that contains Theme itself.
    if (module == null)
      module = Sys.getModuleForClass( Theme.class );

    // The class prefix comes from the last package segment, capitalised. For example,
    // 'com.tridium.ui.theme.palladium' gives the name 'Palladium' and the root
    // 'com.tridium.ui.theme.palladium.Palladium', so the button class becomes
    // 'com.tridium.ui.theme.palladium.PalladiumButtonTheme'. If there is no dot, the whole string
    // is used as the segment. A root ending in '.' leaves an empty name, and charAt(0) throws.
    String name = themeRoot.substring( themeRoot.lastIndexOf( '.' ) + 1 );
    name = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
    String root = themeRoot + '.' + name;

    // A failed load yields null for that one field only, and the remaining fields still load, so
    // the result can hold null entries next to loaded ones.
    borderPane = (BorderPaneTheme)install( module, root, "BorderPaneTheme" );
    button = (ButtonTheme)install( module, root, "ButtonTheme" );
    checkBox = (CheckBoxTheme)install( module, root, "CheckBoxTheme" );
    dropDown = (DropDownTheme)install( module, root, "DropDownTheme" );
    expandablePane = (ExpandablePaneTheme)install( module, root, "ExpandablePaneTheme" );
    gridPane = (GridPaneTheme)install( module, root, "GridPaneTheme" );
    label = (LabelTheme)install( module, root, "LabelTheme" );
    menu = (MenuTheme)install( module, root, "MenuTheme" );
    menuBar = (MenuBarTheme)install( module, root, "MenuBarTheme" );
    menuItem = (MenuItemTheme)install( module, root, "MenuItemTheme" );
    pane = (PaneTheme)install( module, root, "PaneTheme" );
    pathBar = (PathBarTheme)install( module, root, "PathBarTheme" );
    progressBar = (ProgressBarTheme)install( module, root, "ProgressBarTheme" );
    radioButton = (RadioButtonTheme)install( module, root, "RadioButtonTheme" );
    scrollBar = (ScrollBarTheme)install( module, root, "ScrollBarTheme" );
    scrollPane = (ScrollPaneTheme)install( module, root, "ScrollPaneTheme" );
    separator = (SeparatorTheme)install( module, root, "SeparatorTheme" );
    slider = (SliderTheme)install( module, root, "SliderTheme" );
    spinner = (SpinnerButtonTheme)install( module, root, "SpinnerButtonTheme" );
    splitPane = (SplitPaneTheme)install( module, root, "SplitPaneTheme" );
    tabbedPane = (TabbedPaneTheme)install( module, root, "TabbedPaneTheme" );
    table = (TableTheme)install( module, root, "TableTheme" );
    textEditor = (TextEditorTheme)install( module, root, "TextEditorTheme" );
    textField = (TextFieldTheme)install( module, root, "TextFieldTheme" );
    textEditorPane = (TextEditorPaneTheme)install( module, root, "TextEditorPaneTheme" );
    titlePane = (TitlePaneTheme)install( module, root, "TitlePaneTheme" );
    toggleButton = (ToggleButtonTheme)install( module, root, "ToggleButtonTheme" );
    toolBar = (ToolBarTheme)install( module, root, "ToolBarTheme" );
    toolPane = (ToolPaneTheme)install( module, root, "ToolPaneTheme" );
    tree = (TreeTheme)install( module, root, "TreeTheme" );
    propSheetTree = (PropertySheetTreeTheme) install( module, root, "PropertySheetTreeTheme" );
    treeTable = (TreeTableTheme)install( module, root, "TreeTableTheme" );

    // No cast is needed here because install already returns WidgetTheme.
    widget = install( module, root, "WidgetTheme" );
    wiresheet = (WiresheetTheme)install( module, root, "WiresheetTheme" );

  }

  /**
   * Installs the custom theme with the specified path.  The theme
   * path has the following format:
   * 
   * 
   *  &lt;moduleName&gt;/&lt;themeName&gt;
   *  
   *  The module contains the fonts and NSS file for the theme.
   *  The theme name is the NSS file name without the .nss extension;
   *  if it is omitted, "theme" is used.
   *  
   *  If there any errors loading the theme, then the platform will revert back 
   *  to the default platform theme.
   * 
   */
  public static void installCustomTheme( BModule module, String themePath )
  {
    // Both null and the literal 'none' select the default theme, and the module argument is then
    // ignored.
    if( themePath == null || themePath.equals("none") )
    {
      //if no theme is provided.
      //revert to the default theme
      
      installDefaultTheme();
    }
    else 
    {
      // After unescaping, the path is split at the first '/'. For example, 'mod/dark' gives module
      // 'mod' and stylesheet 'dark', while a plain 'mod' uses stylesheet 'theme'. Everything after
      // the first slash, including any further slashes, stays in the stylesheet name.
      themePath = SlotPath.unescape( themePath );
      String moduleName = themePath;
      String nssFile = "theme";
      if( themePath.indexOf( '/' ) >= 0 )
      {
        moduleName = themePath.substring(0, themePath.indexOf( '/' ));
        nssFile = themePath.substring( themePath.indexOf('/') + 1 );
      }
  
      //we don't need to add the theme prefix if the module
      //exists.
      moduleName = resolveThemeName( moduleName );

      //attempt to load the fonts
      try
      {
        // Each file in the module's fonts directory whose extension is 'ttf' (in any case) is
        // registered with the AWT environment before the stylesheet is read. Any Throwable, such
        // as a missing directory or a failed cast, is swallowed so that a theme without fonts
        // still installs. Fonts registered before such a failure stay registered.
        BIDirectory fontDir = (BIDirectory)BOrd.make("module://" + moduleName + "/fonts").get();
        BIFile[] fontFiles = fontDir.listFiles();
        for(int i = 0; i < fontFiles.length; ++i)
        {
          BIFile font = fontFiles[i];
          String ext = font.getExtension();
          if( ext.equalsIgnoreCase("ttf") )
            ((AwtEnv)AwtEnv.get()).loadFont(font.getInputStream());
        }

      }
      catch(Throwable e) 
      {
        //not always present.
      }

      String nssOrd = "module://" + moduleName + "/nss/" + nssFile + ".nss";
      try
      {
        // The active image theme is switched only after every widget theme has been instantiated.
        // Any Throwable, including an NSS parse error, logs a warning and reinstalls the default,
        // which overwrites whatever fields were assigned before the failure.
        doInstallCustomTheme( module, nssOrd );
        ImageManager.setActiveTheme(moduleName);
      }
      catch( Throwable e )
      {
        logger.warning("Could not load custom theme module " + themePath + ". Reverting to default.", e);
        installDefaultTheme();
      }
    }
  }
  
  /**
   * If a theme does not have the module prefix and a module is not found,
   * then theme + themeName is returned.  
   * 
   */
  private static final String resolveThemeName( String themeName ) 
  {
    // getModule is called only for its exception. A registered module name is returned unchanged;
    // an unknown one gains the prefix, so 'dark' becomes 'themedark' when no module 'dark' exists.
    // Only ModuleNotFoundException is caught, and this call sits outside installCustomTheme's try
    // blocks, so any other exception reaches that method's caller without the default fallback.
    try
    {
      Sys.getRegistry().getModule(themeName);
      return themeName;
    }
    catch( ModuleNotFoundException e ) 
    {
      return "theme" + themeName;
    }
  }

  /**
   * A missing file, an ord that is not a file, or a parse error throws before any field changes.
   * Once the stylesheet is set, the fields are reassigned in order, and the first installCustom
   * failure stops the rest.
   */
  private static final void doInstallCustomTheme( BModule module, String nssOrd )
    throws Exception
  {
    NSS nss;
    BIFile file = (BIFile)BOrd.make(nssOrd).get();
    try
    {
      // Parse errors are logged here and rethrown, so installCustomTheme still falls back to the
      // default.
      nss = NSSReader.readFromFile(file);
    }
    catch (NSSException x)
    {
      logger.error("Exception parsing NSS file. " + x.getMessage());
      throw x;
    }

    if (module == null)
      module = Sys.getModuleForClass( Theme.class );

    // The parsed stylesheet is stored before any Custom* class is constructed, so it is already in
    // place when their constructors run.
    CustomWidgetTheme.setNSS(nss);

    borderPane = (BorderPaneTheme)installCustom( module, "BorderPaneTheme" );
    button = (ButtonTheme)installCustom( module, "ButtonTheme" );
    checkBox = (CheckBoxTheme)installCustom( module, "CheckBoxTheme" );
    dropDown = (DropDownTheme)installCustom( module, "DropDownTheme" );
    expandablePane = (ExpandablePaneTheme)installCustom( module, "ExpandablePaneTheme" );
    gridPane = (GridPaneTheme)installCustom( module, "GridPaneTheme" );
    label = (LabelTheme)installCustom( module, "LabelTheme" );
    menu = (MenuTheme)installCustom( module, "MenuTheme" );
    menuBar = (MenuBarTheme)installCustom( module, "MenuBarTheme" );
    menuItem = (MenuItemTheme)installCustom( module, "MenuItemTheme" );
    pane = (PaneTheme)installCustom( module, "PaneTheme" );
    pathBar = (PathBarTheme)installCustom( module, "PathBarTheme" );
    progressBar = (ProgressBarTheme)installCustom( module, "ProgressBarTheme" );
    radioButton = (RadioButtonTheme)installCustom( module, "RadioButtonTheme" );
    scrollBar = (ScrollBarTheme)installCustom( module, "ScrollBarTheme" );
    scrollPane = (ScrollPaneTheme)installCustom( module, "ScrollPaneTheme" );
    separator = (SeparatorTheme)installCustom( module, "SeparatorTheme" );
    slider = (SliderTheme)installCustom( module, "SliderTheme" );
    spinner = (SpinnerButtonTheme)installCustom( module, "SpinnerButtonTheme" );
    splitPane = (SplitPaneTheme)installCustom( module, "SplitPaneTheme" );
    tabbedPane = (TabbedPaneTheme)installCustom( module, "TabbedPaneTheme" );
    table = (TableTheme)installCustom( module, "TableTheme" );
    textEditor = (TextEditorTheme)installCustom( module, "TextEditorTheme" );
    textField = (TextFieldTheme)installCustom( module, "TextFieldTheme" );
    textEditorPane = (TextEditorPaneTheme)installCustom( module, "TextEditorPaneTheme" );
    titlePane = (TitlePaneTheme)installCustom( module, "TitlePaneTheme" );
    toggleButton = (ToggleButtonTheme)installCustom( module, "ToggleButtonTheme" );
    toolBar = (ToolBarTheme)installCustom( module, "ToolBarTheme" );
    toolPane = (ToolPaneTheme)installCustom( module, "ToolPaneTheme" );
    tree = (TreeTheme)installCustom( module, "TreeTheme" );
    propSheetTree = (PropertySheetTreeTheme) installCustom( module, "PropertySheetTreeTheme" );
    treeTable = (TreeTableTheme)installCustom( module, "TreeTableTheme" );
    widget = installCustom( module, "WidgetTheme" );
    wiresheet = (WiresheetTheme)installCustom( module, "WiresheetTheme" );
  }

  /**
   * Unlike install, this method logs and rethrows failures, so one bad class aborts the whole
   * custom install. For example, 'ButtonTheme' resolves to
   * com.tridium.ui.theme.custom.CustomButtonTheme, which is built through its public no-argument
   * constructor. Only Exception is caught here; Errors propagate without being logged.
   */
  private static final WidgetTheme installCustom( BModule module, String theme )
    throws Exception
  {
    String className = "com.tridium.ui.theme.custom.Custom" + theme;
    try
    {
      return (WidgetTheme)module.loadClass( className ).getConstructor().newInstance();
    }
    catch( Exception e )
    {
      logger.error( "Cannot install theme: " + className, e );
      throw e;
    }
  }

  /**
   * This catches every Throwable, including a ClassCastException when the loaded class is not a
   * WidgetTheme. It prints the name to standard output and the stack trace to standard error, then
   * returns null, so one bad class never stops the other fields from loading.
   */
  private static final WidgetTheme install( BModule module, String root, String theme ) 
  {
    String className = root + theme;
    try
    {
      return (WidgetTheme)module.loadClass( root + theme ).newInstance();
    }
    catch( Throwable e )
    {
      System.out.println( "Cannot install theme: " + className);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The curium theme is chosen when the UI environment reports a touchscreen, otherwise palladium.
   * Both load through Theme's own module.
   */
  public static void installDefaultTheme()
  {
    if (UiEnv.get().hasTouchscreen())
      installTheme(null, "com.tridium.ui.theme.curium");
    else
      installTheme(null, "com.tridium.ui.theme.palladium");
  }

  /**
   * This shared static state is replaced wholesale by each install. No field has an initializer,
   * which keeps the values set by the static block above.
   */
  private static BorderPaneTheme borderPane;
  private static ButtonTheme button;
  private static CheckBoxTheme checkBox;
  private static DropDownTheme dropDown;
  private static ExpandablePaneTheme expandablePane;
  private static GridPaneTheme gridPane;
  private static LabelTheme label;
  private static MenuTheme menu;
  private static MenuBarTheme menuBar;
  private static MenuItemTheme menuItem;
  private static PaneTheme pane;
  private static PathBarTheme pathBar;
  private static ProgressBarTheme progressBar;
  private static RadioButtonTheme radioButton;
  private static SeparatorTheme separator;
  private static ScrollBarTheme scrollBar;
  private static ScrollPaneTheme scrollPane;
  private static SliderTheme slider;
  private static SpinnerButtonTheme spinner;
  private static SplitPaneTheme splitPane;
  private static TabbedPaneTheme tabbedPane;
  private static TableTheme table;
  private static TextEditorTheme textEditor;
  private static TextFieldTheme textField;
  private static TextEditorPaneTheme textEditorPane;
  private static TitlePaneTheme titlePane;
  private static ToggleButtonTheme toggleButton;
  private static ToolBarTheme toolBar;
  private static ToolPaneTheme toolPane;
  private static TreeTheme tree;
  private static PropertySheetTreeTheme propSheetTree;
  private static TreeTableTheme treeTable;
  private static WidgetTheme widget;
  private static WiresheetTheme wiresheet;

  /**
   * This is assigned after the static block runs, so it is still null during the initial default
   * install.
   */
  private static Log logger = Log.getLog("com.tridium.ui.theme");

}
