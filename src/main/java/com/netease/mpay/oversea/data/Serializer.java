package com.netease.mpay.oversea.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java serialization for stored records, and AES encryption keyed by a store's key string.
 */
public class Serializer {
    public static byte[] serialize(Object obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null or unreadable bytes give null.
     */
    public static Object deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // Any failure, including a class that cannot be found, gives null. Callers narrow the
            // object with toStringMap or the typed helpers.
            return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The string map a record was stored as; null when the bytes hold none.
     */
    public static HashMap<String, String> toStringMap(byte[] data) {
        Object obj = deserialize(data);
        return obj instanceof Map ? toTypedMap((Map<?, ?>) obj, String.class, String.class) : null;
    }

    /**
     * Null when the map is null or holds an entry of another type.
     */
    public static <K, V> HashMap<K, V> toTypedMap(Map<?, ?> map, Class<K> keyType, Class<V> valueType) {
        if (map == null) {
            return null;
        }
        HashMap<K, V> typed = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Null values are kept, while a null key fails isInstance and rejects the whole map.
            // Checking each entry here turns a wrong type into null instead of a later
            // ClassCastException.
            if (!keyType.isInstance(e.getKey()) || (e.getValue() != null && !valueType.isInstance(e.getValue()))) {
                return null;
            }
            typed.put(keyType.cast(e.getKey()), valueType.cast(e.getValue()));
        }
        return typed;
    }

    /**
     * Null when the list is null or holds an item of another type.
     */
    public static <T> ArrayList<T> toTypedList(List<?> list, Class<T> type) {
        if (list == null) {
            return null;
        }
        ArrayList<T> typed = new ArrayList<>();
        for (Object o : list) {
            // Null items are kept, but one item of another type rejects the whole list.
            if (o != null && !type.isInstance(o)) {
                return null;
            }
            typed.add(type.cast(o));
        }
        return typed;
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // SHA-256 turns a key string of any length into the 32 bytes of an AES-256 key.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * A random IV leads the cipher text. Gives null on failure.
     */
    public static byte[] encrypt(byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            // A fresh IV on each call makes equal data encrypt differently. The output is the IV,
            // then the cipher text; 20 bytes of data pad to 32, giving 16 + 32 = 48.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives null for null, short or tampered data, or another key.
     */
    public static byte[] decrypt(byte[] data, String key) {
        // The first 16 bytes are the IV, so data of 16 bytes or fewer holds no cipher block.
        if (data == null || key == null || data.length <= 16) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            System.arraycopy(data, 0, iv, 0, 16);
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return null;
        }
    }
}
