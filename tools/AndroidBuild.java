/*
 * Turns Android library archives and resources into inputs for a plain JVM build. The main method
 * clears a scratch folder and extracts each archive's jars into the main or test class output.
 * Resources from the main archives go into per-archive folders. aapt then runs once over the app's
 * and those libraries' resources, producing a resource package and an R.txt symbol table. Two
 * later steps read that table: one compares it with the committed R class, and the other generates
 * and compiles an R class for each library package, so both must follow the aapt run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.tools.ToolProvider;

/**
 * Build step run by Maven in generate-sources, since the Android Gradle plugin is not used here:
 * puts every AAR's classes on the class paths, packages the resources with Debian's aapt for
 * Robolectric, checks the committed R.java against aapt's ids, and compiles the libraries' R classes.
 * Arguments: the project folder and the framework-res.apk to link against.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path framework = Path.of(args[1]);
        Path target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path work = target.resolve("android");
        // Wiping the scratch folder first means resource files dropped from an archive do not
        // linger in its extracted folder, and the R.txt read below comes from this run.
        deleteTree(work);
        Files.createDirectories(work);

        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = new HashSet<>();
        // A test archive with the same file name as a main one is skipped below, so its classes
        // are not copied a second time into the test output.
        for (Path aar : mainAars) mainNames.add(aar.getFileName().toString());
        List<String> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res").toString());
        // Both maps are keyed by archive name without ".aar" and keep the sorted file order, so
        // the generated R sources come out the same on every run.
        Map<String, String> libraryPackages = new LinkedHashMap<>();
        Map<String, List<String>> librarySymbols = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            unpackAar(aar, classes, work, resDirs, libraryPackages, librarySymbols);
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                // Passing null for the resource list means only a test archive's jars, manifest
                // package and R.txt are taken; its resources are neither extracted nor linked by
                // aapt.
                unpackAar(aar, testClasses, work, null, libraryPackages, librarySymbols);
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -J and --output-text-symbols both point at the scratch folder, which is where R.txt is
        // read from next.
        List<String> command = new ArrayList<>(List.of(
            "aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest.toString(), "-I", framework.toString(), "-F", apk.toString(),
            "-J", work.toString(), "--output-text-symbols", work.toString()));
        for (String dir : resDirs) {
            command.add("-S");
            command.add(dir);
        }
        // inheritIO sends aapt's messages to the build log, and any nonzero exit stops the build.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> symbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            // An R.txt line reads like "int string app_name 0x7f0b0001". The split limit of 4
            // keeps a whole int[] value, braces and commas included, in the last part. The key
            // here would be "string app_name", and the full line is stored so later steps can take
            // its value or compare its ending.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) symbols.put(parts[1] + " " + parts[2], line);
        }
        // The committed app R class is checked before any library R class is built, so a mismatch
        // fails before javac runs.
        checkCommittedR(base.resolve("src/main/java/com/lorrotix/nativeapp/R.java"), symbols);
        compileLibraryR(work, classes, libraryPackages, librarySymbols, symbols);

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        // The file goes under com/android/tools in the test output so it sits on the test class
        // path at that resource path.
        Files.writeString(config.resolve("test_config.properties"),
            "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.lorrotix.nativeapp\n");
    }

    private static void unpackAar(Path aar, Path classesDir, Path work, List<String> resDirs,
                                  Map<String, String> packages, Map<String, List<String>> symbols) throws IOException {
        // This name keys both maps and the resource subfolder, so two archives with the same base
        // name share a folder and the later one replaces the earlier map entries.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resOut = work.resolve("res").resolve(name);
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String entryName = entry.getName();
                if (entry.isDirectory()) continue;
                if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // Every jar reuses one temporary file, which works because each is fully
                        // unpacked before the next entry is read.
                        Path jar = work.resolve("jar.tmp");
                        Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
                        unzipClasses(jar, classesDir);
                    }
                } else if (entryName.equals("AndroidManifest.xml")) {
                    String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                    // When the manifest has no package attribute, the archive gets no entry, and
                    // its R.txt is ignored when library R classes are built.
                    if (matcher.find()) packages.put(name, matcher.group(1));
                } else if (entryName.equals("R.txt")) {
                    String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    // Blank lines are dropped so every kept line can be split into its four
                    // fields.
                    symbols.put(name, text.lines().filter(line -> !line.isBlank()).toList());
                } else if (resDirs != null && entryName.startsWith("res/")) {
                    // Dropping the "res/" prefix maps res/values/values.xml to
                    // work/res/<name>/values/values.xml.
                    Path out = resOut.resolve(entryName.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    // Only XML is rewritten; images and other files are copied byte for byte.
                    if (entryName.endsWith(".xml")) data = oldAaptXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        // hasRes can only be true when resDirs is non-null, and archives without resources add no
        // -S folder.
        if (hasRes) resDirs.add(resOut.toString());
    }

    /** framework-res.apk is API 29: drop attributes it does not know, and aapt2's id shorthand. */
    private static String oldAaptXml(String text) {
        // For example, a line like <item name="android:lStar">…</item> is removed whole, and <id
        // name="x"/> becomes <item name="x" type="id"/>.
        return text
            .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
            .replaceAll("(?m)^.*\"android:lStar\".*$", "")
            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
    }

    private static void unzipClasses(Path jar, Path classesDir) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // Only base entries are extracted; the alternate copies under META-INF/versions/
                // are left out.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/versions/")) continue;
                Path out = classesDir.resolve(entry.getName()).normalize();
                // An entry whose normalized path lands outside the class folder, for example
                // through "..", is not written.
                if (!out.startsWith(classesDir)) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    // Jars are processed in sorted archive order, so a later jar's file replaces
                    // an earlier one with the same path.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The committed R.java is the truth: a pin in public.xml that differs fails the build. */
    private static void checkCommittedR(Path rJava, Map<String, String> symbols) throws IOException {
        // Holds the most recent nested class name, and each field is checked under it; a field
        // seen before any class is looked up as "null name" and reported.
        String type = null;
        List<String> wrong = new ArrayList<>();
        Pattern typePattern = Pattern.compile("static final class (\\w+)");
        // Only fields written exactly as "static int name = number;" are checked; int[] fields do
        // not match.
        Pattern fieldPattern = Pattern.compile("static int (\\w+) = (-?\\d+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher typeMatch = typePattern.matcher(line);
            if (typeMatch.find()) type = typeMatch.group(1);
            Matcher field = fieldPattern.matcher(line);
            if (field.find()) {
                // The decimal value is formatted as eight hex digits, so 2131361793 becomes
                // 0x7f0b0001 and -1 becomes 0xffffffff, matching how R.txt prints ids.
                String expected = String.format("0x%08x", Integer.parseInt(field.group(2)));
                String found = symbols.get(type + " " + field.group(1));
                if (found == null || !found.endsWith(" " + expected)) wrong.add(type + "." + field.group(1) + " " + expected + " != " + found);
            }
        }
        // Every mismatch is collected first, so one failure lists them all.
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java differs from aapt:\n" + String.join("\n", wrong));
    }

    private static void compileLibraryR(Path work, Path classes, Map<String, String> packages,
                                        Map<String, List<String>> librarySymbols, Map<String, String> symbols) throws IOException {
        Map<String, Map<String, List<String>>> byPackage = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : librarySymbols.entrySet()) {
            String pkg = packages.get(entry.getKey());
            // The app's own package is skipped because its R class is committed and checked
            // separately.
            if (pkg == null || pkg.equals("com.lorrotix.nativeapp")) continue;
            Map<String, List<String>> types = byPackage.computeIfAbsent(pkg, key -> new LinkedHashMap<>());
            for (String line : entry.getValue()) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) continue;
                String merged = symbols.get(parts[1] + " " + parts[2]);
                // aapt's merged id wins when the same type and name exist. Library line "int
                // string lib_label 0x7f0a0003" with merged value 0x7f0b0010 yields "public static
                // int lib_label = 0x7f0b0010;". Symbols aapt never saw keep the library's own
                // value.
                String value = merged != null ? merged.split(" ", 4)[3] : parts[3];
                List<String> fields = types.computeIfAbsent(parts[1], key -> new ArrayList<>());
                String field = "public static " + parts[0] + " " + parts[2] + " = " + value + ";";
                // Libraries sharing a package feed one R class, and identical field lines are
                // written once.
                if (!fields.contains(field)) fields.add(field);
            }
        }
        List<String> sources = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> entry : byPackage.entrySet()) {
            StringBuilder source = new StringBuilder("package " + entry.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, List<String>> type : entry.getValue().entrySet()) {
                source.append("public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue()) source.append(field).append('\n');
                source.append("}\n");
            }
            source.append("}\n");
            // Package a.b is written to work/r-src/a/b/R.java.
            Path file = work.resolve("r-src").resolve(entry.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.toString());
            sources.add(file.toString());
        }
        if (sources.isEmpty()) return;
        List<String> javacArgs = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javacArgs.addAll(sources);
        // The JDK compiler runs in-process with its default streams and writes the R classes into
        // the main class output.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(String[]::new)) != 0) {
            throw new IllegalStateException("library R classes failed to compile");
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list, and sorting the .aar paths keeps unpacking order
        // repeatable.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(path -> path.toString().endsWith(".aar")).sorted().toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when deleted.
            for (Path path : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
