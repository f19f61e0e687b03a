package com.renvolix.analytics;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ChipsetUtils {

    private static String command = "getprop";

    // Provides the chip name of the device.
    // Uses Build.SOC_MODEL where available and falls back to reading system properties.
    public static String GetChipsetName() throws Exception
    {
        String socModel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Obtain SOC_MODEL from Build
            socModel = Build.SOC_MODEL;
        }
        if(socModel != null)
            return socModel;

        // Try to read the following properties and return as soon as you encounter a non-empty value.
        final String[] sysProperties = {
                "ro.hardware.chipname", "ro.chipname"
        };

        for (String propName : sysProperties) {
            String chipName = ReadSysProperty(propName);
            if(chipName != null && !chipName.isEmpty())
                return chipName;
        }

        return null;
    }

    /**
     * Returns the first line that getprop prints, or an empty string when it prints nothing.
     * Stderr is merged into the same stream. The reader is closed and the process destroyed on
     * every path, including exceptions.
     */
    private static String ReadSysProperty(String propName) throws Exception
    {
        Process process = null;
        BufferedReader reader = null;
        try
        {
            process = new ProcessBuilder().command(command, propName)
                    .redirectErrorStream(true)
                    .start();

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();

            if(line==null)
                line ="";

            return line;

        }
        finally {
            if (reader != null) {
                reader.close();
            }

            if (process != null) {
                process.destroy();
            }
        }
    }
}
