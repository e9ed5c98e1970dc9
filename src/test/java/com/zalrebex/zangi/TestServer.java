package com.zalrebex.zangi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Starts the server replacement (stubs/server, built to target/server-classes) once per test JVM
 * on a free port, and points the app at it through the upco.server.port setting. Lines it prints
 * after "ready" (issued PINs) are kept for the tests.
 */
public final class TestServer {

    private static Process process;
    private static final StringBuffer output = new StringBuffer();

    private TestServer() {
    }

    public static synchronized int start() throws Exception {
        if (process == null) {
            int port = 0;
            BufferedReader in = null;
            String line = null;
            // Another build on this machine may take the port between its choice and the bind: a new one is tried.
            for (int tries = 0; tries < 5 && (line == null || !line.startsWith("ready")); tries++) {
                if (process != null) {
                    process.destroy();
                }
                try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
                    port = Math.max(a.getLocalPort(), b.getLocalPort()) + 2;
                }
                String java = System.getProperty("java.home") + "/bin/java";
                process = new ProcessBuilder(java, "-cp", "target/server-classes", "stubs.server.Server", String.valueOf(port))
                        .redirectErrorStream(true).start();
                in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                line = in.readLine();
            }
            if (line == null || !line.startsWith("ready")) {
                throw new IllegalStateException("server did not start: " + line);
            }
            BufferedReader started = in;
            Thread reader = new Thread(() -> {
                try {
                    for (String l; (l = started.readLine()) != null; ) {
                        output.append(l).append('\n');
                    }
                } catch (Exception ignored) {
                    // the server ended
                }
            });
            reader.setDaemon(true);
            reader.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            System.setProperty("upco.server.port", String.valueOf(port));
        }
        return Integer.parseInt(System.getProperty("upco.server.port"));
    }

    /** Tops up a user's balance through the server's operator console; waits for its answer. */
    public static void credit(String number, String amount) throws Exception {
        String done = "credit " + number + " ";
        int seen = output.length();
        process.getOutputStream().write(("credit " + number + " " + amount + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        for (int i = 0; i < 50 && output.indexOf(done, seen) < 0; i++) {
            Thread.sleep(100);
        }
    }

    /** The last PIN the server issued for this number or e-mail, waiting up to 5 s for it. */
    public static String lastPin(String who) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            String pin = null;
            for (String line : output.toString().split("\n")) {
                String[] parts = line.split(" ");
                if (parts.length == 3 && parts[0].equals("pin") && parts[1].equals(who)) {
                    pin = parts[2];
                }
            }
            if (pin != null) {
                return pin;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
