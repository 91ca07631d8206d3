/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.*;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML by SnakeYAML, block comments included. */
public class YamlConfiguration extends MemorySection {
    private final DumperOptions dump = new DumperOptions();
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(true);
        dump.setProcessComments(true);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setIndicatorIndent(2);
        dump.setIndentWithIndicator(true);
        dump.setSplitLines(false);
        representer = new Representer(dump);
        yaml = new Yaml(new SafeConstructor(load), representer, dump, load);
    }

    /** Replaces the content with the YAML text; a syntax error or a non-map top level throws. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        Node root;
        try {
            data = yaml.load(contents);
            root = yaml.compose(new StringReader(contents));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a map");
        map.clear();
        comments.clear();
        if (data != null) {
            ((Map<?, ?>) data).forEach((k, v) -> set(String.valueOf(k), v));
            readComments(root, "");
        }
    }

    private void readComments(Node node, String path) {
        if (!(node instanceof MappingNode m)) return;
        for (NodeTuple t : m.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode k)) continue;
            String p = path + k.getValue();
            // Only block comments above a key are read; inline comments after a value are dropped,
            // whereas Bukkit keeps those too.
            List<CommentLine> lines = t.getKeyNode().getBlockComments();
            if (lines != null && !lines.isEmpty()) {
                List<String> text = new ArrayList<>();
                for (CommentLine c : lines) {
                    String v = c.getValue();
                    text.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
                }
                setComments(p, text);
            }
            readComments(t.getValueNode(), p + ".");
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder b = new StringBuilder();
        char[] buf = new char[8192];
        // The reader is left open after reading, where Bukkit's load closes it.
        for (int n; (n = reader.read(buf)) > 0; ) b.append(buf, 0, n);
        loadFromString(b.toString());
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Block style, 2-space indent, comments kept. */
    public String saveToString() {
        if (map.isEmpty()) return "";
        StringWriter out = new StringWriter();
        yaml.serialize(node(this), out);
        return out.toString();
    }

    private MappingNode node(MemorySection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            ScalarNode key = (ScalarNode) representer.represent(e.getKey());
            List<CommentLine> lines = new ArrayList<>();
            for (String c : section.getComments(e.getKey())) {
                lines.add(c == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, c.isEmpty() ? "" : " " + c, CommentType.BLOCK));
            }
            if (!lines.isEmpty()) key.setBlockComments(lines);
            Object v = e.getValue();
            tuples.add(new NodeTuple(key, v instanceof MemorySection s ? node(s) : representer.represent(v)));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Loads a file; any error gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        // Read and syntax errors are swallowed without a log line, where Bukkit logs them as
        // severe before returning the empty configuration.
        try {
            c.load(file);
        } catch (Exception ignored) {
            // stays empty
        }
        return c;
    }

    /** Loads from a reader; any error gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        // Errors are swallowed silently here too, unlike Bukkit, which logs them.
        try {
            c.load(reader);
        } catch (Exception ignored) {
            // stays empty
        }
        return c;
    }
}
