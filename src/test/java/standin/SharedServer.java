package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * One stand-in server per test run, on a copy of stubs/standin/data that a test may change, with every setting pointed
 * at it: Robolectric keeps one sandbox for all test classes, and the Belvevo endpoints are read once in it.
 */
public final class SharedServer {
    private static StandInServer server;
    private static Path data;

    public static synchronized StandInServer get() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("standin");
            Path from = new File("stubs/standin/data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path to = data.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
                }
            }
            server = StandInServer.start(data.toFile());
        }
        System.setProperty("adfurikun.server", server.url());
        System.setProperty("belvevo.rewarded.endpoint", server.url() + "/belvevo/reward.json");
        System.setProperty("belvevo.ad.endpoint", server.url() + "/belvevo/ad.html");
        return server;
    }

    /** The server's data folder, a copy that a test may change. */
    public static Path data() throws IOException {
        get();
        return data;
    }
}
