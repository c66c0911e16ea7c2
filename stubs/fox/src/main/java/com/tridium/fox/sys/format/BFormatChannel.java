// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.format;

import java.util.ArrayList;
import java.util.List;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BFormatChannel ("format") runs formats at the station, where the objects they name are: for
 * each FormatInfo the text of the format run on its target, or ERROR.
 */
public class BFormatChannel
  extends BFoxChannel
{
  public static final String ERROR = "%err%";

  public BFormatChannel() { super("format"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormatChannel.class);

  /** The texts of the formats, in the order of the infos. */
  public List processFormats(List infos)
    throws Exception
  {
    FoxRequest req = makeRequest("processFormats");
    for (int i=0; i<infos.size(); ++i)
    {
      FormatInfo info = (FormatInfo)infos.get(i);
      FoxMessage m = new FoxMessage("f");
      m.add("format", info.formatOrd);
      m.add("target", info.targetOrd);
      req.add(m);
    }
    FoxTuple[] rs = sendSync(req).list("r");
    ArrayList out = new ArrayList();
    for (int i=0; rs != null && i<rs.length; ++i) out.add(rs[i].toString());
    return out;
  }

  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    if (req.command != "processFormats") throw new InvalidCommandException(req.command);
    FoxResponse res = new FoxResponse(req);
    FoxTuple[] fs = req.list("f");
    for (int i=0; fs != null && i<fs.length; ++i)
    {
      FoxMessage f = (FoxMessage)fs[i];
      String text;
      try
      {
        BObject format = BOrd.make(local(f.getString("format"))).get(Sys.getStation());
        OrdTarget target = BOrd.make(local(f.getString("target"))).resolve(Sys.getStation());
        text = ((BFormat)format).format(target.get(), getSessionContext());
      }
      catch (Exception e)
      {
        text = ERROR;
      }
      res.add("r", text);
    }
    return res;
  }

  /** The part of an ord from its station space on ("station:|slot:/a"), as the station resolves it. */
  private static String local(String ord)
  {
    int i = ord.indexOf("station:");
    return i < 0 ? ord : ord.substring(i);
  }
}
