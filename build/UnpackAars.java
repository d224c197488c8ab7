// Build step: Maven resolves AARs but puts none on a class path. This writes the classes of each
// AAR in target/aar (classes.jar and libs/*.jar) into target/classes, and those of the AARs that
// only the tests bring (target/aar-test) into target/test-classes.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // The target directory is the only argument, and a call without it fails at args[0] before
        // anything is written.
        Path target = Path.of(args[0]);
        // The main AAR names are kept so the test loop can skip them: an AAR with the same file
        // name in both directories goes to classes only.
        Set<String> main = names(target.resolve("aar"));
        for (String name : main) unpack(target.resolve("aar").resolve(name), target.resolve("classes"));
        for (String name : names(target.resolve("aar-test"))) {
            if (!main.contains(name)) unpack(target.resolve("aar-test").resolve(name), target.resolve("test-classes"));
        }
    }

    private static Set<String> names(Path dir) throws IOException {
        // A missing directory yields an empty set, so a build with no AARs does nothing.
        if (!Files.isDirectory(dir)) return Set.of();
        try (var files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toSet());
        }
    }

    private static void unpack(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                // Only classes.jar at the AAR's root and .jar entries anywhere under libs/ are
                // copied; resources and the manifest are left out.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        copyJar(in, out);
                    }
                }
            }
        }
    }

    private static void copyJar(InputStream jar, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            String name = entry.getName();
            // && binds tighter than ||, so META-INF entries are skipped unless they end in
            // .kotlin_module, while directories and module-info.class are always skipped.
            if (entry.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/")
                && !name.endsWith(".kotlin_module")) continue;
            Path file = out.resolve(name).normalize();
            // An entry whose normalized path leaves out, such as ../x.class, is skipped.
            if (!file.startsWith(out)) continue;
            Files.createDirectories(file.getParent());
            // Files.copy reads the stream only to the end of the current entry, and
            // REPLACE_EXISTING lets a later jar overwrite a same-named class from an earlier one.
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
