package com.tridium.ui.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import javax.baja.file.BIFile;
import javax.baja.file.BFileSystem;
import javax.baja.naming.BOrd;
import javax.baja.ui.BButton;
import javax.baja.ui.file.BFileChooser;

import com.tridium.ui.test.InUi;
import com.tridium.ui.test.Robo;

/**
 * The job: the open file chooser, set on a folder made for the test, lists its files and
 * folder; choosing a file and pressing Open returns that file's ord.  Choosing the folder
 * instead (a harmless mistake) opens the folder rather than returning it.  Needs a display.
 */
@RunWith(InUi.class)
public class FileChooserJobTest
{
  public static class Checks
  {
    @Test public void listsTheFolderAndReturnsTheChosenFile() throws Exception
    {
      File dir = new File(System.getProperty("baja.home"), "chooserJob");
      // The folder is reused between runs; each file is written over every time.
      new File(dir, "sub").mkdirs();
      write(new File(dir, "layout.xml"), "<doc/>");
      write(new File(dir, "notes.txt"), "notes");
      write(new File(dir, "report.print"), "report");
      write(new File(dir, "sub/inner.bog"), "<bajaObjectGraph/>");

      final BFileChooser chooser = BNFileChooser.makeOpen(null);
      chooser.setCurrentDirectory(dir);
      final BOrd[][] result = new BOrd[1][];
      // show blocks until the chooser closes, so it runs on a thread of its own while the test
      // clicks. The array carries its result out.
      Thread t = new Thread("show") { public void run() { result[0] = chooser.show(false); } };
      t.start();

      Robo r = new Robo();
      r.waitForShell(BNFileChooser.class);
      BListView list = Robo.find(chooser, BListView.class, null);
      // The folder comes first, then the files in name order.
      assertEquals(names("sub", "layout.xml", "notes.txt", "report.print"), rows(list));

      // a folder chosen with Open is opened, not returned
      choose(r, list, "sub");
      r.click(Robo.find(chooser, BButton.class, "Open"));
      // The thread still being alive means show has not returned: the folder was opened instead.
      assertTrue(t.isAlive());
      assertEquals(names("inner.bog"), rows(list));

      choose(r, list, "inner.bog");
      r.click(Robo.find(chooser, BButton.class, "Open"));
      // Waits up to 10 seconds for show to return.
      t.join(10000);
      assertFalse(t.isAlive());

      assertEquals(1, result[0].length);
      BIFile chosen = (BIFile)result[0][0].get();
      // Compared as absolute files, since the path comes back in the file system's terms.
      assertEquals(new File(dir, "sub/inner.bog").getAbsoluteFile(),
                   BFileSystem.INSTANCE.pathToLocalFile(chosen.getFilePath()).getAbsoluteFile());
    }

    static void choose(Robo r, BListView list, String name) throws Exception
    {
      int row = rows(list).indexOf(name);
      assertTrue(name, row >= 0);
      // Clicks 20 pixels in, at the middle of the row. Example: row 2, top row 0, a header of 24
      // and rows 20 high give y = 24 + 2.5 * 20 = 74.
      r.click(list, 20, list.getHeaderHeight() + (row - list.getTopRow() + 0.5) * list.getRowHeight(), 1);
    }

    static List<String> rows(BListView list)
    {
      List<String> names = new ArrayList<String>();
      for (int i = 0; i < list.getModel().getRowCount(); ++i)
        names.add(String.valueOf(list.getModel().getValueAt(i, 0)));
      return names;
    }

    static List<String> names(String... s)
    {
      List<String> names = new ArrayList<String>();
      for (String n : s) names.add(n);
      return names;
    }

    static void write(File f, String s) throws Exception
    {
      try (FileOutputStream out = new FileOutputStream(f)) { out.write(s.getBytes("UTF-8")); }
    }
  }
}
