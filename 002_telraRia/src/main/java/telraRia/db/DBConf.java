package telraRia.db;

/**
 * 
 *	Description: contains table configurations
 *
 */

public class DBConf {
	/* derived from the species prefix
	 * 1. batches file: contains name of the files with ensemble ids or batch name
	 * 2. miRNAs table name
	 * 3. full id set table name
	 * 4. 3'UTR headers with ensemble id | gene symbol e.g. ENMUST… | VTN3
	 * 5. 3'UTR genome
	 * */
	public String batchesName = "NA_batches.txt";
	/**
	 * These NA values are always replaced, since the only constructor assigns every name from the
	 * species prefix.
	 */
	public String miRNAName = "NA_miRNA";
	public String fullUtrName = "NA";
	public String headerUtrName = "NA_header";
	public String genomeUtrName = "NA_genome";


	/* db table names */
	public enum Table { 	PITA,
							MIRANDA,
							TSCAN,
							/**
							 * last only marks the count and must stay the final constant; each
							 * table's ordinal is its index into the three static arrays.
							 */
							RNAHYBRID, last };

	/* names of the local table of db */
	public static String tableNames[] = null;
	/* fields of the local table of db */
	public static String tableFields[] = null;
	/* create query of the table */
	public static String tableQueries[] = null;

	/**
	 * Constructor.
	 * builds file and table names from the species prefix and
	 * fills the table names, fields and create queries.
	 * @param spec - species prefix
	 */
	public DBConf( String spec )
	{
		batchesName = spec + "_batches.txt";
		miRNAName = spec + "_miRNA";
		// The bare prefix is also the table-name stem: spec "abc" gives tables "abc_PITA" through
		// "abc_RNAHYBRID".
		fullUtrName = spec;
		headerUtrName = spec + "_header";
		genomeUtrName = spec + "_genome";

		// Each array holds exactly last.ordinal() = 4 slots, so a new constant needs an entry in
		// all three blocks below. The arrays are static, so each new DBConf replaces them for
		// every caller.
		tableNames = new String[ DBConf.Table.last.ordinal() ];
		// Names are filled before tableQueries, whose CREATE strings embed them.
		tableNames[ DBConf.Table.PITA.ordinal() ] 		= fullUtrName + "_PITA";
		tableNames[ DBConf.Table.MIRANDA.ordinal() ] 	= fullUtrName + "_MIRANDA";
		tableNames[ DBConf.Table.TSCAN.ordinal() ] 		= fullUtrName + "_TSCAN";
		tableNames[ DBConf.Table.RNAHYBRID.ordinal() ] 	= fullUtrName + "_RNAHYBRID";

		/* table fields */
		tableFields = new String[ DBConf.Table.last.ordinal() ];
		/* PITA, MIRANDA, TSCAN, RNAHYBRID */
		tableFields[ DBConf.Table.PITA.ordinal() ] 		= "(utr_id, microRNA_id, Start, End, Seed, NLoop, dGduplex, dG5, dG3, dG0, dG1, dGopen, ddG)";
		// Values are bound by position to the comma-separated columns of the input file, so this
		// order must match the file; MIRANDA lists microRNA_id before utr_id, unlike the others.
		tableFields[ DBConf.Table.MIRANDA.ordinal() ] 	= "(microRNA_id, utr_id, Score, Energy, microRNA_Start," +
																"microRNA_End, UTR_Start, UTR_End, Aln_len," +
																"Perc_Id_1, Perc_Id_2)";
		// TSCAN input rows need exactly these 18 fields.
		tableFields[ DBConf.Table.TSCAN.ordinal() ] 	= "(utr_id, Species_id, microRNA_id, Site_Type, UTR_Start," +
																"UTR_End, Three_Pairing_Contribution, Local_AU_Contribution," +
																"Position_Contribution, TA_Contribution, SPS_Contribution," +
																"Context_Score, Context_Score_Percentile, UTR_Region," +
																"UTR_miRNA_Pairing, Mature_miRNA_Sequence, miRNA_Family," +
																"Group_Num)";
		// RNAHYBRID input rows need exactly these 11 fields.
		tableFields[DBConf.Table.RNAHYBRID.ordinal()] = "(utr_id, utr_length, microRNA_id, microRNA_len, mfe, " +
 				"p_value, UTR_Start, aln1, aln2, aln3, aln4)";  

		/* table queries */
		tableQueries = new String[ DBConf.Table.last.ordinal() ];
		/* PITA, MIRANDA, TSCAN, RNAHYBRID */
		tableQueries[ DBConf.Table.PITA.ordinal() ]   = "CREATE TABLE " + tableNames[DBConf.Table.PITA.ordinal()] + 
															" (utr_id INT(10) NOT NULL," +
															"microRNA_id VARCHAR(255) NOT NULL," +
															"Start INT(10) NOT NULL," +
															"End INT(10) NOT NULL," + 
															"Seed VARCHAR(30)," +
															"NLoop INT(10)," +
															"dGduplex DOUBLE," +
															"dG5 DOUBLE," +
															"dG3 DOUBLE," + 
															"dG0 DOUBLE," +
															"dG1 DOUBLE," +
															"dGopen DOUBLE," +
															"ddG DOUBLE," +
															"PRIMARY KEY ( utr_id, microRNA_id, Start, End ))";

		// Keyed on (utr_id, microRNA_id, UTR_Start, UTR_End), like TSCAN; a row repeating all
		// four fails the insert.
		tableQueries[ DBConf.Table.MIRANDA.ordinal() ]  = "CREATE TABLE " + tableNames[DBConf.Table.MIRANDA.ordinal()] + 
															"(microRNA_id VARCHAR(255) NOT NULL," +
															"utr_id INT(10) NOT NULL," + 
															"Score DOUBLE," + 
															"Energy DOUBLE," + 
															"microRNA_Start INT(10)," + 
															"microRNA_End INT(10)," + 
															"UTR_Start INT(10) NOT NULL," +
															"UTR_End INT(10) NOT NULL," +
															"Aln_len INT(10)," + 
															"Perc_Id_1 VARCHAR(10)," + 
															"Perc_Id_2 VARCHAR(10)," +
															"PRIMARY KEY ( utr_id, microRNA_id, UTR_Start, UTR_End ))";

		tableQueries[ DBConf.Table.TSCAN.ordinal() ] 	= "CREATE TABLE " + tableNames[DBConf.Table.TSCAN.ordinal()] + 
															"(utr_id INT(10) NOT NULL," +
															"Species_id VARCHAR(255) DEFAULT NULL," +
															"microRNA_id VARCHAR(255) NOT NULL," + 
															"Site_Type VARCHAR(255) DEFAULT NULL," +
															"UTR_Start INT(10) NOT NULL," + 
															"UTR_End INT(10) NOT NULL," + 
															"Three_Pairing_Contribution DOUBLE DEFAULT NULL," +
															"Local_AU_Contribution DOUBLE DEFAULT NULL," + 
															"Position_Contribution DOUBLE DEFAULT NULL," +
															"TA_Contribution DOUBLE DEFAULT NULL," + 
															"SPS_Contribution DOUBLE DEFAULT NULL," +
															"Context_Score DOUBLE DEFAULT NULL," + 
															"Context_Score_Percentile INT(10) DEFAULT NULL," + 
															"UTR_Region TEXT DEFAULT NULL," +
															"UTR_miRNA_Pairing TEXT DEFAULT NULL," + 
															"Mature_miRNA_Sequence TEXT DEFAULT NULL," +
															"miRNA_Family VARCHAR(255) DEFAULT NULL," + 
															"Group_Num INT(10) DEFAULT NULL," + 
															"PRIMARY KEY ( utr_id, microRNA_id, UTR_Start, UTR_End ))";

		// Keyed on (utr_id, microRNA_id, UTR_Start); a row repeating all three fails the insert.
		tableQueries[DBConf.Table.RNAHYBRID.ordinal()] = "CREATE TABLE " +
				tableNames[DBConf.Table.RNAHYBRID.ordinal()] + "(utr_id INT(10) NOT NULL, " +
				"utr_length INT(10), " + 
				"microRNA_id VARCHAR(255) NOT NULL, " +
				"microRNA_len INT(10), " +
				"mfe DOUBLE NOT NULL, " +
				"p_value DOUBLE NOT NULL, " +
				"UTR_Start INT(10) NOT NULL, " +
				"aln1 TEXT, "+
				"aln2 TEXT, "+
				"aln3 TEXT, "+
				"aln4 TEXT, " +
				"PRIMARY KEY( utr_id, microRNA_id, UTR_Start ))";

	}

}
