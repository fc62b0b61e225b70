package com.selreno.ehsanhasin.school;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.SchoolServer;

/**
 * Robolectric runner that starts the school server stand-in once per JVM, on a free port of this machine, and points
 * the app's one server setting (system property school.server, read by MyConstant) at it. The server's classes stay
 * outside Robolectric's sandbox, so every test class talks to the same server and can look at its rows.
 */
public class SchoolTestRunner extends RobolectricTestRunner {

    public static SchoolServer server;

    public SchoolTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The runner is built once per test class, possibly on several threads, so the lock and
        // the null check start the server only once per JVM.
        synchronized (SchoolTestRunner.class) {
            if (server == null) {
                // Port 0 lets the system pick a free port, and getPort() reports the one it
                // picked.
                server = SchoolServer.start(0);
                System.setProperty("school.server", "http://127.0.0.1:" + server.getPort() + "/");
                // A spinner choice fires its listener once, as on a device (else Robolectric also calls it directly).
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without these exclusions each sandbox would load its own copy of these classes, and the
        // static server field would differ between tests.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.")
                .doNotAcquirePackage("org.h2.")
                .doNotAcquirePackage("fi.iki.elonen.")
                .doNotAcquireClass(SchoolTestRunner.class)
                .build();
    }
}
