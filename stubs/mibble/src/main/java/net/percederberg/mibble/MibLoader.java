// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.percederberg.mibble.MibParser.Decl;
import net.percederberg.mibble.MibParser.Module;
import net.percederberg.mibble.MibParser.Pos;
import net.percederberg.mibble.MibParser.TypeExpr;
import net.percederberg.mibble.MibParser.ValueExpr;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.snmp.SnmpTrapType;
import net.percederberg.mibble.snmp.SnmpType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * Loads MIB files: parses a file, finds the modules it imports (by module name, in the folders
 * added, the file's own folder first where a caller adds it, then among the base SMI modules
 * this library ships: SNMPv2-SMI, SNMPv2-TC, SNMPv2-CONF, RFC1155-SMI, RFC-1212, RFC-1215,
 * RFC1213-MIB) and resolves every symbol: types with their tags and constraints, object
 * identifiers in one OID tree, the OBJECT-TYPE, NOTIFICATION-TYPE and TRAP-TYPE definitions.
 * Each error (syntax, undefined symbol, missing module, bad clause) is logged with its file, line
 * and column; a load with errors throws {@link MibLoaderException}.
 */
public class MibLoader
{
  public MibLoader()
  {
    roots.put(0L, new ObjectIdentifierValue(null, "ccitt", 0));
    roots.put(1L, new ObjectIdentifierValue(null, "iso", 1));
    roots.put(2L, new ObjectIdentifierValue(null, "joint-iso-ccitt", 2));
  }

  /** Adds a folder searched for imported modules. */
  public void addDir(File dir)
  {
    if (dir != null && !dirs.contains(dir)) dirs.add(dir);
  }

  /** A module loaded so far, by name, or null. */
  public Mib getMib(String name)
  {
    Module m = modules.get(name);
    return m == null ? null : m.mib;
  }

  /** Loads the file and the modules it imports; returns the file's (first) module. */
  public Mib load(File file)
    throws IOException, MibLoaderException
  {
    if (!file.isFile()) throw new FileNotFoundException(file.getPath());
    log = new MibLoaderLog();
    failed.clear();
    ArrayList<Module> added = new ArrayList<Module>();
    ArrayList<Module> parsed = parse(file, read(file), added);
    for (int i = 0; i < added.size(); i++) loadImports(added.get(i), added);
    for (Module m : added) resolve(m);
    if (log.errorCount() > 0 || parsed == null)
    {
      for (Module m : added) modules.remove(m.name);
      throw new MibLoaderException(log);
    }
    return parsed.get(0).mib;
  }

////////////////////////////////////////////////////////////////
// Files and modules
////////////////////////////////////////////////////////////////

  private ArrayList<Module> parse(File file, String text, ArrayList<Module> added)
  {
    try
    {
      ArrayList<Module> list = new MibParser(file, text).parse();
      for (Module m : list)
      {
        m.mib = new Mib(m.name, file);
        modules.put(m.name, m);
        added.add(m);
      }
      return list;
    }
    catch (MibParser.Failure f)
    {
      log.addError(file, f.line, f.column, f.getMessage());
      return null;
    }
  }

  private void loadImports(Module m, ArrayList<Module> added)
  {
    for (String from : new LinkedHashMap<String, String>(m.imports).values())
    {
      if (modules.containsKey(from) || failed.contains(from)) continue;
      Object[] found = find(from);
      if (found == null)
      {
        failed.add(from);
        error(m, m.importPos.get(" " + from), "couldn't find referenced MIB '" + from + "'");
        continue;
      }
      parse((File)found[0], (String)found[1], added);
      if (!modules.containsKey(from))
      {
        failed.add(from);
        error(m, m.importPos.get(" " + from), "referenced MIB '" + from + "' not found in " + found[0]);
      }
    }
  }

  /** The file and text of the named module: from the folders, else from the base modules. */
  private Object[] find(String name)
  {
    String[] suffixes = { "", ".mib", ".txt", ".my", ".smi", ".MIB", ".TXT", ".MY" };
    try
    {
      for (File dir : dirs)
        for (String suffix : suffixes)
        {
          File f = new File(dir, name + suffix);
          if (f.isFile()) return new Object[] { f, read(f) };
        }
      for (File dir : dirs)
      {
        File[] files = dir.listFiles();
        if (files == null) continue;
        for (File f : files)
        {
          if (!f.isFile() || f.length() > 4000000) continue;
          String text = read(f);
          if (name.equals(new MibParser(f, text).firstModuleName())) return new Object[] { f, text };
        }
      }
      InputStream in = MibLoader.class.getResourceAsStream("ietf/" + name);
      if (in == null) return null;
      try
      {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new Object[] { new File(name), buf.toString("ISO-8859-1") };
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static String read(File f)
    throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
  }

////////////////////////////////////////////////////////////////
// Resolving
////////////////////////////////////////////////////////////////

  private void resolve(Module m)
  {
    for (Map.Entry<String, String> e : m.imports.entrySet())
    {
      Module from = modules.get(e.getValue());
      if (from != null && !from.decls.containsKey(e.getKey()) && !from.macros.contains(e.getKey()))
        error(m, m.importPos.get(e.getKey()), "couldn't find imported symbol '" + e.getKey() + "' in MIB '" + from.name + "'");
    }
    for (Decl d : m.decls.values())
    {
      MibSymbol s = symbol(d);
      if (s != null) m.mib.add(s);
    }
  }

  private void error(Module m, Pos at, String message)
  {
    log.addError(m.file, at == null ? m.line : at.line, at == null ? m.column : at.column, message);
  }

  /** The symbol of a name seen in module m, defined there or imported. */
  private MibSymbol lookup(Module m, String name, Pos at)
  {
    Decl d = m.decls.get(name);
    if (d == null && m.imports.containsKey(name))
    {
      Module from = modules.get(m.imports.get(name));
      if (from == null) return null;  // already reported
      d = from.decls.get(name);
      if (d == null) return null;     // reported with the imports
    }
    if (d == null)
    {
      error(m, at, "undefined symbol '" + name + "'");
      return null;
    }
    return symbol(d);
  }

  private MibSymbol symbol(Decl d)
  {
    if (d.symbol != null) return d.symbol;
    if (d.resolving)
    {
      error(d.module, d, "circular reference to '" + d.name + "'");
      return null;
    }
    d.resolving = true;
    try
    {
      Module m = d.module;
      if (d.kind.equals("TYPE"))
      {
        MibTypeSymbol s = new MibTypeSymbol(m.mib, d.name);
        s.type = type(m, d.type);
        d.symbol = s;
        return s;
      }
      MibValue value;
      if (d.kind.equals("TRAP-TYPE") || d.kind.equals("VALUE"))
        value = d.value.number != null ? new NumberValue(d.value.number) : d.value.ref != null ? valueOf(m, d.value.ref, d.value) : oid(m, d.value);
      else
        value = oid(m, d.value);
      // the symbol stands before its clauses are read: an INDEX names the row's own columns
      MibValueSymbol s = new MibValueSymbol(m.mib, d.name, null, value);
      if (value instanceof ObjectIdentifierValue) ((ObjectIdentifierValue)value).setSymbol(s);
      d.symbol = s;
      s.type = macroType(m, d);
      return s;
    }
    finally
    {
      d.resolving = false;
    }
  }

  private MibType macroType(Module m, Decl d)
  {
    String desc = (String)d.clauses.get("DESCRIPTION");
    String ref = (String)d.clauses.get("REFERENCE");
    if (d.kind.equals("OBJECT IDENTIFIER")) return new MibType("OBJECT IDENTIFIER", MibTypeTag.OBJECT_IDENTIFIER);
    if (d.kind.equals("VALUE")) return type(m, d.type);
    if (d.kind.equals("OBJECT-TYPE"))
    {
      TypeExpr syntax = (TypeExpr)d.clauses.get("SYNTAX");
      if (syntax == null) error(m, d, "missing SYNTAX clause in OBJECT-TYPE '" + d.name + "'");
      SnmpAccess access = SnmpAccess.NOT_ACCESSIBLE;
      MibParser.Token a = (MibParser.Token)d.clauses.get("ACCESS");
      if (a == null) error(m, d, "missing ACCESS or MAX-ACCESS clause in OBJECT-TYPE '" + d.name + "'");
      else if ((access = SnmpAccess.of(a.text)) == null) error(m, a, "invalid access '" + a.text + "'");
      return new SnmpObjectType(syntax == null ? null : type(m, syntax), (String)d.clauses.get("UNITS"),
                                access, status(m, d), desc, ref, values(m, d, "INDEX"));
    }
    if (d.kind.equals("NOTIFICATION-TYPE"))
      return new SnmpNotificationType(values(m, d, "OBJECTS"), status(m, d), desc, ref);
    if (d.kind.equals("TRAP-TYPE"))
    {
      Object e = d.clauses.get("ENTERPRISE");
      MibValue enterprise = null;
      if (e == null) error(m, d, "missing ENTERPRISE clause in TRAP-TYPE '" + d.name + "'");
      else if (e instanceof ValueExpr) enterprise = oid(m, (ValueExpr)e);
      else enterprise = valueOf(m, ((MibParser.Token)e).text, (Pos)e);
      return new SnmpTrapType(enterprise, values(m, d, "VARIABLES"), desc, ref);
    }
    if (!m.macros.contains(d.kind) && !m.imports.containsKey(d.kind))
      error(m, d, "undefined macro '" + d.kind + "'");
    return new SnmpType(d.kind, desc, ref);
  }

  private SnmpStatus status(Module m, Decl d)
  {
    MibParser.Token t = (MibParser.Token)d.clauses.get("STATUS");
    if (t == null) return null;
    SnmpStatus s = SnmpStatus.of(t.text);
    if (s == null) error(m, t, "invalid status '" + t.text + "'");
    return s;
  }

  /** The values named by a list clause (INDEX, OBJECTS, VARIABLES). */
  private ArrayList values(Module m, Decl d, String clause)
  {
    ArrayList<MibValue> list = new ArrayList<MibValue>();
    Object names = d.clauses.get(clause);
    if (names != null)
      for (Object o : (ArrayList)names)
      {
        MibParser.Token t = (MibParser.Token)o;
        MibValue v = valueOf(m, t.text, t);
        if (v != null) list.add(v);
      }
    return list;
  }

  private MibValue valueOf(Module m, String name, Pos at)
  {
    MibSymbol s = lookup(m, name, at);
    if (s == null) return null;
    if (!(s instanceof MibValueSymbol))
    {
      error(m, at, "'" + name + "' is not a value");
      return null;
    }
    return ((MibValueSymbol)s).getValue();
  }

  /** The node of { parent n ... } in the OID tree. */
  private ObjectIdentifierValue oid(Module m, ValueExpr v)
  {
    ObjectIdentifierValue node = null;
    for (int i = 0; i < v.oid.size(); i++)
    {
      Object[] c = v.oid.get(i);
      String name = (String)c[0];
      Long arc = (Long)c[1];
      if (i == 0 && arc == null)
      {
        if (!m.decls.containsKey(name) && !m.imports.containsKey(name))
          for (ObjectIdentifierValue r : roots.values())
            if (r.getName().equals(name)) node = r;
        if (node == null)
        {
          MibValue p = valueOf(m, name, (Pos)c[2]);
          if (p == null) return null;
          if (!(p instanceof ObjectIdentifierValue))
          {
            error(m, (Pos)c[2], "'" + name + "' is not an object identifier");
            return null;
          }
          node = (ObjectIdentifierValue)p;
        }
      }
      else if (arc == null)
      {
        error(m, (Pos)c[2], "missing number for '" + name + "' in an object identifier");
        return null;
      }
      else if (node == null)
      {
        node = roots.get(arc);
        if (node == null) roots.put(arc, node = new ObjectIdentifierValue(null, name, arc));
      }
      else node = node.child(arc, name);
    }
    return node;
  }

  private MibType type(Module m, TypeExpr t)
  {
    MibType type;
    Constraint constraint = constraint(t);
    if (t.kind.equals("REF"))
    {
      MibSymbol s = lookup(m, t.ref, t);
      if (s == null) return null;
      if (!(s instanceof MibTypeSymbol))
      {
        error(m, t, "'" + t.ref + "' is not a type");
        return null;
      }
      MibType base = ((MibTypeSymbol)s).getType();
      if (base == null) return null;
      type = base.referencedBy((MibTypeSymbol)s);
      if (type instanceof IntegerType) type = ((IntegerType)type).refine(namedNumbers(m, t), constraint);
      else if (type instanceof StringType) type = ((StringType)type).refine(constraint);
    }
    else if (t.kind.equals("INTEGER")) type = new IntegerType(MibTypeTag.INTEGER, namedNumbers(m, t), constraint);
    else if (t.kind.equals("OCTET STRING")) type = new StringType(MibTypeTag.OCTET_STRING, constraint);
    else if (t.kind.equals("OBJECT IDENTIFIER")) type = new MibType(t.kind, MibTypeTag.OBJECT_IDENTIFIER);
    else if (t.kind.equals("BITS")) type = new MibType(t.kind, MibTypeTag.BIT_STRING);
    else if (t.kind.equals("NULL")) type = new MibType(t.kind, MibTypeTag.NULL);
    else if (t.kind.equals("SEQUENCE OF")) type = new SequenceOfType(type(m, t.of));
    else if (t.kind.equals("SEQUENCE"))
    {
      LinkedHashMap<String, MibType> elements = new LinkedHashMap<String, MibType>();
      for (Map.Entry<String, TypeExpr> e : t.elements.entrySet()) elements.put(e.getKey(), type(m, e.getValue()));
      type = new SequenceType(elements);
    }
    else type = new MibType(t.kind, null);
    return t.tag == null ? type : type.tagged(t.tag);
  }

  private MibValueSymbol[] namedNumbers(Module m, TypeExpr t)
  {
    if (t.namedNumbers == null) return null;
    MibValueSymbol[] symbols = new MibValueSymbol[t.namedNumbers.size()];
    for (int i = 0; i < symbols.length; i++)
    {
      Object[] n = t.namedNumbers.get(i);
      symbols[i] = new MibValueSymbol(m.mib, (String)n[0], null, new NumberValue((Long)n[1]));
    }
    return symbols;
  }

  private static Constraint constraint(TypeExpr t)
  {
    if (t.ranges == null) return null;
    ArrayList<Constraint> list = new ArrayList<Constraint>();
    for (long[] r : t.ranges)
      list.add(r[0] == r[1] ? new ValueConstraint(new NumberValue(r[0]))
               : new ValueRangeConstraint(new NumberValue(r[0]), new NumberValue(r[1])));
    if (t.size) return new SizeConstraint(list);
    return list.size() == 1 ? list.get(0) : new CompoundConstraint(list);
  }

  private final ArrayList<File> dirs = new ArrayList<File>();
  private final HashMap<String, Module> modules = new HashMap<String, Module>();
  private final java.util.HashSet<String> failed = new java.util.HashSet<String>();
  private final HashMap<Long, ObjectIdentifierValue> roots = new HashMap<Long, ObjectIdentifierValue>();
  private MibLoaderLog log;
}
