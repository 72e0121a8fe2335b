/*
 * Runs the command-line entry point prepareRefDB.main from start to finish. Each test builds its
 * inputs in a JUnit temporary folder and calls main through run, which captures everything main
 * prints. A successful run is then checked through the SQLite file <out_dir>/<species>.db it
 * leaves behind. A failing run is judged only by its printed message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class prepareRefDBTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes());
    }

    private static int count(Connection c, String table) throws Exception {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        return rs.getInt(1);
    }

    /** Runs main and returns what it printed on stdout and stderr. */
    private static String run(String... args) {
        // Both streams go to one buffer, so a message is found whichever stream main used. The
        // finally block restores the original streams even if main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try {
            prepareRefDB.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    public void buildsTheReferenceDBFromItsCSVs() throws Exception {
        // main reads its CSVs from <out_dir>/data_<species>/, each file named <table>.csv.
        File data = tmp.newFolder("data_hg19");
        write(new File(data, "hg19_header.csv"), "1,ENST01,GENE1\n2,ENST02,GENE2\n");
        write(new File(data, "hg19_genome.csv"), "1,chr1,+,100,200\n2,chr2,-,300,400\n");
        write(new File(data, "hg19_TSCAN.csv"),
                "1,9606,hsa-miR-1,8mer,10,17,NA,NA,-0.05,NA,NA,-0.35,NA,ACAUUCCA,||||||| ,UGGAAUGUAAAGAAGUAUGUAU,miR-1,1\n");
        write(new File(data, "hg19_RNAHYBRID.csv"), "2,50,hsa-miR-1,22,-21.3,0.01,4,a,b,c,d\n"
                + "2,50,hsa-miR-2,22,-19.0,0.02,4,a,b,c,d\n");

        // No hg19_PITA.csv is written. The run must still finish, report the missing file and
        // leave an empty hg19_PITA table behind.
        String out = run("-o", tmp.getRoot().getPath(), "-s", "hg19");

        assertTrue(out, out.contains("Program Finished"));
        assertTrue(out, out.contains("hg19_PITA.csv not found."));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), "hg19.db"))) {
            assertEquals(2, count(c, "hg19_header"));
            assertEquals(2, count(c, "hg19_genome"));
            assertEquals(1, count(c, "hg19_TSCAN"));
            assertEquals(2, count(c, "hg19_RNAHYBRID"));
            assertEquals(0, count(c, "hg19_PITA"));
            // Header row 1 joins genome row 1 through Genome_id and the TargetScan utr_id 1. The
            // single joined row must therefore be GENE1 on chr1.
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT H.Gene_Name, G.Chrom FROM hg19_header H JOIN hg19_genome G ON H.Genome_id = G.Genome_id "
                            + "JOIN hg19_TSCAN T ON T.utr_id = G.Genome_id");
            assertEquals("GENE1", rs.getString(1));
            assertEquals("chr1", rs.getString(2));
        }
    }

    @Test
    public void reportsBadArguments() throws Exception {
        String dir = tmp.getRoot().getPath();
        // Each bad argument must produce its own printed message rather than an exception, because
        // run does not catch one: a -s with no value, a missing output folder, the unsupported
        // hg38, and mm10 without data_mm10.
        assertTrue(run("-s").contains("prepareRefDB [-o <out_dir>] -s <species_name>"));
        assertTrue(run("-o", dir + "/missing", "-s", "hg19").contains("output directory " + dir + "/missing not found!"));
        assertTrue(run("-o", dir, "-s", "hg38").contains("Species hg38 not available."));
        // The path ends with a separator because the reference folder is built as
        // <out_dir>/data_<species>/.
        assertTrue(run("-o", dir, "-s", "mm10").contains(dir + "/data_mm10/ dir not found!"));
    }
}
