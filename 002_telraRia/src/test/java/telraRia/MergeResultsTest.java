/*
 * Runs MergeResults on hand-written tool outputs and a reference DB built from the sample hg19
 * data, then checks the exported <miRNA>_res.csv. Other tests check how failures surface: a
 * database that cannot be opened, and a FASTA sequence wrapped over lines. One test checks that
 * two DBConnector instances keep their connections apart. merge() builds the instance that two of
 * the tests share, reading miRNA batches from the result folder itself.
 */
package telraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telraRia.db.DBConnector;
import telraRia.db.PrepareRefDB;

public class MergeResultsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String res;

    @Before
    public void setUp() {
        res = tmp.getRoot() + "/";
    }

    private void write(String name, String... lines) throws Exception {
        Files.write(Paths.get(res + name), Arrays.asList(lines));
    }

    /**
     * The miRNA folder is the result folder, with name mirs and one batch, so the FASTA must be
     * 0mirs.fa. The tool outputs miranda.csv, tscan.csv and rnahybrid.csv sit beside it.
     */
    private MergeResults merge() {
        return new MergeResults(res + "hg19.db", res, "miranda", "tscan", "rnahybrid", "log.html",
                "mid_results", "final_results", "hg19_genome", "hg19_header", "hg19", res, "mirs", 1);
    }

    @Test
    public void ranksTheMergedSitesOfEachMiRNA() throws Exception {
        // Species index 0 is hg19. This loads the sample header and genome tables, which give each
        // exported row its name, gene, chromosome and coordinates.
        new PrepareRefDB(res + "hg19.db", ToolsTest.UTRS, 0).run();
        write("0mirs.fa", ">m1", "UGAGGUAGUAGGUUGUAUAGUU");
        write("miranda.csv",
                "m1,1,105.00,-33.60,2,22,41,61,21,100.00%,100.00%",
                "m1,2,11.00,-9.60,2,22,42,62,21,38.10%,47.62%");
        write("tscan.csv",
                "1,9606,m1,8mer,55,62,null,NA,-0.024,null,NA,-0.324,null,CUACCUCA,|||||||,UGAGGUAGUAGGUUGUAUAGUU,let-7,1",
                "2,9606,m1,7mer-m8,56,62,null,NA,-0.024,null,NA,-0.224,null,CUACCUC,|||||||,UGAGGUAGUAGGUUGUAUAGUU,let-7,1",
                "3,9606,m1,7mer-m8,31,37,null,NA,-0.040,null,NA,-0.200,null,CUACCUC,|||||||,UGAGGUAGUAGGUUGUAUAGUU,let-7,1");
        // only the first site starts within 1 of a miRanda or TargetScan start
        write("rnahybrid.csv", "1,100,m1,22,-41.5,0.000000,40,a,b,c,d", "2,100,m1,22,-21.3,0.15,39,a,b,c,d");

        // The first RNAhybrid hit, on UTR 1 at 40, is one away from miRanda's 41 and is kept. The
        // second, on UTR 2 at 39, is three away from miRanda's 42 and is dropped. This leaves null
        // RNAhybrid columns in row 2.
        MergeResults merge = merge();
        // The steps run in the same order as in Example: per-tool tables, merged tables, export,
        // then removal of the temporary tables.
        merge.createSingleTables();
        merge.createMergedTables();
        merge.exportResults();
        merge.dropTmpTables();

        // The comparison removes final_id by deleting the first ",<digits>," after Rank. Rank
        // follows the sum after "=", which is 3, 6 and 8 for the three rows.
        List<String> lines = Files.readAllLines(Paths.get(res + "m1_res.csv"));
        assertEquals(Arrays.asList("miRNA_id,m1", "miRNA_Sequence,UGAGGUAGUAGGUUGUAUAGUU", "organism,hg19",
                "Rank,final_id,microRNA_id,Name,Gene_Name,Chrom,Strand,Start,End,Miranda_Start,Miranda_End,"
                        + "Miranda_Score,TScan_Start,TScan_End,TScan_Score,RNAhybrid_Start,RNAhybrid_Score"),
                lines.subList(0, 4));
        // final_id depends on the insert order, so it is left out
        assertEquals(Arrays.asList(
                "1,m1,NM_000001,GENEA,chr1,+,1000,1099,41,61,-33.6,55,62,-0.324,40,-41.5,1 1 1  = 3",
                "2,m1,NM_000002,GENEB,chr2,-,2000,2099,42,62,-9.6,56,62,-0.224,null,null,2 2 2  = 6",
                "3,m1,NM_000003,GENEC,chr3,+,3000,3099,null,null,null,31,37,-0.2,null,null,2 3 3  = 8"),
                lines.subList(4, lines.size()).stream().map(l -> l.replaceFirst(",\\d+,", ","))
                        .collect(Collectors.toList()));
    }

    @Test
    public void aDatabaseThatCannotBeOpenedFailsWithItsCause() throws Exception {
        write("miranda.csv", "m1,1,105.00,-33.60,2,22,41,61,21,100.00%,100.00%");
        // A DB path inside a folder that does not exist makes the SQLite open fail. The exception
        // must carry the driver's SQLITE_CANTOPEN code.
        MergeResults merge = new MergeResults(res + "missing/hg19.db", res, "miranda", "tscan", "rnahybrid",
                "log.html", "mid_results", "final_results", "hg19_genome", "hg19_header", "hg19", res, "mirs", 1);
        try {
            merge.createSingleTables();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SQLITE_CANTOPEN"));
        }
    }

    @Test
    public void twoConnectorsQueryTheirOwnDatabases() throws Exception {
        // b is closed before a inserts and counts, so a's work must not depend on b's connection
        // staying open.
        DBConnector a = new DBConnector(res + "a.db"), b = new DBConnector(res + "b.db");
        a.openConnection();
        b.openConnection();
        a.createDBTables("t", "CREATE TABLE t (x INT)");
        b.closeConnection();
        a.insertFromSelect("t", "INSERT INTO t VALUES (1)");
        assertEquals(1, a.execSelect("SELECT COUNT(*) FROM t").getInt(1));
        a.closeConnection();
    }

    @Test
    public void wrappedFastaSequenceFailsTheExport() throws Exception {
        // The sequence split over two lines must make exportResults fail with this exact message,
        // trailing newline included, even though no tables were created first.
        write("0mirs.fa", ">m1", "UGAGGUAGUAG", "GUUGUAUAGUU");
        try {
            merge().exportResults();
            fail();
        } catch (Exception e) {
            assertEquals("Error in exporting final results: FASTA sequences must be on a single line!\n",
                    e.getMessage());
        }
    }
}
