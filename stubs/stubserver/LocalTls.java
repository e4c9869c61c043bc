/*
 * Stand-in for the public TLS certificates of the app's backend hosts: a self-signed certificate
 * for localhost that the replacement server (ReplacementServer) presents, and trust in it for
 * every HTTPS client of this JVM.
 *
 * The key pair is made once with the JDK's keytool into the file named by the system property
 * stubserver.keystore (default target/stubserver.p12). Trust: a trust store holding the JVM's
 * default CAs plus that certificate is written next to it (stubserver-trust.p12) and named by the
 * javax.net.ssl.trustStore properties, which Apache HttpClient (SSLContexts.createDefault) and
 * OkHttp read; it also becomes SSLContext.setDefault and the HttpsURLConnection default factory.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class LocalTls {

    private static final String ALIAS = "stubserver";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private LocalTls() {
    }

    /**
     * Makes (or reuses) the key pair, makes this JVM trust it, and returns the server's
     * SSLContext; null when no certificate could be made (the server then speaks plain HTTP only).
     */
    static SSLContext prepare() {
        try {
            final File keystoreFile = keystoreFile();
            KeyStore keystore = loadUsable(keystoreFile);
            if (keystore == null) {
                generate(keystoreFile);
                keystore = load(keystoreFile, "PKCS12", PASSWORD);
            }

            final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keystore, PASSWORD);
            // The JDK's own provider: a server socket layered over an accepted socket is needed.
            final SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
            server.init(kmf.getKeyManagers(), null, null);
            initJdkTls(server);

            trust(keystore, keystoreFile);
            return server;
        } catch (final IOException | GeneralSecurityException | RuntimeException e) {
            System.err.println("stubserver: no TLS (" + e + "); plain HTTP only");
            return null;
        }
    }

    /**
     * Only makes this JVM trust the certificate already made (for a class loader whose twin
     * serves the port).
     */
    static void trustExisting() {
        try {
            final File keystoreFile = keystoreFile();
            final KeyStore keystore = loadUsable(keystoreFile);
            if (keystore != null) {
                trust(keystore, keystoreFile);
                initJdkTls(SSLContext.getDefault());
            }
        } catch (final IOException | GeneralSecurityException | RuntimeException e) {
            System.err.println("stubserver: cannot trust the local certificate (" + e + ")");
        }
    }

    private static File keystoreFile() {
        return new File(System.getProperty("stubserver.keystore", "target/stubserver.p12")).getAbsoluteFile();
    }

    /**
     * Robolectric installs Conscrypt as the first security provider, and the JDK's TLS classes
     * cannot set themselves up with Conscrypt's EC parameters (ExceptionInInitializerError in
     * sun.security.ssl.NamedGroup, for good). So they are set up once with the JDK's providers
     * only: providers from outside the JDK are set aside while the first SSLEngine is made.
     */
    private static void initJdkTls(final SSLContext context) {
        final Provider[] providers = Security.getProviders();
        final List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < providers.length; i++) {
            if (!providers[i].getClass().getModule().isNamed()) {
                positions.add(i);
                Security.removeProvider(providers[i].getName());
            }
        }
        try {
            context.createSSLEngine();
        } finally {
            for (final int i : positions) {
                Security.insertProviderAt(providers[i], i + 1);
            }
        }
    }

    /** The keystore when it exists and its certificate is still valid, else null. */
    private static KeyStore loadUsable(final File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            final KeyStore ks = load(file, "PKCS12", PASSWORD);
            final Certificate cert = ks.getCertificate(ALIAS);
            if (!(cert instanceof X509Certificate) || ks.getKey(ALIAS, PASSWORD) == null) {
                return null;
            }
            ((X509Certificate) cert).checkValidity(Date.from(Instant.now().plus(1, ChronoUnit.DAYS)));
            return ks;
        } catch (final IOException | GeneralSecurityException e) {
            return null;
        }
    }

    private static void generate(final File file) throws IOException {
        final File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        final String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        final String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        final Process process = new ProcessBuilder(keytool, "-genkeypair",
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:" + loopback,
                "-validity", "3650", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true)
                .start();
        final String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("keytool failed: " + output.trim());
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
    }

    /** Default CAs plus the server certificate, for every HTTPS client of this JVM. */
    private static void trust(final KeyStore keystore, final File keystoreFile)
            throws IOException, GeneralSecurityException {
        final X509Certificate cert = (X509Certificate) keystore.getCertificate(ALIAS);
        final File trustFile = new File(keystoreFile.getParentFile(), "stubserver-trust.p12");
        final KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        final KeyStore defaults = defaultTrustStore();
        if (defaults != null) {
            final Enumeration<String> aliases = defaults.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                if (defaults.isCertificateEntry(alias)) {
                    trusted.setCertificateEntry(alias, defaults.getCertificate(alias));
                }
            }
        }
        trusted.setCertificateEntry(ALIAS, cert);
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trusted.store(out, PASSWORD);
        }

        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        final SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    /** The trust store the JVM uses by default (javax.net.ssl.trustStore, else jssecacerts or cacerts). */
    private static KeyStore defaultTrustStore() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        final String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (path == null || path.isEmpty() || "NONE".equals(path)) {
            final File security = new File(new File(System.getProperty("java.home"), "lib"), "security");
            final File jssecacerts = new File(security, "jssecacerts");
            path = (jssecacerts.isFile() ? jssecacerts : new File(security, "cacerts")).getPath();
            type = KeyStore.getDefaultType();
        }
        try {
            return load(new File(path), type, password == null ? null : password.toCharArray());
        } catch (final IOException | GeneralSecurityException e) {
            return null;
        }
    }

    private static KeyStore load(final File file, final String type, final char[] password)
            throws IOException, GeneralSecurityException {
        final KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        return ks;
    }
}
