/*
 * Records who posted or edited a reconciliation note, when, in which time zone, and whether it was
 * the first post. The constructor derives a name from user, timestamp and time-zone id and stores
 * each value. toDisplayString turns the record into one localized line using the lexicon's time
 * format and the local time zone. The XML child methods write the four values as tagged text and
 * read them back by tag, converting the text to a long, a boolean and a time zone.
 */
package com.tridium.eas.cost.report;

import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * ReconciliationNotePostInfo stores information
 * associated with the posting (and editing, if it has been changed)
 * of a ReconciliationNote text note.
 * It includes: name of the user who posted/edited the note,
 * the date the note was posted/edited, the timezone of this date,
 * and a boolean flag of whether the posting - or a subsequent editing
 * - created the note.
 */
public class ReconciliationNotePostInfo
  implements XmlSupport
{

  public ReconciliationNotePostInfo(
               String user,
               long timestamp,
               BTimeZone timeZone,
               boolean originalPost )
  {
    // A null user is stored as "Unknown User", so getUser does not return null after this
    // constructor; the name uses the same substituted value.
    String userStr = "Unknown User";
    if ( user != null )
      userStr = user;

    setName( userStr + timestamp + timeZone.getId() );

    setUser( userStr );
    setTimestamp( timestamp );
    setTimeZone( timeZone );
    setOriginalPost( originalPost );
  }

  public ReconciliationNotePostInfo()
  {
  }


  public String getName()
  {
    return name;
  }

  public void setName( String str )
  {
    if ( str.equals( "" ) )
      name = "-";
    else
      name = str;
  }


  public String getUser()
  {
    return user;
  }

  public void setUser( String str )
  {
    user = str;
  }


  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp( long timestamp )
  {
    this.timestamp = timestamp;
  }


  public BTimeZone getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone( BTimeZone tz )
  {
    timeZone = tz;
  }


  public boolean getOriginalPost()
  {
    return originalPost;
  }

  public void setOriginalPost( boolean booleanVal )
  {
    originalPost = booleanVal;
  }

  
  public String toDisplayString( Lexicon lex )
  {
    StringBuffer str = new StringBuffer();

    // The date pattern comes from the lexicon key "noteTimeFormat" and the locale from the lexicon
    // language, so the line follows the current language.
    String timeFormat = lex.getText( "noteTimeFormat" );
    SimpleDateFormat sdf =
      new SimpleDateFormat(
        timeFormat,
        new Locale( lex.language, "" )
      );

    // convert date to the local time zone
    BTimeZone timeZoneLocal = BTimeZone.getLocal();
    sdf.setTimeZone( (TimeZone)timeZoneLocal.tzSupport() );

    // The stored timestamp is shifted from the time zone it was recorded in to the local zone
    // before it is formatted.
    long timestampToDisplay = CostTimeUtil.convertTime(
      getTimestamp(),
      getTimeZone(),
      timeZoneLocal
    );

    String editedOrPosted = null;
    if ( getOriginalPost() )
    {
      editedOrPosted = lex.getText( "posted" );
    }
    else
    {
      editedOrPosted = lex.getText( "edited" );
    }

    // The result has the form "   <date> <user> <posted|edited>" followed by a newline, giving one
    // line per record in ReconciliationNote.toDisplayString.
    str.append( "   " )
       .append( sdf.format( new Date( timestampToDisplay ) ) )
       .append( " " ).append( getUser() ).append( " " )
       .append( editedOrPosted ).append( "\n" );

    return str.toString();
  }


  public String toString()
  {
    return getName();
  }


  public String toDebugString()
  {
    StringBuffer str = new StringBuffer();
    str.append( "\nname: " + getName() );
    str.append( "\n  user: " + getUser() );
    str.append( "\n  timestamp: " + getTimestamp() );
    str.append( "\n  timezone: " + getTimeZone() );
    str.append( "\n  originalPost: " + getOriginalPost() );

    return str.toString();
  }


  // XmlSupport
  public String encodeToString()
  {
    return null; 
  }

  public void decodeFromString( String str ) { }

  // child support
  public String getType()
  {
    return TYPE;
  }
  /**
   * Each tag sets one field; a timestamp that is not a number throws NumberFormatException, and
   * any originalPost text other than "true" in any letter case becomes false.
   */
  public void addChildObject( XmlSupport obj )
  {
    if ( obj == null ) return;
    if ( obj instanceof XmlSimple )
    {
      String tag = ((XmlSimple)obj).getName();
      String text = ((XmlSimple)obj).getValue();
      if ( tag.equals( "user" ) )
        setUser( XmlEncoder.decodeXmlString( text ) );
      else if ( tag.equals( "timestamp" ) )
        setTimestamp( Long.parseLong( text ) );
      else if ( tag.equals( "timezone" ) )
        setTimeZone( BTimeZone.getTimeZone( XmlEncoder.decodeXmlString( text ) ) );
      else if ( tag.equals( "originalPost" ) )
        setOriginalPost( Boolean.valueOf( text ).booleanValue() );
    }
  }

    
  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] childs = null;

    int size = 4;
    childs = new XmlSupport[ size ];
    childs[0] = new XmlSimple( "user", XmlEncoder.encodeXmlString( getUser() ) );
    childs[1] = new XmlSimple( "timestamp", String.valueOf( getTimestamp() ) );
    // Only the zone id is stored, and addChildObject restores the zone by looking up that id; a
    // null time zone throws NullPointerException here.
    childs[2] = new XmlSimple( "timezone", XmlEncoder.encodeXmlString(
                                               String.valueOf( getTimeZone().getId() ) ) );
    childs[3] = new XmlSimple( "originalPost", String.valueOf( getOriginalPost() ) );
    return childs;
  }


  public static String TYPE = "ReconciliationNotePostInfo";

  private String name = "-";
  
  private String user = "Unknown User";
  /**
   * Stays -1 when the record is built with the empty constructor and no timestamp child is read.
   */
  private long timestamp = -1;
  private BTimeZone timeZone = CostTimeUtil.DEFAULT_TZ;

  // true for original posting of the note, false for subsequent editing
  private boolean originalPost = false;

}
