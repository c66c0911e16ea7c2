// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host exemptions of a crypto manager, kept in a text file of one exemption a line
 * (NHostExemption.encodeToString).
 */
class CoreExemptionStore
  implements ICoreExemptionStore
{
  CoreExemptionStore(File file)
    throws Exception
  {
    this.file = file;
    load();
  }

  public synchronized Enumeration exemptions() { return Collections.enumeration(new ArrayList(map.values())); }
  public synchronized NHostExemption getExemption(String host) { return (NHostExemption)map.get(host); }
  public synchronized void setExemption(NHostExemption e) { map.put(e.getHost(), e); }
  public synchronized void deleteExemption(String host) { map.remove(host); }
  public long getLastModified() { return file.lastModified(); }

  public synchronized void load()
    throws Exception
  {
    map.clear();
    if (!file.exists()) return;
    List lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    for (int i=0; i<lines.size(); ++i)
    {
      String line = ((String)lines.get(i)).trim();
      if (line.length() == 0) continue;
      NHostExemption e = NHostExemption.decodeFromString(line);
      map.put(e.getHost(), e);
    }
  }

  public synchronized void save()
    throws Exception
  {
    List lines = new ArrayList();
    for (Iterator it = map.values().iterator(); it.hasNext(); ) lines.add(((NHostExemption)it.next()).encodeToString());
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
  }

  private final File file;
  private final Map map = new LinkedHashMap();
}
