/*
 * Builds Skript syntax entries for code completion by scanning the compiled classes of a plugin
 * jar with ASM, and keeps the result in a per-jar cache file under the user's home directory.
 * index checks the cache first, then walks every class and method. For each method it runs a small
 * symbolic stack over constant, array, local-variable and static-field instructions. At a call
 * that looks like a syntax registration, the pattern-like strings on that stack, or recently
 * loaded ones, become entries tagged with a kind guessed from the call, its owner or an earlier
 * builder call. Fresh results are written back, so an unchanged jar is not rescanned.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.AASTORE;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ANEWARRAY;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.BIPUSH;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.ICONST_0;
import static org.objectweb.asm.Opcodes.ICONST_5;
import static org.objectweb.asm.Opcodes.SIPUSH;

public final class SkriptAddonJarIndexer {

    private SkriptAddonJarIndexer() {
    }

    /**
     * Returns an empty list for a null or missing path, for a jar without plugin.yml or
     * paper-plugin.yml, and on any read failure. Only a completed scan is cached, so those empty
     * results are recomputed on every call.
     */
    public static List<SkriptSyntaxEntry> index(Path jarPath) {
        if (jarPath == null || !Files.isRegularFile(jarPath)) {
            return List.of();
        }

        // A cache file holding only its signature line yields an empty, non-null list, so a
        // scanned jar with no syntax is still not reopened.
        List<SkriptSyntaxEntry> cached = readCache(jarPath);
        if (cached != null) {
            return cached;
        }

        List<SkriptSyntaxEntry> out = new ArrayList<>();
        String source = jarPath.getFileName().toString();
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            if (!hasPluginYml(jar)) {
                return List.of();
            }
            jar.stream()
                    .filter(entry -> !entry.isDirectory())
                    .filter(entry -> entry.getName().endsWith(".class"))
                    .forEach(entry -> scanClass(jar, entry, source, out));
        } catch (IOException ignored) {
            return List.of();
        }

        writeCache(jarPath, out);
        return out;
    }

    /**
     * Returns null, meaning rescan, when the cache file is missing, when its first line differs
     * from the jar's current signature, or when any row fails to parse, for example an unknown
     * kind name given to valueOf.
     */
    private static List<SkriptSyntaxEntry> readCache(Path jarPath) {
        Path cache = cachePath(jarPath);
        if (!Files.isRegularFile(cache)) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(cache);
            String expected = signature(jarPath);
            if (lines.isEmpty() || !lines.get(0).equals(expected)) {
                return null;
            }
            List<SkriptSyntaxEntry> out = new ArrayList<>();
            for (int i = 1; i < lines.size(); i++) {
                // The limit of 4 keeps the source column whole. Rows are kind, label, pattern,
                // source, in the order writeCache writes them, and rows with fewer fields are
                // skipped.
                String[] parts = lines.get(i).split("\\t", 4);
                if (parts.length == 4) {
                    out.add(new SkriptSyntaxEntry(parts[1], parts[2], SkriptSyntaxKind.valueOf(parts[0]), parts[3]));
                }
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Failures are ignored, so the caller still gets its freshly scanned list and the next call
     * simply scans again.
     */
    private static void writeCache(Path jarPath, List<SkriptSyntaxEntry> entries) {
        try {
            Path cache = cachePath(jarPath);
            Files.createDirectories(cache.getParent());
            List<String> lines = new ArrayList<>();
            lines.add(signature(jarPath));
            for (SkriptSyntaxEntry entry : entries) {
                // Tabs and newlines in the text fields become spaces, so each entry stays on one
                // line with exactly four tab-separated fields, which readCache depends on.
                lines.add(entry.kind().name()
                        + "\t"
                        + clean(entry.label())
                        + "\t"
                        + clean(entry.normalizedPattern())
                        + "\t"
                        + clean(entry.source()));
            }
            Files.write(cache, lines);
        } catch (IOException ignored) {
        }
    }

    private static Path cachePath(Path jarPath) {
        // The file name is the hex hashCode of the normalized absolute path. Two paths with the
        // same hash share a file, but the signature line holds the full path, so readCache rejects
        // the other jar's data.
        String name = Integer.toHexString(jarPath.toAbsolutePath().normalize().toString().hashCode()) + ".tsv";
        return Paths.get(System.getProperty("user.home"), ".rebase", "editor", "skript-jar-index", name);
    }

    /**
     * Size and last-modified time are part of the signature, so replacing or touching the jar
     * invalidates its cache.
     */
    private static String signature(Path jarPath) throws IOException {
        return jarPath.toAbsolutePath().normalize()
                + "|"
                + Files.size(jarPath)
                + "|"
                + Files.getLastModifiedTime(jarPath).toMillis();
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ');
    }

    private static boolean hasPluginYml(JarFile jar) {
        return jar.getEntry("plugin.yml") != null || jar.getEntry("paper-plugin.yml") != null;
    }

    /**
     * Each class is scanned on its own and any Throwable is swallowed, so one unreadable class
     * only drops that class's entries.
     */
    private static void scanClass(JarFile jar, JarEntry entry, String source, List<SkriptSyntaxEntry> out) {
        try (InputStream in = jar.getInputStream(entry)) {
            ClassReader reader = new ClassReader(in);
            ClassNode node = new ClassNode();
            // Debug info and stack frames are skipped because only the instruction lists are read.
            reader.accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (MethodNode method : node.methods) {
                scanMethod(method, source, out);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The stack is a rough model: only the instruction types handled below push or pop, and every
     * other instruction leaves it unchanged. Locals map a slot number to the last value stored
     * there.
     */
    private static void scanMethod(MethodNode method, String source, List<SkriptSyntaxEntry> out) {
        List<Value> stack = new ArrayList<>();
        Map<Integer, Value> locals = new HashMap<>();
        // Holds the pattern-like string constants seen since the last recognized registration
        // call, capped at the newest 12. They are the fallback when the stack holds no patterns at
        // the call.
        List<String> recentStrings = new ArrayList<>();
        // Holds the kind from the most recent builder-style call in this method. It replaces
        // CUSTOM for later generic registration calls and stays set until the method ends.
        SkriptSyntaxKind builderKind = null;
        for (AbstractInsnNode instruction : method.instructions) {
            // Every string constant goes on the stack, but only pattern-like ones enter
            // recentStrings.
            if (instruction instanceof LdcInsnNode ldc && ldc.cst instanceof String value) {
                if (looksLikePattern(value)) {
                    recentStrings.add(value);
                    if (recentStrings.size() > 12) {
                        recentStrings.removeFirst();
                    }
                }
                stack.add(Value.string(value));
                continue;
            }

            int opcode = instruction.getOpcode();
            if (opcode >= ICONST_0 && opcode <= ICONST_5) {
                stack.add(Value.number(opcode - ICONST_0));
                continue;
            }
            if (instruction instanceof IntInsnNode intInsn && (opcode == BIPUSH || opcode == SIPUSH)) {
                stack.add(Value.number(intInsn.operand));
                continue;
            }
            // A new String[] pops its size, which is 0 if the stack is empty, and pushes a list of
            // that many empty strings. A negative size gives an empty list.
            if (instruction instanceof TypeInsnNode typeInsn && opcode == ANEWARRAY && "java/lang/String".equals(typeInsn.desc)) {
                int size = pop(stack).number();
                stack.add(Value.array(Math.max(0, size)));
                continue;
            }
            // copy gives the duplicate its own list, so an array store into one does not show in
            // the other.
            if (opcode == DUP && !stack.isEmpty()) {
                stack.add(stack.getLast().copy());
                continue;
            }
            // Pops value, index and array in reverse push order. In the usual new-array, dup,
            // index, ldc, aastore sequence, the element goes into the dup'd copy, which is pushed
            // back. For example, two stores into a String[2] leave the original empty list, a copy
            // with one string and a copy with both. collectCallPatterns later removes the repeated
            // strings.
            if (opcode == AASTORE) {
                Value stored = pop(stack);
                Value index = pop(stack);
                Value array = pop(stack);
                // If the target is not a tracked array or the value is not a string, all three
                // popped values are dropped and nothing is pushed back. An index past the end
                // grows the list with empty strings first.
                if (array.array() != null && stored.text() != null) {
                    int i = Math.max(0, index.number());
                    while (array.array().size() <= i) {
                        array.array().add("");
                    }
                    array.array().set(i, stored.text());
                    stack.add(array);
                }
                continue;
            }
            // Loading a slot that was never stored in this method pushes an empty value. Loading a
            // copy keeps the stored array unaffected by later changes to the loaded one.
            if (instruction instanceof VarInsnNode varInsn) {
                if (opcode == ASTORE) {
                    locals.put(varInsn.var, pop(stack));
                    continue;
                }
                if (opcode == ALOAD) {
                    stack.add(locals.getOrDefault(varInsn.var, Value.empty()).copy());
                    continue;
                }
            }
            // A static field read pushes a value tagged with the kind guessed from its owner and
            // name. collectCallPatterns reads only text and arrays.
            if (instruction instanceof FieldInsnNode field && opcode == GETSTATIC) {
                stack.add(Value.kind(kindFromOwnerOrName(field.owner + "/" + field.name)));
                continue;
            }
            // Any other non-call instruction is ignored without touching the stack.
            if (!(instruction instanceof MethodInsnNode call)) {
                continue;
            }

            // A call counts as a registration when its name is in kindForCall's table, or when it
            // is a constructor whose owner contains one of the kind words.
            SkriptSyntaxKind kind = kindForCall(call.name);
            if (kind == null && call.name.equals("<init>")) {
                kind = kindFromOwnerOrName(call.owner);
            }
            if (kind == null) {
                // Builder-style calls only record a kind for later CUSTOM calls.
                // kindFromOwnerOrName can return null here, which clears the recorded kind.
                if (isSyntaxInfoBuilder(call)) {
                    builderKind = kindFromOwnerOrName(call.owner);
                }
                continue;
            }

            // collectCallPatterns empties the whole modeled stack, so values pushed before this
            // call do not carry over to the next one.
            List<String> patterns = collectCallPatterns(stack, recentStrings);
            // For example, a pattern call after a builder call on an owner containing "effect"
            // yields EFFECT. Without an earlier builder call the entry stays CUSTOM.
            SkriptSyntaxKind effectiveKind = kind == SkriptSyntaxKind.CUSTOM && builderKind != null
                    ? builderKind
                    : kind;
            for (String pattern : patterns) {
                out.add(new SkriptSyntaxEntry(labelFromPattern(pattern), pattern, effectiveKind, source));
            }
            // Clearing here limits the fallback strings to one call, so a single constant is not
            // reported for two registrations.
            recentStrings.clear();
        }
    }

    private static SkriptSyntaxKind kindForCall(String name) {
        return switch (name) {
            case "registerEffect" -> SkriptSyntaxKind.EFFECT;
            case "registerCondition" -> SkriptSyntaxKind.CONDITION;
            case "registerExpression" -> SkriptSyntaxKind.EXPRESSION;
            case "registerEvent" -> SkriptSyntaxKind.EVENT;
            case "registerSection", "registerStructure" -> SkriptSyntaxKind.STRUCTURE;
            case "register", "registerSyntax", "syntax", "pattern", "addPattern", "addPatterns", "patterns" ->
                    SkriptSyntaxKind.CUSTOM;
            default -> null;
        };
    }

    /**
     * Words are tested in a fixed order, so a name containing both "event" and "effect" maps to
     * EFFECT. Both "section" and "structure" map to STRUCTURE.
     */
    private static SkriptSyntaxKind kindFromOwnerOrName(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.contains("effect")) return SkriptSyntaxKind.EFFECT;
        if (lower.contains("condition")) return SkriptSyntaxKind.CONDITION;
        if (lower.contains("expression")) return SkriptSyntaxKind.EXPRESSION;
        if (lower.contains("event")) return SkriptSyntaxKind.EVENT;
        if (lower.contains("section") || lower.contains("structure")) return SkriptSyntaxKind.STRUCTURE;
        return null;
    }

    /**
     * Matches on substrings of the lowercased owner or name, so any method whose name contains
     * "builder" counts.
     */
    private static boolean isSyntaxInfoBuilder(MethodInsnNode call) {
        String owner = call.owner.toLowerCase(Locale.ROOT);
        String name = call.name.toLowerCase(Locale.ROOT);
        return owner.contains("syntaxinfo") || owner.contains("syntaxregistry") || name.contains("builder");
    }

    /**
     * Takes pattern-like strings, in stack order, from loose text values and from every tracked
     * array. It falls back to recentStrings only when that finds none, and removes duplicates
     * while keeping the first-seen order.
     */
    private static List<String> collectCallPatterns(List<Value> stack, List<String> recentStrings) {
        List<String> out = new ArrayList<>();
        for (Value value : stack) {
            if (value.text() != null && looksLikePattern(value.text())) {
                out.add(value.text());
            }
            if (value.array() != null) {
                for (String item : value.array()) {
                    if (looksLikePattern(item)) {
                        out.add(item);
                    }
                }
            }
        }
        if (out.isEmpty()) {
            out.addAll(recentStrings);
        }
        stack.clear();
        return out.stream().distinct().toList();
    }

    /**
     * An empty stack yields an empty value (number 0, no text or array) instead of failing, so
     * unbalanced sequences do not stop the scan.
     */
    private static Value pop(List<Value> stack) {
        return stack.isEmpty() ? Value.empty() : stack.removeLast();
    }

    /**
     * A heuristic over the trimmed text: it must be 3 to 160 characters long and contain %, [ or
     * (, or start with "on ". For example, "kill %entities%" and "on join" pass, but "hello world"
     * does not.
     */
    private static boolean looksLikePattern(String value) {
        String text = value.trim();
        if (text.length() < 3 || text.length() > 160) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        return text.contains("%") || lower.startsWith("on ") || lower.contains("[") || lower.contains("(");
    }

    /**
     * Drops placeholders, optional and choice groups and colons, then title-cases up to five
     * words. For example, "[the] health of %livingentities%" becomes "Health Of". If nothing is
     * left, the raw pattern is the label.
     */
    private static String labelFromPattern(String pattern) {
        String cleaned = pattern
                .replaceAll("%[^%]+%", "")
                .replaceAll("\\[[^]]*]", "")
                .replaceAll("\\([^)]*\\)", "")
                .replace(":", "")
                .trim();
        if (cleaned.isBlank()) {
            return pattern;
        }
        String[] words = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(words.length, 5); i++) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(words[i].charAt(0)))
                    .append(words[i].substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * A modeled stack or local value: text for strings, numberValue for int constants, array for
     * tracked String[] contents, and kind for static field reads.
     */
    private record Value(String text, Integer numberValue, List<String> array, SkriptSyntaxKind kind) {
        static Value empty() {
            return new Value(null, 0, null, null);
        }

        static Value string(String value) {
            return new Value(value, 0, null, null);
        }

        static Value number(int value) {
            return new Value(null, value, null, null);
        }

        static Value array(int size) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                values.add("");
            }
            return new Value(null, 0, values, null);
        }

        static Value kind(SkriptSyntaxKind kind) {
            return new Value(null, 0, null, kind);
        }

        int number() {
            return numberValue == null ? 0 : numberValue;
        }

        /**
         * Only the array list is copied, so duplicated or loaded arrays can be filled
         * independently.
         */
        Value copy() {
            return new Value(text, numberValue, array == null ? null : new ArrayList<>(array), kind);
        }
    }
}
