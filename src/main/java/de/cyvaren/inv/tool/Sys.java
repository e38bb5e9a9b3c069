/*
 * Reads system properties and the process environment. OS_NAME is read once at class load.
 * getEnvironmentVariables uses it to pick a shell command that prints the environment, then parses
 * each NAME=value line of the output into a Properties object. A SecurityException or IOException
 * is logged and yields null or a possibly partial result instead of propagating.
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class Sys extends Static {

    public static final String OS_NAME = Str.nil(getSystemProperty("os.name"));

    public static String getSystemProperty (String property) {
        try {
            return System.getProperty(property);
        } catch (SecurityException e) {
            // we may not have permission to read the system properties,
            // if this is the case, then return nothing.
            Log.logSilent(new StringBuffer()
                    .append("Could not read system property: \"")
                    .append(property)
                    .append("\"")
                    .toString());
            Handle.Single.INST.handleContinue(e);
            return null;
        }
    }

    public static Properties getEnvironmentVariables () {
        Properties envVars = new Properties();
        String osName = OS_NAME.toLowerCase();
        try {
            Process p;
            // This check must come first, because these names also contain "windows" and would
            // otherwise get cmd.exe. Systems matching no Windows test fall through to env.
            if (osName.indexOf("windows 9") != -1) {
                p = Runtime.getRuntime().exec("command.com /c set");
            } else if ((osName.indexOf("windows") != -1) || (osName.indexOf("nt") != -1) || (osName.indexOf("win") != -1)) {
                p = Runtime.getRuntime().exec("cmd.exe /c set");
            } else {
                p = Runtime.getRuntime().exec("env");
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                // The line is split at the first '=' only, so values that contain '=' keep it:
                // "A=b=c" gives key A and value b=c.
                int idx = line.indexOf('=');
                // continuation lines of multi-line values carry no key
                if (idx < 0) continue;
                String key = line.substring(0, idx);
                String value = line.substring(idx + 1);
                envVars.setProperty(key, value);
            }
            br.close();
        } catch (IOException ioe) {
            Log.warn("Unable to read system environment variables. Cause: " + ioe.getLocalizedMessage());
        }
        // After an IOException, the entries read before the failure are still returned.
        return envVars;
    }

}
