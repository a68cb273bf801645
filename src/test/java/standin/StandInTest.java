package standin;

import static standin.StandIn.SERVER;
import static standin.StandIn.settle;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * A test that talks to the stand-in server: the server starts before the app's start reaches it,
 * and each test's replies land before the next test begins.
 */
public abstract class StandInTest {

    @BeforeClass
    public static void startServer() {
        SERVER.refuse = false;
    }

    @After
    public void letRepliesLand() throws InterruptedException {
        settle();
    }
}
