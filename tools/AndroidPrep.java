/*
 * Turns the AARs Maven resolved into inputs a plain Java and Robolectric build can use, with main
 * driving every step in a fixed order. Each AAR is unpacked and its resources patched only when
 * its stamp file is older than the archive; its jars are merged into the class output once per
 * output folder, guarded by a marker file. aapt then compiles the app's and the libraries'
 * resources, and its R.txt supplies the values for every library R class, so aapt must finish
 * before those classes are written. writeIfChanged leaves generated files with unchanged content
 * untouched, so their timestamps stay put between runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by exec-maven-plugin in generate-sources (java tools/AndroidPrep.java TARGET AAPT FRAMEWORK_RES).
 * Maven resolves the AARs but puts none on a class path: this unpacks each AAR listed by dependency:list,
 * merges its jars into target/classes (test-scope AARs into target/test-classes), runs Debian's aapt over the
 * app's and the AARs' resources to make R and the resource apk, writes an R for each library package and
 * for com.cynovik.sdk.core, and the test_config.properties that Robolectric reads.
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "com.cynovik.guide";
    /**
     * Packages that get a full copy of the app's R with only the package line changed, so code in
     * those packages sees every resource id.
     */
    static final String[] FULL_R_COPIES = {"com.cynovik.sdk.core"};

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String aapt = args[1];
        String frameworkRes = args[2];
        Path base = Paths.get("").toAbsolutePath();
        Path aarRoot = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(target.resolve("test-tmp"));
        Path appRes = base.resolve("src/main/res");
        Path appAssets = base.resolve("src/main/assets");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Files.createDirectories(appRes);
        Files.createDirectories(appAssets);

        List<Path> resDirs = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        Map<String, Set<String>> libSymbols = new LinkedHashMap<>();
        // A line is expected as "group:artifact:type:version:scope:/path/x.aar" with anything
        // after ".aar" ignored; e.g. "g:a:aar:1.0:compile:/repo/a-1.0.aar" gives scope "compile",
        // the path "/repo/a-1.0.aar" and folder name "g_a". Lines lacking ":/" or ".aar" are
        // skipped.
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            int p = line.indexOf(":/");
            int e = line.indexOf(".aar", p);
            if (p < 0 || e < 0) continue;
            String[] coords = line.substring(0, p).trim().split(":");
            String scope = coords[coords.length - 1];
            Path aar = Paths.get(line.substring(p + 1, e + 4));
            String name = coords[0] + "_" + coords[1];
            Path dir = aarRoot.resolve(name);
            Path stamp = dir.resolve(".unpacked");
            // The stamp is written only after unzipping and patching succeed, so an interrupted
            // unpack is redone on the next run, as is one whose AAR file is newer than the stamp.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                unzip(aar, dir);
                fixResources(dir.resolve("res"));
                Files.write(stamp, new byte[0]);
            }
            // The marker under META-INF/aar-merged records that this artifact's jars are already
            // in this output folder; cleaning the folder removes the markers too, so the merge
            // runs again.
            Path into = "test".equals(scope) ? testClasses : classes;
            Path merged = into.resolve("META-INF/aar-merged/" + name);
            if (!Files.exists(merged)) {
                List<Path> jars = new ArrayList<>();
                jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) {
                    if (Files.exists(jar)) mergeJar(jar, into, coords[1]);
                }
                Files.createDirectories(merged.getParent());
                Files.write(merged, new byte[0]);
            }
            // Test-scope AARs contribute only classes; their resources, assets and symbols never
            // reach aapt or the R classes.
            if ("test".equals(scope)) continue;
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
            Path rTxt = dir.resolve("R.txt");
            Path libManifest = dir.resolve("AndroidManifest.xml");
            // The library's package comes from its manifest's package attribute, and each R.txt
            // line such as "int id title 0x7f08" adds the key "id title"; AARs sharing a package
            // pool their keys into one set.
            if (Files.exists(rTxt) && Files.exists(libManifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(libManifest));
                if (m.find()) {
                    Set<String> symbols = libSymbols.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
                    for (String l : Files.readAllLines(rTxt)) {
                        String[] f = l.split(" ");
                        if (f.length >= 3) symbols.add(f[1] + " " + f[2]);
                    }
                }
            }
        }

        Path gen = target.resolve("generated-sources/r");
        Path aaptOut = target.resolve("aapt");
        Path aaptGen = aaptOut.resolve("gen");
        Files.createDirectories(aaptGen);
        // --custom-package puts the generated R in the app package; the app's own res and assets
        // come first, followed by each library's -S and -A folder, and --auto-add-overlay accepts
        // resources found only in the later folders.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", frameworkRes, "-J", aaptGen.toString(),
                "--custom-package", APP_PACKAGE, "--output-text-symbols", aaptOut.toString(),
                "-F", aaptOut.resolve("resources.ap_").toString(), "-S", appRes.toString(), "-A", appAssets.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        for (Path a : assetDirs) { cmd.add("-A"); cmd.add(a.toString()); }
        // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
        // stall aapt.
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (proc.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed");
        }

        String appR = Files.readString(aaptGen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
        writeIfChanged(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"), appR);
        for (String pkg : FULL_R_COPIES) {
            writeIfChanged(gen.resolve(pkg.replace('.', '/') + "/R.java"),
                    appR.replaceFirst("package " + Pattern.quote(APP_PACKAGE) + ";", "package " + pkg + ";"));
        }
        Map<String, String> values = new LinkedHashMap<>();
        // The limit of 4 keeps an array literal whole: "int[] styleable Foo { 0x1, 0x2 }" maps key
        // "styleable Foo" to "int[] { 0x1, 0x2 }", and "int id title 0x7f08" maps "id title" to
        // "int 0x7f08".
        for (String l : Files.readAllLines(aaptOut.resolve("R.txt"))) {
            String[] f = l.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        for (Map.Entry<String, Set<String>> lib : libSymbols.entrySet()) {
            // The app package already received the full R above.
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            // Sorting the nested classes by type name gives the same text on every run, so
            // writeIfChanged can skip the write.
            Map<String, StringBuilder> types = new java.util.TreeMap<>();
            for (String sym : lib.getValue()) {
                String v = values.get(sym);
                // Symbols a library lists but aapt did not produce are dropped rather than written
                // with no value.
                if (v == null) continue;
                String[] ts = sym.split(" ");
                String[] tv = v.split(" ", 2);
                // Array values get their braces stripped and re-added with one space inside, e.g.
                // "{ 0x1, 0x2 }" stays "{ 0x1, 0x2 }" while "{0x1}" becomes "{ 0x1 }".
                String value = tv[0].equals("int[]") ? "{ " + tv[1].replaceAll("[{}]", "").trim() + " }" : tv[1];
                types.computeIfAbsent(ts[0], k -> new StringBuilder())
                        .append("    public static ").append(tv[0]).append(' ').append(ts[1]).append(" = ")
                        .append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            src.append("}\n");
            writeIfChanged(gen.resolve(lib.getKey().replace('.', '/') + "/R.java"), src.toString());
        }

        // Robolectric reads this file from the test class path; the paths written are absolute, as
        // main made them.
        writeIfChanged(testClasses.resolve("com/android/tools/test_config.properties"),
                "android_merged_manifest=" + manifest + "\n"
                        + "android_resource_apk=" + aaptOut.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                // An entry whose normalized path leaves the target folder, such as "../x", is
                // skipped.
                Path f = dir.resolve(e.getName()).normalize();
                if (!f.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(f);
                } else {
                    Files.createDirectories(f.getParent());
                    try (InputStream in = z.getInputStream(e)) {
                        // Overwriting lets a re-unpack of a newer AAR replace files from the
                        // earlier one.
                        Files.copy(in, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Rewrites that Debian's aapt v1 needs in some AAR resources. */
    static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Set<String> declared = new TreeSet<>();
        Set<String> used = new TreeSet<>();
        // Turns <id name="x"/> and <id name="x"></id> into <item type="id" name="x"/>.
        Pattern idTag = Pattern.compile("<id(\\s+name=\"[^\"]+\")\\s*(/>|>\\s*</id>)");
        // Drops the format attribute from android-namespace attr entries; the next pattern covers
        // the order where format comes before name.
        Pattern androidAttrFormat = Pattern.compile("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
        Pattern androidAttrFormatFirst = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")");
        Pattern idItem = Pattern.compile("<item\\s+type=\"id\"\\s+name=\"([^\"]+)\"|<item\\s+name=\"([^\"]+)\"\\s+type=\"id\"");
        // Matches plain @id/name references only; the lookbehind excludes @+id/ and @android:id/.
        Pattern idRef = Pattern.compile("(?<![+:])@id/([A-Za-z0-9_.]+)");
        for (Path f : xmls) {
            String text = Files.readString(f);
            String fixed = text;
            // Only XML in values* folders is rewritten and scanned for id declarations, while
            // references are collected from every XML file.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                fixed = idTag.matcher(fixed).replaceAll("<item type=\"id\"$1/>");
                fixed = androidAttrFormat.matcher(fixed).replaceAll("$1");
                fixed = androidAttrFormatFirst.matcher(fixed).replaceAll("<attr $1");
                Matcher m = idItem.matcher(fixed);
                while (m.find()) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            Matcher r = idRef.matcher(fixed);
            while (r.find()) used.add(r.group(1));
            // Files are rewritten only when a pattern changed them.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
        // Each referenced id with no item-form declaration gets one in a generated values file;
        // e.g. a layout using @id/foo with no item for foo yields <item type="id" name="foo"/>.
        used.removeAll(declared);
        if (!used.isEmpty()) {
            StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : used) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            ids.append("</resources>\n");
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/zz_referenced_ids.xml"), ids.toString());
        }
    }

    static void mergeJar(Path jar, Path into, String artifact) throws IOException {
        try (ZipFile z = new ZipFile(jar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                String name = e.getName();
                // Directories, the jar manifest and signature files are not copied into the shared
                // class folder.
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) {
                    continue;
                }
                byte[] data;
                try (InputStream in = z.getInputStream(e)) {
                    data = in.readAllBytes();
                }
                // Kotlin module files are prefixed with the artifact id so same-named files from
                // different jars do not collide, e.g. artifact "bar" turns
                // "META-INF/foo.kotlin_module" into "META-INF/bar_foo.kotlin_module".
                if (name.startsWith("META-INF/") && name.endsWith(".kotlin_module")) {
                    name = "META-INF/" + artifact + "_" + name.substring("META-INF/".length()).replace('/', '_');
                }
                Path f = into.resolve(name);
                Files.createDirectories(f.getParent());
                // Service files are appended with a newline separator so every jar's providers
                // stay listed; every other entry keeps the first copy written.
                if (name.startsWith("META-INF/services/") && Files.exists(f)) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write('\n');
                    b.write(data);
                    Files.write(f, b.toByteArray(), StandardOpenOption.APPEND);
                } else if (!Files.exists(f)) {
                    Files.write(f, data);
                }
            }
        }
    }

    static void writeIfChanged(Path f, String text) throws IOException {
        // Equal content is left untouched so the file's timestamp does not change.
        if (Files.exists(f) && Files.readString(f).equals(text)) return;
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }
}
