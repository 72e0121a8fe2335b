package telraRia;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telraRia.utils.ExecCmd;
import telraRia.utils.IOCopier;

/**
 * Wrapper per l'esecuzione di RNAhybrid.
 * 
 * La classe permette di eseguire in parallelo istanze
 * di RNAhybrid sfruttando i core del processore.
 */
public class RNAhybrid {
	// PROG. VARS
	// Path assoluto in cui e' presente il 
	// l'eseguibile di RNAhybrid
	private String progsAbsPath = null;
	
	// RESULTS VARS
	// Path assoluto in cui salvare i risultati
	private String resAbsPath = null;
	// Nome del file dei risultati
	private String rnahybridFileName = null;
	// Valore da passare all'opzione -s
	// del processo RNAhybrid
	private String rnahybridFlag = null;
	// Nome del file di log
	private String logFileName = null;
	
	// NUM. CORES VAR
	private int avProc = 1;
	
	// 3UTR VARS
	// Path assoluto in cui leggere la lista di 3'UTR
	private String targetGenomeAbsPath = null;
	// Nome del file contenente la lista di 3'UTR
	// (senza estensione .fa)
	private String targetGenomeFileName = null;
	// Numero di file in cui e' stato splittato il file contenente
	// la lista di 3'UTR
	private int numUtrBatches = -1;
	
	// miRNA VARS
	// Path assoluto in cui leggere la lista di miRNA
	private String microRNAAbsPath = null;
	// Nome del file contenente la lista di miRNA
	// (senza estensione .fa)
	private String microRNAFileName = null;
	// Numero di file in cui e' stato splittato il file contenente
	// la lista di miRNA
	private int numMiRNABatches = -1;
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param _progsAbsPath Path assoluto in cui e' presente il 
	 * 						l'eseguibile di RNAhybrid
	 * @param _resAbsPath Path assoluto in cui salvare i dati
	 * @param _rnahybridFileName Nome del file di output di RNAhybrid
	 * @param _rnahybridFlag Flag da passare a RNAhybrid
	 * @param _logFileName Nome del file di log
	 * @param _avProc Numero di core del processore 
	 * 					che possono essere usati per le istanze parallele di
	 * 					RNAhybrid
	 * @param _targetGenomeAbsPath Path assoluto in cui leggere la lista di 3'UTR
	 * @param _numUtrBatches Numero di file in cui e' stato splittato il file contenente
	 * 							la lista di 3'UTR
	 * @param _microRNAAbsPath Path assoluto in cui leggere la lista di miRNA
	 * @param _numMiRNABatches Numero di file in cui e' stato splittato il file contenente
	 * 							la lista di miRNA
	 */
	public RNAhybrid(
			String  _progsAbsPath,
			String  _resAbsPath,
			String  _rnahybridFileName,
			String  _rnahybridFlag,
			String  _logFileName,
			int 	_avProc,
			String  _targetGenomeAbsPath,
			String  _targetGenomeFileName,
			int     _numUtrBatches,
			String  _microRNAAbsPath,
			String  _microRNAFileName,
			int     _numMiRNABatches
	) throws Exception {
		// Controllo il path assoluto in cui si 
		// suppone sia presente il programma
		// RNAhybrid
		File progPath = new File(_progsAbsPath);
		// Same check order as in MiRanda, but the binary is expected under /src/RNAhybrid.
		if(progPath.exists()) {
			this.progsAbsPath = _progsAbsPath;
			// Controllo se RNAhybrid e' installato
			File rhProg = new File(progsAbsPath + "/src/RNAhybrid");
			if(!rhProg.exists()) {
				throw new Exception("RNAhybrid program not found!");
			}
			// Controllo che il programma RNAhybrid
			// sia eseguibile, altrimenti lo rendo tale
			if(!rhProg.canExecute()) {
				rhProg.setExecutable(true);
			}
			
			// Controllo l'esistenza della dir
			// in cui viene messa traccia
			// dei risultati
			// Se non esiste provo a crearla!
			this.resAbsPath = _resAbsPath;
			File tmpResAbsDir = new File(this.resAbsPath);
			if(!tmpResAbsDir.exists()) {
				if(!tmpResAbsDir.mkdirs()) {
					throw new Exception(
						"Couldn't create result dir: " + this.resAbsPath
					);
				}
			}
			this.rnahybridFileName = _rnahybridFileName;
			// Passed verbatim after -s in every command.
			this.rnahybridFlag = _rnahybridFlag;
			this.logFileName = _logFileName;
			
			// Setto il numero di processi
			// paralleli che possono essere
			// eseguiti
			this.avProc = _avProc;
			
			// Controllo l'esistenza del path
			// in cui e' presente il file con i 3'UTR
			File targetPath = new File(_targetGenomeAbsPath);
			if(targetPath.exists()) {
				this.targetGenomeAbsPath = _targetGenomeAbsPath;
				this.targetGenomeFileName = _targetGenomeFileName;
				this.numUtrBatches = _numUtrBatches;
			} else {
				// Errore....
				throw new Exception(
					_targetGenomeAbsPath + " dir not found!"
				);
			}
			
			// Controllo l'esistenza del path
			// in cui e' presente il file con i miRNA
			File microRNAPath = new File(_microRNAAbsPath);
			if(microRNAPath.exists()) {
				this.microRNAAbsPath = _microRNAAbsPath;
				this.microRNAFileName = _microRNAFileName;
				this.numMiRNABatches = _numMiRNABatches;
			} else {
				// Errore....
				throw new Exception(
					_microRNAAbsPath + " dir not found!"
				);
			}
		} else {
			// RNAhybrid dir non esistente!
			// Lancio eccezione...
			throw new Exception(_progsAbsPath + " dir not found!");
		}
	}
	
	/**
	 * Funzione che esegue il programma RNAhybrid.
	 * 
	 * @return Ritorna 0 se tutto e' andato a buon fine
	 */
	public int execRNAhybrid() throws Exception {
		// Inizializzo la data nella quale
		// e' in corso l'esecuzione di RNAhybrid
		Date startDate = new Date();
		
		// Apro il file di LOG in cui
		// scrivere avanzamento
		BufferedWriter log= new BufferedWriter(
			new FileWriter(this.resAbsPath + this.logFileName,true)
		);
		log.write("<br>Executing RNAhybrid...");
		log.flush();
		
		// Needs resAbsPath to end with a separator: "R/" plus "hyb" gives "R/hyb/".
		String tmpDataPath = this.resAbsPath + this.rnahybridFileName + "/";
		File tmpDataDir = new File(tmpDataPath);
		if(!tmpDataDir.exists()) {
			if(!tmpDataDir.mkdirs()) {
				log.flush();
				log.close();
				throw new Exception(
					"Couldn't create dir: " + tmpDataDir
				);
			}
		}
		
		// Applied to each piece left after splitting on "target:", so ^ marks the start of a piece
		// (no MULTILINE) and a piece gives at most one match. Groups: 1 the digits after the
		// label, 2 target length, 3 miRNA name (letters, digits, '_', '+', '-'), 4 miRNA length, 5
		// mfe, 6 p-value, 7 position, 8 to 11 the four lines after it.
		final Pattern rnaHybridHitPattern = Pattern.compile(
			"^\\s+(\\d+)\\n" +
			"length:\\s+(\\d+)\\n" +
			"miRNA\\s+:\\s+([\\w+\\-\\d+]+)\\n" +
			"length:\\s+(\\d+)\\n\\n" +
			"mfe:\\s+([-\\d\\.]+)\\s+kcal.*\\n" +
			"p-value:\\s+([\\.\\d]+)\\n\\n" +
			"position\\s+(\\d+)\\n" +
			"(.*)\\n" + 
			"(.*)\\n" + 
			"(.*)\\n" +
			"(.*)\\n"
		);
		
		// Il thread pool con tanti
		// thread quanti sono i core
		// disponibili
		ExecutorService executor =
			Executors.newFixedThreadPool(avProc);
		
		// Le istanze dei thread
		List<Future<Integer>> results = new LinkedList<Future<Integer>>();
		
		// Eseguo RNAhybrid per tutti i batch di 3'UTR
		for(int i=0;i<this.numUtrBatches;i++) {
			// Eseguo RNAhybrid per tutti i batch di miRNA
			for(int j=0;j<this.numMiRNABatches;j++) {
				// Lancio RNAhybrid^^
				// Copie final degli indici per
				// poterle usare nella classe anonima
				final int utrBatch = i;
				final int mirBatch = j;
				// One task per pair of batches, at most avProc at once. Inputs follow the
				// batch-first naming, e.g. "T/3_utr.fa" with -t and "M/2_mir.fa" with -q.
				results.add(
					executor.submit(
						new Callable<Integer>() {
							public Integer call() throws Exception {
								int rnaHybridHits = 0;
								PrintWriter csvOut = null;
								try {
									// Genero la stringa di comando di RNAhybrid
									// per ciascun file di utrBatch x mirBatch
									String rnaHybridCmdStr =
										progsAbsPath + "/src/RNAhybrid ";
									
									// Il flag -s
									rnaHybridCmdStr +=
										"-s " + rnahybridFlag + " ";
									
									// L'UTR
									rnaHybridCmdStr +=
										"-t " +
										targetGenomeAbsPath + 
										utrBatch +
										targetGenomeFileName +
										".fa ";
									
									// Il miRNA
									rnaHybridCmdStr +=
										"-q " +
										microRNAAbsPath +
										mirBatch +
										microRNAFileName +
										".fa ";
									
									// Eseguo il comando
									ExecCmd rnaHybridCmd = new ExecCmd(rnaHybridCmdStr);
									// The hits come from the returned text, not from a file. An
									// empty result writes no CSV for this pair.
									String res = rnaHybridCmd.executeCommand();
									if(!res.isEmpty()) {
										// LOG -------------
										// Apro il nuovo file in scrittura
										// per i dati riguardanti la coppia
										// utrBatch x mirBatch correnti
										FileOutputStream csvOutStream=
											new FileOutputStream(
												tmpDataPath +
												utrBatch + "_" + 
												mirBatch + 
												rnahybridFileName + 
												".csv"
											);
										csvOut = new PrintWriter(
											new OutputStreamWriter(
												new BufferedOutputStream(csvOutStream)
											)
										);
										
										// Each hit written is counted; pieces the pattern doesn't
										// match, such as the one before the first "target:", are not.
										String[] resHits = res.split("target:");
										for(String hit : resHits) {
											Matcher matcher = rnaHybridHitPattern.matcher(hit);
											while (matcher.find()) {
												rnaHybridHits++;
												// Capture regex groups
												String rnaHybridLine = 
													matcher.group(1) + "," +
													matcher.group(2) + "," +
													matcher.group(3) + "," +
													matcher.group(4) + "," +
													matcher.group(5) + "," +
													matcher.group(6) + "," +
													matcher.group(7) + "," +
													matcher.group(8) + "," +
													matcher.group(9) + "," +
													matcher.group(10) + "," +
													matcher.group(11)
												;
												// Fields are joined by commas without quoting, so
												// commas or spaces inside the alignment lines stay
												// in their field.
												csvOut.println(rnaHybridLine);
											}
										}
										// Chiudo il file in scrittura
										csvOut.flush();
										// Closed here and again in finally; a second close of a
										// PrintWriter has no effect.
										csvOut.close();
									}	
								} catch(InterruptedException e) {
									// Any exception from the task reaches the caller through get
									// as an ExecutionException.
									throw e;
								} finally {
									try {
										if(csvOut != null) {
											csvOut.flush();
											csvOut.close();
										}
									} catch(Exception e) {
										throw e;
									}
								}
								return rnaHybridHits;
							}
						}
					)
				);
			}
		}
			
		// Chiudo il sottomissore di processi
		executor.shutdown();
		
		// Attendiamo il completamento
		// delle computazioni
		Integer totHits = 0;
		// Waits in submission order; a failed task aborts the method before the join.
		try {
			for(Future<Integer> result : results) {
				totHits += result.get();
			}
		
			log.write(
				"done!\n" +
				"<br>RNAhybrid Hits: " + totHits + "\n"
			);
			log.flush();
		
			// LOG
			// Raccolgo i risultati di tutti i batch di UTR
			// x batch di miRNA facendo la join dei rispettivi
			// file .csv
			// Creo la lista con i file
			ArrayList<File> resFiles = new ArrayList<File>();
			// Same order as the tasks, UTR batch first. A pair whose run returned nothing has no CSV
			// here.
			for(int i=0;i<this.numUtrBatches;i++) {
				for(int j=0;j<this.numMiRNABatches;j++) {
					resFiles.add(
						new File(
							tmpDataPath + i + "_" + 
							j + rnahybridFileName + ".csv"
						)
					);
				}
			}
			File[] files = new File[resFiles.size()];
			// The merged file is written beside the tmp dir, so cleanTmpData keeps it.
			IOCopier.joinFiles(
				new File(
					this.resAbsPath + 
					this.rnahybridFileName +
					".csv"
				),
				resFiles.toArray(files)
			);
		} catch(Exception e) {
			// The log is closed before rethrowing so its file handle is not left open.
			log.close();
			throw e;
		}
		
		// Calcolo tempi RNAhybrid
		// Faccio differenza tra la data
		// di partenza di RNAhybrid e la data
		// di fine
		Date endDate   = new Date();
		// Seconds, truncated: 125,900 ms gives 125.
		long elapsedSecs  = (endDate.getTime() - startDate.getTime()) / (1000);
				
		// Scrivo sul file di log i tempi di
		// esecuzione di RNAhybrid
		log.write(
			"<br>RNAhybrid Execution Time: " + elapsedSecs + " sec.\n</br>\n"
		);
		log.flush();
		log.close();
		
		// Only 0 is returned; failures come as exceptions.
		return 0;
	}
	
	/**
	 * Metodo per la pulizia dei dati
	 * tmp utilizzati da RNAhybrid.
	 * 
	 * @throws Exception se la pulizia
	 * dei dati tmp e' fallita
	 */
	public void cleanTmpData() throws Exception {
		// Apro il file di LOG in cui
		// scrivere avanzamento
		BufferedWriter log= new BufferedWriter(
			new FileWriter(this.resAbsPath + this.logFileName, true)
		);
		
		try {
			// Cancello RNAhybrid tmp data
			log.write("<br>Cleaning tmp RNAhybrid files...");
			// Deletes the whole per-pair dir; run it only after execRNAhybrid has merged the CSVs.
			String cleanStr =
				"rm -r " + this.resAbsPath +
				rnahybridFileName + "/";
			ExecCmd cleanCmd = new ExecCmd(cleanStr);
			String res = cleanCmd.executeCommand();
			// Any text returned by rm is taken as an error.
			if(!res.isEmpty()) {
				// Lancio eccezione!
				throw new Exception("Error in cleaning tmp RNAhybrid files...\n");
			}
			log.write("done!\n</br>\n");
		} catch(Exception e) {
			// Lancio eccezione!
			throw new Exception("Error in cleaning tmp RNAhybrid files...\n");
		} finally {
			log.flush();
			log.close();
		}
	}
}
