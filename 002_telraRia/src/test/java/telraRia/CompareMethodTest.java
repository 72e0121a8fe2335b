/*
 * Checks CompareMethod.compareResults on two result files in the layout that MergeResults exports.
 * It expects three CSVs prefixed a_b_ in the output folder. The first holds rows of a with no
 * matching site in b, the second holds matched pairs with both sets of scores, and the third holds
 * rows of b with no match in a. Every output starts with the column header.
 */
package telraRia;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompareMethodTest {

    static final String HEADER = "Rank,final_id,microRNA_id,Name,Gene_Name,Chrom,Strand,Start,End,Miranda_Start,"
            + "Miranda_End,Miranda_Score,TScan_Start,TScan_End,TScan_Score,RNAhybrid_Start,RNAhybrid_Score";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<String> read(String file) throws Exception {
        return Files.readAllLines(Paths.get(tmp.getRoot() + "/" + file));
    }

    /**
     * Writes <mir>_res.csv with the three metadata lines and the column header that come before
     * the ranked rows, then returns its path.
     */
    private String write(String mir, String... rows) throws Exception {
        String file = tmp.getRoot() + "/" + mir + "_res.csv";
        List<String> lines = new ArrayList<>(Arrays.asList("miRNA_id," + mir, "miRNA_Sequence,UGAG",
                "organism,hg19", HEADER));
        lines.addAll(Arrays.asList(rows));
        Files.write(Paths.get(file), lines);
        return file;
    }

    @Test
    public void splitsTheTargetsIntoDisappearedModifiedAndCreated() throws Exception {
        String a = write("a",
                "1,1,a,N1,G1,chr1,+,1,100,41,61,-33.6,55,62,-0.324,40,-41.5,1 1 1  = 3",
                "2,2,a,N2,G2,chr2,-,1,100,42,62,-9.6,56,62,-0.224,null,null,2 2 2  = 6");
        String b = write("b",
                "1,5,b,N3,G3,chr3,+,1,100,17,37,-18.6,31,37,-0.24,18,-24.7,1 1 1  = 3",
                // TargetScan start within 3 of a's first row, with another score
                "2,6,b,N1,G1,chr1,+,1,100,null,null,null,57,62,-0.124,null,null,2 2 2  = 6",
                // 3 positions away: no match
                "3,7,b,N1,G1,chr1,+,1,100,null,null,null,58,62,-0.1,null,null,3 3 3  = 9");

        // Matching here goes by site position. b's row 6 starts its TargetScan site at 57, two
        // away from a's 55 on N1/G1, so the two rows pair. Row 7 at 58 is three away and does not
        // pair.
        new CompareMethod(tmp.getRoot() + "/", "log.html", 10).compareResults(a, b);

        assertEquals(Arrays.asList(HEADER, "2,2,a,N2,G2,chr2,-,1,100,42,62,-9.6,56,62,-0.224,null,null,2 2 2  = 6"),
                read("a_b_Interactions_disappeared.csv"));
        // In a modified row, final_id is renamed New_Rank and holds b's rank, here 2. Each score
        // holds a's and b's values joined by __, with null where b has no site for that tool. The
        // starts and the rank string stay as a's.
        assertEquals(Arrays.asList(HEADER.replace("final_id", "New_Rank"),
                "1,2,a,N1,G1,chr1,+,1,100,41,61,-33.6__null,55,62,-0.324__-0.124,40,-41.5__null,1 1 1  = 3"),
                read("a_b_Interactions_modified.csv"));
        assertEquals(Arrays.asList(HEADER,
                "1,5,b,N3,G3,chr3,+,1,100,17,37,-18.6,31,37,-0.24,18,-24.7,1 1 1  = 3",
                "3,7,b,N1,G1,chr1,+,1,100,null,null,null,58,62,-0.1,null,null,3 3 3  = 9"),
                read("a_b_Interactions_created.csv"));
    }
}
