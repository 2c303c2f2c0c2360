package org.prinevik.ai.config.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File-backed store for AI skills: one folder per skill under the Prinevik base
 * directory, each holding a single SKILL.md file.
 *
 * <pre>
 * {baseDir}/app_ai_skills/
 *   data-entry-helper/
 *     SKILL.md        &lt;- YAML-style frontmatter, then the markdown instructions
 * </pre>
 *
 * <p>The frontmatter is a flat {@code key: value} set (id, name, description,
 * status, builtinVersion, createdAt, modifiedAt, updatedAt, composers, tools)
 * delimited by {@code ---} lines; everything below the closing delimiter is
 * the skill's instruction set. Only top-level scalars and scalar lists are
 * emitted - no nested maps.
 *
 * <p>Parsing is hand-rolled. The frontmatter is a deliberately narrow subset:
 * {@code key: value} scalars and {@code key:} followed by {@code - item}
 * lines. Nested objects, {@code key: [a, b]} flow sequences and block scalars
 * ({@code |}, {@code >}) are not supported - the grammar is one this class
 * writes itself. Unknown frontmatter keys are preserved.
 */
public class SkillStore {

    private static final String SKILLS_DIRECTORY = "app_ai_skills";
    private static final String SKILL_FILE = "SKILL.md";
    private static final String FRONTMATTER_DELIMITER = "---";
    private static final String INSTRUCTIONS_KEY = "instructions";

    /** Advisory lock file created inside the skills directory for cross-node writes. */
    private static final String LOCK_FILE = ".skills.lock";

    /** Frontmatter key order for emitted files; unknown keys are appended after these. */
    private static final String[] KEY_ORDER = {
        "id", "name", "description", "status", "builtinVersion", "createdAt", "modifiedAt", "updatedAt", "composers", "tools"
    };

    /** Per-process lock so writes from threads in this JVM are serialised too. */
    private static final Object WRITE_LOCK = new Object();

    /**
     * One parsed SKILL.md per skill folder, keyed by the skills directory
     * path and then by the skill's folder name. A file is only re-parsed
     * when its lastModified changes, so after warmup every listing is an
     * in-memory lookup.
     *
     * Invalidated explicitly on save/delete through this process. Mutations
     * made directly on disk, or by another node, are caught by the per-file
     * lastModified comparison.
     */
    private static final Map<String, Map<String, CachedSkill>> METADATA_CACHE = new ConcurrentHashMap<String, Map<String, CachedSkill>>();

    /**
     * lastModified is the SKILL.md timestamp at the moment this metadata was parsed.
     */
    private static class CachedSkill {
        final long lastModified;
        final JSONObject metadata;
        CachedSkill(long lastModified, JSONObject metadata) {
            this.lastModified = lastModified;
            this.metadata = metadata;
        }
    }

    /**
     * The metadata here is the cached object itself, so every public method copies it before
     * returning.
     */
    private static class SkillRef {
        final File folder;
        final JSONObject metadata;
        SkillRef(File folder, JSONObject metadata) {
            this.folder = folder;
            this.metadata = metadata;
        }
        File file() { return new File(folder, SKILL_FILE); }
    }

    private SkillStore() {
    }

    /**
     * Metadata for all skills (no instructions). Each entry is a fresh copy,
     * so callers may mutate the returned objects freely.
     */
    public static JSONArray listSkills() {
        JSONArray result = new JSONArray();
        for (SkillRef ref : loadAll()) {
            result.put(copyOf(ref.metadata));
        }
        return result;
    }

    /**
     * All skills including their instruction text.
     */
    public static JSONArray listSkillsWithInstructions() {
        JSONArray result = new JSONArray();
        for (SkillRef ref : loadAll()) {
            JSONObject skill = copyOf(ref.metadata);
            skill.put(INSTRUCTIONS_KEY, readBody(ref.file()));
            result.put(skill);
        }
        return result;
    }

    public static JSONObject findByName(String name) {
        SkillRef ref = refByName(name);
        return ref == null ? null : copyOf(ref.metadata);
    }

    public static JSONObject findById(String id) {
        SkillRef ref = refById(id);
        return ref == null ? null : copyOf(ref.metadata);
    }

    /**
     * Find a skill by id including its {@value #INSTRUCTIONS_KEY} - the same
     * shape {@link #findByNameWithInstructions} returns, addressed by id instead of name.
     */
    public static JSONObject findByIdWithInstructions(String id) {
        SkillRef ref = refById(id);
        if (ref == null) {
            return null;
        }
        JSONObject skill = copyOf(ref.metadata);
        skill.put(INSTRUCTIONS_KEY, readBody(ref.file()));
        return skill;
    }

    public static JSONObject findByNameWithInstructions(String name) {
        SkillRef ref = refByName(name);
        if (ref == null) {
            return null;
        }
        JSONObject skill = copyOf(ref.metadata);
        skill.put(INSTRUCTIONS_KEY, readBody(ref.file()));
        return skill;
    }

    public static String readInstructions(String name) {
        SkillRef ref = refByName(name);
        // A missing skill and an empty body both give "".
        return ref == null ? "" : readBody(ref.file());
    }

    /**
     * Persist a skill, writing SKILL.md atomically inside its folder.
     */
    public static void saveSkill(final JSONObject skill) throws IOException {
        final String name = skill.optString("name", "").trim();
        if (name.isEmpty()) {
            // A name made only of whitespace is rejected as well.
            throw new IOException("Cannot save a skill with no name");
        }
        final File dir = getSkillsDirectory();
        // The skills directory must exist before withWriteLock, because the lock file is created
        // inside it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create skills directory: " + dir.getAbsolutePath());
        }
        withWriteLock(dir, new WriteAction<Void>() {
            @Override
            public Void run() throws IOException {
                String id = skill.optString("id", "");
                // Re-saving an existing skill keeps its folder; a new skill gets one
                // derived from its name.
                SkillRef existing = id.isEmpty() ? null : refById(id);
                File folder = resolveFolder(dir, name, id, existing);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Could not create skill folder: " + folder.getAbsolutePath());
                }
                File target = new File(folder, SKILL_FILE);
                // The new file is written before the old folder is deleted. If the write fails,
                // the skill still exists in its previous folder.
                writeAtomically(target, render(skill));

                // A skill picks up a new folder only when renamed - drop the old one.
                if (existing != null && !existing.folder.equals(folder)) {
                    deleteRecursively(existing.folder);
                }
                invalidate(dir);
                return null;
            }
        });
    }

    public static boolean deleteById(final String id) {
        if (id == null || id.trim().isEmpty()) {
            return false;
        }
        final File dir = getSkillsDirectory();
        if (!dir.isDirectory()) {
            return false;
        }
        try {
            return withWriteLock(dir, new WriteAction<Boolean>() {
                @Override
                public Boolean run() throws IOException {
                    SkillRef ref = refById(id);
                    if (ref == null) {
                        return false;
                    }
                    // The result reflects only the top folder's delete, which fails if any child
                    // could not be removed.
                    boolean removed = deleteRecursively(ref.folder);
                    invalidate(dir);
                    return removed;
                }
            });
        } catch (IOException e) {
            LogUtil.error(SkillStore.class.getName(), e, "Could not delete skill: " + id);
            return false;
        }
    }

    /* ------------------------------------------------------------------
     * Directory resolution
     * ------------------------------------------------------------------ */

    public static String getSkillsDirectoryPath() {
        return getSkillsDirectory().getAbsolutePath();
    }

    private static File getSkillsDirectory() {
        return new File(SetupManager.getBaseDirectory(), SKILLS_DIRECTORY);
    }

    /* ------------------------------------------------------------------
     * Folder scanning / metadata cache
     * ------------------------------------------------------------------ */

    private interface WriteAction<T> {
        T run() throws IOException;
    }

    /**
     * Run {@code action} while holding the cross-node mutex: the per-process
     * write lock first, then an exclusive OS lock on a file inside the shared
     * skills directory so a write on one Prinevik node excludes one on another.
     * The advisory lock is best-effort — when the lock cannot be acquired, it
     * is skipped with a warning and the atomic rename guarantee still applies.
     */
    private static <T> T withWriteLock(File dir, WriteAction<T> action) throws IOException {
        // File locks are held per JVM and do not exclude threads of the same process, so this
        // monitor is taken before the OS lock.
        synchronized (WRITE_LOCK) {
            Path lockFile = new File(dir, LOCK_FILE).toPath();
            // CREATE makes the lock file appear on the first write. It is a plain file, so the
            // directory-only filter in loadAll never lists it.
            FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                FileLock lock = null;
                try {
                    // A second lock from this JVM on an overlapping region would throw
                    // OverlappingFileLockException. The monitor above keeps that from happening,
                    // so this call only waits on other processes.
                    lock = channel.lock();
                } catch (IOException | RuntimeException e) {
                    LogUtil.warn(SkillStore.class.getName(),
                            "Could not lock " + lockFile + " — proceeding without cross-node serialisation: " + e.getMessage());
                }
                try {
                    return action.run();
                } finally {
                    if (lock != null && lock.isValid()) {
                        lock.release();
                    }
                }
            } finally {
                channel.close();
            }
        }
    }

    private static void invalidate(File dir) {
        // The whole directory map is dropped, so the next listing re-parses every skill, not just
        // the changed one.
        METADATA_CACHE.remove(dir.getAbsolutePath());
    }

    /**
     * All skills as metadata + location, sorted by name. The listing is
     * returned from cache wherever a folder's SKILL.md has not changed; only
     * genuinely new or modified files are parsed.
     */
    private static List<SkillRef> loadAll() {
        File dir = getSkillsDirectory();
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // listFiles gives null when the directory is absent or unreadable. The cache is dropped so
        // a recreated directory starts fresh.
        if (files == null) {
            METADATA_CACHE.remove(dir.getAbsolutePath());
            return Collections.emptyList();
        }

        Map<String, CachedSkill> cached = METADATA_CACHE.computeIfAbsent(
                dir.getAbsolutePath(), new java.util.function.Function<String, Map<String, CachedSkill>>() {
                    @Override
                    public Map<String, CachedSkill> apply(String key) {
                        return new ConcurrentHashMap<String, CachedSkill>();
                    }
                });
        List<SkillRef> refs = new ArrayList<SkillRef>();
        Set<String> seen = new HashSet<String>();
        for (File folder : files) {
            File file = new File(folder, SKILL_FILE);
            if (!file.isFile()) {
                continue;
            }
            // Folder name doubles as the default skill name.
            String folderName = folder.getName();
            seen.add(folderName);
            // A cached entry is reused only while this timestamp matches exactly. Any change,
            // including a file replaced by the atomic rename, forces a re-parse.
            long lastModified = file.lastModified();
            CachedSkill entry = cached.get(folderName);
            if (entry == null || entry.lastModified != lastModified) {
                JSONObject metadata = readFrontmatter(file);
                // A malformed file is not cached, so it is re-read and re-warned on every listing
                // until fixed. Its folder is already in seen, so any older cache entry is kept but
                // not returned.
                if (metadata == null) {
                    continue;
                }
                // An absent or empty name defaults to the folder name.
                if (metadata.optString("name", "").trim().isEmpty()) {
                    // The default is stored in the cached metadata, so refByName finds such a
                    // skill by its folder name.
                    metadata.put("name", folderName);
                }
                entry = new CachedSkill(lastModified, metadata);
                cached.put(folderName, entry);
            }
            refs.add(new SkillRef(folder, entry.metadata));
        }
        // Drop cache entries for folders that no longer exist.
        cached.keySet().retainAll(seen);

        Collections.sort(refs, new Comparator<SkillRef>() {
            @Override
            public int compare(SkillRef a, SkillRef b) {
                // The comparison is case-sensitive, so "Zeta" sorts before "alpha". Ties keep the
                // listFiles order, which is unspecified.
                return a.metadata.optString("name", "").compareTo(b.metadata.optString("name", ""));
            }
        });
        return refs;
    }

    private static SkillRef refByName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // Both the query and the stored name are trimmed before comparison.
        String wanted = name.trim();
        for (SkillRef ref : loadAll()) {
            if (wanted.equals(ref.metadata.optString("name").trim())) {
                return ref;
            }
        }
        return null;
    }

    private static SkillRef refById(String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        for (SkillRef ref : loadAll()) {
            // Bare-digit ids are parsed as Integer, and optString turns them back into text, so
            // "42" still matches.
            if (id.equals(ref.metadata.optString("id"))) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Pick the folder a skill writes to: the existing one on an update; for a
     * new skill its name-derived slug, probed past any collision so an earlier
     * skill is never overwritten.
     */
    private static File resolveFolder(File dir, String name, String id, SkillRef existing) {
        String slug = sanitize(name);
        File candidate = new File(dir, slug);
        // The existing folder is kept only while it equals the slug of the current name. A rename
        // to a different slug moves the skill, and the old folder is then deleted.
        if (existing != null && existing.folder.equals(candidate)) {
            return candidate;
        }
        // Probes slug, slug-1 … slug-99. A folder whose SKILL.md carries this same id is reused
        // instead of skipped.
        for (int attempt = 0; attempt < 100; attempt++) {
            File folder = attempt == 0 ? candidate : new File(dir, slug + "-" + attempt);
            File file = new File(folder, SKILL_FILE);
            // A folder without SKILL.md counts as free, even if it holds other files.
            if (!file.isFile()) {
                return folder;
            }
            JSONObject occupant = readFrontmatter(file);
            if (occupant != null && id.equals(occupant.optString("id"))) {
                return folder;
            }
        }
        // Pathological; fall back to an id-suffixed folder.
        return new File(dir, slug + "-" + id);
    }

    private static String sanitize(String name) {
        // Example: "Data Entry Helper!" becomes "data-entry-helper-", and the trailing strip then
        // gives "data-entry-helper". Non-ASCII letters become "-", so "Café" ends as "caf".
        String slug = name.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._-]+", "-");
        // Stripping leading dots and dashes keeps slugs from naming hidden entries such as the
        // lock file, or "." and "..".
        slug = slug.replaceAll("^[.-]+", "").replaceAll("[.-]+$", "");
        if (slug.isEmpty()) {
            // A name made only of symbols, such as "!!!", ends up as "skill".
            slug = "skill";
        }
        // Keep folder names within typical filesystem limits.
        if (slug.length() > 100) {
            // The cut happens after stripping, so a truncated slug may end in "-" or ".".
            slug = slug.substring(0, 100);
        }
        return slug;
    }

    /* ------------------------------------------------------------------
     * Rendering
     * ------------------------------------------------------------------ */

    /**
     * Render a skill as frontmatter + body. Strings are emitted plain when
     * safe and quoted (JSON string syntax, which is a valid YAML scalar)
     * otherwise; {@value #INSTRUCTIONS_KEY} becomes the body and is never part
     * of the frontmatter.
     */
    static String render(JSONObject skill) {
        StringBuilder out = new StringBuilder();
        out.append(FRONTMATTER_DELIMITER).append("\n");
        Set<String> written = new HashSet<String>();
        for (String key : KEY_ORDER) {
            if (skill.has(key)) {
                appendEntry(out, key, skill.get(key));
                written.add(key);
            }
        }
        // Unknown keys follow the JSONObject's own iteration order, which is not guaranteed to be
        // insertion order.
        for (String key : skill.keySet()) {
            if (!written.contains(key) && !INSTRUCTIONS_KEY.equals(key)) {
                appendEntry(out, key, skill.get(key));
            }
        }
        out.append(FRONTMATTER_DELIMITER).append("\n\n");
        // The body is trimmed here and again by readBody, so the blank line after the delimiter
        // does not accumulate across saves.
        out.append(skill.optString(INSTRUCTIONS_KEY, "").trim()).append("\n");
        return out.toString();
    }

    private static void appendEntry(StringBuilder out, String key, Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Both "[]" and a bare "key:" read back as an empty list. The reader special-cases
            // "[]", because parseScalar alone would return it as the string "[]".
            if (array.isEmpty()) {
                out.append(key).append(": []\n");
                return;
            }
            out.append(key).append(":\n");
            for (int i = 0; i < array.length(); i++) {
                // Items are rendered as scalars. A nested array or object becomes its quoted JSON
                // text and reads back as a string.
                out.append("  - ").append(renderScalar(array.get(i))).append("\n");
            }
            return;
        }
        out.append(key).append(": ").append(renderScalar(value)).append("\n");
    }

    private static String renderScalar(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            // Null is written as an empty quoted string and reads back as "", not null.
            return "\"\"";
        }
        if (value instanceof Number || value instanceof Boolean) {
            // Only bare integers within int range read back as numbers. For example, 1.5 and
            // 3000000000 both come back as strings.
            return value.toString();
        }
        String s = value.toString();
        return isPlainSafe(s) ? s : JSONObject.quote(s);
    }

    private static boolean isPlainSafe(String s) {
        // Empty or padded strings are quoted, because the reader trims plain values and would lose
        // the whitespace.
        if (s.isEmpty() || !s.equals(s.trim())) {
            return false;
        }
        // A newline would split the value across frontmatter lines.
        if (s.contains(":") || s.contains("#") || s.contains("\n")) {
            return false;
        }
        // YAML indicator characters that would re-parse as something special.
        if ("-?*&!|>%@`\"'[]{},".indexOf(s.charAt(0)) >= 0) {
            return false;
        }
        String lower = s.toLowerCase(java.util.Locale.ROOT);
        // These words are booleans or null to common YAML readers, so they are quoted to stay
        // strings. The reader here converts only true/false.
        if (lower.equals("true") || lower.equals("false") || lower.equals("null")
                || lower.equals("yes") || lower.equals("no") || lower.equals("on") || lower.equals("off")) {
            return false;
        }
        // Example: "v2.0 (beta)" stays plain, while "50%" is quoted. A digit-only string such as
        // "123" is quoted too, so it reads back as a string rather than an Integer.
        if (s.matches("\\d+")) {
            return false;
        }
        return s.matches("[A-Za-z0-9][A-Za-z0-9 ._/@+()\\-]*");
    }

    /* ------------------------------------------------------------------
     * Frontmatter parsing
     * ------------------------------------------------------------------ */

    /**
     * Read only the frontmatter block - scanning stops at the closing
     * delimiter, so instruction text is never pulled in here.
     */
    private static JSONObject readFrontmatter(File file) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String first = reader.readLine();
            if (first == null || !FRONTMATTER_DELIMITER.equals(first.trim())) {
                LogUtil.warn(SkillStore.class.getName(),
                        "Skipping " + file.getAbsolutePath() + " — it does not start with a '"
                                + FRONTMATTER_DELIMITER + "' frontmatter block");
                return null;
            }
            JSONObject frontmatter = new JSONObject();
            JSONArray currentList = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (FRONTMATTER_DELIMITER.equals(trimmed)) {
                    return frontmatter;
                }
                if (trimmed.isEmpty()) {
                    continue;
                }
                // "- " items attach only to the most recent key that had no value. Any key line
                // closes that list.
                if (currentList != null && trimmed.startsWith("- ")) {
                    currentList.put(parseScalar(trimmed.substring(2)));
                    continue;
                }
                int colon = trimmed.indexOf(':');
                // Lines with no colon, or with a leading colon, are ignored.
                if (colon <= 0) {
                    continue;
                }
                // On a duplicate key, the later line wins.
                String key = trimmed.substring(0, colon).trim();
                String rest = trimmed.substring(colon + 1).trim();
                if (rest.isEmpty()) {
                    // A key with no value opens a list; its items follow.
                    currentList = new JSONArray();
                    frontmatter.put(key, currentList);
                } else if ("[]".equals(rest)) {
                    currentList = null;
                    frontmatter.put(key, new JSONArray());
                } else {
                    currentList = null;
                    frontmatter.put(key, parseScalar(rest));
                }
            }
            // A file that reaches its end without a closing delimiter is skipped entirely, so the
            // skill disappears from listings.
            LogUtil.warn(SkillStore.class.getName(),
                    "Skipping " + file.getAbsolutePath() + " — the frontmatter block is not closed");
            return null;
        }
        catch (Exception e) {
            LogUtil.error(SkillStore.class.getName(), e, "Could not read skill file: " + file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Read the body (instructions) - everything below the closing frontmatter
     * delimiter, trimmed of leading/trailing blank lines.
     */
    private static String readBody(File file) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line == null || !FRONTMATTER_DELIMITER.equals(line.trim())) {
                return "";
            }
            // Skip to the closing delimiter.
            boolean inBody = false;
            StringBuilder body = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                if (!inBody) {
                    // Only the first delimiter line ends the frontmatter. Later "---" lines are
                    // kept as body text.
                    if (FRONTMATTER_DELIMITER.equals(line.trim())) {
                        inBody = true;
                    }
                    continue;
                }
                body.append(line).append("\n");
            }
            return body.toString().trim();
        }
        catch (Exception e) {
            LogUtil.error(SkillStore.class.getName(), e, "Could not read skill instructions: " + file.getAbsolutePath());
            return "";
        }
    }

    /**
     * Interpret a frontmatter scalar. Quoted values use JSON string syntax;
     * plain values stay strings (so mostly-numeric names survive), except bare
     * integers and booleans.
     */
    private static Object parseScalar(String raw) {
        String s = raw.trim();
        if (s.isEmpty()) {
            return "";
        }
        if (s.startsWith("\"")) {
            try {
                // Wrapping the value in brackets lets JSONArray decode JSON escapes. For example,
                // "a\nb" in quotes becomes a, newline, b.
                JSONArray tmp = new JSONArray("[" + s + "]");
                return tmp.get(0);
            }
            catch (Exception e) {
                // Fall through to a best-effort strip of the outer quotes.
                return s.substring(1, Math.max(1, s.length() - 1));
            }
        }
        // Digits beyond int range fail Integer.valueOf and stay strings.
        if (s.matches("-?\\d+")) {
            try {
                return Integer.valueOf(s);
            }
            catch (NumberFormatException e) {
                return s;
            }
        }
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.valueOf(s);
        }
        return s;
    }

    /* ------------------------------------------------------------------
     * Atomic IO
     * ------------------------------------------------------------------ */

    /**
     * Write atomically: temp file in the same directory, then rename over the
     * target, falling back to a non-atomic move only on filesystems that lack
     * atomic-move support.
     */
    private static void writeAtomically(File target, String content) throws IOException {
        Path dirPath = target.toPath().getParent();
        // The temp file sits in the target's own folder so the rename never crosses filesystems,
        // which ATOMIC_MOVE requires. A leftover temp is never parsed, because scanning reads only
        // SKILL.md.
        Path temp = Files.createTempFile(dirPath, "SKILL", ".tmp");
        try {
            Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        finally {
            // After a successful move the temp path no longer exists. If the write or move fails,
            // this removes the orphaned temp file so the folder keeps only SKILL.md.
            Files.deleteIfExists(temp);
        }
    }

    private static boolean deleteRecursively(File fileOrDir) {
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return fileOrDir.delete();
    }

    /** Copy a skill so callers cannot mutate the cache. */
    private static JSONObject copyOf(JSONObject source) {
        // A round trip through JSON text copies nested arrays as well, so nothing in the result is
        // shared with the cache.
        return new JSONObject(source.toString());
    }
}
