// Stand-in for the game server (stubs/, see README): not the real server.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Where the stand-in prints what the game client would show; tests may capture it. */
public final class Console {
    private static PrintStream out = System.out;
    private static List<String> capture;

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

    static synchronized void setOut(PrintStream stream) {
        out = stream;
    }
}
