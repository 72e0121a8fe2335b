/*
 * Compares two ranked CSV files of predicted targets and sorts their rows into three output files:
 * rows from the first file that were not matched, rows that were matched with their new rank and
 * scores, and rows that appear only in the second file. compareResults reads the first file's
 * header into csvFields and uses that column map for both files. It groups up to numResults rows
 * of each file by a "Name-Gene_Name" key. It then marks the matching first-file Target objects as
 * found, copying in the second file's rank and scores. Output names are built from the identifier
 * in each file's first line, and progress is appended to the log.
 */
package telraRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CompareMethod {

    /**
     * Directory prefix joined directly to file names with no separator added, so it must already
     * end with one.
     */
    private String resAbsPath = null;
    private String logFileName = null;

    /**
     * Caps how many data rows are read from each file; zero or a negative value means no rows are
     * read.
     */
    private int numResults = -1;

    /**
     * Maps each column name to its index, taken from the first file's header on every call and
     * never cleared between calls.
     */
    private Map<String, Integer> csvFields;

    public CompareMethod(String _resAbsPath, String _logFileName, int _numResults) {
        this.resAbsPath = _resAbsPath;
        this.logFileName = _logFileName;
        this.numResults = _numResults;

        csvFields = new HashMap<>();
    }

    public void compareResults(String res1_file, String res2_file) throws Exception {

        // Opened in append mode before the try so the finally block can always close it.
        BufferedWriter log = new BufferedWriter(new FileWriter(this.resAbsPath+this.logFileName, true));

        BufferedReader csv1 = null;
        BufferedReader csv2 = null;

        BufferedWriter mod_int = null;
        BufferedWriter new_int = null;
        BufferedWriter del_int = null;

        String mirId1 = null;
        String mirId2 = null;

        try {
            log.write("<br>Comparing Results...");
            log.flush();

            csv1 = new BufferedReader(new FileReader(res1_file));
            csv2 = new BufferedReader(new FileReader(res2_file));

            Map<String, List<Target>> s1target = new LinkedHashMap<>();
            Map<String, List<Target>> s2target = new LinkedHashMap<>();

            // The first line must have at least two comma-separated fields; the second is the
            // identifier used in output names. An empty file makes readLine return null, and the
            // resulting exception propagates unwrapped.
            mirId1 = csv1.readLine().trim().split(",")[1];
            String line = csv1.readLine(); // input
            line = csv1.readLine(); // param
            // Kept so that the disappeared and created files can be written with the same header.
            String header = csv1.readLine(); // header
            String[] h_parts = header.split(",");
            for(int i = 0; i < h_parts.length; i++)
                this.csvFields.put(h_parts[i], i);
            
            line = csv1.readLine();
            int nrows = 0;
                        
            // LinkedHashMap keeps keys in first-seen order, so the outputs follow the first file's
            // order grouped by key.
            while (line != null && nrows < this.numResults) {
                String[] parts = line.split(",");
                // Several rows can share a key, for example Name "A" and Gene_Name "B" both give
                // "A-B", hence the list per key.
                String name = parts[csvFields.get("Name")] + "-" + parts[csvFields.get("Gene_Name")];
                if (!s1target.containsKey(name)) {
                    s1target.put(name, new LinkedList<Target>());
                }
                s1target.get(name).add(new Target(line, this.csvFields));

                line = csv1.readLine();
                nrows++;
            }


            // The second file's header is skipped, not parsed, so its columns must be in the same
            // order as the first file's.
            mirId2 = csv2.readLine().trim().split(",")[1];
            line = csv2.readLine();         // input
            line = csv2.readLine();         // param
            line = csv2.readLine();         // header
            line = csv2.readLine();         // First Row
            nrows = 0;
            int Mstart, Tstart, Rstart;
            float Mscore, Tscore, Rscore;

            while (line != null && nrows < this.numResults) {
                String[] parts = line.split(",");
                String name = parts[csvFields.get("Name")] + "-" + parts[csvFields.get("Gene_Name")];
                if (s1target.containsKey(name)) {
                    // A start of -1 and a NaN score mark a tool whose score cell holds the literal
                    // "null".
                    Mstart = Tstart = Rstart = -1;
                    Mscore = Tscore = Rscore = Float.NaN;

                    if (!parts[csvFields.get("Miranda_Score")].equals("null")) {
                        Mstart = Integer.parseInt(parts[csvFields.get("Miranda_Start")]);
                        Mscore = Float.parseFloat(parts[csvFields.get("Miranda_Score")]);
                    }

                    if (!parts[csvFields.get("TScan_Score")].equals("null")) {
                        Tstart = Integer.parseInt(parts[csvFields.get("TScan_Start")]);
                        Tscore = Float.parseFloat(parts[csvFields.get("TScan_Score")]);
                    }

                    if (!parts[csvFields.get("RNAhybrid_Score")].equals("null")) {
                        Rstart = Integer.parseInt(parts[csvFields.get("RNAhybrid_Start")]);
                        Rscore = Float.parseFloat(parts[csvFields.get("RNAhybrid_Score")]);
                    }

                    List<Target> tl = s1target.get(name);
                    boolean found = false;

                    // The first target in list order that matches wins. For example, starts 100
                    // and 102 differ by 2 and match if the scores also differ, but starts 100 and
                    // 103 do not. A row whose scores all equal its counterpart's is not matched,
                    // so it counts as created and the counterpart as disappeared.
                    for (Target t : tl) {
                        // a target matches when, for at least one tool, the start is within 3 positions and the score changed
                        if ((((Mstart > -1 && t.Mstart > -1 && Math.abs(t.Mstart - Mstart) < 3)
                                && !Float.isNaN(Mscore) && !Float.isNaN(t.Mscore) && Mscore != t.Mscore)
                                || ((Tstart > -1 && t.Tstart > -1 && Math.abs(t.Tstart - Tstart) < 3)
                                && !Float.isNaN(Tscore) && !Float.isNaN(t.Tscore) && Tscore != t.Tscore)
                                || ((Rstart > -1 && t.Rstart > -1 && Math.abs(t.Rstart - Rstart) < 3)
                                && !Float.isNaN(Rscore) && !Float.isNaN(t.Rscore) && Rscore != t.Rscore))) {

                            // A target already claimed by an earlier row is reported on stderr,
                            // then overwritten, so the last matching row's rank and scores are
                            // kept.
                            if (t.found){
                                System.err.println("ERRORE: "+t.rankN+" "+parts[csvFields.get("Rank")]+" "+t.target);
                            }
                            t.found = true;
                            t.rankN = parts[csvFields.get("Rank")];
                            t.MscoreN = Mscore;
                            t.TscoreN = Tscore;
                            t.RscoreN = Rscore;
                            found = true;
                            break;
                        }
                    }
                    // Rows with a known key but no matching target are treated the same as rows
                    // with an unknown key.
                    if (found == false) {
                        if (!s2target.containsKey(name)) {
                            s2target.put(name, new LinkedList<Target>());
                        }
                        s2target.get(name).add(new Target(line, this.csvFields));
                    }
                } else {
                    if (!s2target.containsKey(name)) {
                        s2target.put(name, new LinkedList<Target>());
                    }
                    s2target.get(name).add(new Target(line, this.csvFields));
                }
                line = csv2.readLine();
                nrows++;
            }

            // Each output is created with a non-append FileWriter, so a repeated comparison of the
            // same pair replaces the earlier files.
            String out_del = this.resAbsPath+mirId1+"_"+mirId2+"_Interactions_disappeared.csv";
            del_int = new BufferedWriter(new FileWriter(out_del));
            del_int.write(header + "\n");

            String out_mod = this.resAbsPath+mirId1+"_"+mirId2+"_Interactions_modified.csv";
            mod_int = new BufferedWriter(new FileWriter(out_mod));
            // The regex needs final_id to be surrounded by commas, so a header with final_id as
            // its first or last column is written unchanged.
            mod_int.write(header.replaceFirst(",final_id,", ",New_Rank,") + "\n");

            for (Map.Entry<String, List<Target>> entry : s1target.entrySet()) {
                for (Target t : entry.getValue()) {
                    if (t.found == false) {
                        del_int.write(t.target + "\n");
                    } else {
                        // String.split drops trailing empty strings, so a row ending in empty
                        // cells is written back with fewer fields.
                        String[] parts = t.target.split(",");

                        // Each score cell becomes "old__new", for example "5.0__6.0", or
                        // "5.0__null" when the tool had no hit in the second file.
                        if(!Float.isNaN(t.MscoreN))
                            parts[csvFields.get("Miranda_Score")] += "__" + Float.toString(t.MscoreN);
                        else
                            parts[csvFields.get("Miranda_Score")] += "__" + "null";

                        if (!Float.isNaN(t.TscoreN)) {
                            parts[csvFields.get("TScan_Score")] += "__" + Float.toString(t.TscoreN);
                        }
                        else
                            parts[csvFields.get("TScan_Score")] += "__" + "null";
                        
                        
                        if (!Float.isNaN(t.RscoreN)){
                            parts[csvFields.get("RNAhybrid_Score")] += "__" + Float.toString(t.RscoreN);
                        }
                        else
                            parts[csvFields.get("RNAhybrid_Score")] += "__" + "null";
                      
                        // The final_id column now holds the rank from the second file's Rank
                        // column, matching the New_Rank header above.
                        parts[csvFields.get("final_id")] = t.rankN;

                        StringBuilder sb = new StringBuilder();
                        for (String s : parts) {
                            sb.append(s);
                            sb.append(",");
                        }
                        // Removes the comma appended after the last field.
                        mod_int.write(sb.substring(0, sb.length() - 1) + "\n");
                    }
                }
            }

            // Created rows are written grouped by key in first-seen order, so rows sharing a key
            // appear together even if they were apart in the second file.
            String out_new = this.resAbsPath+mirId1+"_"+mirId2+"_Interactions_created.csv";
            new_int = new BufferedWriter(new FileWriter(out_new));
            new_int.write(header + "\n");

            for (Map.Entry<String, List<Target>> entry : s2target.entrySet()) {
                for (Target t : entry.getValue()) {
                    new_int.write(t.target + "\n");
                }
            }

            // Written only when every step succeeds; the buffered log is flushed when it is closed
            // in the finally block.
            log.write("done!\n");

        } catch (FileNotFoundException e) {
            // Only a missing input or output file is wrapped here; parse errors, missing columns
            // and other IO errors propagate unchanged.
            throw new Exception("Error comparing reasults: " + e.getMessage());
        } finally {
            // The output writers are created late in the method, so they may still be null if an
            // earlier step threw.
            log.close();
            if (csv1 != null)
                csv1.close();
            if (csv2 != null)
                csv2.close();
            if (mod_int != null)
                mod_int.close();
            if (del_int != null)
                del_int.close();
            if (new_int != null)
                new_int.close();
        }
    }
}
