/*
 * Frozen enum of six member states with ordinals 0 to 5, from NewMember to Error, each held as a
 * shared constant. Only factories by ordinal and by tag are given. Unlike the flag and router
 * enums there is no makeValid, so an ordinal reaches the range lookup unmasked.
 */
package com.tridium.lonIp.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMemberStateEnum
  extends BFrozenEnum
{
  public static final int NEW_MEMBER = 0; 
  public static final int SENT_DRREQ = 1;
  public static final int SENT_DR = 2; 
  public static final int SENT_CRREQ = 3;  
  public static final int UP_TO_DATE   = 4;      
  public static final int ERROR   = 5;      
  
  public static final BMemberStateEnum NewMember = new BMemberStateEnum(NEW_MEMBER);
  public static final BMemberStateEnum SentDRReq = new BMemberStateEnum(SENT_DRREQ);
  public static final BMemberStateEnum SentDR = new BMemberStateEnum(SENT_DR);
  public static final BMemberStateEnum SentCRReq = new BMemberStateEnum(SENT_CRREQ);
  public static final BMemberStateEnum UpToDate = new BMemberStateEnum(UP_TO_DATE);
  public static final BMemberStateEnum Error = new BMemberStateEnum(ERROR);
  
////////////////////////////////////////////////////////////////
// Enum
////////////////////////////////////////////////////////////////

  private BMemberStateEnum(int ordinal) { super(ordinal); }

  public static final BMemberStateEnum make(int ordinal)
  {
     // Resolves through the range of NewMember, which covers all six declared states; each ordinal
     // from 0 to 5 maps to exactly one constant.
     return (BMemberStateEnum)NewMember.getRange().get(ordinal, false);
  }
  public static final BMemberStateEnum make(String tag)
  {
     // Looks up by tag in the same range that the ordinal factory uses.
     return (BMemberStateEnum)NewMember.getRange().get(tag);
  }
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * TYPE is this class's own Type.
   */
  public static final Type TYPE = Sys.loadType(BMemberStateEnum.class);

}
