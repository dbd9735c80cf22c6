// Chat server for local runs and tests: starts Debian's prosody with stubs/prosody/prosody.cfg.lua
// (not the real backend's chat server) and creates accounts with prosodyctl.
package com.zenlevio.im.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** A prosody on 127.0.0.1:5222, in the foreground of a child process, stopped by its process id. */
public final class Prosody {
    public static final int PORT = 5222;

    private final Path dir;
    private final Process process;

    private Prosody(Path dir, Process process) {
        this.dir = dir;
        this.process = process;
    }

    /**
     * Starts prosody from the folder that holds prosody.cfg.lua, unless a server already listens on
     * the port (then that one is used and left alone). Waits at most 10 s for the port.
     */
    public static Prosody start(Path dir) throws IOException {
        dir = dir.toAbsolutePath();
        if (listening()) {
            return new Prosody(dir, null);
        }
        Files.createDirectories(dir.resolve("data"));
        Files.createDirectories(dir.resolve("certs"));
        Process process = new ProcessBuilder("prosody", "--config", config(dir), "-F")
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("console.log").toFile()))
                .start();
        long deadline = System.currentTimeMillis() + 10000;
        while (!listening()) {
            if (!process.isAlive()) {
                throw new IOException("prosody exited with " + process.exitValue() + ", see " + dir.resolve("console.log"));
            }
            if (System.currentTimeMillis() > deadline) {
                process.destroyForcibly();
                throw new IOException("prosody did not open port " + PORT + " in 10 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        return new Prosody(dir, process);
    }

    /** Creates the account, or sets its password when it exists. */
    public void register(String user, String host, String password) throws IOException {
        Process ctl = new ProcessBuilder("prosodyctl", "--config", config(dir), "register", user, host, password)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("console.log").toFile()))
                .start();
        try {
            if (!ctl.waitFor(10, TimeUnit.SECONDS) || ctl.exitValue() != 0) {
                throw new IOException("prosodyctl register " + user + "@" + host + " failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Stops the prosody this object started (SIGTERM), and waits for it. */
    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String config(Path dir) {
        return dir.resolve("prosody.cfg.lua").toString();
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
