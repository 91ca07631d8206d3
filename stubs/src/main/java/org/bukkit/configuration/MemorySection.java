/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.configuration;

import java.util.*;

/** A section held in memory: an ordered map of keys, plus the comments above each key. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();

    protected MemorySection() {}

    /** The section holding the last key of the path, or null; creates missing sections when asked. */
    private MemorySection owner(String path, boolean create) {
        MemorySection s = this;
        // Keys are always split on '.', where Bukkit takes the path separator from the root
        // configuration's options.
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = s.map.get(keys[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection();
                s.map.put(keys[i], next);
            }
            s = (MemorySection) next;
        }
        return s;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    @Override
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((sk, sv) -> out.put(k + "." + sk, sv));
        });
        return out;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = owner(path, false);
        Object v = s == null ? null : s.map.get(last(path));
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = owner(path, value != null);
        if (s == null) return;
        String key = last(path);
        if (value == null) {
            s.map.remove(key);
            s.comments.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            s.createSection(key, m);
        } else if (value instanceof MemorySection other && other != s.map.get(key)) {
            s.createSection(key, other.map);
        } else {
            s.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) { return createSection(path, Map.of()); }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection section = new MemorySection();
        values.forEach((k, v) -> {
            Object value = v instanceof MemorySection sub ? sub.map : v;
            if (value instanceof Map<?, ?> m) section.createSection(String.valueOf(k), m);
            else section.map.put(String.valueOf(k), value);
        });
        owner(path, true).map.put(last(path), section);
        return section;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path) { return getLong(path, 0L); }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path) { return getDouble(path, 0D); }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public boolean isString(String path) { return get(path) instanceof String; }

    @Override
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                // Character entries are skipped in this stub, where Bukkit adds their char code as
                // an integer.
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) {
                    try {
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // skipped
                    }
                }
            }
        }
        return out;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection s = owner(path, false);
        List<String> c = s == null ? null : s.comments.get(last(path));
        return c == null ? List.of() : Collections.unmodifiableList(c);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection s = owner(path, false);
        if (s == null) return;
        if (lines == null || lines.isEmpty()) s.comments.remove(last(path));
        else s.comments.put(last(path), new ArrayList<>(lines));
    }
}
