/*
 * Holds one result row for ranking: the row joined as text, its per-algorithm values, the partial
 * ranks added to it and their sum, used as Borda count. RankMethod adds one partial rank per
 * value, then sets the final rank.
 */
package telraRia;

import java.util.ArrayList;

class Record {
	private String recordStr = null;
	private ArrayList<Integer> partialRanks = null;
	private ArrayList<Double> algoValues = null;
	private Integer finalRank = null;
	private Integer bordaCount = null;

	public Record(ArrayList<String> rsRow, ArrayList<Double> algoValues) {
		recordStr = "";
		for(int i=0;i<rsRow.size();i++) {
			// Each field gets a leading comma, so the row ["a","b"] gives ",a,b", which getRecords
			// puts right after the final rank.
			recordStr += "," + rsRow.get(i);
		}
		partialRanks = new ArrayList<Integer>();
		this.algoValues = algoValues;
		// -1 stays until reRank sets a rank.
		finalRank = -1;
		bordaCount = 0;
	}
	
	public String getRecordStr() {
		return recordStr;
	}
	
	public ArrayList<Integer> getRanks() {
		return partialRanks;
	}
	
	public void addRank(Integer val) {
		partialRanks.add(val);
		bordaCount += val;
	}
	
	public ArrayList<Double> getVals() {
		return algoValues;
	}
	
	public Double getValI(int el) {
		return algoValues.get(el);
	}
	
	public Integer getBordaCount() {
		return bordaCount;
	}
	
	public Integer getFinalRank() {
		return finalRank;
	}
	
	public void setFinalRank(Integer finalRank) {
		this.finalRank = finalRank;
	}
}
