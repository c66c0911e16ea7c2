package javax.baja.bql;

import java.util.ArrayList;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.query.BExpression;
import javax.baja.query.expression.BComparison;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.expression.BLiteralExpression;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bql.expression.BCall;

/**
 * BqlQuery is the query of the "bql" ord scheme:
 * <pre>
 *   [select col, col ...] [from module:Type [stop]] [where predicate]
 * </pre>
 * A column is a field path such as "name" or "out.value" ("*", no column or no select: the slot path).
 * "from" with a type keeps objects of that type (or a subtype); "from" with a plain name names
 * an extent that the queried object resolves itself (a Queryable, such as a database table); "stop"
 * after it searches no deeper than the objects of that type. The predicate is built of comparisons
 * (= == != &lt;&gt; &lt; &lt;= &gt; &gt;= like), "and", "or", "not" and parentheses, between
 * field paths and literals: 'quoted strings' (a quote doubled inside), numbers, true, false,
 * other simples as "module:Type 'encoding'" (or "Type 'encoding'" for a type of the core
 * module, the encoding slot path escaped), enum constants as "module:Type.tag", and functions
 * of a type, "module:Type.function(arg, ...)" (see BCall).
 * Keywords are case insensitive.
 */
public class BqlQuery
  implements OrdQuery
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Parse a query body.
   */
  public static BqlQuery make(String body)
    throws SyntaxException
  {
    return new com.tridium.bql.SelectQuery(body);
  }

  /**
   * Literal text of a value as a query writes it.
   */
  public static String toBqlLiteral(BObject v)
  {
    return BLiteralExpression.literal(v);
  }

  protected BqlQuery(String body)
  {
    this.body = body.trim();
    new Parser(this.body).parseQuery(this);
  }

  /**
   * A query of parts already parsed; body is their text.
   */
  protected BqlQuery(String body, String[] columns, Type from, String extent, BExpression where)
  {
    this.body = body;
    this.columns = columns;
    this.from = from;
    this.extent = extent;
    this.where = where;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The column paths of the select clause; {"slotPath"} if none was given.
   */
  public String[] getColumns() { return columns.clone(); }

  /**
   * The type of the from clause, or null.
   */
  public Type getFrom() { return from; }

  /**
   * The text of the from clause (a type spec, or the name of an extent such as a table that
   * the queried object knows), or null.
   */
  public String getExtent() { return extent; }

  /**
   * The where predicate, or null.
   */
  public BExpression getWhere() { return where; }

  /**
   * True when the object is of the from type (if any) and meets the where predicate (if any).
   */
  public boolean accept(BObject obj)
  {
    if (obj == null) return false;
    if (from != null && !obj.getType().is(from)) return false;
    if (where != null && !where.test(obj)) return false;
    return true;
  }

  /**
   * The value of a column path for an object.
   */
  public BObject getColumnValue(BObject obj, String column)
  {
    return new BFieldExpression(column).evaluate(obj);
  }

  /**
   * The components of the tree rooted at base (base first, then depth first in slot order)
   * that the query accepts.
   */
  public BComponent[] select(BComponent base)
  {
    ArrayList acc = new ArrayList();
    walk(base, acc);
    return (BComponent[])acc.toArray(new BComponent[acc.size()]);
  }

  private void walk(BComponent c, ArrayList acc)
  {
    if (accept(c)) acc.add(c);
    if (stop && from != null && c.getType().is(from)) return;
    BComponent[] kids = c.getChildComponents();
    for (int i=0; i<kids.length; ++i) walk(kids[i], acc);
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  /**
   * Run this query on the target, as the "bql:" scheme does.
   */
  public javax.baja.naming.OrdTarget resolve(javax.baja.naming.OrdTarget base)
  {
    return com.tridium.bql.BBqlScheme.INSTANCE.resolve(base, this);
  }

  public String getScheme() { return SCHEME; }

  public String getBody() { return body; }

  public boolean isHost() { return false; }

  public boolean isSession() { return false; }

  public void normalize(OrdQueryList list, int i) {}

  public String toString() { return SCHEME + ":" + body; }

  public boolean equals(Object o)
  {
    return o instanceof BqlQuery && ((BqlQuery)o).body.equals(body);
  }

  public int hashCode() { return body.hashCode(); }

////////////////////////////////////////////////////////////////
// Parser
////////////////////////////////////////////////////////////////

  static final class Parser
  {
    Parser(String s) { this.s = s; }

    void parseQuery(BqlQuery q)
    {
      ArrayList cols = new ArrayList();
      skip();
      if (keyword("select"))
      {
        skip();
        if (peek() == '*') { ++pos; }
        else if (keyword("from")) pos -= 4;
        else
        {
          cols.add(path());
          skip();
          while (peek() == ',') { ++pos; skip(); cols.add(path()); skip(); }
        }
      }
      if (cols.size() == 0) cols.add("slotPath");
      q.columns = (String[])cols.toArray(new String[cols.size()]);
      skip();
      if (keyword("from"))
      {
        skip();
        int start = pos;
        while (pos < s.length() && (isIdentPart(s.charAt(pos)) || s.charAt(pos) == ':' || s.charAt(pos) == '.')) ++pos;
        String name = s.substring(start, pos);
        if (name.indexOf(':') >= 0)
        {
          pos = start;
          String spec = typeSpec();
          try { q.from = Sys.getType(spec); }
          catch (Exception e) { throw err("Unknown type \"" + spec + "\""); }
          q.extent = spec;
        }
        else
        {
          // an extent that the queried object resolves itself, e.g. "openAlarms"
          if (name.length() == 0 || !isIdentStart(name.charAt(0)) || name.endsWith("."))
            throw err("Expected module:Type or an extent name after from");
          q.extent = name;
        }
      }
      skip();
      if (keyword("stop"))
        q.stop = true;
      skip();
      if (keyword("where"))
        q.where = expr();
      skip();
      if (pos < s.length()) throw err("Unexpected \"" + s.substring(pos) + "\"");
    }

    BExpression expr()
    {
      BExpression e = and();
      while (true)
      {
        skip();
        if (!keyword("or")) return e;
        e = Predicates.or(e, and());
      }
    }

    BExpression and()
    {
      BExpression e = not();
      while (true)
      {
        skip();
        if (!keyword("and")) return e;
        e = Predicates.and(e, not());
      }
    }

    BExpression not()
    {
      skip();
      if (keyword("not")) return Predicates.not(not());
      return comparison();
    }

    BExpression comparison()
    {
      BExpression left = operand();
      skip();
      String op = null;
      if (s.startsWith("==", pos)) { op = BComparison.EQ; pos += 2; }
      else if (s.startsWith("!=", pos) || s.startsWith("<>", pos)) { op = BComparison.NE; pos += 2; }
      else if (s.startsWith("<=", pos)) { op = BComparison.LE; pos += 2; }
      else if (s.startsWith(">=", pos)) { op = BComparison.GE; pos += 2; }
      else if (peek() == '=') { op = BComparison.EQ; ++pos; }
      else if (peek() == '<') { op = BComparison.LT; ++pos; }
      else if (peek() == '>') { op = BComparison.GT; ++pos; }
      else if (keyword("like")) { op = BComparison.LIKE; }
      if (op == null) return left;
      return new BComparison(left, op, operand());
    }

    BExpression operand()
    {
      skip();
      char c = peek();
      if (c == '(')
      {
        ++pos;
        BExpression e = expr();
        skip();
        if (peek() != ')') throw err("Expected \")\"");
        ++pos;
        return e;
      }
      if (c == '\'') return new BLiteralExpression(BString.make(string()));
      if (c == '-' || c == '+' || Character.isDigit(c)) return new BLiteralExpression(number());
      if (!isIdentStart(c)) throw err(c == 0 ? "Unexpected end of query" : "Unexpected \"" + c + "\"");
      int start = pos;
      String word = path();
      if (peek() == ':')
      {
        pos = start;
        String spec = typeSpec();
        int dot = spec.indexOf('.', spec.indexOf(':'));
        skip();
        if (dot > 0 && peek() == '(')
        {
          // a function of the type: module:Type.function(arg, ...), called with the object
          ++pos;
          ArrayList args = new ArrayList();
          skip();
          if (peek() != ')')
          {
            args.add(expr());
            skip();
            while (peek() == ',') { ++pos; args.add(expr()); skip(); }
          }
          if (peek() != ')') throw err("Expected \")\"");
          ++pos;
          return new BCall(spec.substring(0, dot), spec.substring(dot+1), (BExpression[])args.toArray(new BExpression[args.size()]));
        }
        if (dot > 0)
        {
          // an enum constant: module:Type.tag
          String type = spec.substring(0, dot), tag = spec.substring(dot+1);
          BObject proto;
          try { proto = Sys.getType(type).getInstance(); }
          catch (Exception e) { throw err("Unknown type \"" + type + "\""); }
          if (!(proto instanceof BFrozenEnum)) throw err("Not an enum type: " + type);
          try { return new BLiteralExpression(((BFrozenEnum)proto).getRange().get(tag)); }
          catch (Exception e) { throw err("No tag \"" + tag + "\" in " + type); }
        }
        // a typed literal: module:Type 'encoding'; a type spec alone stands for itself, as the
        // type field gives it (parent.type != schedule:AbstractSchedule)
        skip();
        if (peek() != '\'') return new BLiteralExpression(BString.make(spec));
        return typed(spec, string());
      }
      int end = pos;
      skip();
      if (peek() == '\'' && word.indexOf('.') < 0 && Character.isUpperCase(word.charAt(0)))
      {
        // a typed literal of the core module: Type 'slot path escaped encoding'
        return typed("baja:" + word, SlotPath.unescape(string()));
      }
      pos = end;
      String lower = word.toLowerCase();
      if (lower.equals("true")) return new BLiteralExpression(BBoolean.TRUE);
      if (lower.equals("false")) return new BLiteralExpression(BBoolean.FALSE);
      return new BFieldExpression(word);
    }

    BExpression typed(String spec, String enc)
    {
      try
      {
        BObject proto = Sys.getType(spec).getInstance();
        if (!(proto instanceof BSimple)) throw err("Not a simple type: " + spec);
        return new BLiteralExpression((BSimple)((BSimple)proto).decodeFromString(enc));
      }
      catch (SyntaxException e) { throw e; }
      catch (Exception e) { throw err("Cannot decode " + spec + " '" + enc + "': " + e); }
    }

    String path()
    {
      skip();
      int start = pos;
      if (!isIdentStart(peek())) throw err("Expected a name");
      while (pos < s.length() && (isIdentPart(s.charAt(pos)) || s.charAt(pos) == '.')) ++pos;
      String p = s.substring(start, pos);
      if (p.endsWith(".")) throw err("Name ends with \".\": " + p);
      return p;
    }

    String typeSpec()
    {
      skip();
      int start = pos;
      while (pos < s.length() && (isIdentPart(s.charAt(pos)) || s.charAt(pos) == ':' || s.charAt(pos) == '.')) ++pos;
      String spec = s.substring(start, pos);
      int colon = spec.indexOf(':');
      if (colon <= 0 || colon == spec.length()-1 || spec.indexOf(':', colon+1) >= 0 ||
          spec.indexOf('.') >= 0 && (spec.indexOf('.') < colon || spec.endsWith(".") || spec.indexOf('.', spec.indexOf('.')+1) >= 0))
        throw err("Expected module:Type, not \"" + spec + "\"");
      return spec;
    }

    String string()
    {
      StringBuffer b = new StringBuffer();
      ++pos;
      while (true)
      {
        if (pos >= s.length()) throw err("Unterminated string");
        char c = s.charAt(pos++);
        if (c == '\'')
        {
          if (peek() == '\'') { b.append('\''); ++pos; continue; }
          return b.toString();
        }
        b.append(c);
      }
    }

    BSimple number()
    {
      int start = pos;
      if (peek() == '-' || peek() == '+') ++pos;
      boolean real = false;
      while (pos < s.length())
      {
        char c = s.charAt(pos);
        if (Character.isDigit(c)) { ++pos; continue; }
        if (c == '.' || c == 'e' || c == 'E') { real = true; ++pos; continue; }
        if ((c == '-' || c == '+') && real && (s.charAt(pos-1) == 'e' || s.charAt(pos-1) == 'E')) { ++pos; continue; }
        break;
      }
      String n = s.substring(start, pos);
      try
      {
        if (real) return BDouble.make(Double.parseDouble(n));
        long v = Long.parseLong(n.startsWith("+") ? n.substring(1) : n);
        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return BInteger.make((int)v);
        return BLong.make(v);
      }
      catch (NumberFormatException e)
      {
        throw err("Invalid number \"" + n + "\"");
      }
    }

    /**
     * Consume the keyword if it stands next as a whole word.
     */
    boolean keyword(String k)
    {
      int end = pos + k.length();
      if (end > s.length() || !s.regionMatches(true, pos, k, 0, k.length())) return false;
      if (end < s.length() && isIdentPart(s.charAt(end))) return false;
      pos = end;
      return true;
    }

    void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) ++pos; }

    char peek() { return pos < s.length() ? s.charAt(pos) : 0; }

    static boolean isIdentStart(char c) { return Character.isLetter(c) || c == '_' || c == '$'; }

    static boolean isIdentPart(char c) { return Character.isLetterOrDigit(c) || c == '_' || c == '$'; }

    SyntaxException err(String msg)
    {
      return new SyntaxException(msg + " at " + pos + " in \"" + s + "\"");
    }

    final String s;
    int pos;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final String SCHEME = "bql";

  private final String body;
  String[] columns;
  Type from;
  String extent;
  BExpression where;
  boolean stop;
}
