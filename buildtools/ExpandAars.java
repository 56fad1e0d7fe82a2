/*
 * Turns a folder of AAR archives into a class folder and generated R sources for a plain Java
 * build. main lists the AARs in sorted name order and skips any that share a name with a file in
 * the optional skip folder. For each AAR it copies the .class entries of every embedded jar
 * through expand. When the AAR has R.txt and its manifest has a package attribute, it hands both
 * to writeR. Every R class draws on one static id counter, so ids stay distinct across all AARs of
 * a run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. For each AAR in a folder, this expands its
 * classes.jar and libs/*.jar into a classes folder, and writes an R class from its R.txt (with
 * made-up unique ids) into a source folder.
 *
 * Usage: java ExpandAars.java AAR_DIR CLASSES_DIR R_SOURCE_DIR [SKIP_DIR]
 * An AAR whose file name also stands in SKIP_DIR is left out.
 */
public class ExpandAars {
    /**
     * Captures the first package attribute's value; main uses find, so the attribute may stand
     * anywhere in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Shared by every writeR call of the run: the first plain int field gets 0x7f000001, the next
     * 0x7f000002, and so on.
     */
    private static int nextId = 0x7f000001;

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        Path sources = Paths.get(args[2]);
        List<Path> aars = new ArrayList<>();
        try (var files = Files.list(Paths.get(args[0]))) {
            // Sorting fixes the order in which AARs are handled, so generated ids repeat from run
            // to run, and a class file that two AARs both hold ends up as the later one's.
            files.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        for (Path aar : aars) {
            if (args.length > 3 && Files.exists(Paths.get(args[3]).resolve(aar.getFileName()))) {
                continue;
            }
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().toArray(ZipEntry[]::new)) {
                    String name = entry.getName();
                    // && binds tighter than ||, so this matches classes.jar or any .jar under
                    // libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        expand(zip.getInputStream(entry), classes);
                    }
                }
                ZipEntry rText = zip.getEntry("R.txt");
                Matcher manifest = PACKAGE.matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                if (rText != null && manifest.find()) {
                    writeR(manifest.group(1), read(zip, rText), sources);
                }
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void expand(InputStream jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().endsWith(".class")) {
                    continue;
                }
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }

    /** Lines of R.txt: "int TYPE NAME VALUE" or "int[] styleable NAME { V, ... }". */
    private static void writeR(String pkg, String rText, Path sources) throws IOException {
        // The TreeMap orders the nested classes by type name, keeping the output stable.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rText.split("\n")) {
            // At most four fields, so an array's braces with their spaces stay whole in f[3]; "int
            // id button 0x7f080001" gives type id and name button.
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) {
                continue;
            }
            StringBuilder type = types.computeIfAbsent(f[1], k -> new StringBuilder());
            // Arrays keep their listed values, styleable ints keep the file's value, and every
            // other int gets the next counter id instead of its R.txt value.
            String value = f[0].equals("int[]") ? "new int[] " + f[3]
                    : f[1].equals("styleable") ? f[3] : String.format("0x%08x", nextId++);
            type.append("        public static ").append(f[0]).append(' ').append(f[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("    public static final class ").append(type)
                .append(" {\n").append(fields).append("    }\n"));
        Path out = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }
}
