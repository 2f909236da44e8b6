package com.parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

// Each test creates the application anew in the same JVM: Parse is set up once per process on a
// device, so its previous set-up is dropped before each test's application starts.
public class ParseReset implements TestEnvironmentLifecyclePlugin {
    /**
     * This runs before each test's application is created, so its Parse set-up starts from empty
     * state.
     */
    @Override
    public void onSetupApplicationState() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
