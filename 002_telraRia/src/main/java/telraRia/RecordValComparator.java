/*
 * Sorts records in ascending order of the value at one index, placing NaN values after every
 * number.
 */
package telraRia;

import java.util.Comparator;

class RecordValComparator implements Comparator<Record>{
	//compare records by the value at index, NaN values last
  private int index = -1; 
  /**
   * The index is fixed for each instance, so sorting on another column needs a new comparator.
   */
  public RecordValComparator(int _index){
	  index = _index;
  }

  @Override
     public int compare(Record t1, Record t2) {
	   
	   if (t1.getValI(index).isNaN()){
		   if (t2.getValI(index).isNaN())
			   return 0;
		   else
			   return 1;
	   }
	   else if (t2.getValI(index).isNaN()){
		   return -1;
	   }
	   
	   return t1.getValI(index).compareTo(t2.getValI(index));
  }

}
