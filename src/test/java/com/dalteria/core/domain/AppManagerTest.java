/*
 * Checks AppManager.startupCheck obtained from CompositionRoot: it yields true by default and
 * false once the backend's settings carry forceUpgrade.
 */
package com.dalteria.core.domain;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.backend.BackendServer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppManagerTest extends BackendTest {

    @Test
    public void startupCheckAllowsTheApp() {
        assertTrue(CompositionRoot.getAppManager(app).startupCheck().blockingGet());
    }

    @Test
    public void startupCheckAnswering412AsksForTheUpgrade() {
        // forceUpgrade in the backend settings makes the check's request fail, which startupCheck
        // turns into false rather than an error.
        BackendServer.state().settings().addProperty("forceUpgrade", true);
        assertFalse(CompositionRoot.getAppManager(app).startupCheck().blockingGet());
    }
}
