// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads the text of a MIB file (the SMI of SNMPv1 and SNMPv2: module header, IMPORTS, OBJECT
 * IDENTIFIER assignments, OBJECT-TYPE, NOTIFICATION-TYPE, TRAP-TYPE, TEXTUAL-CONVENTION, type
 * assignments, the other macros' value assignments, MACRO definitions) into the declarations of
 * its modules, which {@link MibLoader} then resolves. A syntax error stops the file with a
 * {@link Failure} that holds its line and column.
 */
class MibParser
{

////////////////////////////////////////////////////////////////
// The declarations
////////////////////////////////////////////////////////////////

  static class Failure extends Exception
  {
    Failure(int line, int column, String message)
    {
      super(message);
      this.line = line;
      this.column = column;
    }
    final int line, column;
  }

  /** A place in the file, for the errors found while resolving. */
  static class Pos
  {
    int line, column;
  }

  static class Module extends Pos
  {
    String name;
    File file;
    /** imported symbol name -> module name */
    final LinkedHashMap<String, String> imports = new LinkedHashMap<String, String>();
    final HashMap<String, Pos> importPos = new HashMap<String, Pos>();
    final LinkedHashMap<String, Decl> decls = new LinkedHashMap<String, Decl>();
    final ArrayList<String> macros = new ArrayList<String>();
    Mib mib;
  }

  static class Decl extends Pos
  {
    String name;
    Module module;
    /** "TYPE" for a type assignment, else the macro or "OBJECT IDENTIFIER" */
    String kind;
    TypeExpr type;
    final HashMap<String, Object> clauses = new HashMap<String, Object>();
    /** the value after ::= */
    ValueExpr value;
    MibSymbol symbol;
    boolean resolving;
  }

  static class TypeExpr extends Pos
  {
    /** INTEGER, OCTET STRING, OBJECT IDENTIFIER, BITS, NULL, SEQUENCE, SEQUENCE OF, CHOICE, or REF */
    String kind;
    String ref;
    MibTypeTag tag;
    ArrayList<Object[]> namedNumbers;  // {name, Long, Pos}
    ArrayList<long[]> ranges;          // {low, high}
    boolean size;
    LinkedHashMap<String, TypeExpr> elements;
    TypeExpr of;
  }

  static class ValueExpr extends Pos
  {
    /** the components of { ... }: {name or null, Long or null, Pos} */
    ArrayList<Object[]> oid;
    Long number;
    String ref;
  }

////////////////////////////////////////////////////////////////
// Tokens
////////////////////////////////////////////////////////////////

  static final int IDENT = 1, NUMBER = 2, STRING = 3, BINSTRING = 4, PUNCT = 5, EOF = 6;

  static class Token extends Pos
  {
    int kind;
    String text;
    public String toString() { return kind == EOF ? "end of file" : kind == STRING ? "\"" + text + "\"" : "'" + text + "'"; }
  }

  MibParser(File file, String text)
  {
    this.file = file;
    this.text = text;
  }

  private Token next()
    throws Failure
  {
    Token t = peek(0);
    tokens.remove(0);
    return t;
  }

  private Token peek(int ahead)
    throws Failure
  {
    while (tokens.size() <= ahead) tokens.add(scan());
    return tokens.get(ahead);
  }

  private Token scan()
    throws Failure
  {
    // white space and comments: "--" to the end of the line or to the next "--"
    while (pos < text.length())
    {
      char c = text.charAt(pos);
      if (c == '\n') { pos++; line++; lineStart = pos; }
      else if (Character.isWhitespace(c)) pos++;
      else if (c == '-' && pos + 1 < text.length() && text.charAt(pos + 1) == '-')
      {
        pos += 2;
        while (pos < text.length() && text.charAt(pos) != '\n')
        {
          if (text.charAt(pos) == '-' && pos + 1 < text.length() && text.charAt(pos + 1) == '-') { pos += 2; break; }
          pos++;
        }
      }
      else break;
    }
    Token t = new Token();
    t.line = line;
    t.column = pos - lineStart + 1;
    if (pos >= text.length()) { t.kind = EOF; t.text = ""; return t; }
    int start = pos;
    char c = text.charAt(pos);
    if (Character.isLetter(c))
    {
      while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
             || (text.charAt(pos) == '-' && pos + 1 < text.length() && text.charAt(pos + 1) != '-'))) pos++;
      t.kind = IDENT;
    }
    else if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))))
    {
      pos++;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
      t.kind = NUMBER;
    }
    else if (c == '"')
    {
      int end = text.indexOf('"', pos + 1);
      if (end < 0) throw new Failure(t.line, t.column, "unterminated string");
      for (int i = pos; i < end; i++) if (text.charAt(i) == '\n') { line++; lineStart = i + 1; }
      t.kind = STRING;
      t.text = text.substring(pos + 1, end);
      pos = end + 1;
      return t;
    }
    else if (c == '\'')
    {
      int end = text.indexOf('\'', pos + 1);
      if (end < 0 || end + 1 >= text.length() || "HhBb".indexOf(text.charAt(end + 1)) < 0)
        throw new Failure(t.line, t.column, "unterminated binary or hexadecimal string");
      t.kind = BINSTRING;
      t.text = text.substring(pos, end + 2);
      pos = end + 2;
      return t;
    }
    else if (text.startsWith("::=", pos)) { pos += 3; t.kind = PUNCT; }
    else if (text.startsWith("..", pos)) { pos += 2; t.kind = PUNCT; }
    else if ("{}()[],;|.".indexOf(c) >= 0) { pos++; t.kind = PUNCT; }
    else throw new Failure(t.line, t.column, "unexpected character '" + c + "'");
    t.text = text.substring(start, pos);
    return t;
  }

  private boolean at(String text)
    throws Failure
  {
    Token t = peek(0);
    return (t.kind == IDENT || t.kind == PUNCT) && t.text.equals(text);
  }

  private boolean accept(String text)
    throws Failure
  {
    if (!at(text)) return false;
    next();
    return true;
  }

  private Token expect(String text)
    throws Failure
  {
    if (!at(text)) throw unexpected(text);
    return next();
  }

  private Token expect(int kind, String what)
    throws Failure
  {
    if (peek(0).kind != kind) throw unexpected(what);
    return next();
  }

  private Failure unexpected(String expected)
    throws Failure
  {
    Token t = peek(0);
    return new Failure(t.line, t.column, "unexpected token " + t + ", expected " + expected);
  }

  private static Pos at(Pos p)
  {
    Pos q = new Pos();
    q.line = p.line;
    q.column = p.column;
    return q;
  }

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /** The modules of the file, in order. */
  ArrayList<Module> parse()
    throws Failure
  {
    ArrayList<Module> modules = new ArrayList<Module>();
    do modules.add(module()); while (peek(0).kind != EOF);
    return modules;
  }

  /** Only the name of the first module of the file (null when the file holds none). */
  String firstModuleName()
  {
    try
    {
      Token name = peek(0);
      if (name.kind != IDENT) return null;
      int i = 1;
      if (peek(1).text.equals("{")) while (!peek(i++).text.equals("}")) if (i > 100) return null;
      return peek(i).text.equals("DEFINITIONS") ? name.text : null;
    }
    catch (Failure e)
    {
      return null;
    }
  }

  private Module module()
    throws Failure
  {
    Module m = new Module();
    Token name = expect(IDENT, "a module name");
    m.name = name.text;
    m.line = name.line;
    m.column = name.column;
    m.file = file;
    if (at("{")) skipBalanced();
    expect("DEFINITIONS");
    while (!at("::=") && peek(0).kind == IDENT) next();  // IMPLICIT TAGS and the like
    expect("::=");
    expect("BEGIN");
    if (accept("EXPORTS")) while (!accept(";")) { if (peek(0).kind == EOF) throw unexpected("';'"); next(); }
    if (accept("IMPORTS")) imports(m);
    while (!accept("END")) assignment(m);
    return m;
  }

  private void imports(Module m)
    throws Failure
  {
    ArrayList<Token> names = new ArrayList<Token>();
    while (!accept(";"))
    {
      if (accept("FROM"))
      {
        Token from = expect(IDENT, "a module name");
        if (names.isEmpty()) throw new Failure(from.line, from.column, "no symbols imported from " + from.text);
        for (Token n : names)
        {
          m.imports.put(n.text, from.text);
          m.importPos.put(n.text, at(n));
        }
        m.importPos.put(" " + from.text, at(from));
        names.clear();
        if (at("{")) skipBalanced();
        continue;
      }
      names.add(expect(IDENT, "a symbol name, FROM or ';'"));
      if (at("{")) { next(); expect("}"); }   // a macro imported with its braces
      accept(",");
    }
    if (!names.isEmpty()) throw unexpected("FROM");
  }

  private void assignment(Module m)
    throws Failure
  {
    Token name = expect(IDENT, "a definition or END");
    Decl d = new Decl();
    d.name = name.text;
    d.line = name.line;
    d.column = name.column;
    d.module = m;
    if (accept("MACRO"))
    {
      expect("::=");
      expect("BEGIN");
      while (!accept("END")) { if (peek(0).kind == EOF) throw unexpected("END"); next(); }
      m.macros.add(d.name);
      return;
    }
    if (accept("::="))
    {
      d.kind = "TYPE";
      if (accept("TEXTUAL-CONVENTION"))
      {
        clauses(d, "SYNTAX");
        d.type = (TypeExpr)d.clauses.get("SYNTAX");
      }
      else d.type = type();
      add(m, d);
      return;
    }
    Token macro = peek(0);
    if (accept("OBJECT"))
    {
      expect("IDENTIFIER");
      d.kind = "OBJECT IDENTIFIER";
    }
    else if (macro.kind == IDENT && macro.text.equals(macro.text.toUpperCase()) && Character.isLetter(macro.text.charAt(0))
             && !TYPE_KEYWORDS.contains(macro.text))
    {
      next();
      d.kind = macro.text;
      clauses(d, null);
    }
    else
    {
      // a value of a plain type: name Type ::= value
      d.kind = "VALUE";
      d.type = type();
    }
    expect("::=");
    d.value = value(d.kind.equals("TRAP-TYPE") || d.kind.equals("VALUE"));
    add(m, d);
  }

  private void add(Module m, Decl d)
    throws Failure
  {
    if (m.decls.containsKey(d.name)) throw new Failure(d.line, d.column, "redefinition of symbol '" + d.name + "'");
    m.decls.put(d.name, d);
  }

////////////////////////////////////////////////////////////////
// Macro clauses
////////////////////////////////////////////////////////////////

  /**
   * The clauses of a macro up to its ::= (or, for a textual convention, up to and with its
   * SYNTAX): texts, keywords, lists of names and types are kept by clause name. The clauses of
   * the conformance macros (MODULE-COMPLIANCE and the like), which name modules and groups, are
   * read over with their brackets.
   */
  private void clauses(Decl d, String last)
    throws Failure
  {
    boolean plain = d.kind == null || d.kind.equals("OBJECT-TYPE") || d.kind.equals("NOTIFICATION-TYPE")
      || d.kind.equals("TRAP-TYPE") || d.kind.equals("TYPE");
    while (!at("::="))
    {
      Token c = peek(0);
      if (c.kind == EOF) throw unexpected("'::='");
      if (c.kind != IDENT && plain) throw unexpected("a clause name");
      if (c.kind != IDENT)
      {
        if (at("{") || at("(") || at("[")) skipBalanced();
        else next();
        continue;
      }
      next();
      // DEFVAL values, REVISION texts and the contents of conformance clauses are read over and
      // kept nowhere. Mibble keeps them: an object type's default value, a module identity's
      // revisions, and a compliance's modules and groups.
      String k = c.text;
      if (k.equals("SYNTAX") || k.equals("WRITE-SYNTAX")) d.clauses.put(k, type());
      else if (k.equals("DESCRIPTION") || k.equals("REFERENCE") || k.equals("UNITS") || k.equals("DISPLAY-HINT")
               || k.equals("LAST-UPDATED") || k.equals("ORGANIZATION") || k.equals("CONTACT-INFO"))
      {
        String s = expect(STRING, "a quoted text after " + k).text;
        if (!d.clauses.containsKey(k)) d.clauses.put(k, s);
      }
      else if (k.equals("ACCESS") || k.equals("MAX-ACCESS") || k.equals("MIN-ACCESS") || k.equals("STATUS"))
      {
        Token v = expect(IDENT, "a keyword after " + k);
        d.clauses.put(k.equals("STATUS") ? k : "ACCESS", v);
      }
      else if (k.equals("INDEX") || k.equals("AUGMENTS") || k.equals("OBJECTS") || k.equals("VARIABLES"))
      {
        ArrayList<Token> names = new ArrayList<Token>();
        expect("{");
        while (!accept("}"))
        {
          accept("IMPLIED");
          names.add(expect(IDENT, "a name"));
          if (!at("}")) expect(",");
        }
        d.clauses.put(k.equals("AUGMENTS") ? "INDEX" : k, names);
      }
      else if (k.equals("ENTERPRISE"))
      {
        if (at("{")) d.clauses.put(k, value(false));
        else d.clauses.put(k, expect(IDENT, "an enterprise name"));
      }
      else if (k.equals("DEFVAL")) skipBalanced();
      else if (k.equals("REVISION")) expect(STRING, "a quoted date after REVISION");
      else if (plain) throw new Failure(c.line, c.column, "unexpected token " + c + " in " + d.kind);
      else
      {
        // conformance clauses: keywords, names, texts and bracketed lists
        if (at("{")) skipBalanced();
      }
      if (k.equals(last)) return;
    }
    if (last != null) throw unexpected(last);
  }

  private void skipBalanced()
    throws Failure
  {
    Token open = next();
    String close = open.text.equals("{") ? "}" : open.text.equals("(") ? ")" : "]";
    while (!accept(close))
    {
      if (peek(0).kind == EOF) throw unexpected("'" + close + "'");
      if (at("{") || at("(") || at("[")) skipBalanced();
      else next();
    }
  }

////////////////////////////////////////////////////////////////
// Types and values
////////////////////////////////////////////////////////////////

  private TypeExpr type()
    throws Failure
  {
    Token first = peek(0);
    TypeExpr t = new TypeExpr();
    t.line = first.line;
    t.column = first.column;
    if (accept("["))
    {
      int category = MibTypeTag.CONTEXT_SPECIFIC_CATEGORY;
      if (accept("UNIVERSAL")) category = MibTypeTag.UNIVERSAL_CATEGORY;
      else if (accept("APPLICATION")) category = MibTypeTag.APPLICATION_CATEGORY;
      else if (accept("PRIVATE")) category = MibTypeTag.PRIVATE_CATEGORY;
      t.tag = new MibTypeTag(category, Integer.parseInt(expect(NUMBER, "a tag number").text));
      expect("]");
      if (!accept("IMPLICIT")) accept("EXPLICIT");
    }
    // The alternatives of a CHOICE are read over, so the type has no elements, unlike Mibble,
    // whose ChoiceType holds them.
    if (accept("INTEGER")) t.kind = "INTEGER";
    else if (accept("OCTET")) { expect("STRING"); t.kind = "OCTET STRING"; }
    else if (accept("OBJECT")) { expect("IDENTIFIER"); t.kind = "OBJECT IDENTIFIER"; }
    else if (accept("NULL")) t.kind = "NULL";
    else if (accept("BITS")) t.kind = "BITS";
    else if (accept("CHOICE")) { t.kind = "CHOICE"; skipBalanced(); return t; }
    else if (accept("SEQUENCE"))
    {
      if (accept("OF"))
      {
        t.kind = "SEQUENCE OF";
        t.of = type();
        return t;
      }
      t.kind = "SEQUENCE";
      t.elements = new LinkedHashMap<String, TypeExpr>();
      expect("{");
      while (!accept("}"))
      {
        Token n = expect(IDENT, "an element name");
        t.elements.put(n.text, type());
        if (!at("}")) expect(",");
      }
      return t;
    }
    else
    {
      Token ref = expect(IDENT, "a type");
      if (!Character.isUpperCase(ref.text.charAt(0))) throw new Failure(ref.line, ref.column, "unexpected token " + ref + ", expected a type");
      t.kind = "REF";
      t.ref = ref.text;
    }
    if (at("{")) namedNumbers(t);
    if (at("(")) constraint(t);
    return t;
  }

  private void namedNumbers(TypeExpr t)
    throws Failure
  {
    t.namedNumbers = new ArrayList<Object[]>();
    expect("{");
    while (!accept("}"))
    {
      Token n = expect(IDENT, "a name");
      expect("(");
      Long v = number(expect(NUMBER, "a number"));
      expect(")");
      t.namedNumbers.add(new Object[] { n.text, v, at(n) });
      if (!at("}")) expect(",");
    }
  }

  private void constraint(TypeExpr t)
    throws Failure
  {
    expect("(");
    if (accept("SIZE"))
    {
      t.size = true;
      expect("(");
      t.ranges = ranges();
      expect(")");
    }
    else t.ranges = ranges();
    expect(")");
  }

  private ArrayList<long[]> ranges()
    throws Failure
  {
    ArrayList<long[]> list = new ArrayList<long[]>();
    do
    {
      long low = bound(Long.MIN_VALUE);
      long high = accept("..") ? bound(Long.MAX_VALUE) : low;
      list.add(new long[] { low, high });
    }
    while (accept("|"));
    return list;
  }

  private long bound(long minOrMax)
    throws Failure
  {
    if (accept("MIN") || accept("MAX")) return minOrMax;
    Token t = next();
    if (t.kind == NUMBER)
      return t.text.length() > 18 && new java.math.BigInteger(t.text).bitLength() > 63 ? minOrMax : number(t).longValue();
    if (t.kind == BINSTRING)
    {
      String digits = t.text.substring(1, t.text.length() - 2);
      return digits.isEmpty() ? 0 : Long.parseLong(digits, Character.toUpperCase(t.text.charAt(t.text.length() - 1)) == 'H' ? 16 : 2);
    }
    throw new Failure(t.line, t.column, "unexpected token " + t + ", expected a number");
  }

  private static Long number(Token t)
    throws Failure
  {
    try
    {
      return Long.valueOf(t.text);
    }
    catch (NumberFormatException e)
    {
      throw new Failure(t.line, t.column, "number out of range: " + t.text);
    }
  }

  /** The value after ::=: { oid components }, or (for traps and plain values) a number or name. */
  private ValueExpr value(boolean plain)
    throws Failure
  {
    Token first = peek(0);
    ValueExpr v = new ValueExpr();
    v.line = first.line;
    v.column = first.column;
    if (plain && first.kind == NUMBER) { v.number = number(next()); return v; }
    if (plain && first.kind == IDENT) { v.ref = next().text; return v; }
    expect("{");
    v.oid = new ArrayList<Object[]>();
    while (!accept("}"))
    {
      Token c = next();
      if (c.kind == NUMBER) v.oid.add(new Object[] { null, number(c), at(c) });
      else if (c.kind == IDENT)
      {
        Long n = null;
        if (accept("("))
        {
          n = number(expect(NUMBER, "a number"));
          expect(")");
        }
        v.oid.add(new Object[] { c.text, n, at(c) });
      }
      else throw new Failure(c.line, c.column, "unexpected token " + c + " in an object identifier");
    }
    if (v.oid.isEmpty()) throw new Failure(v.line, v.column, "empty object identifier");
    return v;
  }

  private static final java.util.List<String> TYPE_KEYWORDS = java.util.Arrays.asList("INTEGER", "OCTET", "BITS", "SEQUENCE", "NULL", "CHOICE");

  private final File file;
  private final String text;
  private int pos = 0;
  private int line = 1;
  private int lineStart = 0;
  private final ArrayList<Token> tokens = new ArrayList<Token>();
}
