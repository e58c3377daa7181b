/*
 * Names the stunnel executable, its config and PSK secrets files, and a default config whose text
 * ends at "pid = ", with the value left to be appended.
 */
package base.appservice.com.sslsocks;

public class Constants {

    public static final String EXECUTABLE = "libstunnel.so";

    public static final String CONFIG = "config.conf";

    public static final String PSKSECRETS = "psksecrets.txt";

    public static final String DEF_CONFIG = "foreground = yes\n" +
            "client = yes\n" +
            "pid = ";

    public static final String PID = "pid";

}
