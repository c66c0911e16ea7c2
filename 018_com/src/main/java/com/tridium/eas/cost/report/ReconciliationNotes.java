/*
 * Holds a named, ordered set of reconciliation notes in a plain array that is rebuilt on each add
 * or remove, and exposes those notes as XML children. A reader passes each decoded note to
 * addChildObject, which calls addNote, so notes with a repeated name collapse to the last one
 * read; getChildObjects hands the same notes back for writing.
 */
package com.tridium.eas.cost.report;

import com.tridium.eas.xml.XmlSupport;

public class ReconciliationNotes
  implements XmlSupport
{
  private String name = "-";
  private ReconciliationNote[] reconciliationNotes = null;


  public ReconciliationNotes() {}

  public ReconciliationNotes(final String name)
  {
    setName(name);
  }

  public ReconciliationNotes(final String name, final ReconciliationNote[] reconciliationNotes)
  {
    setName(name);
    setReconciliationNotes(reconciliationNotes);
  }


  public String getName()
  {
    return name;
  }

  /**
   * An empty name is stored as the "-" placeholder that the field also starts with; a null name
   * throws NullPointerException from equals.
   */
  public void setName(final String name)
  {
    if (name.equals(""))
      this.name = "-";
    else
      this.name = name;
  }

  public ReconciliationNote[] getReconciliationNotes()
  {
    return reconciliationNotes;
  }

  public void setReconciliationNotes(final ReconciliationNote[] reconciliationNotes)
  {
    this.reconciliationNotes = reconciliationNotes;
  }

  /**
   * Appends by copying into an array one longer, so each add costs a full copy. If a stored note
   * has the same name, it is overwritten in place, the copied array is dropped and the length
   * stays the same: adding a new "B" to [A, B] gives [A, new B]. A null note is ignored.
   */
  public void addNote(final ReconciliationNote rec)
  {
    if (rec == null)
      return;

    if (reconciliationNotes == null)
    {
      reconciliationNotes = new ReconciliationNote[1];
      reconciliationNotes[0] = rec;
      return;
    }

    final ReconciliationNote[] newReconciliationNotes = new ReconciliationNote[reconciliationNotes.length + 1];
    for (int i = 0; i < reconciliationNotes.length; ++i)
    {
      // a note with the same name replaces the existing one
      if (rec.getName().equals(reconciliationNotes[i].getName()))
      {
        reconciliationNotes[i] = rec;
        return;
      }
      else
        newReconciliationNotes[i] = reconciliationNotes[i];
    }

    newReconciliationNotes[reconciliationNotes.length] = rec;
    reconciliationNotes = newReconciliationNotes;
  }

  /**
   * Removes only the first stored note that equals the argument, by copying the others in order
   * into an array one shorter; if none matches, the array is left as it is. Removing the last note
   * leaves an empty array rather than null.
   */
  public void removeNote(final ReconciliationNote rec)
  {
    if (reconciliationNotes == null || reconciliationNotes.length <= 0)
      return;

    int index = -1;
    for (int i = 0; i < reconciliationNotes.length; ++i)
    {
      if (reconciliationNotes[i].equals(rec))
      {
        index = i;
        break;
      }
    }

    if (index >= 0)
    {
      final ReconciliationNote[] newReconciliationNotes = new ReconciliationNote[reconciliationNotes.length - 1];
      int j = 0;
      for (int i = 0; i < reconciliationNotes.length; ++i)
      {
        if (i == index)
          continue;

        newReconciliationNotes[j] = reconciliationNotes[i];
        ++j;
      }
      reconciliationNotes = newReconciliationNotes;
    }
  }


  public String toString()
  {
    return getName();
  }


  public String toDebugString()
  {
    final StringBuffer ret = new StringBuffer();
    ret.append("\nname: " + getName());

    return ret.toString();
  }

  /*+------------------------------------------------------------*/
  /*  X M L   S U P P O R T   M E T H O D S                     */
  /*+------------------------------------------------------------*/

  public static String TYPE = "ReconciliationNotes";

  public String getType()
  {
    return TYPE;
  }

  public void addChildObject(XmlSupport child)
  {
    if (child == null)
      return;
    
    if (child instanceof ReconciliationNote)
      addNote((ReconciliationNote)child);
  }

  /**
   * Returns null, not an empty array, when there are no notes; otherwise returns a copy of the
   * array typed as XmlSupport.
   */
  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] ret = null;
    final XmlSupport[] notes = getReconciliationNotes();
    int length = 0;

    if (notes != null)
      length += notes.length;

    if (length <= 0)
      return ret;

    ret = new XmlSupport[length];

    if (notes != null)
      for (int i = 0; i < notes.length; ++i)
        ret[i] = notes[i];

    return ret;
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String str)
  {
  }
  
  /* end of XML details */
  /*+------------------------------------------------------------*/
}
