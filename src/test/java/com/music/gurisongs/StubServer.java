package com.music.gurisongs;

import java.io.IOException;
import java.net.Socket;

/** Starts the stand-in server of stubs/server on this machine unless it is up already. */
final class StubServer {

    /** The port the track arrays name; the server takes it as its setting. */
    static final int PORT = 8765;

    private StubServer() {
    }

    static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (isUp()) {
            return;
        }
        final Process server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            throw new IOException("The stand-in server did not start");
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
