package remoteoutput;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the mod in the stand-in host (stubhost.Launcher) on a world folder and feeds it console lines. */
public final class Host {
    private Host() {
    }

    /** What the host printed while it ran the lines; {@code properties} are JVM options such as -Dstubhost.dist=client. */
    public static String run(Path world, List<String> properties, String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(properties);
        command.addAll(List.of("stubhost.Launcher", world.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new AssertionError("the host did not stop:\n" + out);
        }
        return out;
    }

    public static String run(Path world, String... lines) throws IOException, InterruptedException {
        return run(world, List.of(), lines);
    }
}
