package com.obletec.howler.backend;

import com.obletec.howler.AppTestCase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the backend stand-in (stubs/backend) once for the test JVM, as a process of its own with
 * the settings that the build made, and stops it when the JVM ends. Its log is kept, for the
 * migration keys that it prints.
 */
public final class TestBackend {
    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static Process process;

    private TestBackend() {
    }

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dbackend.keystore=" + System.getProperty("backend.keystore"), "backend.Backend")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    log.add(line);
                    System.out.println(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitForPort(new InetSocketAddress("127.0.0.2", 443));
        waitForPort(new InetSocketAddress("127.0.0.3", 443));
    }

    private static void waitForPort(InetSocketAddress address) throws Exception {
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(address, 200);
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("The backend stand-in did not start: " + log);
    }

    /**
     * The migration key that the stand-in printed for this user; the line comes through the
     * process's output, so it may reach the log after the user's sign-up answer.
     */
    public static String migrationKeyOf(String userId) {
        Pattern pattern = Pattern.compile(".*" + Pattern.quote(userId) + ".*migration key:? (\\S+).*");
        String[] key = {null};
        AppTestCase.await("the migration key of " + userId, () -> {
            for (String line : log) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    key[0] = matcher.group(1);
                }
            }
            return key[0] != null;
        });
        return key[0];
    }

    /**
     * The lines the stand-in printed that contain the text.
     */
    public static long linesWith(String text) {
        return log.stream().filter(line -> line.contains(text)).count();
    }
}
