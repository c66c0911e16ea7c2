package com.tridium.workbench.bql.filter;

import static org.junit.Assert.*;

import javax.baja.naming.BOrd;
import javax.baja.naming.SyntaxException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;
import javax.baja.workbench.bql.table.BqlTableColumn;
import javax.baja.workbench.bql.table.BqlTableModel;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.bql.compiler.BqlTokenizer;
import com.tridium.bql.compiler.Constants;
import com.tridium.bql.compiler.Token;
import com.tridium.bql.filter.BBooleanFilter;
import com.tridium.bql.filter.BEnumFilter;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.bql.filter.BStringFilter;
import com.tridium.sys.ModuleTestHome;

/**
 * The query text the BQL filters build for the filters chosen, the query over a tree of
 * components it makes, and how the query text splits into tokens.
 */
@RunWith(ModuleTestHome.InModule.class)
public class BqlQueryTextTest
{
  public static class Checks
  {
    static BUser user(String full, boolean enabled)
    {
      BUser u = new BUser();
      u.setFullName(full);
      u.setEnabled(enabled);
      return u;
    }

    /** users/{bob, bert, bill (disabled), alice} and services/{barry}, mounted. */
    static BFolder station()
    {
      BFolder root = new BFolder();
      BFolder users = new BFolder();
      root.add("users", users);
      users.add("bob", user("Bob Jones", true));
      users.add("bert", user("Bert Lane", true));
      // Bill's name matches b*, but he is disabled, so the enabled = true entry drops him.
      users.add("bill", user("Bill Stone", false));
      // Alice is enabled but fails name like 'b*'.
      users.add("alice", user("Alice Smith", true));
      BFolder services = new BFolder();
      root.add("services", services);
      // Barry sits under services, not users. The query covers the whole base tree, so he matches
      // too.
      services.add("barry", user("Barry Admin", true));
      // The root is made the root of a component space, so each row has the slot path the nav
      // column is checked against below (slot:/users/bert).
      BComponentSpace space = new BComponentSpace("bqltext", null, BOrd.make("local:|bqltext:"));
      space.setRootComponent(root);
      return root;
    }

    static BStringFilter like(String pattern)
    {
      BStringFilter f = new BStringFilter();
      f.setPattern(pattern);
      // Non-exact gives like. Exact, which is what a new filter gives, gives = (see
      // stringFilterText).
      f.setExact(false);
      return f;
    }

    static BFilterSet filters()
    {
      BFilterSet set = new BFilterSet();
      set.add("name", new BFilterEntry(true, "Name", like("b*")));
      BBooleanFilter enabled = new BBooleanFilter();
      enabled.setValue(true);
      set.add("enabled", new BFilterEntry(true, "Enabled", enabled));
      // This entry is inactive, so its text never enters the where clause.
      set.add("email", new BFilterEntry(false, "E-mail", like("*@example.com")));
      return set;
    }

    /** The job: the chosen filters become the where clause of a query run over the components. */
    @Test public void filtersBuildQueryOverComponents()
    {
      BFolder root = station();
      BqlTableModel model = new BqlTableModel(new BqlTableColumn[] {
        new BqlTableColumn("name"), new BqlTableColumn("fullName"), new BqlTableColumn.Nav("slotPath", 1) });
      model.setBase(root);
      model.setExtent("baja:User");
      model.setPredicate(filters().getPredicate());
      // Each active entry's predicate is wrapped in parentheses and joined with and, in the order
      // the entries were added.
      assertEquals("bql:select name, fullName, slotPath from baja:User where (name like 'b*') and (enabled = true)",
        model.getOrd().toString());
      model.load();
      assertEquals(3, model.getRowCount());
      StringBuilder s = new StringBuilder();
      for (int i=0; i<model.getRowCount(); ++i)
        s.append(i == 0 ? "" : ",").append(model.getValueAt(i, 0));
      // Rows come in tree order: the users children in insertion order, then services.
      assertEquals("bob,bert,barry", s.toString());
      assertEquals("slot:/users/bert", model.getNavColumn().getValueAt(1).toString());
    }

    /** Before a load and after a failed one the table has headers but no rows. */
    @Test public void aFailedLoadLeavesNoRows()
    {
      BqlTableModel model = new BqlTableModel(new BqlTableColumn[] { new BqlTableColumn("name") });
      model.setBase(station());
      model.setExtent("nosuchmodule:Thing");
      // Column names stay empty until a load succeeds; the failed load below keeps them so.
      assertEquals("", model.getColumnName(0));
      // Any RuntimeException is accepted for the unknown type.
      try { model.load(); fail("no such type"); }
      catch (RuntimeException e) { }
      assertEquals(0, model.getRowCount());
      assertEquals("", model.getColumnName(0));
    }

    /** Only active entries count; with none active there is no where clause. */
    @Test public void inactiveEntriesAddNothing()
    {
      BFilterSet set = filters();
      ((BFilterEntry)set.get("name")).setActive(false);
      // A single remaining entry still gets its parentheses.
      assertEquals("(enabled = true)", set.getPredicate());
      ((BFilterEntry)set.get("enabled")).setActive(false);
      // With no active entry the predicate is null, not an empty string.
      assertNull(set.getPredicate());
      BUser bill = user("Bill Stone", false);
      // With no predicate, accept lets everything through, even a disabled user.
      assertTrue(set.accept(bill));
    }

    /** String filters: equal or like, kept or dropped; quotes in a pattern are doubled. */
    @Test public void stringFilterText()
    {
      BStringFilter f = new BStringFilter();
      f.setPattern("O'Brien");
      // A single quote inside the literal is doubled: O'Brien becomes 'O''Brien'.
      assertEquals("fullName = 'O''Brien'", f.getPredicate("fullName"));
      // Excluding negates the text: != when exact, not ... like when not.
      f.setInclude(false);
      assertEquals("fullName != 'O''Brien'", f.getPredicate("fullName"));
      f.setExact(false);
      f.setPattern("*son");
      assertEquals("not fullName like '*son'", f.getPredicate("fullName"));
      // *son matches Jackson, which the exclusion then rejects.
      assertFalse(f.accept(BString.make("Jackson")));
      assertTrue(f.accept(BString.make("Jones")));
      // An empty pattern gives no predicate at all.
      f.setPattern("");
      assertNull(f.getPredicate("fullName"));
    }

    /** Enum filters: one comparison per chosen tag, joined with or. */
    @Test public void enumFilterText()
    {
      BEnumRange range = BEnumRange.make(new String[] { "off", "on", "auto" });
      BEnumFilter f = new BEnumFilter();
      f.init(BDynamicEnum.make(0, range));
      // A value alone, with no tags chosen, gives no predicate.
      assertNull(f.getPredicate("mode"));
      BVector chosen = new BVector();
      chosen.add("e1", BDynamicEnum.make(1, range));
      chosen.add("e2", BDynamicEnum.make(2, range));
      f.setEnumValues(chosen);
      // Tags, not ordinals, are written, in the order they were added: 1 is 'on', 2 is 'auto'.
      assertEquals("(mode = 'on' or mode = 'auto')", f.getPredicate("mode"));
      assertTrue(f.accept(BDynamicEnum.make(2, range)));
      assertFalse(f.accept(BDynamicEnum.make(0, range)));
    }

    /** The query text splits into the tokens the builder reads back. */
    @Test public void queryTextTokens()
    {
      BqlTokenizer t = new BqlTokenizer("select name, out.value as 'Out' from control:NumericPoint where name like 'b*' and enabled = true");
      StringBuilder s = new StringBuilder();
      for (Token k = t.next(); k.type != Constants.EOF; k = t.next())
        s.append(k.type).append(':').append(k.lex).append(' ');
      // Quoted strings come out as type 3 without their quotes. The colon of control:NumericPoint
      // is a token of its own.
      assertEquals("13:select 1:name 11:, 1:out 12:. 1:value 14:as 3:Out 16:from 1:control 9:: 1:NumericPoint "
        + "15:where 1:name 20:like 3:b* 17:and 1:enabled 5:= 1:true ", s.toString());
      BqlTokenizer bad = new BqlTokenizer("name = 'open");
      // Tokens before the bad string still come out; the error is raised only when the tokenizer
      // reaches it.
      assertEquals("name", bad.next().lex);
      assertEquals("=", bad.next().lex);
      try { bad.next(); fail("unterminated string"); }
      catch (SyntaxException e) { assertTrue(e.getMessage().contains("Unterminated")); }
    }
  }
}
