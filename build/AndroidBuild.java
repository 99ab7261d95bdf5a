// Build helper run by the pom (java build/AndroidBuild.java main|test), doing the Android
// Gradle plugin's part that Maven lacks: it unpacks the AARs' classes onto the class path,
// packages the app's and the libraries' resources with Debian's aapt into the resource APK
// that Robolectric loads, compiles the libraries' R classes, and (test) writes Robolectric's
// test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class AndroidBuild {
    static final Path TARGET = Paths.get("target").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        // Any first argument other than "main" runs the test step, not only "test".
        if (args[0].equals("main")) main();
        else test();
    }

    /**
     * Lists one scope's AARs sorted by path, so the unpacking order and the -S order are the same
     * on every run. A scope with no directory yields an empty list rather than an error.
     */
    static List<Path> aars(String scope) throws IOException {
        Path dir = TARGET.resolve("aar").resolve(scope);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Clearing aar-res and generated-r first keeps resources and R sources of AARs that are no
     * longer listed from reaching aapt or javac.
     */
    static void main() throws Exception {
        Path classes = TARGET.resolve("classes");
        Path resRoot = TARGET.resolve("aar-res");
        Path generated = TARGET.resolve("generated-r");
        deleteTree(resRoot);
        deleteTree(generated);
        Files.createDirectories(generated);
        // -m with -J writes R.java files under package directories, and --auto-add-overlay lets a
        // later -S directory add resources that the app's own directory lacks. --non-constant-id
        // makes the ids non-final fields, and -F writes the resource APK that the test config
        // later names.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--non-constant-id",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", TARGET.resolve("resources.ap_").toString(), "-J", generated.toString()));
        // A TreeSet keeps the extra packages sorted and free of duplicates when several AARs share
        // one.
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars("main")) {
            // Each AAR gets its own resource directory named after its file, for example x-1.0.aar
            // gives aar-res/x-1.0, so same-named files from two libraries never overwrite each
            // other.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (isClassesJar(path)) {
                        // Library classes go straight into target/classes, next to the app's own
                        // classes. A class that appears in two AARs ends up with the later one's
                        // bytes, in sorted order.
                        unjar(zip.getInputStream(entry), classes);
                    } else if (path.startsWith("res/")) {
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        if (path.endsWith(".xml")) bytes = fixXml(new String(bytes, StandardCharsets.UTF_8));
                        // substring(4) drops the "res/" prefix, so res/values/values.xml is
                        // written to aar-res/<name>/values/values.xml.
                        write(res.resolve(path.substring(4)), bytes);
                    } else if (path.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        // Only the first package attribute is used, and an AAR whose manifest has
                        // none adds no extra package.
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // The directory exists only if some res/ entry was written, so an AAR without
            // resources adds no -S.
            if (Files.isDirectory(res)) {
                command.add("-S");
                command.add(res.toString());
            }
        }
        // The app's own package is removed because -M already makes aapt generate its R.
        packages.remove("ru.elnotor.player");
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's messages to the build log, and a non-zero exit stops the build
        // before javac runs.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app keeps its hand-written R; only the libraries' R classes are compiled.
        Files.delete(generated.resolve("ru/elnotor/player/R.java"));
        // The generated R classes are compiled into target/classes, the same directory the library
        // classes were unpacked into.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(generated)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        // The system compiler's run returns 0 on success, and passing null streams sends its
        // output to System.out and System.err.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the libraries' R classes");
        }
    }

    /**
     * Test-scope AARs whose file name is also in main scope are skipped, because main() already
     * unpacked their classes into target/classes. The rest go into test-classes, and then
     * Robolectric's properties file is written.
     */
    static void test() throws Exception {
        Set<String> main = new HashSet<>();
        for (Path aar : aars("main")) main.add(aar.getFileName().toString());
        Path testClasses = TARGET.resolve("test-classes");
        for (Path aar : aars("test")) {
            if (main.contains(aar.getFileName().toString())) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (isClassesJar(entry.getName())) {
                        unjar(zip.getInputStream(entry), testClasses);
                    }
                }
            }
        }
        // Every path in the config is made absolute, so it does not depend on the directory
        // Robolectric is started from.
        Path base = Paths.get("").toAbsolutePath();
        String config = "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                + "android_custom_package=ru.elnotor.player\n";
        // Placed at com/android/tools/test_config.properties on the test class path, where
        // Robolectric looks for its build config.
        write(testClasses.resolve("com/android/tools/test_config.properties"),
                config.getBytes(StandardCharsets.UTF_8));
    }

    static boolean isClassesJar(String path) {
        // Matches the AAR's main jar and jars directly under libs/: libs/a.jar matches,
        // libs/x/a.jar does not.
        return path.equals("classes.jar") || path.matches("libs/[^/]+\\.jar");
    }

    // Debian's aapt (v1) reads neither <id name="…"/> nor the framework's newer android:lStar.
    static byte[] fixXml(String text) {
        // Only the self-closing form with name as its sole attribute is rewritten. For example,
        // <id name="foo"/> becomes <item type="id" name="foo"/>.
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // The limit -1 keeps trailing empty strings, so the join restores a final newline. Any
        // whole line containing the attribute is dropped, including anything else that stands on
        // that line.
        return Arrays.stream(text.split("\n", -1)).filter(line -> !line.contains("android:lStar"))
                .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8);
    }

    static void unjar(InputStream input, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                // Jar manifests are skipped, so no jar's MANIFEST.MF lands in the class directory.
                if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                // On a ZipInputStream, readAllBytes reads only up to the end of the current entry.
                write(into.resolve(entry.getName()), jar.readAllBytes());
            }
        }
    }

    /**
     * Creates any missing parent directories, and Files.write replaces a file that already exists.
     */
    static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk lists a directory before its contents, so reverse order deletes children
            // first. Files.delete would fail on a non-empty directory.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
