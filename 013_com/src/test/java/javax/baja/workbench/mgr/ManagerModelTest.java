package javax.baja.workbench.mgr;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;

import org.junit.Test;
import org.junit.runner.RunWith;

import auto.UserManager;

import com.tridium.sys.ModuleTestHome;
import com.tridium.workbench.util.WbViewEventWorker;

/**
 * Manager models: the rows a manager shows, its columns, edits of new and existing rows, the
 * kinds it creates, and adding what its learn discovered.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ManagerModelTest
{
  /**
   * JUnit runs these checks inside the module through the runner on the outer class; each test
   * builds its own folder, so no state is shared.
   */
  public static class Checks
  {
    /**
     * The user has no parent yet; the caller chooses the name it is added under.
     */
    static BUser user(String full, String email)
    {
      BUser u = new BUser();
      u.setFullName(full);
      u.setEmail(email);
      return u;
    }

    /** A folder with two users, a hidden user and a sub folder. */
    static BFolder users()
    {
      // Expected rows are alice,bob: ghost is hidden and archive is not a user, so neither may
      // show as a row.
      BFolder f = new BFolder();
      f.add("alice", user("Alice Smith", "alice@example.com"));
      f.add("bob", user("Bob Jones", "bob@example.com"));
      f.add("ghost", user("Hidden One", ""), Flags.HIDDEN);
      f.add("archive", new BFolder());
      return f;
    }

    static UserManager load(BComponent target)
    {
      UserManager m = new UserManager();
      m.loadValue(target);
      return m;
    }

    static String names(BComponent[] rows)
    {
      StringBuilder s = new StringBuilder();
      // Commas go only between names, so alice then bob gives "alice,bob", and an empty array
      // gives an empty result.
      for (int i=0; i<rows.length; ++i) s.append(i == 0 ? "" : ",").append(rows[i].getName());
      return s.toString();
    }

    /**
     * The rows, read again from the target once the shell's event worker has run the reloads that
     * the table queued for the children an edit added (until then they replace the rows on that
     * thread while they are read).
     */
    static String rowsAfterReloads(MgrModel model, BComponent target)
      throws Exception
    {
      // A task queued now runs only after the reloads queued before it, so its countdown marks
      // that they have finished.
      CountDownLatch done = new CountDownLatch(1);
      WbViewEventWorker.getInstance().invokeLater(done::countDown);
      // Fails instead of hanging when the worker does not reach the task within ten seconds.
      assertTrue("the event worker is still busy", done.await(10, TimeUnit.SECONDS));
      // Reload only after the wait, because reading rows earlier races with the worker replacing
      // them.
      model.load(target);
      return names(model.getRows());
    }

    /** The job: a manager over a folder adds a new user through an edit and shows it as a row. */
    @Test public void newUserIsAddedAndShown()
      throws Exception
    {
      BFolder folder = users();
      UserManager m = load(folder);
      UserManager.Model model = (UserManager.Model)m.getModel();
      assertEquals("alice,bob", names(model.getRows()));

      // One new BUser row; the count sets how many new rows the edit holds.
      MgrEdit edit = m.getController().makeNewEdit(MgrTypeInfo.make(BUser.TYPE), 1);
      MgrEditRow row = edit.getRows()[0];
      assertTrue(row.isNew());
      row.setCell(model.name, BString.make("carol"));
      row.setCell(model.fullName, BString.make("Carol King"));
      edit.commit(null);

      BUser carol = (BUser)folder.get("carol");
      assertEquals("Carol King", carol.getFullName());
      // carol shows as a row only after the queued reloads, so the rows are read through the
      // helper.
      assertEquals("alice,bob,carol", rowsAfterReloads(model, folder));
    }

    /** Rows are the children of the include types that are not hidden; columns keep their flags. */
    @Test public void rowsAndColumns()
    {
      UserManager m = load(users());
      MgrModel model = m.getModel();
      assertEquals(2, model.getRowCount());
      MgrColumn[] cols = model.getColumns();
      // Column order is name, full name (editable), email (unseen) and type (read only).
      assertEquals(4, cols.length);
      assertEquals("Name", cols[0].getDisplayName());
      assertTrue(cols[1].isEditable());
      assertTrue(cols[2].isUnseen());
      assertFalse(cols[3].isEditable());
      BComponent alice = model.getRow(0);
      assertEquals("alice", cols[0].get(alice));
      assertEquals("Alice Smith", cols[1].get(alice).toString());
      assertEquals(BUser.TYPE.getDisplayName(null), cols[3].get(alice));
      // An unseen column still yields its value, and toDisplayString renders it as text.
      assertEquals("alice@example.com", cols[2].toDisplayString(alice, cols[2].get(alice), null));
    }

    /** An edit of existing rows saves only the cells set, and renames through the name cell. */
    @Test public void editRowsOfExistingUsers()
      throws Exception
    {
      BFolder folder = users();
      UserManager m = load(folder);
      UserManager.Model model = (UserManager.Model)m.getModel();
      MgrEdit edit = new MgrEdit(m, "Edit");
      MgrEditRow a = edit.addRow(model.getRow(0));
      MgrEditRow b = edit.addRow(model.getRow(1));
      assertEquals("Alice Smith", a.getCell(model.fullName).toString());
      // Reading a cell does not mark it modified, so bob keeps his full name after the commit.
      assertFalse(a.isModified(1));
      b.setCell(model.email, BString.make("robert@example.com"));
      // A rename through the name cell moves alice's data to alicia.
      a.setCell(model.name, BString.make("alicia"));
      edit.commit(null);
      assertNull(folder.get("alice"));
      assertEquals("Alice Smith", ((BUser)folder.get("alicia")).getFullName());
      assertEquals("robert@example.com", ((BUser)folder.get("bob")).getEmail());
      assertEquals("Bob Jones", ((BUser)folder.get("bob")).getFullName());
    }

    /** New rows get unique names: the name asked for, numbered when taken, or the type's name. */
    @Test public void newRowsGetUniqueNames()
      throws Exception
    {
      BFolder folder = users();
      UserManager m = load(folder);
      UserManager.Model model = (UserManager.Model)m.getModel();
      MgrEdit edit = m.getController().makeNewEdit(MgrTypeInfo.make(BUser.TYPE), 3);
      MgrEditRow[] rows = edit.getRows();
      // Two rows ask for the taken name bob and one asks for none, giving bob1, bob2 and the
      // type's name, user.
      rows[0].setCell(model.name, BString.make("bob"));
      rows[1].setCell(model.name, BString.make("bob"));
      rows[2].setName(null);
      edit.commit(null);
      assertEquals("bob1", rows[0].getName());
      assertEquals("bob2", rows[1].getName());
      assertEquals("user", rows[2].getName());
      assertNotNull(folder.get("bob2"));
    }

    /** A rename onto a name in use is refused and leaves the row as it was. */
    @Test public void renameOntoTakenNameIsRefused()
      throws Exception
    {
      BFolder folder = users();
      UserManager m = load(folder);
      UserManager.Model model = (UserManager.Model)m.getModel();
      MgrEdit edit = new MgrEdit(m, "Edit");
      edit.addRow(model.getRow(0)).setCell(model.name, BString.make("bob"));
      // The refusal names the taken name, and alice must still exist afterwards.
      try { edit.commit(null); fail("renamed onto bob"); }
      catch (IllegalArgumentException e) { assertTrue(e.getMessage().contains("bob")); }
      assertNotNull(folder.get("alice"));
    }

    /** Type infos: a component type, a prototype copied for each new one, and no other types. */
    @Test public void typeInfos()
      throws Exception
    {
      MgrTypeInfo t = MgrTypeInfo.make(BUser.TYPE);
      assertEquals(t, MgrTypeInfo.makeArray(BUser.TYPE)[0]);
      assertTrue(t.newInstance() instanceof BUser);
      assertTrue(t.isMatchable(new BUser()));
      assertFalse(t.isMatchable(new BFolder()));

      BUser proto = user("Template", "t@example.com");
      // A prototype info makes a new object with the prototype's values and type on each call.
      MgrTypeInfo p = MgrTypeInfo.make(proto);
      BUser made = (BUser)p.newInstance();
      assertNotSame(proto, made);
      assertEquals("Template", made.getFullName());
      assertEquals(BUser.TYPE, p.getType());

      // Simple types such as BString are refused, because infos are only for component types.
      try { MgrTypeInfo.make(BString.TYPE); fail("a simple type"); }
      catch (IllegalArgumentException e) { }
    }

    /** Learn: discovered accounts become new rows filled by toRow; existing ones are found. */
    @Test public void learnAddsDiscoveredAccounts()
      throws Exception
    {
      BFolder folder = users();
      UserManager m = load(folder);
      MgrLearn learn = m.getLearn();
      // Discovered items are "name:full name" strings; bob already exists, dave and erin do not.
      learn.updateRoots(new Object[] { "bob:Bob Jones", "dave:Dave Brown", "erin:Erin White" });
      assertEquals(3, learn.getRoots().length);
      assertSame(folder.get("bob"), learn.getExisting("bob:Bob Jones"));
      assertNull(learn.getExisting("dave:Dave Brown"));

      // One new row for each item, filled by toRow from its string.
      MgrEdit edit = learn.makeAddEdit("Add", new Object[] { "dave:Dave Brown", "erin:Erin White" });
      assertEquals(2, edit.getRowCount());
      edit.commit(null);
      assertEquals("Dave Brown", ((BUser)folder.get("dave")).getFullName());
      assertEquals("Erin White", ((BUser)folder.get("erin")).getFullName());
      assertEquals("alice,bob,dave,erin", rowsAfterReloads(m.getModel(), folder));
      // Once added, the discovered dave is found as an existing component.
      assertSame(folder.get("dave"), learn.getExisting("dave:Dave Brown"));

      // Matching writes the discovered full name onto an existing user, so bob becomes Robert
      // Jones.
      MgrEdit match = learn.makeMatchEdit("Match", "bob:Robert Jones", (BComponent)folder.get("bob"));
      match.commit(null);
      assertEquals("Robert Jones", ((BUser)folder.get("bob")).getFullName());
      // A folder is not a user, so matching onto archive is refused.
      try { learn.makeMatchEdit("Match", "x:X", (BComponent)folder.get("archive")); fail("matched a folder"); }
      catch (IllegalArgumentException e) { }
    }
  }
}
