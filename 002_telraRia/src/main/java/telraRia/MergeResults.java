/*
 * Loads the result CSVs of three miRNA target-prediction tools (Miranda, TargetScan, RNAhybrid)
 * into database tables, merges their predicted sites, joins in genome annotations and writes one
 * ranked CSV per miRNA. Each public step opens its own DBConnector and appends progress lines to
 * one shared log file, so the steps share state only through named tables. createSingleTables
 * fills the three tool tables, createMergedTables builds the mid table and then the final table
 * from them, exportResults reads the final table, and dropTmpTables removes all five. The calls
 * therefore have to run in that order, and each step rethrows any failure as an Exception whose
 * message starts with a prefix naming that step.
 */
package telraRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telraRia.db.DBConnector;

public class MergeResults {

	/** Constructors */

	public MergeResults(String _dbPath, String _resAbsPath,
			String _mirandaFileName, String _tscanFileName,
			String _rnahybridFileName, String _logFileName,
			String _midTableName, String _finalTableName,
			String _targetGenomeFileName, String _targetHeaderFileName,
			String _organism, String _microRNAAbsPath, String _microRNAFileName,
			int _numMiRNABatches) {
		// Each tool file name also serves as its table name. For example, mirandaFileName "mir"
		// with resAbsPath "/res/" reads "/res/mir.csv" into table "mir". Paths are joined by plain
		// concatenation, so resAbsPath must end with a separator.
		dbPath = _dbPath;
		resAbsPath = _resAbsPath;
		mirandaFileName = _mirandaFileName;
		tscanFileName = _tscanFileName;
		rnahybridFileName = _rnahybridFileName;
		logFileName = _logFileName;
		midTableName = _midTableName;
		finalTableName = _finalTableName;
		targetGenomeFileName = _targetGenomeFileName;
		targetHeaderFileName = _targetHeaderFileName;
		organism = _organism;
		microRNAAbsPath = _microRNAAbsPath;
		microRNAFileName = _microRNAFileName;
		numMiRNABatches = _numMiRNABatches;
	}

	/** Getters */

	public String getDbPath() {
		return dbPath;
	}

	public String getResPath() {
		return resAbsPath;
	}

	/**
	 * Create temporary tables from converted outputs
	 * 
	 */
	public int createSingleTables() throws Exception {

		DBConnector conn = null;
		// FileWriter is opened in append mode, so each step adds to the log left by earlier steps
		// instead of replacing it.
		BufferedWriter log = new BufferedWriter(new FileWriter(resAbsPath
				+ logFileName, true));

		try {

			log.write("<br>Creating Tables\n");

			conn = new DBConnector(dbPath);
			conn.openConnection();
			// read converted output files

			// Create MIRANDA table
			File mirandaFile = new File(resAbsPath + mirandaFileName + ".csv");
			// A missing CSV is logged and its table left empty rather than treated as an error.
			conn.createDBTables(mirandaFileName, "CREATE TABLE "
					+ mirandaFileName + mirandaTable);
			if (mirandaFile.exists()) {

				log.write("<br>Miranda CREATE TABLE OK\n");

				// importing data from a csv file
				conn.insertDataLocalDBTable(mirandaFileName, mirandaTableFields,
						mirandaFileName + ".csv", resAbsPath);
				log.write("<br>Miranda INSERT VALUES OK\n");
				
			} else {
				log.write("<br>Miranda CSV file " + mirandaFile
						+ " not found.\n");
			}

			// Create TSCAN table
			File tscanFile = new File(resAbsPath + tscanFileName + ".csv");
			conn.createDBTables(tscanFileName, "CREATE TABLE "
					+ tscanFileName + tscanTable);
			if (tscanFile.exists()) {

				log.write("<br>Targetscan CREATE TABLE OK\n");

				// importing data from a csv file
				conn.insertDataLocalDBTable(tscanFileName, tscanTableFields,
						tscanFileName + ".csv", resAbsPath);
				log.write("<br>Targetscan INSERT VALUES OK\n");

			} else {
				log.write("\nTargetscan CSV file " + tscanFile
						+ " not found.\n");
			}

			// Create RNAHYBRID table
			File rnaHybridFile = new File(resAbsPath + rnahybridFileName + ".csv");
			conn.createDBTables(rnahybridFileName, "CREATE TABLE "
					+ rnahybridFileName + rnaHybridTable);
			if (rnaHybridFile.exists()) {

				log.write("<br>RNAhybrid CREATE TABLE OK\n");

				// importing data from a csv file
				conn.insertDataLocalDBTable(rnahybridFileName,
						rnaHybridTableFields, rnahybridFileName + ".csv",
						resAbsPath);
				log.write("<br>RNAhybrid INSERT VALUES OK\n");
			} else {
				log.write("<br>RNAhybrid CSV file " + rnaHybridFile
						+ " not found.\n");
			}

		} catch (Exception e) {
			// Only the original message is kept under the new prefix; the original exception type
			// and stack trace are not attached.
			throw new Exception("Error in creating tmp tables: "
					+ e.getMessage());
		} finally {
			// The finally block runs on success and on failure. conn is still null if the
			// DBConnector constructor threw, so the check avoids closing a connection that was
			// never created.
			log.flush();
			log.close();
			if (conn != null) {
				conn.closeConnection();
			}
		}

		// The method only ever returns 0; failures surface as exceptions, not as return codes.
		return 0;
	}

	/**
	 * Create final tables from the temporary ones
	 * 
	 */
	public void createMergedTables() throws Exception {

		DBConnector conn = null;
		BufferedWriter log = new BufferedWriter(new FileWriter(resAbsPath
				+ logFileName, true));

		try {
			log.write("<br>Computing Final Results\n");
			// The flush writes the opening line to the file before the join queries run.
			log.flush();

			// The first insert below emulates a full outer join of Miranda and TargetScan sites as
			// two LEFT OUTER JOINs combined with UNION, which also drops rows found by both
			// halves. Sites pair up when miRNA and UTR match and either start or end differs by at
			// most 2: starts 100 and 102 pair, 100 and 103 do not. Each half drops rows whose
			// partner matched without a score. Both queries name all three tool tables;
			// createSingleTables leaves a tool's table empty when its CSV is missing.
			conn = new DBConnector(dbPath);
			// Miranda_Score receives Miranda's Energy column, not its Score column, and
			// TScan_Score receives Context_Score. Genome_id holds the tools' utr_id. The first
			// half of the union takes the ids from Miranda and the second half from TargetScan, so
			// a site found by only one tool keeps its ids and has nulls in the other tool's
			// columns.
			conn.openConnection();

			/** Temporary table from Miranda and Targetscan analyses */
			String tmpCreateQuery = "CREATE TABLE " + midTableName + " ("
					+ "tmp_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "microRNA_id VARCHAR(255) NOT NULL, "
					+ "Genome_id INT UNSIGNED NOT NULL, "
					+ "Miranda_Start INT(10), " + "Miranda_End INT(10), "
					+ "Miranda_Score DOUBLE, " + "TScan_Start INT(10), "
					+ "TScan_End INT(10), " + "TScan_Score DOUBLE)";

			// Create table
			conn.createDBTables(midTableName, tmpCreateQuery);

			// Join Miranda and Targetscan
			String tmpJoinQuery = "INSERT INTO "
					+ midTableName
					+ " "
					+ "(microRNA_id, Genome_id, Miranda_Start, Miranda_End, Miranda_Score, "
					+ "TScan_Start, TScan_End, TScan_Score) SELECT "
					+ "MIRANDA.microRNA_id, MIRANDA.utr_id, MIRANDA.UTR_Start, MIRANDA.UTR_End, MIRANDA.Energy, "
					+ "TSCAN.UTR_Start, TSCAN.UTR_End, TSCAN.Context_Score "
					+ "FROM "
					+ mirandaFileName
					+ " as MIRANDA "
					+ "LEFT OUTER JOIN "
					+ tscanFileName
					+ " as TSCAN "
					+ "ON MIRANDA.microRNA_id = TSCAN.microRNA_id "
					+ "AND MIRANDA.utr_id = TSCAN.utr_id "
					+ "AND (ABS(MIRANDA.UTR_Start - TSCAN.UTR_Start) < 3 "
					+ "OR ABS(MIRANDA.UTR_End - TSCAN.UTR_End) < 3) "
					+ "WHERE MIRANDA.Energy IS NOT NULL "
					+ "AND NOT (TSCAN.Context_Score IS NULL "
					+ "AND (TSCAN.UTR_Start IS NOT NULL OR TSCAN.UTR_End IS NOT NULL)) "

					+ "UNION SELECT "
					+ "TSCAN.microRNA_id, TSCAN.utr_id, MIRANDA.UTR_Start, MIRANDA.UTR_End, MIRANDA.Energy, "
					+ "TSCAN.UTR_Start, TSCAN.UTR_End, TSCAN.Context_Score "
					+ "FROM "
					+ tscanFileName
					+ " as TSCAN "
					+ "LEFT OUTER JOIN "
					+ mirandaFileName
					+ " as MIRANDA "
					+ "ON MIRANDA.microRNA_id = TSCAN.microRNA_id "
					+ "AND MIRANDA.utr_id = TSCAN.utr_id "
					+ "AND (ABS(MIRANDA.UTR_Start - TSCAN.UTR_Start) < 3 "
					+ "OR ABS(MIRANDA.UTR_End - TSCAN.UTR_End) < 3) "
					+ "WHERE TSCAN.Context_Score IS NOT NULL "
					+ "AND NOT (MIRANDA.Energy IS NULL "
					+ "AND (MIRANDA.UTR_Start IS NOT NULL OR MIRANDA.UTR_End IS NOT NULL))";

			// Insert from select
			conn.insertFromSelect(midTableName, tmpJoinQuery);

			log.write("<br>Tables Created!\n</br>\n");

			/** Final table selecting also annotations and seqs */
			// Create table string
			String finalCreateQuery = "CREATE TABLE " + finalTableName + " ("
					+ "final_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "microRNA_id VARCHAR(255) NOT NULL, "
					+ "Name VARCHAR(255) NOT NULL, "
					+ "Gene_Name VARCHAR(255) NOT NULL, "
					+ "Chrom VARCHAR(255) NOT NULL, "
					+ "Strand CHAR(1) NOT NULL, " + "Start INT(10) NOT NULL, "
					+ "End INT(10) NOT NULL, " + "Miranda_Start INT(10), "
					+ "Miranda_End INT(10), " + "Miranda_Score DOUBLE, "
					+ "TScan_Start INT(10), " + "TScan_End INT(10), "
					+ "TScan_Score DOUBLE, " + "RNAhybrid_Start INT(10), "
					+ "RNAhybrid_Score DOUBLE)";

			// Create table
			conn.createDBTables(finalTableName, finalCreateQuery);

			// Join table with sequences and annotations
			String finalJoinQuery = "INSERT INTO "
					+ finalTableName
					+ " "
					// columns
					+ "(microRNA_id, Name, Gene_Name, Chrom, Strand, Start, End, "
					+ "Miranda_Start, Miranda_End, Miranda_Score, "
					+ "TScan_Start, TScan_End, TScan_Score, "
					+ "RNAhybrid_Start, RNAhybrid_Score ) "
					+ "SELECT MID.microRNA_id, H.Name, H.Gene_Name, T.Chrom, T.Strand, T.Start, T.End, "
					+ "MID.Miranda_Start, MID.Miranda_End, MID.Miranda_Score, "
					+ "MID.Tscan_Start, MID.Tscan_End, MID.Tscan_Score, "
					+ "HYB.UTR_Start, HYB.mfe "
					// table
					+ "FROM (("
					+ midTableName
					+ " as MID LEFT OUTER JOIN "
					+ rnahybridFileName
					+ " as HYB "
					+ "ON MID.microRNA_id = HYB.microRNA_id "
					+ "AND MID.Genome_id = HYB.utr_id AND HYB.mfe < 0 "
					+ "AND (ABS(MID.Miranda_Start - HYB.UTR_Start) < 2 "
					+ "OR ABS(MID.Tscan_Start - HYB.UTR_Start) < 2 )) "

					+ "INNER JOIN "
					+ targetGenomeFileName
					+ " as T "
					+ "ON MID.Genome_id = T.Genome_id ) "

					+ "INNER JOIN "
					+ targetHeaderFileName
					+ " as H "
					+ "ON MID.Genome_id = H.Genome_id " ;

			// Insert from select
			conn.insertFromSelect(finalTableName, finalJoinQuery);

			// In the final insert above, an RNAhybrid site attaches only when its mfe is below 0
			// and its start lies within 1 of the Miranda or TargetScan start. Starts 100 and 101
			// pair, 100 and 102 do not. A mid row matching several hybrid sites yields one final
			// row per site. The two inner joins drop any mid row whose Genome_id has no row in the
			// genome table or no row in the header table.
			log.write("<br>Final Results Created!\n");

		} catch (Exception e) {
			throw new Exception("Error in creating final results: "
					+ e.getMessage());
		} finally {
			log.flush();
			log.close();
			if (conn != null) {
				conn.closeConnection();
			}
		}
	}

	public void exportResults() throws Exception {
		DBConnector conn = null;
		BufferedWriter log = new BufferedWriter(new FileWriter(resAbsPath
				+ logFileName, true));
		try {
			log.write("<br>Exporting Final Results...");
			log.flush();

			// Maps each FASTA header id (the text after '>') to its sequence. A later batch that
			// repeats an id replaces the earlier sequence.
			Map<String, String> seqs = new HashMap<String, String>();

			for (int j = 0; j < numMiRNABatches; j++) {
				// Batch files are numbered from 0 to numMiRNABatches - 1, with the number placed
				// before the name. For example, path "/m/" and name "mirs" give "/m/2mirs.fa" for
				// batch 2.
				String mirFile = microRNAAbsPath + j + microRNAFileName + ".fa";
				File f = new File(mirFile.trim());
				// A missing batch file is reported on standard error and skipped; the remaining
				// batches are still read.
				if (f.exists()) {

					BufferedReader in = new BufferedReader(new FileReader(f));

					String line;

					// Each record must be exactly two lines: a header line, then the whole
					// sequence on one line. A blank line or a wrapped sequence fails the '>'
					// check.
					while ((line = in.readLine()) != null) {
						if (!line.startsWith(">")) {
							in.close();
							throw new Exception("FASTA sequences must be "
									+ "on a single line!\n");
						}

						String id = line.trim().substring(1);
						line = in.readLine();

						// A header on the last line of the file has no sequence after it.
						if (line == null) {
							in.close();
							throw new Exception("FASTA file error!\n");
						}

						seqs.put(id, line.trim());
					}
					in.close();
				} else {
					System.err.println("File " + mirFile.trim()
							+ " not found!");
				}
			}

			// opening connection with the db
			conn = new DBConnector(dbPath);
			conn.openConnection();

			// Reading every id into a list first finishes this DISTINCT result set before the
			// per-miRNA queries run on the same connection.
			ResultSet mirids = conn
					.execSelect("SELECT DISTINCT microRNA_id FROM "
							+ finalTableName);

			List<String> ids = new ArrayList<String>();
			while (mirids.next())
				ids.add(mirids.getString(1));

			for (String mid : ids) {

				System.out.println(mid);

				// retrieving set of records having current miRNA
				String q = "SELECT * FROM " + finalTableName
						+ " WHERE microRNA_id='" + mid.replace("'", "''") + "'";
				// Single quotes in the id are doubled before it is placed in the SQL literal. For
				// example, "a'b" becomes 'a''b'.
				ResultSet rs = conn.execSelect(q);
				ResultSetMetaData rsmd = rs.getMetaData();

				// One file per miRNA is written to resAbsPath, and FileWriter without append
				// replaces any file of the same name. try-with-resources closes the file even if
				// ranking throws.
				String mid_file = resAbsPath + mid + "_res.csv";
				try (BufferedWriter csvOut = new BufferedWriter(new FileWriter(
						mid_file))) {

					// The file starts with three key,value lines, then a header row of Rank
					// followed by every column name of the final table.
					csvOut.write("miRNA_id," + mid + "\n");
					csvOut.write("miRNA_Sequence," + seqs.get(mid) + "\n");
					csvOut.write("organism," + organism + "\n");

					ArrayList<Integer> algoValIndexes = new ArrayList<Integer>();

					String[] algoValNames = { "Miranda_Score", "TScan_Score",
							"RNAhybrid_Score" };
					csvOut.write("Rank"); // Add counter in pre-processing
					// Column indexes are 1-based and the names are compared case-insensitively.
					// With the final table layout, Miranda_Score is column 11, TScan_Score is
					// column 14 and RNAhybrid_Score is column 16.
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						String cn = rsmd.getColumnName(i);
						for (int j = 0; j < algoValNames.length; j++) {
							if (cn.equalsIgnoreCase(algoValNames[j])) {
								algoValIndexes.add(i);
							}
						}
						csvOut.write("," + cn);
					}
					csvOut.write("\n");

					// RankMethod receives the open result set and the score column indexes. After
					// reRank, each string returned by getRecords is written as one data line.
					RankMethod rm = new RankMethod(rs, algoValIndexes);
					rm.reRank();

					// here we have all the ranks
					String recs[] = rm.getRecords();
					for (int j = 0; j < recs.length; j++) {
						csvOut.write(recs[j] + "\n");
					}
				}
			}

			log.write("done!\n");

		} catch (Exception e) {
			throw new Exception("Error in exporting final results: "
					+ e.getMessage());
		} finally {

			log.flush();
			log.close();
			if (conn != null) {
				conn.closeConnection();
			}
		}
	}

	public void dropTmpTables() throws Exception {
		DBConnector conn = null;
		BufferedWriter log = new BufferedWriter(new FileWriter(resAbsPath
				+ logFileName, true));
		try {
			log.write("<br>Dropping Tables...");
			log.flush();

			conn = new DBConnector(dbPath);
			conn.openConnection();

			// The three tool tables are dropped first, then the final and mid tables. If any drop
			// throws, the drops after it are skipped and the error is rethrown with the prefix
			// below.
			conn.dropTable(mirandaFileName);
			conn.dropTable(tscanFileName);
			conn.dropTable(rnahybridFileName);
			conn.dropTable(finalTableName);
			conn.dropTable(midTableName);

			log.write("done!\n");

		} catch (Exception e) {
			throw new Exception("Error in dropping final results: "
					+ e.getMessage());
		} finally {
			log.flush();
			log.close();
			if (conn != null) {
				conn.closeConnection();
			}
		}
	}

	/** Attributes */

	private String dbPath = null;
	private String resAbsPath = null;
	private String mirandaFileName = null;
	private String tscanFileName = null;
	private String rnahybridFileName = null;
	private String logFileName = null;
	private String midTableName = null;
	private String finalTableName = null;
	private String targetGenomeFileName = null;
	private String targetHeaderFileName = null;
	private String organism = null;
	private String microRNAAbsPath = null;
	private String microRNAFileName = null;
	/**
	 * Holds -1 only until the constructor sets it. exportResults reads this many FASTA batch
	 * files.
	 */
	private int numMiRNABatches = -1;

	/**
	 * Miranda schema; the primary key allows one row per miRNA, UTR, start and end. Energy is the
	 * value carried into the merged tables as Miranda_Score.
	 */
	private static final String mirandaTable = 
			" (microRNA_id VARCHAR(255) NOT NULL, utr_id INT(10) NOT NULL, Score DOUBLE, Energy DOUBLE, microRNA_Start INT(10), "
			+ "microRNA_End INT(10), UTR_Start INT(10) NOT NULL, UTR_End INT(10) NOT NULL, Aln_len INT(10), Perc_Id_1 VARCHAR(10), "
			+ "Perc_Id_2 VARCHAR(10), PRIMARY KEY ( microRNA_id, utr_id, UTR_Start, UTR_End ))";
	
	/**
	 * Lists the eleven Miranda columns in the same order as the schema above.
	 */
	private static final String mirandaTableFields =
			" (microRNA_id, utr_id, Score, Energy, microRNA_Start, " +
			"microRNA_End, UTR_Start, UTR_End, Aln_len, Perc_Id_1, Perc_Id_2)";
	
	/**
	 * TargetScan schema with the same four-column key as Miranda. Context_Score may be null, and
	 * the merge queries drop sites whose position matched but whose score is missing.
	 */
	private static final String tscanTable =
			"(utr_id INT(10) NOT NULL, Species_id VARCHAR(255) DEFAULT NULL, microRNA_id VARCHAR(255) NOT NULL, "
			+ "Site_Type VARCHAR(255) DEFAULT NULL, UTR_Start INT(10) NOT NULL, UTR_End INT(10) NOT NULL, "
			+ "Three_Pairing_Contribution DOUBLE DEFAULT NULL, Local_AU_Contribution DOUBLE DEFAULT NULL, Position_Contribution DOUBLE DEFAULT NULL, "
			+ "TA_Contribution DOUBLE DEFAULT NULL, SPS_Contribution DOUBLE DEFAULT NULL, Context_Score DOUBLE DEFAULT NULL, "
			+ "Context_Score_Percentile INT(10) DEFAULT NULL, UTR_Region TEXT DEFAULT NULL, UTR_miRNA_Pairing TEXT DEFAULT NULL, "
			+ "Mature_miRNA_Sequence TEXT DEFAULT NULL, miRNA_Family VARCHAR(255) DEFAULT NULL, Group_Num INT(10) DEFAULT NULL, "
			+ "PRIMARY KEY ( microRNA_id, utr_id, UTR_Start, UTR_End ))";
	
	private static final String tscanTableFields =
			"(utr_id, Species_id, microRNA_id, Site_Type, UTR_Start, UTR_End, " +
			"Three_Pairing_Contribution, Local_AU_Contribution, Position_Contribution, " +
			"TA_Contribution, SPS_Contribution, Context_Score, Context_Score_Percentile, " +
			"UTR_Region, UTR_miRNA_Pairing, Mature_miRNA_Sequence, miRNA_Family, Group_Num)";
	
	/**
	 * The RNAhybrid schema has no end column and its key stops at UTR_Start, which is why the
	 * final join matches hybrid sites on start position only. mfe is the value exported as
	 * RNAhybrid_Score.
	 */
	private static final String rnaHybridTable =
			"(utr_id INT(10) NOT NULL, utr_length INT(10), microRNA_id VARCHAR(255) NOT NULL, microRNA_len INT(10), "
			+ "mfe DOUBLE NOT NULL, p_value DOUBLE NOT NULL, UTR_Start INT(10) NOT NULL, "
			+ "aln1 TEXT, aln2 TEXT, aln3 TEXT, aln4 TEXT, PRIMARY KEY( microRNA_id, utr_id, UTR_Start ))";
	
	/**
	 * Lists the RNAhybrid columns in the same order as its schema.
	 */
	private static final String rnaHybridTableFields =
			"(utr_id, utr_length, microRNA_id, microRNA_len, mfe, p_value, " +
			"UTR_Start, aln1, aln2, aln3, aln4)";
	
}
