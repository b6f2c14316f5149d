package com.evdazo.blocmanagernetsms;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the server stand-in stubs/SmsServerStub.java as a process of its own, once a JVM, on the
 * copy of stubs/data that the build made (system property stub.data). Its output goes to
 * target/stub.log.
 */
public final class StubServer {
    public static final Path DATA = Paths.get(System.getProperty("stub.data"));
    public static final File LOG = new File("target/stub.log");
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            throw new IllegalStateException("port 443 is taken: stop what holds it (an earlier run's server stand-in?)");
        } catch (IOException free) {
            // nothing listens there yet
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/SmsServerStub.java", DATA.toString(), System.getProperty("stub.keystore"), "changeit")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the server stand-in did not start, see " + LOG);
    }
}
