package com.evdazo.blocmanagernetsms;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** Writes a data file of the running stand-in anew: its header line, then the given rows. */
    public static void write(String file, String... rows) throws IOException {
        Path path = DATA.resolve(file);
        List<String> lines = new ArrayList<>(Files.readAllLines(path).subList(0, 1));
        lines.addAll(Arrays.asList(rows));
        Files.write(path, lines);
    }

    public static void append(String file, String... rows) throws IOException {
        Files.write(DATA.resolve(file), Arrays.asList(rows), StandardOpenOption.APPEND);
    }

    /** The reports of sent (0) and delivered (1) messages that reached the stand-in: "id\tdelivered\timei". */
    public static List<String> reports() throws IOException {
        Path path = DATA.resolve("reports.tsv");
        return Files.exists(path) ? Files.readAllLines(path) : new ArrayList<>();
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
