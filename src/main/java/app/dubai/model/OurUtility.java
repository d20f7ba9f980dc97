package app.dubai.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Extracts and stops the SSL tunnel's executable. */
public class OurUtility {
    /** Copies the asset EXECUTABLE to HOME when it is not there yet, and makes it executable. */
    public static void checkAndExtract(Context context) {
        File executable = new File(Constants.HOME + Constants.EXECUTABLE);
        if (executable.exists()) return;
        executable.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(Constants.EXECUTABLE);
             OutputStream out = new FileOutputStream(executable)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        } catch (Exception e) {
            Log.e("OurUtility", "cannot extract " + Constants.EXECUTABLE, e);
        }
        executable.setExecutable(true);
    }

    /** Stops the process whose id the executable wrote to its pid file, if one runs. */
    public static void stop() {
        File pidFile = new File(Constants.HOME + Constants.PID);
        if (!pidFile.exists()) return;
        try {
            String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII).trim();
            new ProcessBuilder("kill", pid).start().waitFor();
        } catch (Exception e) {
            Log.e("OurUtility", "cannot stop " + Constants.EXECUTABLE, e);
        }
    }
}
