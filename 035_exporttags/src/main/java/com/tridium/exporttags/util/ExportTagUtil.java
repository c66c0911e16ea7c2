/*
 * Static helpers for slot paths and folder trees under components. getRelativeSlotPath builds a
 * slot path string, filterInvalidSlashesFromPath tidies one, createFolderPath walks a slot ORD and
 * adds any missing folders, and updateDisplayNames keeps the displayNames name map in step with
 * each new slot's unescaped name. The shared log is named after the export-tag module.
 */
package com.tridium.exporttags.util;

import com.tridium.exporttags.BNiagaraExportTag;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BNameMap;
import javax.baja.nre.util.TextUtil;

/**
 *  This class serves as a repository for helper functions.
 *
 */
public final class ExportTagUtil {
  
  /**
   * @return null if parent or component is null.
   */
  public static final String getRelativeSlotPath( BComponent parent, BComponent component ) {
    if( parent == null || component == null )
      return null;

    // stringClass makes trim return a String[], so the later cast holds.
    Array ary = new Array( stringClass );

    //-- collect names walking up from component until parent (or the root) is reached
    BComponent curComp = component;
    // Stops at parent, or after the root when parent is not an ancestor. For parent P and
    // component P/a/b, the names collected are b and a, reversed to slot:a/b; a component equal to
    // parent gives slot: with no names.
    while( curComp != null && curComp != parent ) {
      ary.add( curComp.getName() );
      curComp = (BComponent)curComp.getParent();
    }

    String pathArray[] = (String[])ary.reverse().trim();
    StringBuffer buf = new StringBuffer();
    buf.append( "slot:" );
    for( int i = 0; i < pathArray.length; ++i ) {
      if( i > 0 )
        buf.append( "/" );
      buf.append( pathArray[i] );
    }
    
    return buf.toString();
  }
  
  /**
   * Empty input and the exact string slot:/ are returned as given. Otherwise the path is trimmed,
   * each // collapses to / until none remain, and one trailing / is dropped unless the result is
   * slot:/; for example, slot:/a//b/ becomes slot:/a/b.
   */
  public static final String filterInvalidSlashesFromPath( String slotPath ) {
    if( slotPath.length() == 0 )
      return slotPath;
      
    if( slotPath.equals( "slot:/" ) )
      return slotPath;
    
    StringBuffer buf = new StringBuffer( slotPath.trim() );
    while( buf.indexOf( "//" ) > -1 )
      TextUtil.replace( buf, "//", "/" );
    
    if( buf.toString().equals( "slot:/" ) )
      return buf.toString();
      
    if( buf.charAt( (buf.length()-1) ) == '/' )
      buf.deleteCharAt( (buf.length()-1) );
    
    return buf.toString();
  }
  
  public static final BComponent createFolderPath(
    BComponent baseNode,
    BComponent topFolder, 
    BOrd containerFolder, 
    Type folderType,
    Context cx
  )
  throws Exception {
    // A null ORD means there is no container folder, so baseNode itself is the target.
    if( containerFolder.isNull() )
      return baseNode;
    
    //-- the ord must consist of a single slot path
    OrdQuery[] queries = containerFolder.parse();
    // Only a single query that is a SlotPath is accepted; topFolder is used only in the error
    // message.
    if( queries.length != 1 )
      throw new ExportTagException( "expTag.shouldUseSlot", new String[] { containerFolder.toString(), topFolder.toPathString() } );
    if( !(queries[0] instanceof SlotPath ) )
      throw new ExportTagException( "expTag.shouldUseSlot", new String[] { containerFolder.toString(), topFolder.toPathString() } );
    
    SlotPath sp = (SlotPath)queries[0];
    String[] path = sp.getNames();
    BComponent curBaseNode = baseNode;
    // Descends one name at a time from baseNode, reusing existing children and adding a new
    // folderType instance under the escaped name wherever a slot is missing; the deepest node is
    // returned. For example, the path a/b with only a present adds b under a.
    for( int i = 0; i < path.length; ++i ) {
      BComponent node = (BComponent)curBaseNode.get( path[i] );
      if( node == null ) {
        // Records the unescaped name as the display name before the folder slot is added.
        updateDisplayNames( curBaseNode, path[i], SlotPath.unescape( path[i] ) );
        node = (BComponent)folderType.getInstance();
        curBaseNode.add( path[i], node, cx );
      }
      curBaseNode = node;
    }
    return curBaseNode;
  }
  
  /**
   * Maintains a displayNames name map on baseNode. Any old entry for the slot is removed, and a
   * new one is added only when the display name is nonempty and differs from the escaped name. A
   * map left empty removes the slot, and a missing map is created only when an entry is needed.
   */
  public static final void updateDisplayNames( BComponent baseNode, String escapedSlotName, String newDisplayName ) {
    
    BNameMap bnm = (BNameMap)baseNode.get( "displayNames" );
    if( bnm != null ) {
      bnm = BNameMap.remove( bnm, escapedSlotName );
      if( !escapedSlotName.equals( newDisplayName ) && (newDisplayName.length() > 0) ) {
        baseNode.set( "displayNames", BNameMap.make( bnm, escapedSlotName, newDisplayName ) );
      } else {
        if( !bnm.isNull() )
          baseNode.set( "displayNames", bnm );
        else
          baseNode.remove( "displayNames" );
      }
    }
    else {
      if( !escapedSlotName.equals( newDisplayName ) && (newDisplayName.length() > 0) ) {
        bnm = BNameMap.make( BNameMap.DEFAULT, escapedSlotName, newDisplayName );
        baseNode.add( "displayNames", bnm, 261 );
      }
    }
  }

  static Class loadClass(String typeSpecName, boolean array) {
    try {
      Class cls = Class.forName(typeSpecName);
      if(!array)
        cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e) {
      String msg = e.getMessage();
      NoClassDefFoundError err = new NoClassDefFoundError(msg);
      throw err;
    }
  }
  /**
   * String.class, taken from the String[] descriptor, for the typed Array in getRelativeSlotPath.
   */
  static Class stringClass = loadClass("[Ljava.lang.String;", false);
  
  public static final Log log = Log.getLog( BNiagaraExportTag.TYPE.getModule().getModuleName() );

}
