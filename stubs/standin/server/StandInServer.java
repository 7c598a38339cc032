/*
 * Stand-in for the phone-system server that the app signs in to, which can't be had here.
 * It listens on 127.0.0.1 only, on one or more ports (default 10009, 443 and 80: the app's
 * JSON-lines port without SRV records, its https:// file/phone-book and wss:// meeting address,
 * and plain http://). Every port takes every protocol: a connection that starts with a TLS handshake is
 * served over TLS with a self-signed certificate made at start; then a first byte '{' means the
 * JSON-lines connection (PwSession), anything else HTTP (Web, which hands /ignoows to Meetings).
 * The SIP port (5060) takes the SIP stack stand-in's dialogs instead (Sip).
 * State is in memory, seeded from seed.json.
 *
 *   java -cp <classes>:gson.jar standin.server.StandInServer [port ...] [-seed FILE] [-truststore FILE]
 *   (or -Dstandin.ports=10009,443,80 -Dstandin.seed=FILE); tests: new StandInServer(ports).start() / stop().
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {

    /** The port the app uses for its JSON-lines connection when no SRV record is found (failover/Failover). */
    public static final int PW_PORT = 10009;

    private final State state;
    private final int[] requested;
    private final Certificates certificates;
    private final SSLContext tls;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ExecutorService threads;

    /** A server on the given ports (0 = any free port) seeded from the default seed. */
    public StandInServer(int... ports) throws Exception {
        this(null, ports);
    }

    public StandInServer(String seedFile, int... ports) throws Exception {
        state = new State(State.loadSeed(seedFile));
        requested = ports.length == 0 ? new int[]{PW_PORT, 443, 80, Sip.PORT} : ports.clone();
        // -Dstandin.identity=FILE: one certificate for every start that names the same file
        String identity = System.getProperty("standin.identity");
        certificates = identity != null ? Certificates.saved(new File(identity), "localhost") : new Certificates("localhost");
        tls = certificates.serverContext();
    }

    public synchronized StandInServer start() throws IOException {
        if (threads != null) return this;
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        try {
            for (int port : requested) {
                ServerSocket listener = new ServerSocket();
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                listeners.add(listener);
                threads.execute(() -> accept(listener));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        for (ServerSocket l : listeners) close(l);
        listeners.clear();
        for (Socket s : open) close(s);
        open.clear();
        if (threads != null) threads.shutdownNow();
        threads = null;
    }

    /** The bound ports, in the order given (useful when 0 was asked for). */
    public synchronized int[] ports() {
        return listeners.stream().mapToInt(ServerSocket::getLocalPort).toArray();
    }

    public X509Certificate certificate() {
        return certificates.certificate;
    }

    /** Writes a PKCS12 trust store (password "standin") holding the server certificate, for HTTPS clients such as OkHttp. */
    public void writeTrustStore(File file) throws Exception {
        certificates.writeTrustStore(file);
    }

    /**
     * Makes HTTPS clients of this JVM that use the platform's default trust (OkHttp built after this call)
     * trust only this server's certificate: writes a temporary trust store and names it in javax.net.ssl.trustStore.
     */
    public StandInServer trustInThisJvm() throws Exception {
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        writeTrustStore(file);
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(Certificates.PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return this;
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                open.add(s);
                threads.execute(() -> serve(s));
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void serve(Socket raw) {
        Socket socket = raw;
        try {
            raw.setTcpNoDelay(true);
            if (raw.getLocalPort() == Sip.PORT) {
                Sip.serve(state, raw.getInputStream(), raw.getOutputStream());
                return;
            }
            InputStream rawIn = raw.getInputStream();
            int first = rawIn.read();
            if (first < 0) return;
            PushbackInputStream in;
            OutputStream out;
            if (first == 0x16) {
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, new ByteArrayInputStream(new byte[]{0x16}), true);
                Set<String> suites = new LinkedHashSet<>(Arrays.asList(ssl.getEnabledCipherSuites()));
                if (Arrays.asList(ssl.getSupportedCipherSuites()).contains("TLS_DHE_RSA_WITH_AES_256_CBC_SHA")) {
                    suites.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA"); // one of the three suites the app allows
                }
                ssl.setEnabledCipherSuites(suites.toArray(new String[0]));
                ssl.startHandshake();
                socket = ssl;
                open.add(ssl);
                in = new PushbackInputStream(ssl.getInputStream(), 1);
                out = ssl.getOutputStream();
                first = in.read();
                if (first < 0) return;
            } else {
                in = new PushbackInputStream(rawIn, 1);
                out = raw.getOutputStream();
            }
            in.unread(first);
            if (first == '{') new PwSession(state, socket, in, out).run();
            else new Web(state, socket, in, out).run();
        } catch (Exception e) {
            // handshake failed or the client went away
        } finally {
            close(socket);
            open.remove(raw);
            open.remove(socket);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        List<Integer> ports = new ArrayList<>();
        String seed = null, trustStore = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-seed")) seed = args[++i];
            else if (args[i].equals("-truststore")) trustStore = args[++i];
            else ports.add(Integer.parseInt(args[i]));
        }
        if (ports.isEmpty() && System.getProperty("standin.ports") != null) {
            for (String p : System.getProperty("standin.ports").split(",")) ports.add(Integer.parseInt(p.trim()));
        }
        StandInServer server = new StandInServer(seed, ports.stream().mapToInt(Integer::intValue).toArray());
        if (trustStore != null) server.writeTrustStore(new File(trustStore)); // before the ports open: a client that finds them open trusts it
        server.start();
        System.out.println("stand-in server on 127.0.0.1 ports " + Arrays.toString(server.ports())
                + (trustStore != null ? ", trust store " + trustStore : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
