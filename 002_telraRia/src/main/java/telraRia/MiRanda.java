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

/**
 * Wrapper per l'esecuzione di miRanda.
 * 
 * La classe permette di eseguire in parallelo istanze
 * di miRanda sfruttando i core del processore.
 */
public class MiRanda {
	// PROG. VARS
	// Path assoluto in cui e' presente il 
	// l'eseguibile di miranda
	private String progsAbsPath = null;
	
	// RESULTS VARS
	// Path assoluto in cui salvare i risultati
	private String resAbsPath = null;
	// Nome del file dei risultati
	private String mirandaFileName = null;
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
	 * 						l'eseguibile di miranda
	 * @param _resAbsPath Path assoluto in cui salvare i dati
	 * @param _mirandaFileName Nome del file dei risultati
	 * @param _logFileName Nome del file di log
	 * @param _avProc Numero di core del processore 
	 * 					che possono essere usati per le istanze parallele di
	 * 					miRanda
	 * @param _targetGenomeAbsPath Path assoluto in cui leggere la lista di 3'UTR
	 * @param _numUtrBatches Numero di file in cui e' stato splittato il file contenente
	 * 							la lista di 3'UTR
	 * @param _microRNAAbsPath Path assoluto in cui leggere la lista di miRNA
	 * @param _numMiRNABatches Numero di file in cui e' stato splittato il file contenente
	 * 							la lista di miRNA
	 */	
	public MiRanda(
			String  _progsAbsPath,
			String  _resAbsPath,
			String  _mirandaFileName,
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
		// miranda
		File progPath = new File(_progsAbsPath);
		// The checks run in this order: program dir, binary, result dir, UTR dir, miRNA dir. The
		// first failure throws, so a half-built object is never returned.
		if(progPath.exists()) {
			this.progsAbsPath = _progsAbsPath;
			// Controllo se miranda e' installato
			File mirProg = new File(progsAbsPath + "/bin/miranda");
			if(!mirProg.exists()) {
				throw new Exception("miRanda program not found!");
			}
			// Controllo che il programma miranda
			// sia eseguibile, altrimenti lo rendo tale
			if(!mirProg.canExecute()) {
				mirProg.setExecutable(true);
			}
			
			// Controllo l'esistenza della dir
			// in cui viene messa traccia
			// dei risultati
			// Se non esiste provo a crearla!
			this.resAbsPath = _resAbsPath;
			// mkdirs also creates missing parents; an existing dir is reused as is.
			File tmpResAbsDir = new File(this.resAbsPath);
			if(!tmpResAbsDir.exists()) {
				if(!tmpResAbsDir.mkdirs()) {
					throw new Exception(
						"Couldn't create result dir: " + this.resAbsPath
					);
				}
			}
			this.mirandaFileName = _mirandaFileName;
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
			// miranda dir non esistente!
			// Lancio eccezione...
			throw new Exception(_progsAbsPath + " dir not found!");
		}
	}
	
	/**
	 * Funzione che esegue il programma miRanda.
	 * 
	 * @return Ritorna 0 se tutto e' andato a buon fine
	 */
	public int execMiranda() throws Exception {
		// Inizializzo la data nella quale
		// e' in corso l'esecuzione di miranda
		Date startDate = new Date();
		
		// Apro il file di LOG in cui
		// scrivere avanzamento
		BufferedWriter log= new BufferedWriter(
			new FileWriter(this.resAbsPath + this.logFileName,true)
		);
		// The log is opened in append mode and holds HTML fragments; this line is completed by
		// "done!" once all tasks end.
		log.write("<br>Executing Miranda...");
		log.flush();
		
		// Paths are joined by plain concatenation, so resAbsPath must end with a separator: "R/"
		// plus "out" gives "R/out/".
		String tmpDataPath = this.resAbsPath + this.mirandaFileName + "/";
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
		
		// Il thread pool con tanti
		// thread quanti sono i core
		// disponibili
		ExecutorService executor =
			Executors.newFixedThreadPool(avProc);
		
		// Le istanze dei thread
		List<Future<Integer>> results = new LinkedList<Future<Integer>>();
		
		// Eseguo miranda per tutti i batch di 3'UTR
		for(int i=0;i<this.numUtrBatches;i++) {
			// Eseguo miranda per tutti i batch di miRNA
			for(int j=0;j<this.numMiRNABatches;j++) {
				// Lancio miRanda^^
				// Copie final degli indici per
				// poterle usare nella classe anonima
				final int utrBatch = i;
				final int mirBatch = j;
				// One task per pair of batches: 4 UTR batches and 3 miRNA batches give 12 tasks,
				// with at most avProc running at once.
				results.add(
					executor.submit(
						new Callable<Integer>() {
							public Integer call() throws Exception {
								BufferedReader br = null;
								int mirandaHits = 0;
								try {
									// Genero la stringa di comando di miranda
									// per ciascun file di utrBatch x mirBatch
									String mirandaCmdStr =
										progsAbsPath + "/bin/miranda ";
									
									// Il miRNA
									mirandaCmdStr +=
										microRNAAbsPath +
										mirBatch +
										microRNAFileName +
										".fa ";
									
									// L'UTR
									mirandaCmdStr +=
										targetGenomeAbsPath + 
										utrBatch +
										targetGenomeFileName +
										".fa ";
									
									// Il percorso per salvare l'output
									// dei risultati
									mirandaCmdStr +=
										"-out " + tmpDataPath + utrBatch + "_" + mirBatch +
										mirandaFileName;
									
									// Eseguo il comando
									ExecCmd mirandaCmd = new ExecCmd(mirandaCmdStr);
									// Input names put the batch index before the file name, so the
									// dirs must end with a separator: "M/", batch 2 and "_mir"
									// give "M/2_mir.fa". The returned text is not used; the
									// results are read back from the -out file, e.g.
									// "R/out/3_2out" for UTR batch 3 and miRNA batch 2.
									mirandaCmd.executeCommand();
									
									// LOG -------------
									// Apro il file con i risultati di miranda
									// per la coppia utrBatch x mirBatch correnti
									// e leggo riga per riga, conservando solo
									// le informazioni che mi interessano
									br = new BufferedReader(
										new FileReader(
											tmpDataPath + 
											utrBatch + "_" + 
											mirBatch + 
											mirandaFileName
										)
									);
									
									// Apro il nuovo file in scrittura
									// per i dati riguardanti la coppia
									// utrBatch x mirBatch correnti
									FileOutputStream csvOutStream=
										new FileOutputStream(
											tmpDataPath +
											utrBatch + "_" + 
											mirBatch + 
											mirandaFileName + 
											".csv"
										);
									PrintWriter csvOut = new PrintWriter(
										new OutputStreamWriter(
											new BufferedOutputStream(csvOutStream)
										)
									);
									
									String line = br.readLine();
									while(line != null) {
										// Only lines whose first char is a single '>' are kept and
										// counted; lines starting with ">>" are skipped.
										if(
											line.length() > 0 &&
											line.charAt(0) == '>' &&
											line.charAt(1) != '>'
										) {
											// Information stored as follows
											// microRNAgene>3UTRgene ----
											// where ---- are different informations
											// such as energy, alignments, etc...
											mirandaHits++;
											// Drop the '>' and turn every whitespace char into its
											// own comma: ">a\tb  c" gives "a,b,,c", so a run of
											// spaces leaves empty fields.
											line = line.substring(1);
											line = line.replaceAll("\\t", ",");
											line = line.replaceAll("\\s", ",");
											csvOut.println(line);
										}
										
										// Reading another line
										line = br.readLine();
									}
									// Closing here and again in finally does no harm; a second
									// close of the reader has no effect.
									br.close();
									// Chiudo il file in scrittura
									csvOut.flush();
									csvOut.close();
								} catch(InterruptedException e) {
									// Any exception thrown by the task, not only this one, is kept
									// in its Future and comes back from get as an
									// ExecutionException.
									throw e;
								} finally {
									try {
										if(br != null) {
											br.close();
										}
									} catch(Exception e) {
										throw e;
									}
								}
								return mirandaHits;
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
		// get blocks until each task ends, in submission order. The first failed task aborts the
		// method before the join and leaves the pair files in place.
		try {
			for(Future<Integer> result : results) {
				totHits += result.get();
			}
		
			log.write(
				"done!\n" +
				"<br>Miranda Hits: " + totHits + "\n"
			);
			log.flush();
		
			// LOG
			// Raccolgo i risultati di tutti i batch di UTR
			// x batch di miRNA facendo la join dei rispettivi
			// file .csv
			// Creo la lista con i file
			ArrayList<File> resFiles = new ArrayList<File>();
			// Rebuild the pair names in the same order as the tasks, UTR batch first: for 2 x 2 the
			// join order is 0_0, 0_1, 1_0, 1_1.
			for(int i=0;i<this.numUtrBatches;i++) {
				for(int j=0;j<this.numMiRNABatches;j++) {
					resFiles.add(
						new File(
							tmpDataPath + i + "_" + 
							j + mirandaFileName + ".csv"
						)
					);
				}
			}
			File[] files = new File[resFiles.size()];
			// The merged CSV sits next to the tmp dir, not inside it, so cleanTmpData can delete the
			// dir and keep it.
			IOCopier.joinFiles(
				new File(
					this.resAbsPath + 
					this.mirandaFileName +
					".csv"
				),
				resFiles.toArray(files)
			);
		} catch(Exception e) {
			// The log is closed before rethrowing so its file handle is not left open.
			log.close();
			throw e;
		}
		
		// Calcolo tempi miRanda
		// Faccio differenza tra la data
		// di partenza di miranda e la data
		// di fine
		Date endDate   = new Date();
		// Integer division truncates, so 125,900 ms gives 125.
		long elapsedSecs  = (endDate.getTime() - startDate.getTime()) / (1000);
				
		// Scrivo sul file di log i tempi di
		// esecuzione di miranda
		log.write(
			"<br>Miranda Execution Time: " + elapsedSecs + " sec.\n</br>\n"
		);
		log.flush();
		log.close();
		
		// Only 0 is ever returned; failures come as exceptions.
		return 0;
	}
	
	/**
	 * Metodo per la pulizia dei dati
	 * tmp utilizzati da miRanda.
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
			// Cancello miranda tmp data
			log.write("<br>Cleaning tmp MiRanda files...");
			// Removes the whole per-pair dir; call it only after execMiranda has written the
			// merged CSV.
			String cleanStr =
				"rm -r " + this.resAbsPath +
				mirandaFileName + "/";
			ExecCmd cleanCmd = new ExecCmd(cleanStr);
			String res = cleanCmd.executeCommand();
			// Any text returned by the command counts as an error, since rm -r prints nothing on
			// success.
			if(!res.isEmpty()) {
				// Lancio eccezione!
				throw new Exception("Error in cleaning tmp MiRanda files...\n");
			}
			log.write("done!\n</br>\n");
		} catch(Exception e) {
			// Lancio eccezione!
			throw new Exception("Error in cleaning tmp MiRanda files...\n");
		} finally {
			// The log is closed on both the success and the failure path.
			log.flush();
			log.close();
		}
	}
}
