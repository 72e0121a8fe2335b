package telraRia;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RankMethod {
	String err_msg = null;
	private ArrayList<Record> records = null;
	
	/**
	 * algoValIndexes holds 1-based JDBC column numbers. On an SQLException the message goes to
	 * err_msg, and records keeps the rows read so far.
	 */
	public RankMethod(ResultSet rs, ArrayList<Integer> algoValIndexes) {
		try {
			// Read every row of the result set
			// into a Record
			ResultSetMetaData rsmd = rs.getMetaData();
			records = new ArrayList<Record>();
			while(rs.next()) {
				// Save recordStr
				ArrayList<String> rsRow = new ArrayList<String>();
				for (int i=1; i <= rsmd.getColumnCount(); i++) {
					String value = rs.getString(i);
					rsRow.add(value);
				}
				ArrayList<Double> algoValues = new ArrayList<Double>();
				
				// Saving Vals from result set
				for(int i=0;i<algoValIndexes.size();i++) {
					// NaN when the column is SQL NULL or holds the text "null"; minus 1 maps the
					// JDBC column to rsRow.
					Double d = rs.getDouble(algoValIndexes.get(i));
					if(rs.wasNull()) {
						// If algo val is undefined then
						// it is NaN
						algoValues.add(Double.NaN);
					} else if(rsRow.get(algoValIndexes.get(i)-1).equals("null")) {
						// If algo val is undefined then
						// it is NaN
						algoValues.add(Double.NaN);
					} else {
						// Save the val
						algoValues.add(d);
					}
				}
				// Construct the record object and 
				// store it into the records list
				records.add(
					new Record(
						rsRow, 
						algoValues
					)
				);
			}
		} catch(SQLException e) {
			err_msg = e.toString();
		}
	}
	
	/**
	 * Row a,b with final rank 2 and ranks 1, 3 gives "2,a,b,1 3  = 4".
	 */
	public String[] getRecords() {
		ArrayList<String> recs = new ArrayList<String>();
		for(Record r : records) {
			String pranks = "";
			for(int i=0;i<r.getRanks().size();i++) {
				pranks += r.getRanks().get(i) + " ";
			}
			pranks += " = " + r.getBordaCount();
			recs.add(
				r.getFinalRank() + // Final Rank
				r.getRecordStr() + // The Record row
				"," + pranks      // The partial ranks on vals
			);
		}
		String[] stRecs = new String[recs.size()];
		return recs.toArray(stRecs);
	}
	
	public ResultSet checkSingle(ResultSet rs, int checkCol, int fillCol) {
		return rs;
	}
	
	/**
	 * Needs at least one record with at least one value. Run it once per instance, since each call
	 * adds more partial ranks and grows the Borda count.
	 */
	public void reRank() {
		// For each value
		for(int i=0;i<records.get(0).getVals().size();i++) {
			// First: Sorting the Records w.r.t. the values
			Collections.sort(records, new RecordValComparator(i));
			
			// Second: look through the Records (already sorted respect
			// the value) and assign to each Record a rank that
			// starts from 1 and grows by one every time the value
			// changes. Records with the same value get the same
			// ranking value.
			int rank=1;
			// Dense ranking: sorted values 5, 5, 7, 9 get 1, 1, 2, 3. Double.equals treats NaN as
			// equal to NaN, so all NaN values share one rank.
			Double prevVal = records.get(0).getValI(i);
			for(Record r : records) {
				// See if we have to increment
				// our rank number
				if(!r.getValI(i).equals(prevVal)) {
					// Increment the rank number
					// since we found another val
					// different than previous one
					prevVal = r.getValI(i);
					rank++;
				}
				// Add on record r partial rank from
				// value i
				r.addRank(rank);
			}
		}
		
		// Third: compute the final rank as the
		// median of the partial rankings. If
		// the number of partial ranks is even
		// then the median is the integer average
		// of the two middle values.
		for(Record r : records) {
			Collections.sort(r.getRanks());
			Integer[] rankArray = new Integer[r.getRanks().size()];
			r.getRanks().toArray(rankArray);
			Arrays.sort(rankArray);
			// Ranks 1, 4, 2, 3 give (2 + 3) / 2 = 2, truncated.
			if(rankArray.length % 2 == 0) {
				r.setFinalRank(
					(
						rankArray[rankArray.length/2] +
						rankArray[(rankArray.length/2)-1]
					) / 2
				);
			} else {
				r.setFinalRank(
					rankArray[rankArray.length/2]
				);
			}
		}
		
		// Fourth: sort the Records on the final rank
		Collections.sort(records, new RecordFinalRankComparator());
		
		// and re-rank them, breaking the ties in
		// final rank with the Borda count
		Integer rank = 1;
		Integer prevRank = records.get(0).getFinalRank();
		Integer prevBordaCount = records.get(0).getBordaCount();
		for(Record r : records) {
			if(!r.getFinalRank().equals(prevRank) ||
			   !r.getBordaCount().equals(prevBordaCount)) {
				prevRank = r.getFinalRank();
				prevBordaCount = r.getBordaCount();
				rank = rank + 1;
			}
			r.setFinalRank(rank);
		}
	}
}
