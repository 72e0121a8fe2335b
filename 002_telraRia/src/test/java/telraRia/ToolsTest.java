/*
 * Runs the three tool wrappers, MiRanda, TargetScan and RNAhybrid, against stub programs and the
 * sample batches. For each wrapper it checks the CSV written to the result folder, the hit count
 * logged to log.html, and that cleanTmpData removes the working folder <res>/<name>. Execution
 * must come before cleaning. The last test checks the message each constructor gives when its
 * program is missing.
 */
package telraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each tool class on the sample batches: two 3'UTR batches and one batch of two miRNAs. */
public class ToolsTest {

    /**
     * These paths are relative to the working directory, one level below the stub programs and the
     * sample data. MergeResultsTest reuses UTRS as its reference folder.
     */
    static final String STUBS = "../stubs/";
    static final String UTRS = "../example/sample/data_hg19/";
    static final String UTR_NAME = "hg19_genome";
    static final String MIRNAS = "../example/sample/mirna/";
    static final String MIR_NAME = "mirs";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String res;

    @Before
    public void setUp() {
        res = tmp.getRoot() + "/";
    }

    private List<String> rows(String name) throws Exception {
        return Files.readAllLines(Paths.get(res + name + ".csv"));
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(Paths.get(res + "log.html")));
    }

    @Test
    public void miRandaWritesOneRowPerSeedSite() throws Exception {
        // After the program folder come the result folder, output name and log. Next is the count
        // 2, where Example passes the processor count. Last are the UTR folder, name and batch
        // count (2), then the miRNA folder, name and batch count (1).
        MiRanda miranda = new MiRanda(STUBS + "miranda", res, "miranda", "log.html", 2,
                UTRS, UTR_NAME, 2, MIRNAS, MIR_NAME, 1);
        miranda.execMiranda();
        // There is one row per miRanda hit across both UTR batches, four in all, which matches the
        // count written to the log.
        assertEquals(Arrays.asList(
                "hsa-let-7a-5p,1,105.00,-33.60,2,22,41,61,21,100.00%,100.00%",
                "hsa-let-7a-5p,2,11.00,-9.60,2,22,42,62,21,38.10%,47.62%",
                "hsa-let-7a-5p,4,39.00,-15.60,2,22,57,77,21,42.86%,71.43%",
                "hsa-let-7a-var,3,48.00,-18.60,2,22,17,37,21,57.14%,71.43%"), rows("miranda"));
        assertTrue(log().contains("Miranda Hits: 4"));
        miranda.cleanTmpData();
        assertFalse(new File(res + "miranda").exists());
    }

    @Test
    public void targetScanWritesEighteenColumnsPerSite() throws Exception {
        // Only the output's shape is checked: six rows of eighteen fields. From the first row it
        // reads the UTR id, miRNA, site type, start, end and field 11. Row 3 is checked by its
        // first 35 characters.
        TargetScan tscan = new TargetScan(STUBS + "targetscan", res, "tscan", "log.html", 2,
                UTRS, UTR_NAME, 2, MIRNAS, MIR_NAME, 1);
        tscan.execTargetscan();
        List<String> rows = rows("tscan");
        assertEquals(6, rows.size());
        String[] first = rows.get(0).split(",");
        assertEquals(18, first.length);
        assertEquals(Arrays.asList("1", "hsa-let-7a-5p", "8mer", "55", "62", "-0.324"),
                Arrays.asList(first[0], first[2], first[3], first[4], first[5], first[11]));
        assertEquals("3,9606,hsa-let-7a-var,7mer-m8,31,37", rows.get(3).substring(0, 35));
        assertTrue(log().contains("Targetscan Hits: 6"));
        tscan.cleanTmpData();
        assertFalse(new File(res + "tscan").exists());
    }

    @Test
    public void rnaHybridWritesOneRowPerHit() throws Exception {
        // RNAhybrid takes one more argument, 3utr_human, before the log. Each of its eight rows
        // has eleven fields and starts with the UTR id.
        RNAhybrid hybrid = new RNAhybrid(STUBS + "RNAhybrid", res, "rnahybrid", "3utr_human", "log.html", 2,
                UTRS, UTR_NAME, 2, MIRNAS, MIR_NAME, 1);
        hybrid.execRNAhybrid();
        List<String> rows = rows("rnahybrid");
        assertEquals(8, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("1,100,hsa-let-7a-5p,22,-41.5,0.000000,40,"));
        assertEquals(11, rows.get(0).split(",").length);
        assertTrue(log().contains("RNAhybrid Hits: 8"));
        hybrid.cleanTmpData();
        assertFalse(new File(res + "rnahybrid").exists());
    }

    @Test
    public void missingProgramFolderIsReported() throws Exception {
        // MiRanda and TargetScan reject a program folder that does not exist. RNAhybrid is given
        // the existing result folder, which holds no program, and reports the program itself as
        // missing.
        String none = res + "none";
        try {
            new MiRanda(none, res, "m", "log", 1, UTRS, UTR_NAME, 2, MIRNAS, MIR_NAME, 1);
            fail();
        } catch (Exception e) {
            assertEquals(none + " dir not found!", e.getMessage());
        }
        try {
            new TargetScan(none, res, "t", "log", 1, UTRS, UTR_NAME, 2, MIRNAS, MIR_NAME, 1);
            fail();
        } catch (Exception e) {
            assertEquals(none + " dir not found!", e.getMessage());
        }
        try {
            new RNAhybrid(res, res, "r", "3utr_human", "log", 1, UTRS, UTR_NAME, 2, MIRNAS, MIR_NAME, 1);
            fail();
        } catch (Exception e) {
            assertEquals("RNAhybrid program not found!", e.getMessage());
        }
    }
}
