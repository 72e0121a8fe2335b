package telraRia.db;

import java.io.File;

/**
 *
 *	Description: builds a species' reference DB from the CSV files of its reference directory
 *
 */

public class PrepareRefDB {

	/* species prefixes, indexed by og */
	private static final String species[] = { "hg19", "rn6", "mm10" };

	private String dbPath = null;
	private String refDirPath = null;
	private int og = -1;

	/**
	 * Constructor.
	 * @param _dbPath - path of the DB to write
	 * @param _refDirPath - reference directory holding the CSV files, ending with a separator
	 * @param _og - species: 0 hg19, 1 rn6, 2 mm10
	 * @throws Exception if the reference directory is missing
	 */
	public PrepareRefDB( String _dbPath, String _refDirPath, int _og ) throws Exception
	{
		if( !new File( _refDirPath ).exists() ) {
			throw new Exception( _refDirPath + " dir not found!" );
		}
		this.dbPath = _dbPath;
		this.refDirPath = _refDirPath;
		this.og = _og;
	}

	/**
	 * creates every table of the species and loads <table name>.csv into it
	 * @throws Exception
	 */
	public void run() throws Exception
	{
		DBConf conf = new DBConf( species[ this.og ] );
		DBConnector conn = new DBConnector( this.dbPath );
		conn.openConnection();
		try {
			for( int i = 0; i < DBConf.Table.last.ordinal(); ++i ) {
				createTable( conn, DBConf.tableNames[i], DBConf.tableQueries[i], DBConf.tableFields[i] );
			}
			createTable( conn, conf.headerUtrName, "CREATE TABLE " + conf.headerUtrName +
					" (Genome_id INT(10) NOT NULL," +
					"Name VARCHAR(255) NOT NULL," +
					"Gene_Name VARCHAR(255) NOT NULL," +
					"PRIMARY KEY ( Genome_id ))",
					"(Genome_id, Name, Gene_Name)" );
			createTable( conn, conf.genomeUtrName, "CREATE TABLE " + conf.genomeUtrName +
					" (Genome_id INT(10) NOT NULL," +
					"Chrom VARCHAR(255) NOT NULL," +
					"Strand CHAR(1) NOT NULL," +
					"Start INT(10) NOT NULL," +
					"End INT(10) NOT NULL," +
					"PRIMARY KEY ( Genome_id ))",
					"(Genome_id, Chrom, Strand, Start, End)" );
		} finally {
			conn.closeConnection();
		}
	}

	/* creates one table and loads its CSV, if there is one */
	private void createTable( DBConnector conn, String tableName, String tableQuery,
							  String tableFields ) throws Exception
	{
		conn.createDBTables( tableName, tableQuery );
		File csv = new File( this.refDirPath + tableName + ".csv" );
		if( csv.exists() ) {
			conn.insertDataLocalDBTable( tableName, tableFields, csv.getName(), this.refDirPath );
		} else {
			System.out.println( "CSV file " + csv + " not found." );
		}
	}
}
