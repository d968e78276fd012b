package com.dalteria;

import android.app.Application;
import android.os.Looper;

import com.dalteria.backend.BackendServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Base of the tests: the app under Robolectric against the backend replacement on localhost,
 * reset before each test; the client provider that caches the token is dropped too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected Application app;

    @BeforeClass
    public static void startBackend() {
        // Started once per test class.
        BackendServer.start();
    }

    @Before
    public void resetBackend() {
        // Cleared before each test, so tests never see each other's data.
        BackendServer.reset();
        CompositionRoot.unsetAuthenticatedClientProvider();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, for at most 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline, because idleFor advances Robolectric's clock rather than real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            // Advancing the looper by 100 ms runs delayed posts due within that time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep lets work on other threads progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop goes on until the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Runs anything posted by the work that made the condition true.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
