/*
 * Gives each test method a class loader configuration of its own so Robolectric builds a fresh
 * sandbox for it.
 */
package ru.pelraro.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Starts the app of each test as Android starts an app's new process: the app's classes are loaded anew for each test
 * (a Robolectric sandbox of its own), so the static state of an earlier test (signed-in profile, singletons, executors,
 * the database thread) is gone at the app's start. Robolectric keeps one sandbox for each class loader configuration:
 * the test's own name, a class that no code has, makes the configuration of each test its own.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The excluded name is unique per method, for example
        // MigrationFactoryTest$process$unknownVersionsHaveNoMigration; no code has that class, so
        // excluding it changes nothing but the configuration's identity.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$process$" + method.getName())
                .build();
    }
}
