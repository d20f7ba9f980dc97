/*
 * Fixed file names and a default config text for a helper executable, all placed under the app's
 * private files directory.
 */
package app.dubai.model;

import app.dubai.Application;

public class Constants {
    /**
     * Computed once when the class loads, so Application.getInstance() must already return an
     * instance before any field here is first read.
     */
    public static final String HOME = Application.getInstance().getFilesDir().getAbsolutePath() + "/";
    public static final String EXECUTABLE = "ssl1";
    public static final String CONFIG = "config";
    public static final String LOG = "log";
    public static final String PID = "pid";
    /**
     * Points the log and pid outputs at HOME joined with LOG and PID, e.g. HOME + "log".
     */
    public static final String DEF_CONFIG =
            "# Do not change the following lines\n" +
                    "log = overwrite\n" +
                    "output = " + HOME + LOG + "\n" +
                    "pid = " + HOME + PID + "\n" +
                    "# Less verbosity, prevent log from getting too long\n" +
                    "# Set debug = 7 if you want more verbosity.\n" +
                    "debug = 4\n" +
                    "\n" +
                    "# Now add your configs\n";
}
