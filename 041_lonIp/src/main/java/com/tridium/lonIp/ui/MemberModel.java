/*
 * Describes the member manager's table. It subscribes to the full depth of the loaded component,
 * lists only BChannelMember rows, treats BMemberTable as the folder type, and offers
 * BChannelMember as the only type to add. Column titles come from BMemberManager's lexicon, and
 * the name column edits each member's cnName property instead of the slot name.
 */
package com.tridium.lonIp.ui;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BMemberTable;

import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderModel;

/*
** Model for a BMemberManager.
*/
public class MemberModel
  extends FolderModel
{ 
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////
  
  public MemberModel(BMemberManager m)
  {
    super(m);
  }

  /////////////////////////////////////////////////////////////////
  // FolderModel overrides
  /////////////////////////////////////////////////////////////////

  public int getSubscribeDepth() { return Integer.MAX_VALUE; }
  
  public Type[] getIncludeTypes() 
  { 
    // Components of any other type below the loaded component are left out of the table.
    return new Type[] { BChannelMember.TYPE }; 
  }

  public Type getFolderType()
  {
    return BMemberTable.TYPE;
  }

  public MgrTypeInfo[] getNewTypes()
  { 
    // Used when adding rows; MemberController places these new members in the channel's member
    // table.
    return MgrTypeInfo.makeArray(BChannelMember.TYPE); 
  }

  protected MgrColumn[] makeColumns()
  {
    UiLexicon lex = BMemberManager.lex();
    // One name column followed by eleven property columns, each bound to a single BChannelMember
    // property and given its own flag value.
    return new MgrColumn[] {
        new CnName(),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.ipUcAddress"),
            new Property[] { BChannelMember.ipUcAddress, },
            1),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.ipUcPort"),
            new Property[] { BChannelMember.ipUcPort, },
            1),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.natIpAddress"),
            new Property[] { BChannelMember.natIpAddress, },
            1),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.routerType"),
            new Property[] { BChannelMember.routerType, },
            7),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.cnFlags"),
            new Property[] { BChannelMember.cnFlags, },
            7),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.nodeType"),
            new Property[] { BChannelMember.nodeType, },
            7),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.iState"),
            new Property[] { BChannelMember.iState, },
            5),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.faultCause"),
            new Property[] { BChannelMember.faultCause, },
            6),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.subnetNode"),
            new Property[] { BChannelMember.subnetNode, },
            5),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.neuronId"),
            new Property[] { BChannelMember.neuronId, },
            5),
        new MgrColumn.PropPath(
            lex.getText("member.columnTitle.domainId"),
            new Property[] { BChannelMember.domainId, },
            7),
    };
  }

  ////////////////////////////////////////////////////////////////
  // CnName
  ////////////////////////////////////////////////////////////////
  static class CnName
    extends MgrColumn.Name
    {
      public Object get(Object row)           
      { 
        // Cells show cnName read straight from the member, not the component's slot name.
        return ((BChannelMember)row).getCnName(); 
      }

      public BValue load(MgrEditRow row)
      {         
        // Wrapped as a BString so the edit row can hold it as a value.
        return BString.make(((BChannelMember)row.getTarget()).getCnName());
      }

      /**
       * Expects the BString produced by load; a value of any other type fails the cast.
       */
      public void save(MgrEditRow row, BValue value, Context cx)
      { 
          ((BChannelMember)row.getTarget()).setCnName(((BString)value).toString()); 
      }
    }
}
