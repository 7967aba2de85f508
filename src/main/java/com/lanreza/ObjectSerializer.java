/*
 * Turns a Serializable object into a string of lowercase letters and back, using Java object
 * serialization and writing each byte as two letters from 'a' to 'p'. serialize maps null to "",
 * and deserialize maps null or "" back to null.
 */
package com.lanreza;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    public static Object deserialize(String str) throws IOException,
            ClassNotFoundException {
        if (str == null || str.length() == 0)
            return null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodeBytes(str));
        ObjectInputStream objectInputStream = new ObjectInputStream(
                byteArrayInputStream);

        return objectInputStream.readObject();
    }

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null)
            return "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                byteArrayOutputStream);
        objectOutputStream.writeObject(obj);
        objectOutputStream.close();
        return encodeBytes(byteArrayOutputStream.toByteArray());
    }

    /**
     * High nibble first: byte 0x3C gives 'd' then 'm', and -1 (0xFF) gives "pp".
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
            strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
        }

        return strBuf.toString();
    }

    /**
     * Reverses encodeBytes: "pp" gives 240 as a byte (-16) plus 15, which is -1. An odd-length
     * string throws when reading its missing last letter.
     */
    public static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }
}
