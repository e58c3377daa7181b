/*
 * Stands in for the VPN server that the API's server list names, for runs of the app under
 * AppHost. On 127.0.0.1: a TCP endpoint on 11194 for the OpenVPN server's port (it keeps each
 * connection open and echoes its bytes), Debian's stunnel4 in server mode on 11443 in front of it,
 * and an SSH server on 12222 (account vpn/vpnpass) that allows port forwarding.
 */
package base.appservice.host;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

public class VpnPeers {
    public static final int OPENVPN_PORT = 11194;
    public static final int STUNNEL_PORT = 11443;
    public static final int SSH_PORT = 12222;
    private static final String STUNNEL = "/usr/bin/stunnel4";

    private interface Job {
        void run() throws IOException;
    }

    /**
     * Starts the peers; closing the result stops them and removes their files.
     */
    public static AutoCloseable start() throws Exception {
        Path dir = Files.createTempDirectory("vpn-peers");
        ServerSocket openvpn = new ServerSocket(OPENVPN_PORT, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket s = openvpn.accept();
                daemon(() -> {
                    try (s) {
                        s.getInputStream().transferTo(s.getOutputStream());
                    }
                });
            }
        });

        Process stunnel = null;
        if (new File(STUNNEL).canExecute()) {
            Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                    "-subj", "/CN=localhost", "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem")
                    .redirectErrorStream(true).redirectOutput(dir.resolve("openssl.log").toFile()).start();
            openssl.waitFor();
            Path conf = Files.writeString(dir.resolve("stunnel.conf"), "foreground = yes\npid =\n[openvpn]\naccept = 127.0.0.1:"
                    + STUNNEL_PORT + "\nconnect = 127.0.0.1:" + OPENVPN_PORT + "\ncert = " + dir + "/cert.pem\nkey = " + dir + "/key.pem\n");
            stunnel = new ProcessBuilder(STUNNEL, conf.toString()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("stunnel.log").toFile()).start();
        } else {
            System.out.println("warning: " + STUNNEL + " is missing: no stunnel server on " + STUNNEL_PORT);
        }

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(SSH_PORT);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("vpn") && password.equals("vpnpass"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        Process stunnelServer = stunnel;
        return () -> {
            openvpn.close();
            if (stunnelServer != null) stunnelServer.destroy();
            sshd.stop(true);
            try (var files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        };
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
