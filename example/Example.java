import java.io.File;

import telraRia.CompareMethod;
import telraRia.MergeResults;
import telraRia.MiRanda;
import telraRia.RNAhybrid;
import telraRia.TargetScan;

/**
 * Example caller of the library telraRia. On a reference directory prepared by prepareRefDB for
 * hg19 (hg19.db and data_hg19/ with the 3'UTR batches) and a folder of miRNA batches named mirs,
 * it runs miRanda, TargetScan and RNAhybrid, merges and ranks their hits into
 * <res dir>/<miRNA id>_res.csv, then compares the results of two miRNAs.
 *
 * Usage: Example <out_dir> <miRNA dir> <stubs dir> <res dir> <miRNA id> <other miRNA id>
 */
public class Example {

    /* number of batches <i><name>.fa in dir */
    static int countBatches(String dir, String name) {
        return new File(dir).list((d, n) -> n.matches("\\d+" + name + "\\.fa")).length;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.out.println("Example <out_dir> <miRNA dir> <stubs dir> <res dir> <miRNA id> <other miRNA id>");
            return;
        }
        String refDir = args[0] + "/data_hg19/";
        String mirDir = args[1] + "/";
        String stubs = args[2] + "/";
        String res = args[3] + "/";
        String utrName = "hg19_genome";
        String mirName = "mirs";
        String log = "log.html";
        int utrBatches = countBatches(refDir, utrName);
        int mirBatches = countBatches(mirDir, mirName);
        int cores = Runtime.getRuntime().availableProcessors();

        MiRanda miranda = new MiRanda(stubs + "miranda", res, "miranda", log, cores,
                refDir, utrName, utrBatches, mirDir, mirName, mirBatches);
        miranda.execMiranda();
        miranda.cleanTmpData();

        TargetScan tscan = new TargetScan(stubs + "targetscan", res, "tscan", log, cores,
                refDir, utrName, utrBatches, mirDir, mirName, mirBatches);
        tscan.execTargetscan();
        tscan.cleanTmpData();

        RNAhybrid hybrid = new RNAhybrid(stubs + "RNAhybrid", res, "rnahybrid", "3utr_human", log, cores,
                refDir, utrName, utrBatches, mirDir, mirName, mirBatches);
        hybrid.execRNAhybrid();
        hybrid.cleanTmpData();

        MergeResults merge = new MergeResults(args[0] + "/hg19.db", res, "miranda", "tscan", "rnahybrid", log,
                "mid_results", "final_results", utrName, "hg19_header", "hg19", mirDir, mirName, mirBatches);
        merge.createSingleTables();
        merge.createMergedTables();
        merge.exportResults();
        merge.dropTmpTables();

        new CompareMethod(res, log, 1000).compareResults(res + args[4] + "_res.csv", res + args[5] + "_res.csv");
        System.out.println("Results in " + res);
    }
}
