package com.tridium.bql;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.bql.BIRelational;
import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.query.BExpression;
import javax.baja.query.BOrderByColumn;
import javax.baja.query.expression.BComparison;
import javax.baja.sys.BComponent;
import javax.baja.sys.Cursor;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

import java.util.Arrays;
import java.util.Comparator;

/**
 * BBqlScheme is the "bql" ord scheme. Its query runs against the object that the ord has
 * reached so far: inside a session with a BIBqlResolver agent (or on a proxy component of such
 * a session's station) the resolver runs it; a
 * Queryable runs it itself; a component has its tree walked, and the result is a BBqlResult
 * table of the accepted components with the selected columns.
 */
public class BBqlScheme
  extends BOrdScheme
{
  /**
   * The only instance, since the constructor is private.
   */
  public static final BBqlScheme INSTANCE = new BBqlScheme();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlScheme.class);

  private BBqlScheme() { super(BqlQuery.SCHEME); }

  public OrdQuery parse(String body)
  {
    return BqlQuery.make(body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // A query parsed by some other means is remade from its body.
    BqlQuery bql = query instanceof BqlQuery ? (BqlQuery)query : BqlQuery.make(query.getBody());
    BObject obj = base.get();

    // a session with its own resolver (such as a remote host) runs the query there
    for (OrdTarget t = base; t != null; t = t.getBase())
    {
      BObject s = t.get();
      // Only the nearest session on the path is consulted, and only when the ord has gone past it.
      // A session without a resolver falls through to the local handling below.
      if (s instanceof BISession && s != obj)
      {
        BIBqlResolver r = resolver(s.getType());
        if (r != null) return r.resolve((BISession)s, base, bql);
        break;
      }
    }

    // a proxy of a component of another station (found not through its session): the query
    // runs there too
    if (obj instanceof BComponent && ((BComponent)obj).getComponentSpace() != null &&
        ((BComponent)obj).getComponentSpace().isProxyComponentSpace())
    {
      BISession s = ((BComponent)obj).getComponentSpace().getSession();
      BIBqlResolver r = s == null ? null : resolver(s.getType());
      if (r != null) return r.resolve(s, base, bql);
    }

    // Queryable is checked before BComponent, so a queryable component runs the query itself
    // instead of having its tree walked.
    if (obj instanceof Queryable)
      return new OrdTarget(base, ((Queryable)obj).bqlQuery(base, bql));

    if (obj instanceof BComponent)
    {
      BComponent root = (BComponent)obj;
      // Slots are loaded first, so the walk sees the slots of a component that has not loaded them
      // yet.
      root.loadSlots();
      return new OrdTarget(base, new BBqlResult(bql, ordered(bql, bql.select(root))));
    }

    // a relational object (a database) answers from the table its extent names, or without an
    // extent from its own items when they are components (the history space: the configs of
    // its histories; not a history device, whose items are history ids)
    if (obj instanceof BIRelational)
    {
      // Without an extent, the relational object's own items are the rows.
      BICollection table = bql.getExtent() == null ? (BICollection)obj : ((BIRelational)obj).getRelation(bql.getExtent());
      if (table != null)
      {
        java.util.ArrayList acc = new java.util.ArrayList();
        // With an extent, items that are not components are skipped. Without one, the first such
        // item stops the loop and the object is handled by the BITable branch below.
        boolean rows = true;
        for (Cursor c = table.cursor(); rows && c.next(); )
          if (c.get() instanceof BComponent) { if (bql.accept(c.get())) acc.add(c.get()); }
          else rows = bql.getExtent() != null;
        if (rows)
          return new OrdTarget(base, new BBqlResult(bql, ordered(bql, (BComponent[])acc.toArray(new BComponent[acc.size()]))));
      }
    }

    // a table that runs no query itself (a history's records over a time range) answers its
    // rows that meet the query, with its own columns
    if (obj instanceof BITable)
    {
      final BqlQuery q = bql;
      // The table's own filter keeps the table's columns, and only BObject rows that meet the
      // query pass.
      return new OrdTarget(base, (BObject)((BITable)obj).filter(new IFilter()
      {
        public boolean accept(Object row) { return row instanceof BObject && q.accept((BObject)row); }
      }));
    }

    throw new UnresolvedException("Cannot run a bql query on " + (obj == null ? "null" : obj.getType().toString()));
  }

  /**
   * The rows sorted as the query's "order by" clause says (as they are without one); two values
   * that do not order against each other (history ids, say) order by their text.
   */
  static BComponent[] ordered(BqlQuery bql, BComponent[] rows)
  {
    // Without ordering the array is returned untouched. With ordering it is sorted in place and
    // the same array is returned.
    if (!(bql instanceof SelectQuery) || !((SelectQuery)bql).getSelect().hasOrdering()) return rows;
    final BOrderByColumn[] cols = ((SelectQuery)bql).getSelect().getOrdering().getOrderByColumns();
    Arrays.sort(rows, new Comparator()
    {
      public int compare(Object x, Object y)
      {
        for (int i=0; i<cols.length; ++i)
        {
          BExpression e = cols[i].getColumnExpression();
          BObject a = e.evaluate((BObject)x), b = e.evaluate((BObject)y);
          // Each column's values are compared as LT, GT or EQ, and as text when none of these
          // holds. A descending column negates the result, so -1 becomes 1.
          int c = BComparison.compare(a, BComparison.LT, b) ? -1 :
                  BComparison.compare(a, BComparison.GT, b) ? 1 :
                  BComparison.compare(a, BComparison.EQ, b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
          if (c != 0) return cols[i].isAscending() ? c : -c;
        }
        return 0;
      }
    });
    return rows;
  }

  /**
   * The resolver registered as an agent on the session type, or null.
   */
  static BIBqlResolver resolver(Type sessionType)
  {
    // The first agent on the session type that is a BIBqlResolver wins.
    AgentList agents = Sys.getRegistry().getAgents(sessionType.getTypeInfo());
    AgentInfo[] list = agents.list();
    for (int i=0; i<list.length; ++i)
    {
      if (list[i].getAgentType().is(BIBqlResolver.TYPE))
        return (BIBqlResolver)list[i].getInstance();
    }
    return null;
  }
}
