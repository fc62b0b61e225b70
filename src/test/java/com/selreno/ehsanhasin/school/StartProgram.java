package com.selreno.ehsanhasin.school;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Start command of the program (README): the server stand-in (started by SchoolTestRunner) and, in Robolectric, the
 * launcher activity resolved from the manifest; prints what its screen shows, then stops. Not part of the test suite
 * (run it with -Dtest=StartProgram).
 */
@RunWith(SchoolTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        Ui.fresh();
        Activity activity = Ui.launch();
        // Runs the main looper once, so any work the first screen posted at start is done before
        // its texts are printed.
        Ui.waitFor("the first screen", () -> true);
        System.out.println("Server: " + System.getProperty("school.server"));
        System.out.println("Screen: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        for (String text : Ui.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
