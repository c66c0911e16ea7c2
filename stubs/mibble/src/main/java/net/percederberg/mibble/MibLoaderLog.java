// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The errors and warnings found while loading MIB files, each with its file, line and column.
 */
public class MibLoaderLog
{
  public static class LogEntry
  {
    public static final int ERROR = 1;
    public static final int WARNING = 2;

    LogEntry(int type, File file, int line, int column, String message)
    {
      this.type = type;
      this.file = file;
      this.line = line;
      this.column = column;
      this.message = message;
    }

    public boolean isError() { return type == ERROR; }

    public File getFile() { return file; }

    public int getLineNumber() { return line; }

    public int getColumnNumber() { return column; }

    public String getMessage() { return message; }

    /** The text of the entry's line in its file, or null. */
    public String readLine()
    {
      if (file == null || line <= 0) return null;
      try (BufferedReader in = new BufferedReader(new FileReader(file)))
      {
        String s = null;
        for (int i = 0; i < line; i++) s = in.readLine();
        return s;
      }
      catch (Exception e)
      {
        return null;
      }
    }

    private final int type;
    private final File file;
    private final int line;
    private final int column;
    private final String message;
  }

  public Iterator entries() { return entries.iterator(); }

  /**
   * This stub has no warningCount(), which Mibble's log offers; here warnings are seen only
   * through entries().
   */
  public int errorCount()
  {
    int n = 0;
    for (LogEntry e : entries) if (e.isError()) n++;
    return n;
  }

  public void addError(File file, int line, int column, String message)
  {
    entries.add(new LogEntry(LogEntry.ERROR, file, line, column, message));
  }

  public void addWarning(File file, int line, int column, String message)
  {
    entries.add(new LogEntry(LogEntry.WARNING, file, line, column, message));
  }

  /**
   * Prints each entry as "Error: in FILE: line N:" and its message; verbose adds the source line
   * with a mark under the column.
   */
  public void printTo(PrintStream out, boolean verbose)
  {
    for (LogEntry e : entries)
    {
      out.print(e.isError() ? "Error: " : "Warning: ");
      out.println("in " + (e.getFile() == null ? "?" : e.getFile().getPath()) + ": line " + e.getLineNumber() + ":");
      out.println("    " + e.getMessage());
      String src = verbose ? e.readLine() : null;
      if (src != null)
      {
        out.println();
        out.println("    " + src);
        StringBuilder mark = new StringBuilder("    ");
        for (int i = 1; i < e.getColumnNumber(); i++) mark.append(i - 1 < src.length() && src.charAt(i - 1) == '\t' ? '\t' : ' ');
        out.println(mark.append('^'));
      }
      out.println();
    }
  }

  String firstError()
  {
    for (LogEntry e : entries)
      if (e.isError()) return e.getMessage() + " (" + (e.getFile() == null ? "?" : e.getFile().getName()) + " " + e.getLineNumber() + ":" + e.getColumnNumber() + ")";
    return "";
  }

  private final ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
}
