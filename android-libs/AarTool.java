/*
 * Prepares Android library archives for a build that calls aapt v1 directly, in two commands that
 * share only a folder layout, so unpack must run before r. unpack pours the compiled classes of
 * every archive into one class tree and keeps each archive's resources, symbol list and manifest
 * in its own folder, rewriting resource XML through forAapt1 on the way. r merges test activities
 * into one manifest, runs a single aapt package over every resource tree and turns the merged
 * R.txt into per-package R classes. Sorted listings from list fix the order of both steps.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * AAR handling without the Android Gradle plugin (run with `java AarTool.java ...`).
 *
 * unpack AARS CLASSES OUT
 *   each AARS/NAME.aar: classes.jar and libs/*.jar unpacked into CLASSES; res/, R.txt and
 *   AndroidManifest.xml copied to OUT/NAME/, res rewritten for aapt v1.
 * r MANIFEST RES TARGET MAIN_OUT TEST_OUT
 *   TARGET/AndroidManifest.xml = MANIFEST plus the test AARs' activities (as in Gradle's merged manifest
 *   for unit tests, e.g. ui-test-manifest's ComponentActivity); one aapt run of it over RES and every
 *   MAIN_OUT/NAME/res and TEST_OUT/NAME/res -> TARGET/resources.ap_ (Robolectric reads that manifest
 *   from it); R.java of the app and of each main library package in TARGET/generated-sources/r, of each
 *   test library package in TARGET/generated-test-sources/r (names from the AAR's R.txt, ids from the
 *   one merged table TARGET/R.txt).
 */
public class AarTool {
  static final String ANDROID = "http://schemas.android.com/apk/res/android";

  public static void main(String[] a) throws Exception {
    // Any first argument other than "unpack" runs the R step; an absent library folder becomes an
    // empty list through libs.
    if (a[0].equals("unpack")) unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
    else r(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), libs(Path.of(a[4])), libs(Path.of(a[5])));
  }

  static void unpack(Path aars, Path classes, Path out) throws IOException {
    for (Path aar : list(aars, ".aar")) {
      Path dir = out.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          // Only the top-level classes.jar and jars directly under libs/ match. Every archive
          // unzips into the same CLASSES tree, and since archives come sorted, a path present in
          // two of them ends up as the later archive's copy.
          if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
            unzip(z.getInputStream(e), classes);
          } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
            byte[] b = z.getInputStream(e).readAllBytes();
            if (n.startsWith("res/") && n.endsWith(".xml")) b = forAapt1(new String(b, "UTF-8")).getBytes("UTF-8");
            Files.createDirectories(dir.resolve(n).getParent());
            Files.write(dir.resolve(n), b);
          }
        }
      }
    }
  }

  /** aapt2-only syntax that aapt v1 refuses; android:lStar is API 31, newer than framework-res. */
  static String forAapt1(String s) {
    // Worked example: <id name="a"/> becomes <item type="id" name="a"/>, and a closing </id>
    // becomes </item> so paired tags stay balanced; lStar declarations and android:lStar
    // attributes, with their leading whitespace, are dropped.
    return s.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>")
        .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "").replaceAll("\\sandroid:lStar=\"[^\"]*\"", "");
  }

  static void unzip(InputStream in, Path to) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    // Files.copy reads the stream only to the end of the current entry, so each pass writes one
    // file.
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
      Files.createDirectories(to.resolve(n).getParent());
      Files.copy(z, to.resolve(n), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void r(Path manifest, Path res, Path target, List<Path> main, List<Path> test) throws Exception {
    Path merged = target.resolve("AndroidManifest.xml");
    Document doc = read(manifest);
    Node application = doc.getElementsByTagName("application").item(0);
    for (Path lib : test) {
      Path m = lib.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      Document d = read(m);
      String pkg = d.getDocumentElement().getAttribute("package");
      NodeList activities = d.getElementsByTagName("activity");
      for (int i = 0; i < activities.getLength(); i++) {
        // importNode copies the activity and its children into the app document; in library
        // com.example.lib, .Foo becomes com.example.lib.Foo, while fully qualified names stay as
        // they are.
        Element act = (Element) doc.importNode(activities.item(i), true);
        String name = act.getAttributeNS(ANDROID, "name");
        if (name.startsWith(".")) act.setAttributeNS(ANDROID, "android:name", pkg + name);
        application.appendChild(act);
      }
    }
    TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(doc), new StreamResult(merged.toFile()));

    Path gen = target.resolve("generated-sources/r"), testGen = target.resolve("generated-test-sources/r");
    Files.createDirectories(gen);
    Files.createDirectories(testGen);
    // With -m and -J, aapt writes R.java for the merged manifest's package under gen, and
    // --output-text-symbols writes the TARGET/R.txt read below.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", merged.toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
        "--output-text-symbols", target.toString()));
    // The order of the -S arguments is the app's RES, then each main library, then each test
    // library; folders without res/ are skipped.
    for (Path dir : Stream.concat(Stream.of(res), Stream.concat(main.stream(), test.stream()).map(d -> d.resolve("res"))).toList()) {
      if (Files.isDirectory(dir)) { cmd.add("-S"); cmd.add(dir.toString()); }
    }
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

    // merged table: "type class name" -> "int 0x7f..." / "int[] { ... }"
    Map<String, String> table = new HashMap<>();
    // Worked example: "int id title 0x7f0a0001" is stored as "id title" -> "int 0x7f0a0001".
    for (String[] f : symbols(target.resolve("R.txt"))) table.put(f[1] + " " + f[2], f[0] + " " + f[3]);

    // Seeded with the app package, whose R.java aapt already wrote; main packages join after the
    // first pass, so a package in both lists is generated only in generated-sources.
    Set<String> done = new HashSet<>(Set.of(doc.getDocumentElement().getAttribute("package")));
    int missing = 0;
    for (List<Path> libs : List.of(main, test)) {
      Map<String, Map<String, List<String>>> byPackage = new TreeMap<>();   // package -> class -> lines
      for (Path lib : libs) {
        Path rtxt = lib.resolve("R.txt");
        if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
        String pkg = read(lib.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
        if (done.contains(pkg)) continue;
        for (String[] f : symbols(rtxt)) {
          String v = table.get(f[1] + " " + f[2]);
          if (v == null) { missing++; continue; }
          // Splitting at the first space turns "int[] { 0x1, 0x2 }" into type int[] and value "{
          // 0x1, 0x2 }", which gives the line public static final int[] Foo = { 0x1, 0x2 };.
          String type = v.substring(0, v.indexOf(' ')), value = v.substring(v.indexOf(' ') + 1);
          List<String> lines = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(f[1], k -> new ArrayList<>());
          String line = "    public static final " + type + " " + f[2] + " = " + value + ";";
          // Several libraries can share a package, so identical lines are kept once; the TreeMaps
          // sort packages and classes.
          if (!lines.contains(line)) lines.add(line);
        }
      }
      for (var e : byPackage.entrySet()) {
        StringBuilder s = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
        e.getValue().forEach((cls, lines) -> s.append("  public static final class ").append(cls).append(" {\n")
            .append(String.join("\n", lines)).append("\n  }\n"));
        // Identity comparison picks the output root for the pass that is running.
        Path file = (libs == main ? gen : testGen).resolve(e.getKey().replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, s.append("}\n"));
      }
      done.addAll(byPackage.keySet());
    }
    System.out.println("AarTool: R classes for " + done.size() + " packages; " + missing
        + " library symbols not in the merged table (left out)");
  }

  /** R.txt lines "int[] styleable Foo { 0x1, 0x2 }" -> {"int[]", "styleable", "Foo", "{ 0x1, 0x2 }"}. */
  static List<String[]> symbols(Path rtxt) throws IOException {
    // The limit of 4 keeps the spaces inside an array value in the last field.
    return Files.readAllLines(rtxt).stream().filter(l -> !l.isBlank()).map(l -> l.split(" ", 4)).toList();
  }

  static List<Path> libs(Path dir) throws IOException {
    return Files.isDirectory(dir) ? list(dir, "") : List.of();
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
    }
  }

  static Document read(Path xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(xml.toFile());
  }
}
