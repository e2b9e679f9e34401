// Stand-in Minecraft server host for VRXClans (standin.Main): the command line; not a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * java -jar standin-server-*-server.jar [--folia] [--without A,B] in the server folder. A main thread runs 20 ticks a
 * second; console lines from stdin are handled on it between ticks ("wait N" holds the following lines N ticks,
 * "stop" disables the plugins and exits 0). At the end of stdin the server keeps running until stopped or killed.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        boolean folia = false;
        Set<String> without = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--folia")) folia = true;
            else if (args[i].equals("--without") && i + 1 < args.length) without.addAll(Set.of(args[++i].split(",")));
            else if (args[i].startsWith("--without=")) without.addAll(Set.of(args[i].substring(10).split(",")));
            else System.err.println("Unknown argument: " + args[i]);
        }
        StandInServer server = new StandInServer(new File("."), folia, without);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "standin-shutdown"));

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // stdin gone: keep running until stopped or killed
            }
        }, "standin-console");
        reader.setDaemon(true);

        server.loadPlugins();
        server.enablePlugins();
        reader.start();

        long holdUntil = 0;
        long next = System.nanoTime();
        while (true) {
            server.tick();
            String line;
            while (server.currentTick() >= holdUntil && (line = lines.poll()) != null) {
                String[] words = line.strip().split("\\s+");
                String verb = words[0].toLowerCase(Locale.ROOT);
                if (verb.equals("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (verb.equals("wait") && words.length > 1) {
                    holdUntil = server.currentTick() + Long.parseLong(words[1]);
                } else {
                    server.runLine(line);
                }
            }
            next += 50_000_000L;
            long left = next - System.nanoTime();
            if (left > 0) LockSupport.parkNanos(left); else next = System.nanoTime();
        }
    }
}
