package com.tridium.workbench;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.baja.file.BIFile;
import javax.baja.io.BogEncoder;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.table.BTable;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.BFolder;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The screens and commands of the shell, each opened once in the shell's main window on components
 * the test makes (behind the licence check, as WbFrameTest does). Dialogs are driven as a user
 * would: the command runs, the test finds the dialog, sets it up and presses OK. With
 * -Dwb.screens=<dir> a screenshot of each is saved there.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ScreensTest
{
  public static class Checks
  {
    static BNiagaraWbFrame frame;
    static BFolder root;

    @BeforeClass public static void open() throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      root = new BFolder();
      space = new BComponentSpace("station", null, BOrd.make("station:"));
      space.setRootComponent(root);
      BLocalHost.INSTANCE.addNavChild(space);
      WbMain.boot();
      frame = WbMain.openFrame(null, BOrd.make("local:|station:|slot:/"), WbMain.defaultProfileType);
    }

    /** The other tests of this runtime mount a station of their own. */
    @AfterClass public static void unmount()
    {
      if (frame != null) frame.close();
      if (space != null) BLocalHost.INSTANCE.removeNavChild(space);
    }

    static BComponentSpace space;

    /** A folder with a double property "value" under root. */
    static BFolder point(String name, double v)
    {
      BFolder f = new BFolder();
      f.add("value", BDouble.make(v));
      root.add(name, f);
      return f;
    }

    /** The command of the item of a component's right-click menu. */
    static Command item(BMenu menu, String name) { return ((BMenuItem)menu.get(name)).getCommand(); }

    @Test public void rightClickMenuLinksTwoSlotsThroughTheLinkPad() throws Exception
    {
      BFolder a = point("a", 1), b = point("b", 2);
      BWidget tree = find(frame, javax.baja.workbench.nav.tree.BNavTree.class);
      BMenu menu = BNavMenuAgent.makeFor(a).makeMenu(tree, a);
      assertEquals("workbench:ComponentMenuAgent", BNavMenuAgent.makeFor(a).getType().toString());
      assertNotNull(menu.get("composite"));
      assertNotNull(menu.get("copy"));
      menu.open(tree, 60, 60);
      shot("component-menu");
      menu.close();

      item(menu, "linkMark").invoke();                              // a is the mark
      Command from = item(BNavMenuAgent.makeFor(b).makeMenu(frame, b), "linkFrom");
      Thread t = runLater(from);
      BWidget pad = await("com.tridium.workbench.util.BLinkPad");
      select(pad, "sourceTable", "value");
      select(pad, "targetTable", "value");
      shot("link-pad");
      close(pad, BDialog.OK);
      t.join(10000);
      BLink[] links = b.getLinks();
      assertEquals(1, links.length);
      assertEquals("value", links[0].getSourceSlotName());
      assertEquals("value", links[0].getTargetSlotName());
      assertSame(a, links[0].getSourceComponent());
    }

    @Test public void compositeEditorExposesAChildSlotOnItsParent() throws Exception
    {
      BFolder box = new BFolder();
      root.add("box", box);
      BFolder inner = new BFolder();
      inner.add("value", BDouble.make(3));
      box.add("inner", inner);
      Thread t = runLater(item(BNavMenuAgent.makeFor(box).makeMenu(frame, box), "composite"));
      BWidget editor = await("com.tridium.workbench.util.BCompositeEditor");
      BTree tree = (BTree)field(editor, "tree");
      TreeNode node = child(child(tree.getModel().getRoot(0), "inner"), "value");
      tree.getSelection().select(node);
      Class<?> add = Class.forName("com.tridium.workbench.util.BCompositeEditor$Add", true, editor.getClass().getClassLoader());
      ((Command)add.getConstructor(editor.getClass(), BWidget.class).newInstance(editor, editor)).invoke();
      assertEquals(1, ((BTable)field(editor, "table")).getModel().getRowCount());
      shot("composite-editor");
      close(editor, BDialog.OK);
      t.join(10000);
      assertTrue(box.get("value") instanceof BDouble);
      BLink[] links = inner.getLinks();
      assertEquals(1, links.length);
      assertSame(box, links[0].getSourceComponent());
    }

    @Test public void bogFileOpensSavesAndCloses() throws Exception
    {
      BFolder tree = new BFolder();
      BFolder pump = new BFolder();
      pump.add("value", BDouble.make(1));
      tree.add("pump", pump);
      File f = new File(Sys.getBajaHome(), "plant.bog");
      try (FileOutputStream out = new FileOutputStream(f))
      {
        BogEncoder e = new BogEncoder(out);
        e.encodeDocument(tree);
        e.close();
      }
      javax.baja.sys.BObject bog = BOrd.make("local:|file:!plant.bog").get();
      BMenu menu = BNavMenuAgent.makeFor(bog).makeMenu(frame, bog);
      assertFalse(item(menu, "save").isEnabled());
      assertFalse(item(menu, "close").isEnabled());               // not open yet

      assertEquals("pump", ((BIFile)bog).getNavChildren()[0].getNavName());  // opens it
      onUi(() -> frame.hyperlink(BOrd.make("local:|file:!plant.bog|bog:|slot:/pump")));
      BComponent open = (BComponent)frame.getActiveView().getCurrentValue();
      open.set("value", BDouble.make(7));
      menu = BNavMenuAgent.makeFor(bog).makeMenu(frame, bog);
      assertTrue(item(menu, "save").isEnabled());
      menu.open(frame, 300, 200);
      shot("bog-file-menu");
      menu.close();
      item(menu, "save").invoke();
      assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("v=\"7.0\""));
      open.set("value", BDouble.make(8));                         // the shell's File > Save Bog
      frame.commands.update();
      frame.commands.saveBog.invoke();
      assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("v=\"8.0\""));
      item(menu, "close").invoke();
      assertFalse(item(BNavMenuAgent.makeFor(bog).makeMenu(frame, bog), "close").isEnabled());
    }

    @Test public void pointSheetEditsItsStatusAndThePathBarShowsTheStation() throws Exception
    {
      BFolder valve = point("valve", 3);
      valve.add("status", javax.baja.status.BStatus.make(javax.baja.status.BStatus.FAULT));
      onUi(() -> frame.hyperlink(BOrd.make("local:|station:|slot:/valve")));
      BWidget sheet = active();
      assertEquals("workbench:PropertySheet", sheet.getType().toString());

      // the sheet's field editor of the status is the one registered on baja:Status
      javax.baja.workbench.BWbEditor fe = (javax.baja.workbench.BWbEditor)ofType(sheet, "workbench:StatusFE");
      assertNotNull("no status field editor", fe);
      BCheckBox down = null;
      for (BWidget c : fe.getContent().getChildWidgets())
        if (((BCheckBox)c).getText().equals(javax.baja.status.BStatus.ok.getDisplayTag(javax.baja.status.BStatus.DOWN, null))) down = (BCheckBox)c;
      down.invokeAction();                                               // a click, then save
      assertTrue(frame.getActiveView().isModified());
      frame.commands.save.invoke();
      assertEquals(javax.baja.status.BStatus.make(javax.baja.status.BStatus.FAULT | javax.baja.status.BStatus.DOWN), valve.get("status"));

      // the path bar: the local host, the station agent's segment, the slot
      javax.baja.ui.BWidget bar = ((com.tridium.workbench.shell.BNiagaraWbLocatorBar)frame.pane.getLocatorBar()).getPathBar();
      com.tridium.workbench.pathbar.BPathBarAgent[] agents = ((com.tridium.workbench.shell.BViewTab)field(bar, "tab")).getPathBarAgents();
      assertEquals(3, agents.length);
      assertEquals("workbench:StationPA", agents[1].getType().toString());
      assertEquals("workbench:SlotPA", agents[2].getType().toString());
      Object[] buttons = (Object[])field(bar, "buttons");
      assertEquals(agents[1].getAgentText(), field(buttons[1], "text"));
      assertEquals("Find", agents[1].getCommands(frame)[0].getLabel());
      shot("path-bar");
    }

    /** The widget of the type under w, or null. */
    static BWidget ofType(BWidget w, String type)
    {
      if (w.getType().toString().equals(type)) return w;
      for (BWidget k : w.getChildWidgets()) { BWidget x = ofType(k, type); if (x != null) return x; }
      return null;
    }

    @Test public void optionsEditorKeepsAChange() throws Exception
    {
      String key = "workbench:GeneralOptions";
      Thread t = runLater(frame.commands.options);
      BWidget editor = await("com.tridium.workbench.shell.BOptionsEditor");
      BCheckBox check = entry(editor, "autoLogoffEnabled");
      boolean was = check.getSelected();
      check.invokeAction();                                            // a click
      shot("options-editor");
      close(editor, BDialog.OK);
      t.join(10000);

      t = runLater(frame.commands.options);                            // reopened: kept
      editor = await("com.tridium.workbench.shell.BOptionsEditor");
      assertEquals(!was, entry(editor, "autoLogoffEnabled").getSelected());
      close(editor, BDialog.CANCEL);
      t.join(10000);

      WbMain.saveOptions();                                            // a new session reads it back
      Object fresh = newOptionsManager();
      Object opts = fresh.getClass().getMethod("load", String.class, javax.baja.sys.Type.class)
        .invoke(fresh, key, Sys.getType(key));
      assertEquals(!was, ((BComponent)opts).get("autoLogoffEnabled").equals(javax.baja.sys.BBoolean.TRUE));

      // a file that cannot be read gives the defaults
      java.io.File file = (java.io.File)fresh.getClass().getMethod("keyToFile", String.class).invoke(null, key);
      Files.write(file.toPath(), "not options".getBytes("UTF-8"));
      fresh = newOptionsManager();
      opts = fresh.getClass().getMethod("load", String.class, javax.baja.sys.Type.class).invoke(fresh, key, Sys.getType(key));
      assertEquals(Sys.getType(key).getInstance().asComponent().get("autoLogoffEnabled"), ((BComponent)opts).get("autoLogoffEnabled"));
    }

    @Test public void cellTableSelectsTheRowOfAPressedCellAndItsButtonEditsTheValue() throws Exception
    {
      BWidget table = (BWidget)Class.forName("com.tridium.workbench.celltable.BLabeledCellTable", true, WbMain.class.getClassLoader())
        .getConstructor(String[].class).newInstance((Object)new String[] { "Running" });
      auto.ToggleCE[] ces = { new auto.ToggleCE(), new auto.ToggleCE() };
      for (int i = 0; i < 2; ++i)
      {
        ces[i].loadValue(javax.baja.sys.BBoolean.make(i == 0));
        table.getClass().getMethod("addRow", String.class, javax.baja.workbench.celleditor.BWbCellEditor[].class)
          .invoke(table, i == 0 ? "pump" : "fan", new javax.baja.workbench.celleditor.BWbCellEditor[] { ces[i] });
      }
      javax.baja.ui.BFrame f = new javax.baja.ui.BFrame("Cell table", table);
      f.setScreenBounds(100, 100, 300, 160);
      f.open();
      try
      {
        ces[1].mousePressed(new javax.baja.ui.event.BMouseEvent(javax.baja.ui.event.BMouseEvent.MOUSE_PRESSED, ces[1], 0, 5, 5, 1, false));
        assertEquals(1, ((BTable)table).getSelection().getRow());
        find(ces[1], javax.baja.ui.BButton.class).invokeAction();    // its dialog answers true
        assertTrue(ces[1].isModified());
        assertEquals(javax.baja.sys.BBoolean.TRUE, ces[1].saveValue());
        shot("cell-table");
      }
      finally { f.close(); }
    }

    @Test public void syntheticModuleViewOpensASyntheticModuleJar() throws Exception
    {
      File jar = new File(Sys.getBajaHome(), "demo.sjar");
      try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(jar)))
      {
        z.putNextEntry(new java.util.zip.ZipEntry("META-INF/module.xml"));
        z.write(("<module name='demo' bajaVersion='3.8' vendor='acme' vendorVersion='1.0' description='Pumps'>"
          + "<dependencies><dependency name='baja' vendor='bas.runtime' vendorVersion='3.8.0'/></dependencies>"
          + "<types><type name='Pump' class='synth.demo.BPump' extends='javax.baja.util.BFolder'><slots/></type>"
          + "<type name='Fan' class='synth.demo.BFan' extends='synth.demo.BPump'><slots/></type></types></module>").getBytes("UTF-8"));
        z.putNextEntry(new java.util.zip.ZipEntry("doc/readme.txt"));
        z.write("pumps".getBytes("UTF-8"));
      }
      onUi(() -> frame.hyperlink(BOrd.make("local:|file:!demo.sjar")));
      BWidget view = active();
      assertEquals("workbench:SyntheticModuleFileView", view.getType().toString());
      BTable types = (BTable)field(field(view, "typesFE"), "table");
      assertEquals(2, types.getModel().getRowCount());
      javax.baja.ui.treetable.BTreeTable files = (javax.baja.ui.treetable.BTreeTable)field(field(view, "filesFE"), "table");
      assertEquals("doc", files.getModel().getValueAt(0, 0).toString());
      shot("synthetic-module");
    }

    @Test public void syntheticModuleViewOpensAModuleWithNoTypesYet() throws Exception
    {
      File jar = new File(Sys.getBajaHome(), "bare.sjar");
      try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(jar)))
      {
        z.putNextEntry(new java.util.zip.ZipEntry("META-INF/module.xml"));
        z.write("<module name='bare' bajaVersion='3.8' vendor='acme' vendorVersion='1.0'><dependencies/></module>".getBytes("UTF-8"));
      }
      onUi(() -> frame.hyperlink(BOrd.make("local:|file:!bare.sjar")));
      BWidget view = active();
      assertEquals("workbench:SyntheticModuleFileView", view.getType().toString());
      assertEquals(0, ((BTable)field(field(view, "typesFE"), "table")).getModel().getRowCount());
    }

    @Test public void typeSlotSheetListsTheSlotsOfAType() throws Exception
    {
      onUi(() -> frame.hyperlink(BOrd.make("local:|module://baja/types/User")));
      BWidget view = active();
      assertEquals("workbench:TypeSlotSheet", view.getType().toString());
      BTable slots = (BTable)field(view, "table");
      assertTrue(slots.getModel().getRowCount() > 0);
      shot("type-slot-sheet");
    }

    @Test public void collectionTableExportsItsRowsToPdf() throws Exception
    {
      point("boiler", 4);
      BWidget view = (BWidget)Class.forName("com.tridium.workbench.util.BCollectionTable", true, WbMain.class.getClassLoader()).newInstance();
      ((javax.baja.workbench.BWbEditor)view).loadValue(BOrd.make("station:|slot:/|bql:select name from baja:Folder").get(root));
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      javax.baja.pdf.PdfOp op = new javax.baja.pdf.PdfOp(javax.baja.naming.OrdTarget.makeRoot(view), out, 612, 792);
      BTable pdfTable = (BTable)com.tridium.pdf.PdfUtil.getWidget(view, op);   // its PDF form
      assertEquals("workbench:PdfCollectionTable", pdfTable.getType().toString());
      javax.baja.ui.table.TableModel rows = pdfTable.getModel();
      boolean boiler = false;
      for (int r = 0; r < rows.getRowCount(); ++r) boiler |= "boiler".equals(String.valueOf(rows.getValueAt(r, 0)));
      assertTrue(boiler);
      new com.tridium.pdf.BWidgetToPdf().export(op);
      assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("/Type/Page"));
    }

    @Test public void wizardStepShowsTheViewOfAComponent() throws Exception
    {
      BFolder pump = point("pump", 5);
      ClassLoader wb = WbMain.class.getClassLoader();
      Object handler = Class.forName("com.tridium.workbench.wizard.step.WbViewUiHandler", true, wb).getConstructor(BComponent.class).newInstance(pump);
      Class<?> iUi = Class.forName("com.tridium.ui.wizard.step.WizardStep$IUiHandler", true, wb);
      Object step = Class.forName("com.tridium.ui.wizard.step.WizardStep", true, wb).getConstructor(iUi).newInstance(handler);
      Object steps = Class.forName("com.tridium.ui.wizard.step.StepModel", true, wb).getMethod("make", step.getClass()).invoke(null, step);
      Object model = Class.forName("com.tridium.workbench.wizard.step.StepWizardViewModel", true, wb).getConstructor(steps.getClass()).newInstance(steps);
      Class<?> wizard = Class.forName("com.tridium.workbench.wizard.BWizardView", true, wb);
      javax.baja.workbench.view.BWbView view = (javax.baja.workbench.view.BWbView)wizard
        .getConstructor(Class.forName("com.tridium.workbench.wizard.BWizardView$WizardViewModel", true, wb)).newInstance(model);
      javax.baja.ui.BFrame f = new javax.baja.ui.BFrame("Wizard", view);
      f.setScreenBounds(100, 100, 500, 300);
      f.open();
      try
      {
        view.loadValue(pump);
        BWidget content = (BWidget)wizard.getMethod("getWizardContent").invoke(view);
        assertEquals("workbench:PropertySheet", content.getType().toString());
        assertSame(pump, ((javax.baja.workbench.BWbEditor)content).getCurrentValue());
        shot("wizard-view-step");
      }
      finally { f.close(); }
    }

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

    static Object newOptionsManager() throws Exception
    {
      Class<?> c = Class.forName("com.tridium.workbench.shell.WbOptionsManager", true, WbMain.class.getClassLoader());
      java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(Class.forName("com.tridium.workbench.shell.BWbApplication", true, c.getClassLoader()));
      k.setAccessible(true);
      return k.newInstance(BWidget.getApplication());
    }

    /** The view of the active tab, or the failure the tab shows. */
    static BWidget active() throws Exception
    {
      java.lang.reflect.Method m = frame.getClass().getSuperclass().getDeclaredMethod("tab");
      m.setAccessible(true);
      Object tab = m.invoke(frame);
      assertNull((String)field(tab, "fault"), field(tab, "fault"));
      return frame.getActiveView();
    }

    /** Runs on the UI thread, as the shell's own hyperlinks do. */
    static void onUi(Runnable r) throws Exception { java.awt.EventQueue.invokeAndWait(r); }

    /** Runs the command on a thread of its own (it opens a modal dialog). */
    static Thread runLater(final Command c)
    {
      Thread t = new Thread(() -> { try { c.invoke(); } catch (Exception e) { e.printStackTrace(); } });
      t.start();
      return t;
    }

    /** The widget of the class in an open dialog, waiting for it. */
    static BWidget await(String className) throws Exception
    {
      for (int i = 0; i < 300; ++i)
      {
        for (BWidgetShell s : BWidget.getApplication().getShells())
        {
          BWidget w = (BWidget)find(s, Class.forName(className, true, WbMain.class.getClassLoader()));
          // a dialog is mounted before it shows: closed before then, it would show (modal) after
          if (w != null && (!(s instanceof javax.baja.ui.BWindow) || ((javax.baja.ui.BWindow)s).isShowing())) return w;
        }
        Thread.sleep(100);
      }
      throw new AssertionError("no " + className);
    }

    /** The check box of the property sheet entry of the property. */
    static BCheckBox entry(BWidget w, String property) throws Exception
    {
      if (w.getClass().getName().endsWith(".BFieldEntry")
          && ((javax.baja.sys.Property)field(w, "property")).getName().equals(property))
        return find(w, BCheckBox.class);
      for (BWidget k : w.getChildWidgets()) { BCheckBox c = entry(k, property); if (c != null) return c; }
      return null;
    }

    /** The child node of the text, expanding the node. */
    static TreeNode child(TreeNode n, String text)
    {
      for (int i = 0; i < n.getChildCount(); ++i) if (text.equals(n.getChild(i).getText())) return n.getChild(i);
      throw new AssertionError("no " + text + " under " + n.getText());
    }

    public static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }

    /** Presses the dialog's button. */
    static void close(BWidget content, int button)
    {
      BWidget w = content;
      while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
      ((BOptionDialog)w).close(button);
    }

    /** Selects the row of the slot in the table field of the pad. */
    static void select(BWidget pad, String table, String slot) throws Exception
    {
      BTable t = (BTable)field(pad, table);
      for (int r = 0; r < t.getModel().getRowCount(); ++r)
        if (slot.equals(field(t.getModel().getValueAt(r, 0), "slotName"))) { t.getSelection().select(r); return; }
      throw new AssertionError("no row " + slot + " in " + table);
    }

    static Object field(Object o, String name) throws Exception { return com.tridium.sys.TestShots.field(o, name); }

    /** Saves the screen as <name>.png in the folder -Dwb.screens names, if any. */
    static void shot(String name) throws Exception { com.tridium.sys.TestShots.shot("wb.screens", name); }
  }
}
