package javax.baja.rdb.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsHistoryExportMode defines the ways histories can be exported
 * to an Rdbms: by history id or by history type.
 *
 */
public final class BRdbmsHistoryExportMode extends BFrozenEnum {

////////////////////////////////////////////////////////////////
// Ranges
////////////////////////////////////////////////////////////////

    /**
     *  Value History by ID.
     */
    public static final int BY_HISTORY_ID = 0;
    /**
     *  Value History by Type.
     */
    public static final int BY_HISTORY_TYPE = 1;

    /**
     *  Value History by ID.
     */
    public static final BRdbmsHistoryExportMode byHistoryId = new BRdbmsHistoryExportMode(BY_HISTORY_ID);
    /**
     *  Value History by Type.
     */
    public static final BRdbmsHistoryExportMode byHistoryType = new BRdbmsHistoryExportMode(BY_HISTORY_TYPE);


////////////////////////////////////////////////////////////////
// Type overrides
////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    /**
     * The type is registered when the class initializes.
     */
    public static final Type TYPE = Sys.loadType(BRdbmsHistoryExportMode.class);

///////////////////////////////////////////////////////////////////////
// Factory Methods
///////////////////////////////////////////////////////////////////////

    /** Convert ordinal to static instance */
    public static BRdbmsHistoryExportMode make(int ordinal)
    {
        // Passing false makes an unknown ordinal fail instead of yielding a default; byHistoryId
        // only supplies the shared range.
        return (BRdbmsHistoryExportMode)byHistoryId.getRange().get(ordinal,false);
    }

    /** Convert tag string to static instance */
    public static BRdbmsHistoryExportMode make(String tag)
    {
        // Tags match the field names, "byHistoryId" and "byHistoryType".
        return (BRdbmsHistoryExportMode)byHistoryId.getRange().get(tag);
    }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    private BRdbmsHistoryExportMode(int ordinal) { super(ordinal); }

}
