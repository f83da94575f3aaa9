import java.nio.file.Path;

import evdedex.anon.evdedex.romtransfer.LegacyTransferService;
import evdedex.anon.evdedex.romtransfer.LegacyVersionDetector;

public final class TestDetection {
    public static void main(String[] args) {
        for (String arg : args) {
            Path path = Path.of(arg);
            LegacyTransferService.Generation generation = LegacyTransferService.detect(path);
            // An undetected file prints version=null, because version detection runs only after a
            // generation is found.
            System.out.println(path.getFileName() + " generation=" + generation
                    + " version=" + (generation == null ? null : LegacyVersionDetector.detect(generation, path)));
        }
    }
}
