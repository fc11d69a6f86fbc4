/*
 * Unpacks the AARs listed in target/aars-main.txt and target/aars-all.txt, then runs aapt once to
 * build target/resources.ap_ and regenerate the R sources. Class jars go to target/classes for
 * main AARs and to target/test-classes for the rest. Only main AARs have their res trees copied,
 * with XML rewritten, and each copied tree is added as an overlay. A key built from the lists and
 * input-tree stamps is compared with target/aar/stamp, so unchanged inputs skip the run. A library
 * whose R is hand-written in src/main/java gets its ids pinned through a generated public.xml;
 * other libraries become aapt extra packages.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Unpacks the AARs Maven resolved (classes into target/classes or target/test-classes, res for aapt) and runs aapt once. */
public class AarSetup {
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]), gen = target.resolve("generated-sources/aapt");
        Set<String> main = list(target.resolve("aars-main.txt")), all = list(target.resolve("aars-all.txt"));
        Path stamp = target.resolve("aar/stamp");
        // Any change to either AAR set, or to the mtime or size of any file in the listed inputs,
        // changes the key and forces a rerun.
        String key = main + "|" + all + stamp("tools/AarSetup.java") + stamp("src/main/AndroidManifest.xml") + stamp("src/main/res") + stamp("src/main/assets");
        // The gen check forces a rerun when the generated sources were deleted, even if the stamp
        // still matches.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.exists(gen)) return;
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(Path.of("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        cmd.addAll(List.of("-S", "src/main/res"));
        Set<String> pkgs = new TreeSet<>();
        StringBuilder pub = new StringBuilder();
        for (String aar : all) {
            boolean isMain = main.contains(aar);
            Path out = target.resolve(isMain ? "classes" : "test-classes");
            // For example, /repo/foo-1.0.aar extracts to target/aar/foo-1.0/res.
            Path res = target.resolve("aar").resolve(Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "")).resolve("res");
            String pkg = null;
            boolean hasRes = false;
            try (ZipInputStream z = new ZipInputStream(new FileInputStream(aar))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // unjar wraps this stream again, so it reads only the bytes of the current
                    // nested jar entry.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) unjar(z, out);
                    else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = PKG.matcher(new String(z.readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (isMain && n.startsWith("res/")) {
                        Path f = res.resolve(n.substring(4));
                        Files.createDirectories(f.getParent());
                        byte[] b = z.readAllBytes();
                        // Only XML is rewritten; images and other files are copied byte for byte.
                        if (n.endsWith(".xml")) b = rewrite(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(f, b);
                        hasRes = true;
                    }
                }
            }
            // Test-only AARs never set hasRes, so they add no resource overlay and no R package.
            if (!hasRes) continue;
            cmd.addAll(List.of("-S", res.toString()));
            // Without a manifest package the resources are still overlaid, but no R is generated
            // or pinned for them.
            if (pkg == null) continue;
            Path handR = Path.of("src/main/java", pkg.replace('.', '/'), "R.java");
            if (Files.exists(handR)) pin(Files.readString(handR), pub);
            else pkgs.add(pkg);
        }
        Path pubRes = target.resolve("aar/public-ids/res");
        Files.createDirectories(pubRes.resolve("values"));
        // The file is written even when pub is empty, so the -S directory below always exists.
        Files.writeString(pubRes.resolve("values/public.xml"), "<resources>\n" + pub + "</resources>\n");
        cmd.addAll(List.of("-S", pubRes.toString()));
        if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        // Reverse order deletes files before their parent directories.
        if (Files.exists(gen)) try (var w = Files.walk(gen)) { w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is drained before waitFor so a full pipe cannot stall aapt.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(String.join(" ", cmd) + "\n" + log);
            System.exit(1);
        }
        // The key is saved only after aapt succeeds, so a failed run is retried next time.
        Files.writeString(stamp, key);
    }

    /** Keeps the ids of a hand-written library R (shipped in src/main/java) by declaring them public; aapt v1 wants attr as type 1, so attrs cannot be kept. */
    static void pin(String r, StringBuilder pub) {
        String type = null;
        // Each class name sets the current resource type, and the int fields that follow with 0x7f
        // ids are pinned under it.
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x7f[0-9a-fA-F]{6})").matcher(r);
        // Style field names map back to resource names, for example Theme_App becomes Theme.App.
        while (m.find())
            if (m.group(1) != null) type = m.group(1);
            else if (!type.equals("attr")) pub.append("<public type=\"" + type + "\" name=\"" + (type.equals("style") ? m.group(2).replace('_', '.') : m.group(2)) + "\" id=\"" + m.group(3) + "\"/>\n");
    }

    static String stamp(String dir) throws IOException {
        if (!Files.exists(Path.of(dir))) return "";
        StringBuilder b = new StringBuilder();
        try (var w = Files.walk(Path.of(dir))) {
            // Entries are sorted so the stamp does not depend on walk order.
            for (Path f : (Iterable<Path>) w.sorted()::iterator) b.append('|').append(f).append(Files.getLastModifiedTime(f)).append(Files.size(f));
        }
        return b.toString();
    }

    static Set<String> list(Path f) throws IOException {
        Set<String> s = new LinkedHashSet<>();
        // Blank entries are dropped, and the LinkedHashSet removes duplicates while keeping list
        // order.
        for (String x : Files.readString(f).trim().split(File.pathSeparator)) if (!x.isBlank()) s.add(x);
        return s;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream j = new ZipInputStream(in);
        for (ZipEntry e; (e = j.getNextEntry()) != null; ) {
            // module-info.class entries are skipped, so they are not copied into the class output.
            if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.write(f, j.readAllBytes());
        }
    }

    /** aapt v1 rewrites of library resources. */
    static String rewrite(String s) {
        // Turns <id name="x"/> into an id item, drops format from android: attrs in either
        // attribute order, and turns @id/ references into @+id/ so aapt creates those ids.
        return s.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                .replace("\"@id/", "\"@+id/");
    }
}
