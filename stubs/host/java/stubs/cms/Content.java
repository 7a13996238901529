// Stand-in part: the content folder of the CMS server stand-in (stubs/content), read afresh on
// every request, and the zips packed from it on the fly.
package stubs.cms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Layout: catalog/ (catalog.json, tours/&lt;id&gt;/index.html, pins/...) is the catalogue zip;
 * guides/&lt;id&gt;/&lt;lang&gt;/ is a guide download, guides/&lt;id&gt;/image.png its image,
 * guides/&lt;id&gt;/&lt;audio_url&gt; its intro audio, guides/&lt;id&gt;/guide.json the item of a guide
 * the catalogue does not list; resources/&lt;kind&gt;/&lt;id&gt;.png; redeem.json; markers/; blogs/.
 */
final class Content {
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]*");
    /** Fixed entry time, so packing the same files gives the same bytes. */
    private static final long ZIP_ENTRY_TIME = 1704067200000L; // 2024-01-01T00:00:00Z

    private final File mRoot;

    Content(File root) {
        mRoot = root.getAbsoluteFile();
    }

    File file(String relative) {
        return new File(mRoot, relative);
    }

    /** Checks a name taken from a request (id, locale) before it becomes part of a path. */
    static String safeName(String name, String what) {
        if (name == null || !SAFE_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("bad " + what + ": " + name);
        }
        return name;
    }

    Map<String, Object> readJson(String relative) throws IOException {
        return Json.parseObject(new String(Files.readAllBytes(file(relative).toPath()), StandardCharsets.UTF_8));
    }

    Map<String, Object> catalog() throws IOException {
        return readJson("catalog/catalog.json");
    }

    static long catalogRevision(Map<String, Object> catalog) {
        return num(catalog.get("revision"), -1);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> catalog) {
        Object data = catalog.get("data");
        return data instanceof List ? (List<Map<String, Object>>) data : Collections.emptyList();
    }

    /**
     * The item JSON of a guide: the catalogue's entry, else guides/&lt;id&gt;/guide.json (guides
     * reached only through a code); with checksum and download_sizes computed. Null if none.
     */
    Map<String, Object> findItem(String id) throws IOException {
        if (id == null) {
            return null;
        }
        for (Map<String, Object> item : items(catalog())) {
            if (id.equals(str(item.get("id")))) {
                return withDownloadInfo(item);
            }
        }
        File json = file("guides/" + safeName(id, "id") + "/guide.json");
        if (json.isFile()) {
            return withDownloadInfo(readJson("guides/" + id + "/guide.json"));
        }
        return null;
    }

    /** A copy of the item with checksum and download_sizes for each language folder it has. */
    Map<String, Object> withDownloadInfo(Map<String, Object> item) throws IOException {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        File dir = file("guides/" + str(item.get("id")));
        Map<String, Object> checksums = new LinkedHashMap<>();
        Map<String, Object> sizes = new LinkedHashMap<>();
        for (String lang : localeCodes(item)) {
            File folder = new File(dir, lang);
            if (SAFE_NAME.matcher(lang).matches() && folder.isDirectory()) {
                checksums.put(lang, checksum(folder));
                sizes.put(lang, (long) pack(folder, null).length);
            }
        }
        if (!checksums.isEmpty()) {
            copy.put("checksum", checksums);
            copy.put("download_sizes", sizes);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static List<String> localeCodes(Map<String, Object> item) {
        List<String> codes = new ArrayList<>();
        Object locales = item.get("locale_game");
        if (locales instanceof List) {
            for (Object o : (List<Object>) locales) {
                if (o instanceof Map) {
                    codes.add(str(((Map<String, Object>) o).get("language_code")));
                }
            }
        }
        return codes;
    }

    /** The item's locale_game entry for a language, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> locale(Map<String, Object> item, String lang) {
        Object locales = item.get("locale_game");
        if (locales instanceof List) {
            for (Object o : (List<Object>) locales) {
                if (o instanceof Map && String.valueOf(lang).equals(str(((Map<String, Object>) o).get("language_code")))) {
                    return (Map<String, Object>) o;
                }
            }
        }
        return null;
    }

    File guideFolder(String id, String lang) {
        return file("guides/" + safeName(id, "id") + "/" + safeName(lang, "locale"));
    }

    /**
     * Zips every file under dir, entries named relative to dir (so they sit at the zip's root).
     * Entries in replace are written with the given bytes instead of the file's (or added); with a
     * null dir the zip holds just those.
     */
    static byte[] pack(File dir, Map<String, byte[]> replace) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<String> names = new ArrayList<>();
            if (dir != null) {
                list(dir, "", names);
            }
            if (replace != null) {
                for (String name : replace.keySet()) {
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
            Collections.sort(names);
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(entry);
                byte[] data = replace != null && replace.containsKey(name)
                        ? replace.get(name) : Files.readAllBytes(new File(dir, name).toPath());
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void list(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", out);
            } else if (f.isFile()) {
                out.add(prefix + f.getName());
            }
        }
    }

    /** MD5 over the relative names and bytes of every file under dir, in name order. */
    static String checksum(File dir) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        List<String> names = new ArrayList<>();
        list(dir, "", names);
        for (String name : names) {
            md.update(name.getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0);
            md.update(Files.readAllBytes(new File(dir, name).toPath()));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return Long.toString(((Double) o).longValue());
        }
        return o == null ? null : String.valueOf(o);
    }

    static long num(Object o, long fallback) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? fallback : Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** true, or the string "true", as org.json's optBoolean reads it. */
    static boolean isTrue(Object o) {
        return Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(String.valueOf(o));
    }
}
