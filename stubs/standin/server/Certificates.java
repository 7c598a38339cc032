/*
 * Stand-in for the phone-system server, which can't be had here: its TLS identity. The server's
 * own certificate is self-signed; this builds one at start (RSA 2048, SHA256withRSA, names
 * localhost, 127.0.0.1 and every name that the hosts file of -Djdk.net.hosts.file points at this
 * machine, such as the app's feedback host; valid 20 years) with a small DER writer, since the JDK
 * has no public API for making certificates, and puts it in an in-memory key store.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Certificates {

    static final char[] PASSWORD = "standin".toCharArray();

    final X509Certificate certificate;
    final KeyStore keyStore;

    Certificates(String commonName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        Date from = new Date(now - 24L * 3600 * 1000);
        Date to = new Date(now + 20L * 365 * 24 * 3600 * 1000);
        byte[] algorithm = seq(oid(1, 2, 840, 113549, 1, 1, 11), new byte[]{0x05, 0x00});
        byte[] name = seq(set(seq(oid(2, 5, 4, 3), tlv(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String host : hostNames()) names.write(tlv(0x82, host.getBytes(StandardCharsets.US_ASCII)));
        byte[] altNames = seq(names.toByteArray(), tlv(0x87, new byte[]{127, 0, 0, 1}));
        byte[] extensions = tlv(0xa3, seq(seq(oid(2, 5, 29, 17), tlv(0x04, altNames))));
        byte[] tbs = seq(tlv(0xa0, integer(BigInteger.valueOf(2))),
                integer(new BigInteger(63, new SecureRandom())),
                algorithm, name, seq(time(from), time(to)), name,
                pair.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = seq(tbs, algorithm, tlv(0x03, bits));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[]{certificate});
    }

    private Certificates(KeyStore keyStore) throws Exception {
        this.keyStore = keyStore;
        this.certificate = (X509Certificate) keyStore.getCertificate("server");
    }

    /** localhost and the names that the hosts file (-Djdk.net.hosts.file) gives a loopback address. */
    static Set<String> hostNames() throws java.io.IOException {
        Set<String> names = new LinkedHashSet<>(Collections.singleton("localhost"));
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null || !new File(hosts).isFile()) return names;
        for (String line : Files.readAllLines(new File(hosts).toPath())) {
            String[] fields = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (fields.length > 1 && fields[0].startsWith("127.")) names.addAll(Arrays.asList(fields).subList(1, fields.length));
        }
        return names;
    }

    /** The identity kept in file by an earlier start (if it names every host of hostNames), else a new one, kept there. */
    static Certificates saved(File file, String commonName) throws Exception {
        if (file.isFile()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
            Certificates kept = new Certificates(keyStore);
            Set<String> named = new LinkedHashSet<>();
            for (List<?> name : kept.certificate.getSubjectAlternativeNames()) named.add(String.valueOf(name.get(1)));
            if (named.containsAll(hostNames())) return kept;
        }
        Certificates made = new Certificates(commonName);
        try (OutputStream out = new FileOutputStream(file)) {
            made.keyStore.store(out, PASSWORD);
        }
        return made;
    }

    /** A TLS context of the JDK's own provider that serves this certificate. */
    SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception notThere) {
            context = SSLContext.getInstance("TLS");
        }
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Writes a PKCS12 trust store (password "standin") holding only this certificate, for HTTPS clients; whole or not at all. */
    void writeTrustStore(File file) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", certificate);
        File part = new File(file.getPath() + "." + ProcessHandle.current().pid());
        try (OutputStream out = new FileOutputStream(part)) {
            trust.store(out, PASSWORD);
        }
        Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            int bytes = n > 0xffff ? 3 : n > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) out.write(n >> (8 * i));
        }
        out.write(value, 0, n);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts) {
        return tlv(0x31, concat(parts));
    }

    private static byte[] integer(BigInteger value) {
        return tlv(0x02, value.toByteArray());
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int v = arcs[i];
            int groups = 1;
            while ((v >>> (7 * groups)) != 0) groups++;
            for (int g = groups - 1; g >= 0; g--) out.write(((v >>> (7 * g)) & 0x7f) | (g > 0 ? 0x80 : 0));
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] time(Date date) {
        boolean utc = date.getTime() < 2524608000000L; // UTCTime only reaches 2049
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }
}
