/*
 * Holds the current text of a reconciliation note plus a growing history of post records: one for
 * the first posting and one for each later edit. The full constructor records the original post
 * and sets the text. editNote appends an edit record and replaces the text, so only the latest
 * text is kept while the history keeps every change. toDisplayString lists the history lines
 * before the text, and the XML child methods write and read both the text and the post records.
 */
package com.tridium.eas.cost.report;

import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * ReconciliationNote contains a text note, along with
 * an array of ReconciliationNotePostInfo objects which store information
 * about the posting and each editing of the note.
 */
public class ReconciliationNote implements XmlSupport
{

  /**
   * The name joins user, timestamp and time-zone id; for example, a null user, timestamp 1000 and
   * zone id "UTC" give "Unknown User1000UTC". A null time zone throws NullPointerException.
   */
  public ReconciliationNote( String user,
                             long timestamp,
                             BTimeZone timeZone,
                             String note )
  {
    String userStr = "Unknown User";
    if ( user != null )
      userStr = user;

    setName( userStr + timestamp + timeZone.getId() );

    // The raw user, possibly null, is passed on; the post-info constructor applies the same
    // "Unknown User" substitution itself.
    addPostInfo(
      new ReconciliationNotePostInfo( user, timestamp, timeZone, true )
    );

    setNote( note );
  }

  public ReconciliationNote()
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


  public String getNote()
  {
    return note;
  }

  public void setNote( String str )
  {
    note = str;
  }


  public ReconciliationNotePostInfo[] getPostInfos()
  {
    return postInfos;
  }

  public void setPostInfos( ReconciliationNotePostInfo[] array )
  {
    postInfos = array;
  }

  /**
   * Grows the array by one copy on each call and keeps insertion order, so index 0 is the first
   * record added.
   */
  public void addPostInfo( ReconciliationNotePostInfo postInfo )
  {
    if ( postInfos == null )
    {
      postInfos = new ReconciliationNotePostInfo[1];
      postInfos[0] = postInfo;
    }
    else
    {
      ReconciliationNotePostInfo[] temp =
        new ReconciliationNotePostInfo[ postInfos.length + 1 ];

      for ( int i=0; i<postInfos.length; i++ )
        temp[i] = postInfos[i];

      temp[ postInfos.length ] = postInfo;

      postInfos = temp;
    }
  }


  /**
   * The new record is marked as an edit, and the previous note text is overwritten rather than
   * kept.
   */
  public void editNote( String user,
                        long timestamp,
                        BTimeZone timeZone,
                        String note )
  {
    addPostInfo(
      new ReconciliationNotePostInfo( user, timestamp, timeZone, false )
    );

    setNote( note );
  }

  
  /**
   * Null history entries are skipped; the note text follows the post lines and ends with a
   * newline.
   */
  public String toDisplayString( Lexicon lex )
  {
    StringBuffer str = new StringBuffer();

    ReconciliationNotePostInfo[] postArray = getPostInfos();
    if ( postArray != null )
    {
      for ( int i=0; i<postArray.length; i++ )
      {
        if ( postArray[i] != null )
        {
          str.append( postArray[i].toDisplayString( lex ) );
        }
      }
    }

    str.append( getNote() );
    str.append( "\n" );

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

    str.append( "\n  note: " + getNote() );

    str.append( "\n  postInfo: " );
    ReconciliationNotePostInfo[] dataArray = getPostInfos();
    if ( dataArray != null )
    {
      for ( int i=0; i<dataArray.length; i++ )
      {
        if ( dataArray[i] != null )
        {
          str.append( dataArray[i].toDebugString() );
        }
      }
    }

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
   * The note text is XML-decoded here because getChildObjects stores it encoded; other tags are
   * ignored.
   */
  public void addChildObject( XmlSupport obj )
  {
    if ( obj == null ) return;
    if ( obj instanceof XmlSimple )
    {
      String tag = ((XmlSimple)obj).getName();
      String text = ((XmlSimple)obj).getValue();
      if ( tag.equals( "note" ) )
        setNote( XmlEncoder.decodeXmlString( text ) );
    }
    else if ( obj instanceof ReconciliationNotePostInfo )
    {
      // build array
      addPostInfo( (ReconciliationNotePostInfo)obj );
    }
  }

  
  /**
   * Index 0 always holds the note, and post records fill indexes 1 to n in history order; with no
   * records the array has length 1.
   */
  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] infoArray = (XmlSupport[])getPostInfos();
    XmlSupport[] childs = null;

    int size = 1; // for note    
    if ( infoArray != null )
      size += infoArray.length;

    childs = new XmlSupport[ size ];
    childs[0] = new XmlSimple( "note", XmlEncoder.encodeXmlString( getNote() ) );

    if ( infoArray != null )
    {
      for ( int i=0; i<infoArray.length; i++ )
      {
        childs[i+1] = infoArray[i];
      }
    }

    return childs;
  }


  public static String TYPE = "ReconciliationNote";

  private String name = "-";

  private ReconciliationNotePostInfo[] postInfos = null;

  private String note = "";

}
