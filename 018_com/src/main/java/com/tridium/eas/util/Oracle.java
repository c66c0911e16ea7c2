package com.tridium.eas.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Utility class for table and database handling.
 *
 *
 */
public class Oracle extends SqlUtil
{
	private static boolean sqlStatementsPrepared = false;

	private static PreparedStatement psGetTableSummary;
	private static PreparedStatement psGetTableList;
	private static PreparedStatement psGetTSColumnName;
	private static PreparedStatement psGetColumnNameType;
	private static PreparedStatement psInsertRefTable;
	private static PreparedStatement psGetOracleTableName;
	private static PreparedStatement psGetNiagaraTableName;
	private static PreparedStatement psOracleTableExists;
	private static PreparedStatement psNiagaraTableExistsInRefTable;
	private static PreparedStatement psRenameTable;
	
	public static boolean cancelBackup = false;
		
	/**
	 * Name of the table mapping Niagara table names to numeric IDs; Oracle tables are named with
	 * the prefix plus the ID.
	 */
	private static String vykonRefTable = "V##NAMES";
	/**
	 * Row with ID 0 created with the reference table so MAX(TableID)+1 starts at 1; getTables
	 * skips it.
	 */
	private static String dummyTableName = "V####Dummy";
	private static String oracleTablePrefix = "V##";
	
	//////////////////////////////////////////////////////////////////
	// Database methods
	//////////////////////////////////////////////////////////////////
	
	/**
	 * Mark the SQL statements as prepared. The Oracle statements are
	 * prepared when they are used.
	 * 
	 * @param conn		Connection to use.
	 * 
	 */
	public static synchronized void prepareSqlStatements( Connection conn )
	{
		sqlStatementsPrepared = true;
	}
	
	/**
	 * Get the Niagara table name given an Oracle table name
	 * 
	 * @param conn			Connection to use
	 * @param fullName		Oracle table name
	 * @return				Niagara table name, or null if not found
	 */
	public static synchronized String getNiagaraTableName( Connection conn, String fullName ) 
		throws Exception 
	{
		String result = null;
		ResultSet rs = null;
		
		// If vyken table does not exist then just return
		if ( !doesOracleTableExist( conn, vykonRefTable ) ) 
		{
			return result;
		}
		
		try {
			// parse out table ID
			
			String tableIDString = fullName.substring( oracleTablePrefix.length(), fullName.length() );
			Integer tableID = new Integer( tableIDString );
			StringBuffer sb = new StringBuffer( 100 );
			sb.append("select TableName from ").append(vykonRefTable).append(" where TableID = ?");
			psGetNiagaraTableName = conn.prepareStatement(sb.toString());
			psGetNiagaraTableName.setInt(1, tableID.intValue());
			rs = psGetNiagaraTableName.executeQuery();
			if( rs.next() )
			{
				result = rs.getString(1);
			}
			rs.close();
			psGetNiagaraTableName.close();
			
		} catch( Exception e ) {
			log.error( "Error in Oracle.getNiagaraTableName " + fullName, e );
			throw e;

		} finally {
			if ( rs != null ) {
				rs.close();
			}
			
			if( psGetNiagaraTableName != null ) {
				psGetNiagaraTableName.close();
			}
		}
		
		return result;		
	}
	
	/**
	 * Get the Oracle Table name given a niagara name
	 * 
	 * @param conn			Connection to use
	 * @param niagaraName	Niagara name to pull the Oracle name out of
	 * @return				Oracle table name for a Niagara table name
	 */
	public static synchronized String getOracleTableName( Connection conn, String niagaraName ) 
		throws SQLException 
	{
		ResultSet rs = null;
		String result = null;
		
		// If vyken table does not exist then just return
		if( !doesOracleTableExist( conn, vykonRefTable ) ) 
		{
			return result;
		}
		
		try 
		{
			StringBuffer sb = new StringBuffer( 100 );
			sb.append("select TableID from ").append(vykonRefTable).append(" where TableName = ?");
			psGetOracleTableName = conn.prepareStatement(sb.toString());
			// Names are stored upper-cased, so lookups are case-insensitive. A hit returns the
			// prefix plus the ID, e.g. ID 17 gives "V##17".
			psGetOracleTableName.setString(1, niagaraName.toUpperCase());
			rs = psGetOracleTableName.executeQuery();
			if( rs.next() ) 
			{
				result = oracleTablePrefix + rs.getInt(1);
			}
			rs.close();
			psGetOracleTableName.close();

		} catch (SQLException e ) {
			log.error( "Error in Oracle.getOracleTableName " + niagaraName, e );
			throw e;
		} finally {
			if( rs != null ) {
				rs.close();
			}
			if( psGetOracleTableName != null ) {
				psGetOracleTableName.close();
			}
		}
		
		return result;
	}

	/**
	 * Makes an Oracle table name from the niagara name
	 * @param conn				Connection to use
	 * @param niagaraName		Niagara name to used make the Oracle name
	 * @return					true if the table is made
	 */
	public static synchronized boolean makeOracleTableName( Connection conn, String niagaraName ) 
		throws Exception 
	{
		boolean result = false;
		
		// If vyken table does not exist then just return
		if ( !doesOracleTableExist( conn, vykonRefTable ) ) 
		{
			return result;
		}
		
		try 
		{
			// Does table already exist ?
			if( !doesNiagaraTableExistInRefTable( conn, niagaraName ) ) 
			{
				StringBuffer sb = new StringBuffer( 100 );
				// The new ID is the current maximum plus one, computed in the same statement; two
				// connections inserting at once could pick the same ID and the primary key rejects
				// the second.
				sb.append("insert into ").append(vykonRefTable).append(" values( ( select ( MAX( TableID ) + 1 ) from ").append(vykonRefTable).append(" ), ? )");
				psInsertRefTable = conn.prepareStatement(sb.toString());
				psInsertRefTable.setString( 1, niagaraName.toUpperCase() );
				
				psInsertRefTable.execute();
				// Committed explicitly in case autocommit is off on this connection.
				conn.commit();
			}
			
			// True both when a row was inserted and when the name was already mapped.
			result = true;
		} catch( Exception e ) {
			log.error( "Error in Oracle.makeOracleTableName " + niagaraName, e );
			throw e;
		} finally {
			if( psInsertRefTable != null ) {
				psInsertRefTable.close();
			}
		}
		
		return result;
	}

	/** 
	 * Check to see if a particular table exists in the Oracle References table.
	 * 
	 * @param conn			Connection to use.
	 * @param niagaraName	Niagara name of table to check.
	 * @return				true if exists, false if does not.
	 * @throws SQLException
	 * 
	 */
	public static synchronized boolean doesNiagaraTableExistInRefTable( Connection conn, String niagaraName )
		throws SQLException
	{
		int count = 0;
		ResultSet rsTableNames = null;
		
		try {
			StringBuffer sb = new StringBuffer( 100 );
			sb.append("select tableID from ").append(vykonRefTable).append(" where tableName = ?");
			psNiagaraTableExistsInRefTable = conn.prepareStatement(sb.toString());
			psNiagaraTableExistsInRefTable.setString(1, niagaraName.toUpperCase());
			rsTableNames = psNiagaraTableExistsInRefTable.executeQuery();
			return rsTableNames.next();
		} catch ( SQLException e ) {
			log.error( "Error in Oracle.doesNiagaraTableExistInRefTable " + niagaraName, e );
			throw e;
		} finally {
			if( rsTableNames != null ) {
				rsTableNames.close();
			}
			if( psNiagaraTableExistsInRefTable != null ) {
				psNiagaraTableExistsInRefTable.close();
			}
		}
	}
	
	/**
	 * Create default reference table
	 * @param conn
	 * 
	 */
	public static synchronized void makeRefTable( Connection conn ) 
		throws Exception
	{
		
		// If vyken table already exists then just return
		if( doesOracleTableExist( conn, vykonRefTable ) ) 
		{
			return;
		}
		
		Statement stmt = null;
		
		// Create Table
		String createTable = "create table " + vykonRefTable + " ( TableID INTEGER NOT NULL, TableName VARCHAR2( 256 ) NOT NULL UNIQUE )";

		// Add Primary Key
		String addPrimaryKey = "alter table " + vykonRefTable + " ADD ( CONSTRAINT " + vykonRefTable + "_PK PRIMARY KEY ( TableID ) )";

		// Add the dummy line
		String firstLine = "insert into " + vykonRefTable + " values( 0, \'" + dummyTableName + "\' )";
			
		try 
		{
			// Create, key and seed row are committed together; the two DDL statements commit
			// implicitly in Oracle anyway.
			conn.setAutoCommit( false );
			stmt = conn.createStatement();
			stmt.execute( createTable );
			stmt.execute( addPrimaryKey );
			stmt.execute( firstLine );
			conn.commit();
			// Skipped on failure, so the connection can be left with autocommit off.
			conn.setAutoCommit( true );
		} catch( Exception e ) {
			log.error( "Error in Oracle.makeRefTable" , e );
			throw e;
		} finally {
			if( stmt != null ) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Checks to see if an oracle table exists
	 * @param conn
	 * @param oracleName
	 * @return
	 * @throws SQLException
	 */
	public static synchronized boolean doesOracleTableExist( Connection conn, String oracleName )
		throws SQLException
	{
		int count = 0;
		ResultSet rsTableNames = null;

		try 
		{
			StringBuffer sb = new StringBuffer( 100 );
			// user_tables holds upper-case names for unquoted identifiers, so the argument is
			// upper-cased.
			sb.append("select table_name from user_tables where table_name = ?");
			psOracleTableExists = conn.prepareStatement( sb.toString() );
			psOracleTableExists.setString( 1, oracleName.toUpperCase() );
			rsTableNames = psOracleTableExists.executeQuery();
			return rsTableNames.next();
		} catch( SQLException e ) {
			log.error( "Error in Oracle.doesOracleTableExist " + oracleName, e );
			throw e;
		} finally {
			if( rsTableNames != null ) {
				rsTableNames.close();
			}
			if( psOracleTableExists != null ) {
				psOracleTableExists.close();
			}
		}
	}
	
	
	/**
	 * Backup the database.  This is not implemented for Oracle, just
	 * return a null file.
	 * 
	 * @return		null file.
	 * @throws Exception
	 * 
	 */
	public static synchronized File backupDatabase()
		throws Exception
	{
		return null;
	}

	/**
	 * Rename the table with <code>oldName</code> to new name
	 * <code>newName</code>
	 * 
	 * @param conn		Connection to use.
	 * @param oldName	Current name of table.
	 * @param newName	Desired name of table.
	 * @throws SQLException
	 * 
	 */
	public static synchronized void renameTable( Connection conn, String oldName, String newName )
		throws SQLException
	{
		try 
		{
			StringBuffer sb = new StringBuffer( 100 );
			// Names go into the statement text unescaped, since identifiers can't be bound.
			sb.append("rename ").append(oldName).append(" to ").append(newName);
			psRenameTable = conn.prepareStatement(sb.toString());
			psRenameTable.execute();
			log.warning("Oracle Rename table " + oldName + " to " + newName);
		} 
		catch( SQLException e ) 
		{
			log.error( "Oracle Can Not Rename table " + oldName + " to " + newName, e );
			throw e;
		} finally {
			if( psRenameTable != null ) {
				psRenameTable.close();
			}
		}
	}

	/**
	 * Renames the suspect table to tableName_old<n>, where <n> is between
	 * 0-99. If 100 tables with name of tableName_old exists, the method throws
	 * an IllegalStateException. 
	 * 
	 * @param conn				Connection to use.
	 * @param suspectTableName	The name of the table in Niagara.
	 * @throws SQLException
	 * 
	 */
	public static void backupTable( Connection conn, String suspectTableName )
		throws SQLException
	{
		// Look up the Oracle name and rename the table while holding
		// the system table lock.
		synchronized( systemTableLock )
		{
			// A name missing from the reference table gives null here, and the backup names become
			// "null_old0" and so on.
			String oracleName = getOracleTableName( conn, suspectTableName );
			for( int oldNum = 0; oldNum < 100; oldNum++ )
			{
				String potentialBackupName = oracleName + "_old" + oldNum;
	
				// Backup names are never inserted in the reference table, so the Oracle table
				// list is checked directly.
				if( !doesOracleTableExist( conn, potentialBackupName ) )
				{
						renameTable( conn, oracleName, potentialBackupName );
						return;
				}
			}
		}
		
		//
		// Way too many old tables!!
		//
		throw new IllegalStateException( "Way too many old tables!" );
	}
	
	/**
	 * Get Oracle table name
	 * 
	 * @param niagaraName
	 * @return
	 */
	public static synchronized String getFullName( String niagaraName )
	{
		Connection conn = null;
		String result = null;
		
		try 
		{
			conn = dbConfig.getConnection();
			return getOracleTableName( conn, niagaraName );
		} catch ( Exception e ) {
			log.error( "Error in Oracle.getFullName " + niagaraName, e );
		} finally {
			// Runs even when getOracleTableName returned, so the connection is always given back.
			dbConfig.freeConnection( conn );
		}
		
		return result;
	}
	
	/** 
	 * Check to see if a particular table exists.
	 * 
	 * @param conn		Connection to use.
	 * @param tableName	Name of table to check.
	 * @return			true if exists, false if does not.
	 * @throws SQLException
	 * 
	 */
	public static synchronized boolean doesTableExist( Connection conn, String tableName )
		throws SQLException
	{
		boolean exists = false;
		
		try 
		{
			// Pull Oracle table name
			String oracleName = getOracleTableName( conn, tableName );
			
			// A table without a reference row is reported as missing, even if an Oracle table of
			// that name exists.
			if ( oracleName == null )
			{
				return exists;
			}
			else
			{
				return doesOracleTableExist( conn, oracleName );
			}

		} catch( SQLException e ) {
			log.error( "Error in Oracle.doesTableExist " + tableName, e );
			throw e;
		}
	}
	
	/**
	 * Get a list of every table name in the database.
	 * 
	 * @param conn		Connection to use.
	 * @return			Array of table names.
	 * @throws SQLException
	 * 
	 */
	public static synchronized String[] getTables( Connection conn ) 
		throws SQLException 
	{
		ResultSet rsTables = null;
		String[] tableList = null;
		
		try 
		{
			Vector tVector = new Vector();

			StringBuffer sb = new StringBuffer( 100 );
			sb.append("select tableName from ").append(vykonRefTable);
			psGetTableList = conn.prepareStatement(sb.toString());			
			rsTables = psGetTableList.executeQuery();
			
			while( rsTables.next() ) 
			{
				String tableName = rsTables.getString( 1 );
				// The seed row is not a real table and is left out of the list.
				if( tableName.equalsIgnoreCase( dummyTableName ) )
					continue;
				
				tVector.addElement( tableName );
			}
			
			tableList = new String[ tVector.size() ];
			tVector.copyInto( tableList );
			
		} catch( SQLException e ) {
			log.error( "Error in Oracle.getTables", e );
			throw e;
		} finally {
			if( rsTables != null ) {
				rsTables.close();
			}
			if( psGetTableList != null ) {
				psGetTableList.close();
			}
		}
		
		return tableList;
	}

	/**
	 * Check to see if the database exists; true whenever a database
	 * name is set.
	 * 
	 * @param conn		Connection to use.
	 * @return			true if a database name is set, false if not.
	 * @throws SQLException
	 * 
	 */
	public static boolean databaseExists( Connection conn )
		throws SQLException
	{
		boolean exists = false;

		if( databaseName == null )
			return exists;
		
		// No query is made; any non-null name counts as an existing database.
		return true;
	}
	
	/** 
	 * Check to see if the database files exist.
	 * 
	 * @return			true if database file exists, false if not.
	 * 
	 */
	public static boolean databaseFilesExist()
	{
		boolean exists = false;
		
		try
		{
            if( databaseDataFile.exists() && databaseLogFile.exists() )
            {
            	exists = true;            		
            }	
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return exists;
	}
}
