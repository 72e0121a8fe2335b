/*
 * Command-line entry point that builds a reference genome database for one species. It reads the
 * -o and -s options, checks that the output directory exists, and maps the species name to an
 * index from 0 to 2. It then derives a database file path and a reference data directory under the
 * output directory. Finally it passes these to PrepareRefDB and runs it, printing any exception
 * instead of rethrowing it.
 */
import java.io.File;

import telraRia.db.PrepareRefDB;

public class prepareRefDB {

    private static String organism = null;
    private static String outDir = null;
    private static String dbPath = null; // reference genome db path
    private static String targetGenomeAbsPath = null; // target genome reference files

    public static void printUsage() {
        System.out.println("prepareRefDB [-o <out_dir>] -s <species_name>");
        System.out.println("\t-o <out_dir> : (Optional) Output directory where the DB will be created. Default: current directory");
        System.out.println("\t-s <species_name> : Accepted values are hg19, rn6, mm10");
    }

    public static void main(String[] args) {

        organism = "";
        outDir = "./";
        // Two arguments allow only -s; four allow -o as well.
        if (args.length != 2 && args.length != 4) {
            printUsage();
            return;
        }

        // The value is consumed with ++i. Unknown tokens are skipped, and a repeated flag keeps
        // its last value.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-o")) {
                outDir = args[++i];
            } else if (args[i].equals("-s")) {
                organism = args[++i];
            }
        }

        File f = new File(outDir);
        if (!f.exists() || !f.isDirectory()) {
            System.err.println("Error: output directory " + outDir + " not found!");
            return;
        }

        // For example, the default "./" with "mm10" gives ".//mm10.db" and ".//data_mm10/".
        dbPath = outDir + "/" + organism + ".db";
        targetGenomeAbsPath = outDir + "/data_" + organism + "/";

        //check organism
        int og = -1;
        // The indices are hg19=0, rn6=1 and mm10=2. Any other name, including an empty one when -s
        // is missing, stays -1.
        if (organism.equals("hg19")) {
            og = 0;
        }
        if (organism.equals("rn6")) {
            og = 1;
        }
        if (organism.equals("mm10")) {
            og = 2;
        }

        if (og == -1) {
            System.err.println("Error: wrong species name!");
            System.err.println("Species " + organism + " not available.");
            return;
        }
        try {
            System.out.println("Program Started");
            System.out.println("Species: " + organism);
            System.out.println("Root output directory: " + outDir);
            System.out.println("Reference DB: " + dbPath);
            System.out.println("Reference file directory: " + targetGenomeAbsPath);

            PrepareRefDB refDB = new PrepareRefDB(dbPath,
                    targetGenomeAbsPath, og);
            refDB.run();

            System.out.println("Program Finished");

        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }

    }
}
