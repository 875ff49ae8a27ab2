/*
 * Builds a RAR archive in memory. The constructor writes the signature and main block, each file,
 * dir, corrupt or encrypted call appends an entry header followed by its stored bytes, and write
 * appends a closing block and copies the buffer to disk. Every header goes through block, which
 * prefixes a 16-bit CRC, and all integers go through le, low byte first. The calls chain, as in
 * new Rar().file(...).write(...).
 */
package com.seldarex.unrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Writes RAR 4 archives of stored entries for the tests (the format: shared/ANDROID-BUILD.md). */
final class Rar {
    /**
     * Main-block flags for the constructor; volumes uses VOLUME with FIRST_VOLUME for the first
     * part and VOLUME alone for the second.
     */
    static final int VOLUME = 0x01, LOCK = 0x04, SOLID = 0x08, AV = 0x20,
            RECOVERY = 0x40, FIRST_VOLUME = 0x100;
    private static final int SPLIT_BEFORE = 0x01, SPLIT_AFTER = 0x02;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Rar(int mainFlags) {
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00}, 0, 7);
        block(0x73, mainFlags, new byte[6]);
    }

    Rar() {
        this(0);
    }

    Rar file(String name, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        return entry(name, 0, data, data.length, crc(data), null);
    }

    Rar dir(String name) {
        return entry(name, 0xE0, new byte[0], 0, 0, null);
    }

    /** A file whose stored CRC does not match its data. */
    Rar corrupt(String name, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // Flipping the lowest bit makes the stored CRC always differ from the data's.
        return entry(name, 0, data, data.length, crc(data) ^ 1, null);
    }

    Rar encrypted(String name, String content, String password) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] seed = concat(password.getBytes(StandardCharsets.UTF_16LE), salt);
        byte[] iv = new byte[16];
        // Hashes the UTF-16LE password and the salt with a 3-byte counter 0x40000 times. Every
        // 0x4000 rounds, the last byte of a digest taken from a clone of the running state fills
        // the next IV byte, giving exactly 16 bytes.
        for (int i = 0; i < 0x40000; i++) {
            sha.update(seed);
            sha.update(new byte[] {(byte) i, (byte) (i >> 8), (byte) (i >> 16)});
            if (i % 0x4000 == 0)
                iv[i / 0x4000] = ((MessageDigest) sha.clone()).digest()[19];
        }
        byte[] digest = sha.digest(), key = new byte[16];
        for (int i = 0; i < 16; i++)
            key[i] = digest[i / 4 * 4 + 3 - i % 4];
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // CBC without padding needs whole blocks, so the data is zero-padded to a multiple of 16:
        // the 12 bytes of "first secret" become 16, while the entry records 12 as the size.
        byte[] packed = aes.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        return entry(name, 0x04 | 0x400, packed, data.length, crc(data), salt);
    }

    /** Writes the archive; more: another volume follows. */
    File write(File file, boolean more) throws IOException {
        // The lowest flag bit of the closing block is set when another volume follows.
        block(0x7B, 0x4000 | (more ? 1 : 0), new byte[0]);
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
        return file;
    }

    File write(File file) throws IOException {
        return write(file, false);
    }

    /** A file split across two volumes with RAR's old numbering, as name.rar and name.r00. */
    static File[] volumes(File folder, String name, String entry, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // Splits at half the length, rounding down: the 20 bytes of "the whole split file" give
        // two 10-byte halves.
        byte[] head = Arrays.copyOf(data, data.length / 2), tail = Arrays.copyOfRange(data, head.length, data.length);
        return new File[] {
            new Rar(VOLUME | FIRST_VOLUME).entry(entry, SPLIT_AFTER, head, data.length, crc(head), null)
                    .write(new File(folder, name + ".rar"), true),
            new Rar(VOLUME).entry(entry, SPLIT_BEFORE, tail, data.length, crc(data), null)
                    .write(new File(folder, name + ".r00"))};
    }

    private Rar entry(String name, int flags, byte[] packed, int size, int crc, byte[] salt) {
        // Separators are stored as backslashes, so "docs/c.txt" becomes "docs\c.txt".
        byte[] nameBytes = name.replace('/', '\\').getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        le(fields, packed.length, 4);
        le(fields, size, 4);
        fields.write(3);
        le(fields, crc, 4);
        le(fields, 0x5A8C6000, 4); // 2025-04-12 12:00
        fields.write(29);
        fields.write(0x30);
        le(fields, nameBytes.length, 2);
        // Only flags with all three 0xE0 bits set, as dir passes, get the first attribute value;
        // every other entry gets the second.
        le(fields, (flags & 0xE0) == 0xE0 ? 0x10 : 0x20, 4);
        fields.write(nameBytes, 0, nameBytes.length);
        if (salt != null)
            fields.write(salt, 0, salt.length);
        // Packed bytes follow the header directly and are not covered by the header CRC.
        block(0x74, 0x8000 | flags, fields.toByteArray());
        out.write(packed, 0, packed.length);
        return this;
    }

    private void block(int type, int flags, byte[] fields) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(type);
        le(header, flags, 2);
        // The 7 counts the CRC, type, flag and size fields (2+1+2+2 bytes), so the main block with
        // its six field bytes measures 13.
        le(header, 7 + fields.length, 2);
        header.write(fields, 0, fields.length);
        byte[] bytes = header.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // The CRC covers every header byte after the CRC field, and only its low 16 bits are
        // written.
        le(out, (int) crc.getValue(), 2);
        out.write(bytes, 0, bytes.length);
    }

    private static void le(ByteArrayOutputStream stream, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            stream.write(value >> (8 * i));
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
