// Stand-in for the app's cloud server (test code, not part of the app). One loopback port serves
// the client's binary protocol and its HTTP calls, over TLS or plain, all on one store.
//
// Run it:  mvn -q test-compile exec:java -Dexec.classpathScope=test
//            -Dexec.mainClass=stubs.server.CloudServer -Dexec.args="PORT FOLDER USER PASSWORD"
// (every argument may be left out from the right: a free port, memory only, and the account of
// stubs/server/standin.properties). It prints the address for the app's settings and the
// javax.net.ssl properties that make the app's run trust its key.
//
// In a test:  CloudServer server = CloudServer.startForTest("user@example.com", "secret1");
//             server.address() -> "host:port", server.userId(), server.store ..., server.stop()
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class CloudServer {
    private static final File SETTINGS = new File("stubs/server/standin.properties");
    private static File testKeys;

    public final Store store;
    private final String user;
    private final ServerSocket socket;
    private final SSLSocketFactory tls;
    private final HttpApi http;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private CloudServer(Store store, String user, ServerSocket socket, SSLSocketFactory tls) {
        this.store = store;
        this.user = user;
        this.socket = socket;
        this.tls = tls;
        this.http = new HttpApi(store);
        Thread t = new Thread(this::accept, "stand-in server " + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the server on a port (0: a free one) of the loopback address, keeping its store under
     * folder (null: in memory), with the account user / password.
     */
    public static CloudServer start(int port, File folder, String user, String password, File keys)
            throws IOException {
        Store store = new Store(folder, settings());
        if (store.account(user) == null) {
            store.createAccount(user, password);
        }
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        return new CloudServer(store, user, s, tlsContext(keys).getSocketFactory());
    }

    /**
     * Starts a server for a test: a free loopback port, a store in memory, one key pair per test
     * run that this JVM trusts through the javax.net.ssl system properties.
     */
    public static synchronized CloudServer startForTest(String user, String password) throws IOException {
        if (testKeys == null) {
            testKeys = Files.createTempDirectory("standin-tls").toFile();
            testKeys.deleteOnExit();
            makeKeys(testKeys);
            trust(testKeys);
        }
        return start(0, null, user, password, testKeys);
    }

    /** "host:port" of the server, for the app's session.url and server settings. */
    public String address() {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Id of the account the server was started with. */
    public long userId() {
        return store.account(user).id;
    }

    /** What the version check answers: the latest version, whether it is an APK, and its URL. */
    public void setLatestVersion(String version, boolean apk, String path) {
        store.policy.setProperty("latest.version", version);
        store.policy.setProperty("latest.apk", String.valueOf(apk));
        store.policy.setProperty("latest.path", path);
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
        dropConnections();
    }

    /** Closes every client connection, as a network drop does; the server keeps listening. */
    public void dropConnections() {
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // the server socket was closed
            }
        }
    }

    /** TLS starts with a handshake record (22); after it, SC messages start with 'S'. */
    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int first = in.read();
            boolean secure = first == 22;
            if (secure) {
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, new ByteArrayInputStream(new byte[] { 22 }), true);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
            } else if (first >= 0) {
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), in);
            }
            PushbackInputStream pin = new PushbackInputStream(in, 1);
            int c = pin.read();
            if (c == 'S') {
                pin.unread(c);
                new SumpSession(store, pin, out).run();
            } else if (c >= 0) {
                pin.unread(c);
                http.serve(pin, out, secure);
            }
        } catch (Exception e) {
            // the connection ends
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static Properties settings() throws IOException {
        Properties p = new Properties();
        if (SETTINGS.exists()) {
            try (FileInputStream in = new FileInputStream(SETTINGS)) {
                p.load(in);
            }
        }
        return p;
    }

    /** A key pair for the loopback address, made with the JDK's keytool, and a trust store. */
    private static void makeKeys(File dir) throws IOException {
        String pass = Wire.hex(SecureRandom.getSeed(8));
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File ks = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        File ts = new File(dir, "truststore.p12");
        ks.delete();
        ts.delete();
        keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:" + InetAddress.getLoopbackAddress().getHostAddress(),
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", pass, "-keypass", pass);
        keytool(keytool, "-exportcert", "-alias", "standin", "-keystore", ks.getPath(), "-storepass", pass,
                "-file", cert.getPath());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", ts.getPath(), "-storepass", pass);
        Files.writeString(new File(dir, "password").toPath(), pass);
        for (File f : new File[] { ks, cert, ts, new File(dir, "password") }) {
            f.deleteOnExit();
        }
    }

    private static void keytool(String... cmd) throws IOException {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Makes this JVM's default TLS trust the key pair of dir. */
    private static void trust(File dir) throws IOException {
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", password(dir));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static String password(File dir) throws IOException {
        return Files.readString(new File(dir, "password").toPath());
    }

    private static SSLContext tlsContext(File dir) throws IOException {
        try {
            char[] pass = password(dir).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
                ks.load(in, pass);
            }
            // The JDK's own TLS, which takes over a socket whose first byte was read (Conscrypt,
            // which Robolectric puts first, cannot); it sets itself up with the JDK's providers.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
            c.init(kmf.getKeyManagers(), null, null);
            if (System.getProperty("jdk.tls.namedGroups") == null) {
                System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
            }
            List<Provider> before = List.of(Security.getProviders());
            for (Provider p : before) {
                if (p.getName().equals("Conscrypt")) {
                    Security.removeProvider(p.getName());
                }
            }
            try {
                c.createSSLEngine();
            } finally {
                for (int i = 0; i < before.size(); i++) {
                    if (Security.getProvider(before.get(i).getName()) == null) {
                        Security.insertProviderAt(before.get(i), i + 1);
                    }
                }
            }
            return c;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Properties p = settings();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = args.length > 1 ? new File(args[1]) : null;
        String user = args.length > 2 ? args[2] : p.getProperty("user");
        String password = args.length > 3 ? args[3] : p.getProperty("password");
        File keys = folder == null ? Files.createTempDirectory("standin-tls").toFile() : new File(folder, "tls");
        keys.mkdirs();
        makeKeys(keys);
        CloudServer s = start(port, folder, user, password, keys);
        System.out.println("stand-in cloud server at " + s.address() + ", account " + user + " (id " + s.userId() + ")");
        System.out.println("trust it with: -Djavax.net.ssl.trustStore=" + new File(keys, "truststore.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + password(keys) + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }
}
