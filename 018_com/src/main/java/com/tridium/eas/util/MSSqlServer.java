package com.tridium.eas.util;

import com.tridium.eas.BDatabaseConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Utility class for table and database handling.
 *
 *
 */
public class MSSqlServer extends SqlUtil
{
	/**
	 * Set only at the end of prepareSqlStatements when every statement prepared; any prepare
	 * failure resets it to false.
	 */
	private static boolean sqlStatementsPrepared = false;
	/**
	 * These statements are shared by all callers and bound to the connection given to
	 * prepareSqlStatements, so they become unusable once that connection closes.
	 */
	private static PreparedStatement psDbExists;
	private static PreparedStatement psGetDbFilenames;
	private static PreparedStatement psDropDb;
	private static PreparedStatement psGetTableSummary;
	private static PreparedStatement psGetTableList;
	private static PreparedStatement psTableExists;
	private static PreparedStatement psBackupDb;
	private static PreparedStatement psGetTSColumnName;
	private static PreparedStatement psGetColumnNameType;
	private static PreparedStatement psRenameTable;
	private static PreparedStatement psGetTableListNumCol;
	/**
	 * Polled by the backup retry loop; setting it true stops further attempts, and backupDatabase
	 * resets it to false afterwards.
	 */
	public static boolean cancelBackup = false;
	
	/**
	 * Prepare SQL statements for useful queries.
	 * 
	 * @param conn		Connection to use.
	 * 
	 */
	public static synchronized void prepareSqlStatements( Connection conn )
	{
		try
		{
			StringBuffer sb = new StringBuffer( 100 );
			
			//
			// SQL for getting file names for existing database
			//
			sb.append( "SELECT filename FROM [" ).append( escapeIdentifier( databaseName ) )
				.append( "].[dbo].[sysfiles]" );
			MSSqlServer.psGetDbFilenames = conn.prepareStatement( sb.toString() );
			
		    //
		    // SQL for checking for the existence of the named database
		    //
		    sb = new StringBuffer( 100 );
		    // The N prefix makes the literal a Unicode string; the name is escaped by doubling
		    // single quotes.
		    sb.append( "SELECT name FROM master.dbo.sysdatabases WHERE name = N\'" )
		    	.append( escapeLiteral( databaseName ) ).append( '\'' );
		    MSSqlServer.psDbExists = conn.prepareStatement( sb.toString() );
		    
		    //
		    // SQL for accessing the schema info of the specified table
		    //
		    sb = new StringBuffer( 100 );
		    // Only the table name is a bind parameter; the catalog and bracketed database name are
		    // fixed when the statement is prepared, so a change of databaseName needs a new call
		    // to this method.
		    sb.append( "SELECT [COLUMN_NAME], [IS_NULLABLE], [DATA_TYPE]" )
		    	.append( ", [CHARACTER_MAXIMUM_LENGTH], [NUMERIC_PRECISION] FROM [" )
		    	.append( escapeIdentifier( databaseName ) ).append( "].[INFORMATION_SCHEMA].[COLUMNS] where [table_name] = ? " )
		    	.append( "and [table_catalog] = '" ).append( escapeLiteral( databaseName ) )
				.append( "' and [table_schema] ='dbo' Order by [ordinal_position]" );
		    MSSqlServer.psGetTableSummary = conn.prepareStatement( sb.toString() );

		    //
		    // SQL for accessing names of all tables in database
		    //
		    sb = new StringBuffer( 100 );
		    sb.append( "SELECT [name] FROM [" ).append( escapeIdentifier( databaseName ) )
		    	.append( "].[dbo].[sysobjects] WHERE xtype = \'U\' order by name" );
		    MSSqlServer.psGetTableList = conn.prepareStatement( sb.toString() );
		    
		    //
		    // SQL for accessing names of all tables with the given info value
		    //
		    sb = new StringBuffer( 100 );
		    sb.append( "SELECT [name] FROM [" ).append( escapeIdentifier( databaseName ) )
		    	.append( "].[dbo].[sysobjects] WHERE xtype = \'U\' and [info] = ? order by name" );
		    MSSqlServer.psGetTableListNumCol = conn.prepareStatement( sb.toString() );
	
		    //
		    // SQL for checking if the given table name exists in the database
		    //
		    sb = new StringBuffer( 100 );
		    sb.append( "SELECT [id] FROM [" ).append( escapeIdentifier( databaseName ) )
		    	.append( "].[dbo].sysobjects WHERE [name] = ? and xtype = \'U\'" );
		    MSSqlServer.psTableExists = conn.prepareStatement( sb.toString() );
		    
		    //
		    // SQL for getting the DATETIME column names of the given table
		    //
		    sb = new StringBuffer( 100 );
		    sb.append( "SELECT [COLUMN_NAME] FROM " )
		    	.append( "[" ).append( escapeIdentifier( databaseName ) ).append( "].[INFORMATION_SCHEMA].[COLUMNS]" )
		    	.append( " where [TABLE_NAME] = ? and [DATA_TYPE] = 'datetime' order by [ORDINAL_POSITION]" );
		    MSSqlServer.psGetTSColumnName = conn.prepareStatement( sb.toString() );
		    
		    //
		    // SQL for getting string representation of column name & type
		    //
		    sb = new StringBuffer( 100 );
		    sb.append( "SELECT [COLUMN_NAME], [DATA_TYPE] FROM " )
		    	.append( '[' ).append( escapeIdentifier( databaseName ) ).append( "].[INFORMATION_SCHEMA].[COLUMNS]" )
		    	.append( " where [TABLE_NAME] = ? order by [ORDINAL_POSITION]" );
		    MSSqlServer.psGetColumnNameType = conn.prepareStatement( sb.toString() );
		    
		    //
		    // SQL for renaming a table
		    //
		    sb = new StringBuffer( 100 );
		    // USE switches the database for the batch so sp_rename resolves the old name inside
		    // the configured database, not the connection's current one.
		    sb.append( "USE[" ).append( escapeIdentifier( databaseName ) ).append( "] " )
		    	.append( "exec sp_rename ? , ?" );
		    MSSqlServer.psRenameTable = conn.prepareStatement( sb.toString() );

			// Reached only when every statement above was prepared.
			sqlStatementsPrepared = true;
		}
		catch( Exception e)
		{
			sqlStatementsPrepared = false;			
			log.error( "Cannot prepare sql statement", e );
		}
	}
		
	/**
	 * Backup the whole database.
	 * 
	 * @return			Backup file.
	 * @throws Exception
	 * 
	 */
	public static synchronized File backupDatabase()
		throws Exception
	{
		File dbbackup = null;

		// The connection comes from the shared configuration and is given back at the end; an
		// exception thrown before that returns without freeing it.
		Connection conn = dbConfig.getConnection();
		conn.setAutoCommit( true );
		
		//
		// Backup only if database and database object files exists.
		//
		if( databaseExists( conn ) && databaseFilesExist() )
		{
			//
			//  Remove the suffix of the database file
			//
			String filename = databaseDataFile.getPath().trim();
			// Strips the extension, e.g. "C:\db\hist.mdf" gives "C:\db\hist" and the backup file
			// "C:\db\hist_Backup.DAT". A path with no dot makes lastIndexOf return -1 and
			// substring throws.
			String path = filename.substring( 0, filename.lastIndexOf(".") );
	
			dbbackup = new File( path + "_Backup.DAT" );
			// Any earlier backup file is removed first so the new backup starts from an empty
			// file.
			if( dbbackup.exists() )
				dbbackup.delete();
	
			// Retries every 30 seconds until the backup statement succeeds or cancelBackup is set;
			// a failure that keeps happening loops forever unless cancelled.
			while( !cancelBackup )
			{
				try
				{
	
					System.out.println( "Attempting to backup database..." );
	
					StringBuffer sb = new StringBuffer( 100 );
	
					// The dump device is added only when missing, so repeated backups reuse it;
					// its path is bound as the parameter, while the names are escaped into the
					// text.
					sb.append( "use master " )
						.append( "if not exists (select * from dbo.sysdevices where name = '" )
						.append( escapeLiteral( databaseName ) )
						.append( "_Backup') " )
						.append( "exec sp_addumpdevice 'disk', '" )
						.append( escapeLiteral( databaseName ) )
						.append( "_Backup', ? " )
						.append( "Backup database [" )
						.append( escapeIdentifier( databaseName ) )
						.append( "] to [" )
						.append( escapeIdentifier( databaseName ) )
						.append( "_Backup]" );
	
					MSSqlServer.psBackupDb = conn.prepareStatement( sb.toString() );
					MSSqlServer.psBackupDb.setString( 1, dbbackup.getPath() );
					MSSqlServer.psBackupDb.execute();
					break;
	
				}
				catch( Exception e )
				{
					try
					{
						e.printStackTrace();
						// Waits before the next attempt; an interrupt is swallowed and the loop
						// continues.
						Thread.sleep( 30000 );
					}
					catch( Exception e1 ) {}
				}
			}
			
			if( cancelBackup )
			{
				log.warning( "Database backup cancelled." );
				dbbackup = null;
			}
			// Reset so a cancel request only affects the backup in progress.
			cancelBackup = false;
		}
		
		dbConfig.freeConnection( conn );

		// Null when the database or its files were missing or the backup was cancelled.
		return( dbbackup );
	}
	
	
	//////////////////////////////////////////////////////////////////
	// Table methods
	//////////////////////////////////////////////////////////////////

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
	public static void renameTable( Connection conn, String oldName, String newName )
		throws SQLException
	{
		try 
		{
			// Uses the statement prepared by prepareSqlStatements; if that was never called the
			// field is null, and the resulting exception is logged here rather than thrown.
			MSSqlServer.psRenameTable.setString( 1, oldName );
			MSSqlServer.psRenameTable.setString( 2, newName );
			MSSqlServer.psRenameTable.execute();
		} 
		catch( Exception e ) 
		{
			// Failures are logged and not rethrown, so callers such as backupTable return as if
			// the rename worked.
			log.error( "Could not rename database table (oldName=" + oldName
			    + ", newName=" + newName + ")", e );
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
		// Tries suffixes _old0 to _old99 and uses the first free name, e.g. with _old0 and _old1
		// taken the table becomes name_old2.
		for( int oldNum = 0; oldNum < 100; oldNum++ )
		{
			String potentialBackupName = new StringBuffer()
					.append( suspectTableName ).append( "_old" ).append( oldNum )
					.toString();

			if( !doesTableExist( conn, potentialBackupName ) )
			{
					renameTable( conn, suspectTableName, potentialBackupName );
					return;
			}
		}

		//
		// Way too many old tables!!
		//
		throw new IllegalStateException( "Way too many old tables!" );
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
		int count = 0;
		
		MSSqlServer.psTableExists.setString( 1, tableName );
		// True when any user table row matches the name; the result set is not closed here.
		return MSSqlServer.psTableExists.executeQuery().next();
	}
	
	//////////////////////////////////////////////////////////////////
	// Database methods
	//////////////////////////////////////////////////////////////////
	
	/**
	 * Drop the database if it exists.
	 * 
	 * @param conn		Connection to use.
	 * @throws SQLException
	 * 
	 */
	public static synchronized void dropDatabase( Connection conn )
		throws SQLException
	{
		try
		{
			StringBuffer sb = new StringBuffer( 100 );
		    
		    // Drops only when the name is listed in master, so a missing database is not an error.
		    // The statement is prepared fresh each call because the name is in the text.
		    sb.append( "IF EXISTS (SELECT name FROM master.dbo.sysdatabases " )
		    	.append( "WHERE name = N\'" )
		    	.append( escapeLiteral( databaseName ) )
		    	.append( "\') DROP DATABASE [" )
		    	.append( escapeIdentifier( databaseName ) ).append( ']' );
		    
		    MSSqlServer.psDropDb = conn.prepareStatement( sb.toString() );
		    MSSqlServer.psDropDb.execute();

	    }
		catch( SQLException e )
		{
	    	log.error( "Error when dropping database.", e );
	    }				 
	}

	/** 
	 * Check to see if the database exists.
	 * 
	 * @param conn		Connection to use.
	 * @return			true if exists, false if not.
	 * @throws SQLException
	 * 
	 */
	public static boolean databaseExists( Connection conn )
		throws SQLException
	{
		boolean exists = false;
		
		if( databaseName == null )
			return exists;
		
		try
		{
		    // The query was bound to the database name when prepareSqlStatements ran, not the
		    // current databaseName.
		    exists = ( psDbExists.executeQuery() ).next();
		}
		catch( SQLException e )
		{
		    log.error( "Error when checking database existence.", e );
		    throw e;
		}
		
		return exists;
	}

	/**
	 * Set the database file names from the database if it exists.
	 * 
	 * @param dbConfig	Configuration object to set on, not null.
	 * @param conn		Connection to use.
	 * @throws SQLException
	 * 
	 */
	public static synchronized void setDatabaseFilenames( BDatabaseConfiguration dbConfig,
		Connection conn )
		throws SQLException
	{
		try
		{
	    	ResultSet rsDbFilenames = psGetDbFilenames.executeQuery();
		    
		    // The first sysfiles row is taken as the data file and the second as the log file; a
		    // missing row leaves that setting unchanged.
		    if( rsDbFilenames.next() )
		    {
		    	dbConfig.setSqlServerDbDataFilename(
		    		rsDbFilenames.getString( 1 ).trim() );
		    }
		    
		    if( rsDbFilenames.next() )
		    {
		    	dbConfig.setSqlServerDbLogFilename(
		    		rsDbFilenames.getString( 1 ).trim() );
		    }
		}
		catch( SQLException e )
		{
		    log.error( "Error setting database file names.", e );
		}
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
            // Both files must exist; either one missing counts as no files.
            if( databaseDataFile.exists() && databaseLogFile.exists() )
            {
            	exists = true;            		
            }	
		}
		catch( Exception e )
		{
		    log.error( "Error checking for database file existence.", e );
		}
		
		return exists;
	}
	
	/**
	 * Delete the database files.
	 * 
	 */
	public static void deleteDatabaseFiles()
	{
		try
		{
			// File.delete reports failure by returning false, which is ignored here.
			databaseDataFile.delete();
			databaseLogFile.delete();
		}
		catch( Exception e )
		{
		    log.error( "Error deleting database files.", e );
		}
	}
	
	/**
	 * Creates the specified database if it does not already exist.
	 * The files cannot exist unless the database exists.  This is
	 * because if the files exist but the database does not, the
	 * files are orphaned from the database.  To prevent the
	 * user from accidentally orphaning the database files, if the
	 * database does not exist the files get deleted.  This way
	 * if the database files exist, then they can be used with confidence.
	 * 
	 * @param conn		Connection to use.
	 * @throws SQLException
	 * 
	 */
	public static synchronized void createDatabase( Connection conn )
		throws SQLException
	{
		boolean attemptToCreate = false;
		 
		// DDL such as CREATE DATABASE can't run inside a user transaction, so autocommit stays on.
		conn.setAutoCommit( true );

		//
	    // Remote databases are not created here.
	    //
	    if( databaseRemote )
	    	return;

		//
		// Database exists
		//
		if( databaseExists( conn ) )
		{
			// An existing database without both of its files is treated as stale: dropped and
			// recreated from scratch.
			if( ( !databaseRemote ) && ( !databaseFilesExist() ) )
			{
			 	//
			    // Drop the stale database if it exists. 
			    //
			    dropDatabase( conn );
			    
			    // 
			    // Delete old data and log files before creating
			    // the database.
			    //
			    deleteDatabaseFiles();

			    //
			    // Try to create the database
			    //
		 	    attemptToCreate = true;
			}
		}
		
		//
		// Database does not exist
		//
		else
		{
			//
			// Delete old data and log files before creating
			// the database.
			//
			deleteDatabaseFiles();
			
			//
			// Try and create the database
			//
		    attemptToCreate = true;
		}
		
		// An existing database with both files present is kept as is.
		if( !attemptToCreate )
		{
			return;
		}
		

		//
		// DB does not exist, create
		//
		String dbDataFilePath = null;
		String dbLogFilePath = null;
		try
		{
			
			dbDataFilePath = databaseDataFile.getPath();
			// The trimmed result is discarded, so the path keeps any surrounding spaces.
			dbDataFilePath.trim();
		    //
		    // Create the directories in the path
		    //
			File dataDir =
				new File( dbDataFilePath.substring( 0, dbDataFilePath.lastIndexOf( "\\" ) ) );
		    // The parent directory is the text before the last backslash; a path without one makes
		    // substring throw, and the exception is only printed.
		    dataDir.mkdirs();
	
			dbLogFilePath = databaseLogFile.getPath();
			dbLogFilePath.trim();
			
		    //
		    // Create the directories in the path
		    //
			File logDir =
				new File( dbLogFilePath.substring( 0, dbLogFilePath.lastIndexOf( "\\" ) ) );
		    logDir.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}
	    //
	    // Generate the creation sql statement
	    //
		StringBuffer sb = new StringBuffer( 100 );
		// Both files grow by 10% when full; names are escaped as identifiers inside brackets and
		// as literals inside quotes.
		sb.append( "create database [" ).append( escapeIdentifier( databaseName ) )
			.append( "] on (Name=\'" ).append( escapeLiteral( databaseName ) )
			.append( "_Data\', filename=\'" )
			.append( escapeLiteral( dbDataFilePath ) )
			.append( "\', filegrowth = 10%)" )
			.append( " log on (name=\'" ).append( escapeLiteral( databaseName ) )
			.append( "_Log\', filename=\'" )
			.append( escapeLiteral( dbLogFilePath ) )
			.append( "\', filegrowth=10%)" );
		
		String createDBString = sb.toString();
		String dbName = escapeLiteral( databaseName );
		
		//
		// Generate the options set sql statement.
		//
		sb = new StringBuffer( 100 ); 
		sb.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'autoclose\', N\'true\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'bulkcopy\', N\'true\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'trunc. log\', N\'true\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'torn page detection\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'read only\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'dbo use\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'single\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'autoshrink\', N\'true\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'ANSI null default\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'recursive triggers\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'ANSI nulls\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'concat null yields null\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'cursor close on commit\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'default to local cursor\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'quoted identifier\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'ANSI warnings\', N\'false\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'auto create statistics\', N\'true\' " )
			.append( "exec sp_dboption N\'" ).append( dbName ).append( "\', N\'auto update statistics\', N\'true\' " );
	
		String setOptionsString = sb.toString(); 
	
		//
		// Generate the add login sql statement.
		//
		sb = new StringBuffer( 100 );
		// The login is added only if absent, with the new database as its default and us_english
		// as its language. The password is escaped into the text, not bound.
		sb.append( "use [" ).append( escapeIdentifier( databaseName ) ).append( "] " )
			.append( "if not exists (select * from master.dbo.syslogins where loginname = N\'" )
			.append( escapeLiteral( databaseUser ) ).append( "\') " )
			.append( "exec sp_addlogin N\'" ).append( escapeLiteral( databaseUser ) ).append( "\', \'" )
			.append( escapeLiteral( databasePass ) ).append( "\', N\'" ).append( dbName ).append( "\', N\'us_english\'" );
		
		String addLoginString = sb.toString();
	
		//
	    // Create the database
	    //
	    Statement stmt = conn.createStatement();
	    try
	    {
			conn.setAutoCommit( true );
	        // The three batches run in order; a failure in one skips the rest and is only printed,
	        // so the method returns normally.
	        stmt.execute( createDBString );
	        stmt.execute( setOptionsString );
	    	stmt.execute( addLoginString );
	    }
	    catch( SQLException e ) 
	    {
	              e.printStackTrace();
	    }
	    stmt.close();
	 }

	/**
	 * Double every single quote so the value can stand inside a
	 * quoted SQL string literal.
	 */
	private static String escapeLiteral( String value )
	{
		return doubleChar( value, '\'' );
	}

	/**
	 * Double every closing bracket so the value can stand inside a
	 * bracketed SQL Server identifier.
	 */
	private static String escapeIdentifier( String value )
	{
		return doubleChar( value, ']' );
	}

	/**
	 * Doubles each occurrence of c, e.g. "a'b" with quote gives "a''b". Null in gives null out.
	 */
	private static String doubleChar( String value, char c )
	{
		if( value == null )
			return null;
		StringBuffer sb = new StringBuffer( value.length() + 8 );
		for( int i = 0; i < value.length(); i++ )
		{
			char ch = value.charAt( i );
			sb.append( ch );
			if( ch == c )
				sb.append( ch );
		}
		return sb.toString();
	}
}
