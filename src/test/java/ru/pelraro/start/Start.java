/*
 * JUnit entry point that first checks that the application and launcher classes named in the
 * manifest can be loaded. It then starts the mail server, found by reflection, and runs
 * StartScreens in a separate JUnitCore run, printing that run's failures instead of failing
 * itself.
 */
package ru.pelraro.start;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command runs this: it starts the replacement mail server, then, if the application class and
 * the launcher activity that the manifest names are in the build, runs {@link StartScreens} under Robolectric;
 * otherwise it says plainly which class is still missing.
 */
public class Start {

    @Test
    public void start() throws Exception {
        // A relative path, so the working directory must be the project directory.
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([\\w.]+)\"").matcher(manifest);
        // Found only when the activity tag has android:name as its sole attribute and is followed
        // directly by an intent-filter whose first action is MAIN; otherwise the word launcher
        // stands in, fails to load, and ends the start.
        Matcher launcher = Pattern.compile("<activity android:name=\"([\\w.]+)\">\\s*<intent-filter><action android:name=\"android.intent.action.MAIN\"/>").matcher(manifest);
        for (String cls : new String[] { app.find() ? app.group(1) : "application", launcher.find() ? launcher.group(1) : "launcher" }) {
            try {
                // Passing false loads the class without running its static initializer.
                Class.forName(cls, false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("start: stops before it begins: " + cls + " is not in the build yet (README: files left out)");
                return;
            }
        }
        startMailServer();
        // Failures are printed, not rethrown, so this test passes even when the walk stops
        // partway.
        Result result = JUnitCore.runClasses(StartScreens.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start: stopped: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
    }

    private static void startMailServer() throws Exception {
        try {
            // Reflection lets this compile without the server class; an exception thrown by start
            // arrives wrapped in an InvocationTargetException.
            Class.forName("ru.pelraro.stub.mailserver.MailServer").getMethod("start").invoke(null);
            System.out.println("start: replacement mail server on localhost:18089");
        } catch (ClassNotFoundException e) {
            System.out.println("start: the replacement mail server is not in the build yet");
        }
    }
}
