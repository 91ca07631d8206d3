package net.beltaza.giveaways;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns an item into a base64 text line and back. Encoding uses Bukkit object serialization; decoding
 * falls back to Paper's binary format when the bytes are not a Java object stream.
 */
final class ItemCodec {

    private ItemCodec() {}

    /**
     * Encodes a stack to base64; null for an empty hand or serialization failure.
     */
    static String encode(final ItemStack stack) {
        // Nothing is stored for an empty hand.
        if (stack == null || stack.getType().isAir()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data, so the bytes are read only after the try
        // block ends.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(stack);
        } catch (Exception cause) {
            Bukkit.getLogger().warning("[SKGiveaways] Gegenstand liess sich nicht speichern: "
                    + stack.getType() + " - " + cause);
            return null;
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Decodes a stored stack. Java serialization first; the Paper reader only gets the bytes the Java
     * reader rejected. Null for corrupt data.
     */
    static ItemStack decode(final String stored) {
        if (stored == null || stored.isEmpty()) return null;
        byte[] bytes;
        try {
            // Text that is not valid base64 counts as corrupt and yields null without a log line.
            bytes = Base64.getDecoder().decode(stored);
        } catch (IllegalArgumentException cause) {
            return null;
        }
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream reader = new BukkitObjectInputStream(in)) {
            Object object = reader.readObject();
            // An object stream that holds something other than an ItemStack also falls through to
            // the Paper reader.
            if (object instanceof ItemStack stack) return stack;
        } catch (Exception cause) {
            // Not a Java object stream: try Paper's binary format instead.
        }
        return paper(bytes);
    }

    /**
     * The reader is looked up by reflection once, at class load, so servers without this method
     * still load the class.
     */
    private static final Method PAPER_LESER = suchePaperLeser();

    /**
     * Looks up Paper's byte reader once; null when the server does not offer it.
     */
    private static Method suchePaperLeser() {
        try {
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    /**
     * Reads bytes through Paper's binary format; null when the reader is missing or the bytes are not
     * of that format.
     */
    private static ItemStack paper(final byte[] bytes) {
        if (PAPER_LESER == null) return null;
        try {
            // The method is static, so it is invoked with a null target.
            return PAPER_LESER.invoke(null, bytes) instanceof ItemStack stack ? stack : null;
        } catch (ReflectiveOperationException | RuntimeException cause) {
            Bukkit.getLogger().warning("[SKGiveaways] Ein Eintrag im Paper-Format liess sich nicht lesen: " + cause);
            return null;
        }
    }
}
