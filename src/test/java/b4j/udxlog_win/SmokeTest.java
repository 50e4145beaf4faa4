package b4j.udxlog_win;
import org.junit.Test;
import static org.junit.Assert.*;
public class SmokeTest {
    @Test public void starts() throws Exception {
        TestSupport.start();
        assertNotNull(TestSupport.fx(() -> b4xpages._getpage("Setup Page")));
    }
}
