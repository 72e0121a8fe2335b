/*
 * Orders records by ascending final rank, breaking ties by ascending Borda count.
 */
package telraRia;

import java.util.Comparator;

class RecordFinalRankComparator implements Comparator<Record>{
	@Override
     public int compare(Record t1, Record t2) {
  	   // Uses equals rather than ==, so ranks are compared by value.
  	   if (!t1.getFinalRank().equals(t2.getFinalRank()))
  		   	//non-decreasing order of final rank
         	return t1.getFinalRank().compareTo(t2.getFinalRank());
	         else {
	        	 return t1.getBordaCount().compareTo(t2.getBordaCount());
	         }
     }
}
