/*
 * Runs two TargetScan perl scripts over every pairing of UTR batch and miRNA batch in parallel,
 * turns each run's tab-separated output into a CSV, and concatenates those into one result file.
 * The constructor checks that the program, target and miRNA folders exist and creates the result
 * folder. execTargetscan makes a temporary folder under the result path, submits one task per
 * batch pair to a pool of avProc threads, sums the hit counts the tasks return and joins the
 * per-pair CSVs. Progress and timing go to a log file opened in append mode. cleanTmpData removes
 * the temporary folder, so it belongs after the join.
 */
package telraRia;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import telraRia.utils.ExecCmd;
import telraRia.utils.IOCopier;

public class TargetScan {
	
	private String progsAbsPath = null;
	private String resAbsPath = null;
	private String tscanFileName = null;
	private String logFileName = null;
	/**
	 * Thread count for the pool; Executors.newFixedThreadPool throws IllegalArgumentException for
	 * values below 1.
	 */
	private int avProc = 1;
	
	private String targetGenomeAbsPath = null; // folder containing utr sequences sorted batch by batch
	private String targetGenomeFileName = null; // e.g., homo_sapiens_bimod_utr -> (0 - <numUtrBatches>)homo_sapiens_bimod_utr.txt
	private int numUtrBatches = -1; // number of utr batches
	
	private String microRNAAbsPath = null; // folder containing miRNAs sorted batch by batch
	private String microRNAFileName = null; // e.g., mirs -> (0 - <numMiRNABatches>)mirs_tscan1.txt/(0 - <numMiRNABatches>)mirs_tscan2.txt
	private int numMiRNABatches = -1; // number of miRNA batches
	
	
	/**
	 * Folders are checked in the order program, target, miRNA, and the first missing one is
	 * reported; the result folder is created as soon as the program folder exists, even if a later
	 * check then throws.
	 */
	public TargetScan(String _progsAbsPath,String _resAbsPath, String _tscanFileName, String _logFileName, int _avProc,
			
			String _targetGenomeAbsPath, String _targetGenomeFileName, int _numUtrBatches,
			String _microRNAAbsPath, String _microRNAFileName, int _numMiRNABatches) throws Exception{
		
		File progPath = new File(_progsAbsPath);
		if (progPath.exists()){
			progsAbsPath = _progsAbsPath;
			resAbsPath = _resAbsPath;
			File tmpResAbsDir = new File(resAbsPath);
			if (!tmpResAbsDir.exists()){
	    		if (!tmpResAbsDir.mkdirs())
	    			throw new Exception("Couldn't create result dir: "+resAbsPath);
	    	}
			tscanFileName = _tscanFileName;
			logFileName = _logFileName;
			avProc = _avProc;
			
			File targetPath = new File(_targetGenomeAbsPath);
			if (targetPath.exists()){
				targetGenomeAbsPath = _targetGenomeAbsPath;
				targetGenomeFileName = _targetGenomeFileName;
				numUtrBatches = _numUtrBatches;
				
				File microRNAPath = new File(_microRNAAbsPath);
				if (microRNAPath.exists()){
					microRNAAbsPath = _microRNAAbsPath;
					microRNAFileName = _microRNAFileName;
					numMiRNABatches = _numMiRNABatches;					
				}
				else
					throw new Exception(_microRNAAbsPath+" dir not found!");				
			}
			else
				throw new Exception(_targetGenomeAbsPath+" dir not found!");			
		}
		else
			throw new Exception(_progsAbsPath+" dir not found!");
	}
			
	
	/**
	 * Returns 0 on success; a failing task surfaces through Future.get, wrapped in an
	 * ExecutionException.
	 */
	public int execTargetscan () throws Exception{
		Date startDate = new Date();
		BufferedWriter log = new BufferedWriter(new FileWriter(resAbsPath + logFileName,true));
		log.write("<br>Executing TargetScan...");
		log.flush();
		
		// Paths are built by plain concatenation, so resAbsPath must end with a separator.
		String tmpDataPath = resAbsPath + tscanFileName + "/";
		File tmpDataDir = new File(tmpDataPath);
		if (!tmpDataDir.exists()){
    		if (!tmpDataDir.mkdirs()){
    			log.flush();
    			log.close();
    			throw new Exception("Couldn't create dir: "+tmpDataDir);
    		}	
    	}
		
		//create a simple thread pool
		ExecutorService executor = Executors.newFixedThreadPool(avProc);
		
		//used to collect the future objects
		List<Future<Integer>> results = new LinkedList<Future<Integer>>();
		
		for (int i =0; i<numUtrBatches; i++){
			for (int j =0; j<numMiRNABatches; j++){
				// Loop indexes are copied into final locals so the anonymous Callable can capture
				// them.
				final int utrBatch = i;
				final int mirBatch = j;
				results.add(executor.submit(new Callable<Integer>(){
					public Integer call() throws Exception{
						BufferedReader br = null;
						int tscanHits = 0;
							try{
								//target scan the miRNAs
								//first execution
								String tscanCmdStr = "perl " + progsAbsPath + "/targetscan_60.pl ";
								// Inputs are named batch number then base name: miRNA batch 2 with
								// base name mirs reads <microRNAAbsPath>2mirs_tscan1.txt, so both
								// input folders must end with a separator.
								tscanCmdStr = tscanCmdStr + microRNAAbsPath + mirBatch + microRNAFileName +"_tscan1.txt ";
								tscanCmdStr = tscanCmdStr + targetGenomeAbsPath + utrBatch + targetGenomeFileName +".txt ";
								// The pair prefix keeps concurrent tasks apart: UTR batch 0 with
								// miRNA batch 3 writes 0_3<tscanFileName>_step1.
								tscanCmdStr = tscanCmdStr + tmpDataPath +utrBatch+"_"+mirBatch+ tscanFileName + "_step1";
								ExecCmd tscanCmd = new ExecCmd(tscanCmdStr);
								tscanCmd.executeCommand();					
								
								// second execution
								tscanCmdStr = "perl " + progsAbsPath + "/targetscan_60_context_scores_fix.pl ";
								tscanCmdStr = tscanCmdStr + microRNAAbsPath + mirBatch + microRNAFileName + "_tscan2.txt ";
								tscanCmdStr = tscanCmdStr + targetGenomeAbsPath + utrBatch + targetGenomeFileName + ".txt ";
								// The second script takes the step-one file as input and writes
								// the step2 file that this task then reads.
								tscanCmdStr = tscanCmdStr + tmpDataPath +utrBatch+"_"+mirBatch+ tscanFileName + "_step1 ";
								tscanCmdStr = tscanCmdStr + tmpDataPath +utrBatch+"_"+mirBatch+ tscanFileName + "_step2 ";
								tscanCmdStr = tscanCmdStr + progsAbsPath + "/TA_SPS_by_seed_region.txt";
								tscanCmd = new ExecCmd(tscanCmdStr);
								tscanCmd.executeCommand();
								br = new BufferedReader(new FileReader(tmpDataPath + utrBatch + "_" + mirBatch + tscanFileName + "_step2"));
								//skip header line
								br.readLine();
								
								FileOutputStream csvOutStream = new FileOutputStream(tmpDataPath + utrBatch + "_" + mirBatch + tscanFileName + ".csv");
								PrintWriter csvOut = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(csvOutStream)));
								// Each line after the header counts as one hit.
								String line = br.readLine();
								
								while (line!=null){
									tscanHits++;
									// Tabs become commas; too_close is replaced wherever it
									// appears, including inside a longer field.
									line = line.replaceAll("\\t", ",");
									line = line.replaceAll("too_close", "null");
									// The lookarounds match NA only as a whole field after a
									// comma: a,NA,b becomes a,null,b and a,NA becomes a,null,
									// while NAME is untouched and an NA at the very start of a
									// line is kept.
									line = line.replaceAll("(?<=,)NA(?=,|$)","null");
									csvOut.println(line);		
									
									line = br.readLine();	
								}
								br.close();
								csvOut.flush();
								csvOut.close();
							}
							catch (Exception e){
								throw e;
							}
							finally{
								try{
									if (br!=null) br.close();
								} catch (Exception e){throw e;}
							}
							return tscanHits;
					}}));
			}
		}	
		
		//This will make the executor to accept no new threads and finish all existing threads in the queue
		executor.shutdown(); 
		Integer totHits = 0;
		//Here is where we wait for all threads to finish executing
		try{
			// Futures are read in submission order and get blocks until each task ends, so the
			// total and the join below wait for every task.
			for(Future<Integer> result : results){
				//sum the hits of each batch
				totHits = totHits + result.get();
			}
		
			log.write("done!\n<br>Targetscan Hits: "+totHits+"\n");
			log.flush();
		
			ArrayList<File> resFiles = new ArrayList<File>();
			// The list is rebuilt in the same i-then-j order as the submissions, so the joined CSV
			// holds the batch pairs in that order, each without its header line.
			for (int i =0; i<numUtrBatches; i++){
				for (int j =0; j<numMiRNABatches; j++){
					resFiles.add(new File(tmpDataPath + i + "_" + j + tscanFileName + ".csv"));
				}
			}
			File[] files = new File[resFiles.size()];
			IOCopier.joinFiles(new File(resAbsPath + tscanFileName + ".csv"), resFiles.toArray(files));
		} catch (Exception e){
			// The log is closed before rethrowing so its file handle is not left open.
			log.close();
			throw e;
		}
		
		
		
		Date endDate = new Date();
		// Integer division truncates to whole seconds.
		long elapsedSecs = (endDate.getTime() - startDate.getTime())/1000;
		log.write("<br>Targetscan Execution Time: " + elapsedSecs+" sec.\n</br>\n");
		log.flush();
		log.close();
		
		return 0;
	}
	
	/**
	 * Deletes the temporary folder with an external rm -r. Any text returned by the command counts
	 * as failure, and every failure is rethrown with the same generic message.
	 */
	public void cleanTmpData () throws Exception{
		BufferedWriter log = new BufferedWriter(new FileWriter(resAbsPath + logFileName,true));
		try{
			log.write("<br>Cleaning tmp TargetScan files...");
			String cleanStr = "rm -r " + resAbsPath + tscanFileName + "/";
			ExecCmd cleanCmd = new ExecCmd(cleanStr);
			String res = cleanCmd.executeCommand();
			if (!res.isEmpty())
				throw new Exception("Error in cleaning tmp TargetScan files...\n");
			log.write("done!\n</br>\n");
		}catch (Exception e){
			throw new Exception("Error in cleaning tmp TargetScan files...\n");
		}finally{
			log.flush();
			log.close();
		}
	}
}
