// Stand-in for the game server (stubs/, see README): not the real server.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Where the stand-in prints what the game client would show; tests may capture it. */
public final class Console {
    private static final PrintStream out = System.out;
    private static List<String> capture;
    private static boolean routed;

    private Console() {
    }

    public static synchronized void print(String line) {
        out.println(line);
        out.flush();
        if (capture != null) capture.add(line);
    }

    /** Starts keeping every printed line (System.out lines too, when the server routes them here). */
    public static synchronized void startCapture() {
        capture = new ArrayList<>();
    }

    public static synchronized List<String> captured() {
        return capture == null ? List.of() : new ArrayList<>(capture);
    }

    /** Routes System.out and System.err through print, line by line (once), so their lines are captured too. */
    static synchronized void routeSystemStreams() {
        if (routed) return;
        routed = true;
        System.setOut(lines());
        System.setErr(lines());
    }

    private static PrintStream lines() {
        return new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    super.write(b);
                    return;
                }
                String line = toString(StandardCharsets.UTF_8);
                reset();
                print(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                for (int i = off; i < off + len; i++) write(b[i]);
            }
        }, true, StandardCharsets.UTF_8);
    }
}
