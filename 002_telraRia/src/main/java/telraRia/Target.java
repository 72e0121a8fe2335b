/*
 * Parses one comma-separated result line into a start position and score for each of three
 * predictors, finding each column through a map from header name to field index.
 */
package telraRia;

import java.util.Map;

class Target {
	//contains data of an RNA-target
	public String target;
	public int Mstart;
	public float Mscore;
	public int Tstart;
	public float Tscore;
	public int Rstart;
	public float Rscore;
			
	public boolean found;
	
	public String rankN;
	public float MscoreN;
	public float TscoreN;
	public float RscoreN;
	
	public Target(String t, Map<String,Integer> csvFields){
		target = t;
		found = false;
		
		// A plain comma split is used, so fields cannot contain commas, and csvFields must hold
		// every key read below or unboxing its missing index throws.
		String[] parts = t.split(",");
		
		// A score field holding the literal text null marks a missing prediction: its start field
		// is not parsed, the start becomes -1 and the score NaN.
		if (!parts[csvFields.get("Miranda_Score")].equals("null")){
			Mstart = Integer.parseInt(parts[csvFields.get("Miranda_Start")]);
			Mscore = Float.parseFloat(parts[csvFields.get("Miranda_Score")]);
		}
		else{
			Mstart = -1;
			Mscore = Float.NaN;			
		}
		if (!parts[csvFields.get("TScan_Score")].equals("null")){
			Tstart = Integer.parseInt(parts[csvFields.get("TScan_Start")]);
			Tscore = Float.parseFloat(parts[csvFields.get("TScan_Score")]);
		}	
		else{
			Tstart = -1;
			Tscore = Float.NaN;
		}
		if (!parts[csvFields.get("RNAhybrid_Score")].equals("null")){
			Rstart = Integer.parseInt(parts[csvFields.get("RNAhybrid_Start")]);
			Rscore = Float.parseFloat(parts[csvFields.get("RNAhybrid_Score")]);
		}	
		else{
			Rstart = -1;
			Rscore = Float.NaN;
		}
		
		rankN = parts[csvFields.get("Rank")];
		// The copies start equal to the raw scores, NaN included.
		MscoreN = Mscore;
		TscoreN = Tscore;
		RscoreN = Rscore;
		
	}

}
