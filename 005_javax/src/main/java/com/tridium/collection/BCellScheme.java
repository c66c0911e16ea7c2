package com.tridium.collection;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * CellScheme interprets a simple (misleading) syntax to
 * reference a single specific cell in a BITable.  It
 * requires both a table and a subquery of the format
 * "column,row".
 */
public class BCellScheme extends BOrdScheme
{
	public static final BCellScheme INSTANCE = new BCellScheme();

	public static final Type TYPE = Sys.loadType(BCellScheme.class);

	private static final Lexicon lex = Lexicon.make(BCellScheme.class);

	private static final String CELL_SCHEME = "cell";

	@Override
	public Type getType()
	{
		return TYPE;
	}

	/**
	 * Only a target that is a BICollection is indexed; any other target passes through unchanged
	 * as the result. The body must split into exactly two parts, e.g. "2,5" or "name,last".
	 */
	public OrdTarget resolve(OrdTarget target, OrdQuery query) throws SyntaxException, UnresolvedException
	{
		String body = query.getBody();
		BObject result = target.get();
		if (result instanceof BICollection)
		{
			String[] indexArray = TextUtil.split(body, ',');
			if (indexArray.length != 2)
			{
				throw new SyntaxException(lex.getText(KEY_PARAM_EXCEPTION, new Object[]{body}));
			}
			BITable table = ((BICollection) result).toTable();
			ColumnList cols = table.getColumns();
			int rowIdx;
			Column column = null;
			// the column is given either by index or by name
			try
			{
				// A numeric first part selects by position, e.g. "2" gives the third column. Any
				// non-numeric text falls back to lookup by name, so a column literally named "2"
				// cannot be reached.
				column = cols.get(Integer.parseInt(indexArray[0]));
			}
			catch (NumberFormatException e)
			{
				column = cols.get(indexArray[0]);
			}
			// a non-numeric row selects the last row
			try
			{
				rowIdx = Integer.parseInt(indexArray[1]);
			}
			catch (NumberFormatException e)
			{
				// Any non-numeric row text, not only a particular word, resolves to the last row;
				// on an empty table this gives -1.
				rowIdx = table.size() - 1;
			}
			// The column check runs after the row is parsed, so an unknown name is reported even
			// when the row text was valid.
			if (column == null)
			{
				throw new UnresolvedException(lex.getText(KEY_UNDEFINED_COL, new Object[]{indexArray[0]}));
			}
			result = table.get(rowIdx, column);
		}
		return new OrdTarget(target, result);
	}

	public BCellScheme()
	{
		super(CELL_SCHEME);
	}

	private static final String KEY_PARAM_EXCEPTION = "cellscheme.incorrectparameters";
	private static final String KEY_UNDEFINED_COL = "cellscheme.undefinedcolumn";
}
