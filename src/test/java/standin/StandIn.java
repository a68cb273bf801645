package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server for the tests, started when a test class first names it (from @BeforeClass,
 * before the app's start sends its first requests), and waits that keep the main looper, where
 * Volley delivers its replies, running.
 */
public final class StandIn {

    public static final StandInServer SERVER = start();

    private static StandInServer start() {
        try {
            return new StandInServer("stubs/server/params.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lets the replies still on their way land before Robolectric clears the main looper for the
     * next test: a thread left waiting for a lost reply would wait for ever.
     */
    public static void settle() throws InterruptedException {
        long until = System.currentTimeMillis() + 500;
        await("the replies to land", () -> System.currentTimeMillis() > until);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
