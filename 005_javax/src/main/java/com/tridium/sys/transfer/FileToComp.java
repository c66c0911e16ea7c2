package com.tridium.sys.transfer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.file.BIComponentFile;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;

/**
 * FileToComp is a transfer strategy for the source to be IComponentFile
 * files and the target to be a component; the components stored in the
 * files are transferred to the target component.<p>
 * This transfer strategy merges multiple files to a single target component.
 */
public class FileToComp extends CompToComp
{
  /**
   * Replace the mark with the components read from the files,
   * then transfer them as components.
   */
  public TransferResult transfer()
         throws Exception
  {
    // The file mark is swapped for a mark of the components read from the files before CompToComp
    // runs.
    mark = filesToCompMark();
    return super.transfer();
  }

  private final Mark filesToCompMark()
          throws Exception
  {
    BObject[] obj = this.mark.getValues();
    ArrayList nameList = new ArrayList();
    ArrayList valueList = new ArrayList();
    // Handles are gathered across all files. The same handle from two files aborts the transfer.
    HashMap handles = new HashMap(obj.length*2);
    for(int i=0; i<obj.length; i++)
    {
      // Every file is checked before the mark is replaced, so one unsuitable file stops the whole
      // transfer.
      if (!(obj[i] instanceof BIComponentFile))
      {
        // if file is not IComponentFile, then don't get components.
        throw new Exception("Only IComponentFiles files may be transfered to a component");
      }
      Mark m = ((BIComponentFile)obj[i]).readComponents();
      BObject[] o = m.getValues();
      String[] n = m.getNames();
      for(int j=0; j<o.length; j++)
      {
        nameList.add(n[j]);
        valueList.add(o[j]);
        if (o[j].isComponent())
        {
          Object h = o[j].asComponent().getHandle();
          if (h != null)
          {
            if (handles.containsKey(h))
              throw new Exception("Duplicate handles found in files, must transfer to component individually");
            handles.put(h,h);
          }
        }
      }
    }
    // Names and values stay parallel, in file order and then the order within each file.
    return new Mark((BObject[])valueList.toArray(new BObject[valueList.size()]),
      (String[])nameList.toArray(new String[nameList.size()]));
  }

}
