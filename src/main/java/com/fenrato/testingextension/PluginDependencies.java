package com.fenrato.testingextension;

import android.app.Instrumentation;

import com.fenrato.testing.DependencyProvider;

/**
 * Holds the provider that the running instrumentation and its command handlers share.
 */
final class PluginDependencies {
    private static volatile DependencyProvider sDependencyProvider;

    private PluginDependencies() {
    }

    /**
     * Each instrumentation gets a new provider, which replaces the previous run's.
     */
    static DependencyProvider getDependencyProvider(Instrumentation instrumentation) {
        sDependencyProvider = new DependencyProvider(instrumentation);
        return sDependencyProvider;
    }

    static DependencyProvider getRunningDependencyProvider() {
        return sDependencyProvider;
    }
}
