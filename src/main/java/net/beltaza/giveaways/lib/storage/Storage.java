package net.beltaza.giveaways.lib.storage;

import java.util.Map;

/**
 * Records of text fields, grouped by namespace and key. Safe to use from the save thread and the
 * main thread alike.
 */
public interface Storage {

    /** Every record of the namespace: key to its fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces one record. */
    void write(String namespace, String key, Map<String, String> fields);

    /** Removes one record. */
    void delete(String namespace, String key);

    /** Writes the changes through to disk. */
    void flush();

    /** Flushes and lets go of the storage. */
    void close();
}
