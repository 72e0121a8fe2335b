package telraRia.db;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DBConnector - database connection class
 *
 */
public class DBConnector {

	private String db_path = null;
	private String db_url = "jdbc:sqlite:";
	private Connection conn = null;
	private Statement statement = null;
	private String log_msg = "";

	/**
	 *  Class constructor to initialize db connector
	 * @param _dbPath - path to local data base file
	 */
	public DBConnector( String _dbPath)
	{
		this.db_path = _dbPath;
		this.log_msg += "DBConn\n";
	}

	/**
	 * returns logging message
	 * @return message
	 */
	public String getLogMsg()
	{
		return this.log_msg;
	}

	/** 
	 *  open connection
	 * @return statement
	 * @throws Exception if the database cannot be opened
	 */
	public Statement openConnection() throws Exception
	{

		this.log_msg += "Opening Connection...\n";
		try{
			// initialize the java-sql bridge
			Class.forName("org.sqlite.JDBC");
			
			// open the connection
			this.conn = DriverManager
					.getConnection( this.db_url + this.db_path);
			this.log_msg += "Connection: " + this.conn.toString() + "\n";

			// create statement
			this.statement = this.conn.createStatement();
			this.log_msg += "Statement: " + this.statement.toString() + "\n";

		} catch ( Exception e ) {
			this.log_msg += "Error in opening connection: " + e.getMessage() + "\n";
			throw e;
		}

		this.log_msg += "Connection Opened\n";
		return this.statement;
	}

	/** 
	 *  Getter for Connection
	 * @return Connection
	 */
	public Connection getConnection()
	{
		return this.conn;
	}
	/**
	 * close connection
	 */
	public void closeConnection()
	{

		this.log_msg += "Closing Connection...\n";
		try {
			// conn is null if openConnection failed; there is nothing to close then.
			if ( this.conn != null ) {
				this.conn.close();
			}
		} catch ( SQLException sqle ) {
			this.log_msg = "Error in closing connection: " +
										sqle.toString() + "\n";
		}

		this.log_msg += "Connection Closed\n";
	}
	/** 
	 *  Getter for Statement
	 *  @return Statement
	 */
	public Statement getStatement()
	{
		return this.statement;
	}
	/**
	 * close statement
	 */
	public void closeStatement()
	{

		this.log_msg += "Closing Statement...\n";
		try {
			this.statement.close();
		} catch ( SQLException sqle ) {
			this.log_msg = "Error in closing statement: " +
										sqle.toString() + "\n";
		}

		this.log_msg += "Statement Closed\n";
	}
	/* executes select statement */
	/** 
	 * execute select
	 * @param query 
	 * @return ResultSet
	 * @throws SQLException 
	 */
	public ResultSet execSelect( String query ) throws SQLException
	{

		ResultSet rs = null;
		try {
			// Runs on this connector's one statement, so its next query closes this ResultSet;
			// read it fully first.
			rs = this.statement.executeQuery( query );
		} catch ( SQLException sqle ) {
				throw sqle;
		}
		
		return rs;
	}
	/** 
	 * drop table
	 * @param tableName
	 * @throws SQLException
	 */
	public void dropTable( String tableName ) throws SQLException
	{
		
		try {
			this.statement.executeUpdate( "DROP TABLE IF EXISTS " + tableName);
		} catch ( SQLException sqle ) {
			throw sqle;
		}
	}
	/**
	 * insert data from file system to local db
	 * @param tableName
	 * @param tableFields
	 * @param csvInFileName
	 * @param dataPath
	 * @throws Exception
	 */
	public void insertDataLocalDBTable( String tableName,
											     String tableFields,
											     String csvInFileName,
											     String dataPath) throws Exception
	{

		BufferedReader br = null;
		try{

			/* variables */
			String line = "";
			int num_mir = 0;

			System.out.println("Started writing into local DB table: " + tableName);

			/* delete existing data in table */
			statement.executeUpdate( "DELETE FROM " + tableName);

			/* start inserting data */
			br = new BufferedReader(new FileReader(
															dataPath + csvInFileName));
			line = br.readLine();
			while( line != null ) {
				++num_mir;
				// Single quotes become double quotes. The -1 limit keeps trailing empty fields, so
				// "a,b," gives three values. A comma inside a field splits it.
				String[] values = line.replaceAll("'", "\"").split(",", -1);
				StringBuilder placeholders = new StringBuilder();
				for( int i = 0; i < values.length; ++i ) {
					// One placeholder per value; the count must equal the columns in tableFields
					// or the insert fails.
					placeholders.append( i == 0 ? "?" : ",?" );
				}
				String insertQuery = "INSERT INTO " + tableName + " " + tableFields + " VALUES (" +
															placeholders.toString() + ");";
				if( num_mir % 200 == 0) {
					System.out.println("Written " + num_mir + " miRNAs");
				}
				PreparedStatement ps = statement.getConnection().prepareStatement( insertQuery );
				try {
					for( int i = 0; i < values.length; ++i ) {
						// Every value is bound as text; SQLite column affinity converts it for INT
						// and DOUBLE columns.
						ps.setString( i + 1, values[i] );
					}
					ps.executeUpdate();
				} finally {
					// Closed for each row, even when the insert throws.
					ps.close();
				}
				line = br.readLine();
			}

			System.out.println("Finished writing into local DB table: " + tableName);
		} catch ( Exception e ) {
			throw e;
		} finally {
			if( br != null ) {
				br.close();
			}
		}

	}
	/* creates db tables */
	/**
	 * create db table
	 * @param tableName
	 * @param tableQuery
	 * @throws SQLException
	 */
	public void createDBTables( String tableName, String tableQuery ) throws SQLException
	{
		try {
			System.out.println("Started creating new tables of local DB: " + tableName);

			/* drop old table and create a new one */
			statement.executeUpdate( "DROP TABLE IF EXISTS " + tableName);
			statement.executeUpdate( tableQuery );

			System.out.println("Finished creating new tables of local DB: " + tableName);
		} catch ( SQLException sqle ) {
			throw sqle;
		}
	}

	/**
	 * insert data from query
	 * @param tableName
	 * @param query
	 * @throws SQLException
	 */
	public void insertFromSelect( String tableName, String query ) throws SQLException
	{
		try {
			System.out.println("Started inserting data in local DB table: " + tableName);

			/* inserting in table */
			statement.executeUpdate( query );

			System.out.println("Finished inserting data in local DB table: " + tableName);
		} catch ( SQLException sqle ) {
			throw sqle;
		}
	}

}
