package telraRia;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class RankMethodTest {

    @Test
    public void ranksDenselyWithNaNLastThenByMedianAndBordaCount() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE t (id TEXT, v1 DOUBLE, v2 DOUBLE)");
            st.executeUpdate("INSERT INTO t VALUES ('a', 5, 1), ('b', 5, 2), ('c', NULL, 2), ('d', 7, 'null')");
            RankMethod rm = new RankMethod(st.executeQuery("SELECT * FROM t"), new ArrayList<>(Arrays.asList(2, 3)));
            rm.reRank();
            // v1 ranks a 1, b 1, d 2, c 3; v2 ranks a 1, b 2, c 2, d 3. The medians of b (1, 2) and
            // a (1, 1) are both 1, and b's higher Borda count puts it second; c and d tie.
            assertEquals(Arrays.asList(
                    "1,a,5.0,1.0,1 1  = 2",
                    "2,b,5.0,2.0,1 2  = 3",
                    "3,c,null,2.0,2 3  = 5",
                    "3,d,7.0,null,2 3  = 5"), Arrays.asList(rm.getRecords()));
        }
    }
}
