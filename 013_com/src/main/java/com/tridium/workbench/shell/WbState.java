/*
 * Keeps one cached layout record per profile type for the Workbench frame and persists it as a
 * small XML file in the user home. The record holds frame bounds, the maximized flag, the split
 * position, the sidebar pickle and the menu toggles. get builds or fetches the record: it reads
 * the file if present, otherwise it seeds the sidebar from the profile. load pushes the record
 * into a frame, and save pulls current values out of the frame and then writes the file. Each
 * setting is written as an element with a value attribute, and a missing element falls back to the
 * field's current value.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.awt.AwtUiEnv;

import java.awt.Rectangle;
import java.io.File;
import java.util.HashMap;

import javax.baja.gx.BRectGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.sys.BDouble;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbProfile;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * WbState manages the state of the shell frame.
 */
public class WbState
{

//////////////////////////////////////////////////////////////
// Creation
//////////////////////////////////////////////////////////////

  /**
   * Get the state for the specified profile.
   */
  public static WbState get(BWbProfile profile)
  {
    Type type = profile.getType();
    // The cache is keyed by the profile's Type, not the profile instance, so every profile object
    // of the same type shares one WbState.
    WbState state = (WbState)byProfile.get(type);
    if (state == null)
    {
      state = new WbState(type);
      // An existing file wins outright; loadFromProfile only runs the first time a profile type is
      // used, before any file has been written.
      if (state.file.exists())
        state.loadFromFile();
      else
        state.loadFromProfile(profile);
      byProfile.put(type, state);
    }
    return state;
  }

  /**
   * Load the state for the specified shell.
   */
  public static void load(BNiagaraWbFrame frame)
  {
    WbState state = WbState.get(frame.getProfile());
    state.loadToShell(frame);
  }

  /**
   * Save the state for the specified shell.
   */
  public static void save(BNiagaraWbFrame frame)
  {
    WbState state = WbState.get(frame.getProfile());
    state.saveFromShell(frame);
    // The file is rewritten on every save call, so the latest frame state is on disk even if the
    // cache is never saved again.
    state.saveToFile();
  }

  /**
   * Construct for the specified profile.
   */
  public WbState(Type profile)
  {
    this.profile = profile;
    // For a profile type named X this gives the file "wb-X.xml" directly in the user home
    // directory.
    this.file = new File(Sys.getUserHome(), "wb-" + profile.getTypeName() + ".xml");
  }

//////////////////////////////////////////////////////////////
// Load/save methods
//////////////////////////////////////////////////////////////

  /**
   * Load the default state from the specified profile
   */
  public void loadFromProfile(BWbProfile profile)
  {
    // Profiles without a sidebar leave sideBarPickle as the empty string.
    if (profile.hasSideBar())
    {
      BSideBarPane side = new BSideBarPane();
      side.initFromProfile(profile);
      this.sideBarPickle = side.pickle();
    }
  }

  /**
   * Load state information into the shell frame.
   */
  public void loadToShell(BNiagaraWbFrame frame)
  {
    BWbPane pane = frame.pane;
    WbCommands commands = frame.commands;

    // shell frame
    if (!maximized)
      frame.frame.setBounds((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
    else
    {
      // maximize, with the normal bounds in the middle of the screen
      ((AwtUiEnv)AwtUiEnv.get()).setMaximized(frame.frame, true);
      // When maximized, the saved bounds are ignored and the restore size becomes the centred 75%
      // of the screen, e.g. a 1920x1080 screen gives x 240, y 135, width 1440, height 810.
      IRectGeom bounds = ((AwtUiEnv)AwtUiEnv.get()).getDefaultScreenBounds();
      frame.frame.setBounds(
        (int)((double)bounds.width() *0.125),
        (int)((double)bounds.height()*0.125),
        (int)((double)bounds.width() *0.75),
        (int)((double)bounds.height()*0.75));
    }

    // splitter
    pane.setSplitPosition(hsplitPos);
    // The pickle is applied only when the pane actually has a sidebar.
    if (pane.sideBar != null)
      pane.sideBar.unpickle(sideBarPickle);

    // settings menu
    commands.showSideBar.setSelected(showSideBar);
    commands.console.setSelected(showConsole);

    // path bar settings
    commands.pathBarUsesNavFile.setSelected(pathBarUsesNavFile);
  }

  /**
   * Save state information from the shell frame.
   */
  public void saveFromShell(BNiagaraWbFrame frame)
  {
    Rectangle r = frame.getFrameBounds();
    BWbPane pane = frame.pane;
    WbCommands commands = frame.commands;

    // shell frame
    maximized = ((AwtUiEnv)AwtUiEnv.get()).isMaximized(frame.frame);
    // Bounds are captured even when maximized, but loadToShell ignores them in that case.
    bounds = BRectGeom.make(r.x, r.y, r.width, r.height);

    // splitter
    hsplitPos = pane.getSplitPosition();
    // The empty string is recorded when there is no sidebar, matching the default value.
    sideBarPickle = pane.sideBar == null ? "" : pane.sideBar.pickle();

    // settings menu
    showSideBar = commands.showSideBar.isSelected();
    showConsole = commands.console.isSelected();

    // path bar settings
    pathBarUsesNavFile = commands.pathBarUsesNavFile.isSelected();
  }

  /**
   * Load information from the settings file.
   */
  public void loadFromFile()
  {
    try
    {
      // A parse or decode failure is printed and stops the remaining reads, so fields assigned
      // before the failure keep their new values and the rest keep their old ones.
      XElem root = XParser.make(file).parse();

      bounds        = load(root, "bounds",        bounds);
      // Only the exact text "true" sets maximized; any other value or a missing element gives
      // false.
      maximized     = load(root, "maximized",     "false").equals("true");
      hsplitPos     = load(root, "hsplitPos",     hsplitPos);
      sideBarPickle = load(root, "sideBarPickle", sideBarPickle);

      showSideBar   = load(root, "showSideBar", showSideBar);
      showConsole   = load(root, "showConsole", showConsole);

      pathBarUsesNavFile = load(root, "pathBarUsesNavFile", pathBarUsesNavFile);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Save information to the settings file.
   */
  public void saveToFile()
  {
    try
    {
      XWriter w = new XWriter(file);

      // The version and timestamp attributes and the profile element are written, but loadFromFile
      // does not read them back.
      w.w("<WbState version='1.0' timestamp='").safe("" + Clock.time()).w("'>\n");
      save(w, "profile", profile);

      save(w, "bounds",        bounds.encodeToString());
      save(w, "maximized",     maximized ? "true" : "false");
      save(w, "hsplitPos",     BDouble.encode(hsplitPos));
      save(w, "sideBarPickle", sideBarPickle);

      save(w, "showSideBar",     "" + showSideBar);
      save(w, "showConsole",     "" + showConsole);

      save(w, "pathBarUsesNavFile", "" + pathBarUsesNavFile);

      w.w("</WbState>\n");
      w.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //////////////////////////////////////////////////////////////
// XML helpers
//////////////////////////////////////////////////////////////

  String load(XElem root, String name, String def)
  {
    // Both a missing element and a missing value attribute yield the default.
    XElem x = root.elem(name);
    if (x == null) return def;
    return x.get("value", def);
  }

  boolean load(XElem root, String name, boolean def)
  {
    // The boolean default travels as "true" or "false" text, so a missing element returns it
    // unchanged.
    return load(root, name, "" + def).equals("true");
  }

  double load(XElem root, String name, double def)
  {
    // The default is encoded and then decoded, so a missing element round-trips back to the same
    // double.
    return BDouble.decode(load(root, name, BDouble.encode(def)));
  }

  BRectGeom load(XElem root, String name, BRectGeom def)
    throws java.io.IOException
  {
    // Malformed bounds text throws here and is caught by loadFromFile.
    return BRectGeom.make(load(root, name, def.encodeToString()));
  }

  void save(XWriter w, String name, Object val)
  {
    // Only the value passes through safe(); the name is written raw, so names must already be
    // valid XML element names.
    w.w("  <")
     .w(name)
     .w(" value='")
     .safe(val.toString())
     .w("'/>\n");
  }

//////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////

  final Type profile;
  final File file;

  BRectGeom bounds = defBounds;            // frame bounds
  boolean   maximized = false;             // frame maximized
  double    hsplitPos = 25;                // horizontal split
  String    sideBarPickle = "";            // sidebar pane selections
  boolean   showSideBar = true;            // toggle state of side bar
  boolean   showConsole = false;           // toggle state of console
  boolean   pathBarUsesNavFile = true;     // path bar uses nav file

  /**
   * Static, process-wide cache filled lazily by get.
   */
  static HashMap byProfile = new HashMap();     // Type -> WbState
  static BRectGeom defBounds = BRectGeom.make(50, 50, 800, 600);  // default

}
