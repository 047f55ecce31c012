// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (yarn name), written from DLC Manager's callers: reads and writes
// gzip-compressed NBT files (a named root compound) in Minecraft's binary tag format.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    /** Plumbing: the value of a list tag (type 9), all elements of one tag type. */
    static final class NbtList {
        final byte elementType;
        final List<Object> items = new ArrayList<>();

        NbtList(byte elementType) {
            this.elementType = elementType;
        }
    }

    /** readCompressed */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        try (DataInputStream in = new DataInputStream(limited(new GZIPInputStream(new BufferedInputStream(Files.newInputStream(path))), tracker.maxBytes))) {
            if (in.readByte() != 10) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            return (class_2487) read(in, (byte) 10, 0, tracker.maxDepth);
        }
    }

    /** writeCompressed */
    public static void method_30614(class_2487 root, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            out.writeByte(10);
            out.writeUTF("");
            write(out, root);
        }
    }

    /**
     * The limit here counts the decompressed bytes actually read from the stream. Minecraft's size
     * tracker instead charges an estimate of the memory allocated for each tag, so the two stop at
     * different input sizes.
     */
    private static InputStream limited(InputStream in, long maxBytes) {
        return new FilterInputStream(in) {
            private long count;

            private int counted(int n) throws IOException {
                if (n > 0 && (count += n) > maxBytes) {
                    throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + count + " bytes where max allowed: " + maxBytes);
                }
                return n;
            }

            @Override
            public int read() throws IOException {
                int b = super.read();
                counted(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return counted(super.read(buffer, offset, length));
            }
        };
    }

    private static Object read(DataInputStream in, byte type, int depth, int maxDepth) throws IOException {
        if (depth > maxDepth) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case 8: return in.readUTF();
            case 9: {
                NbtList list = new NbtList(in.readByte());
                for (int i = in.readInt(); i > 0; i--) {
                    list.items.add(read(in, list.elementType, depth + 1, maxDepth));
                }
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (byte tag = in.readByte(); tag != 0; tag = in.readByte()) {
                    String name = in.readUTF();
                    compound.entries.put(name, read(in, tag, depth + 1, maxDepth));
                }
                return compound;
            }
            case 11: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 12: {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return longs;
            }
            default: throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static byte typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof NbtList) return 9;
        if (value instanceof class_2487) return 10;
        if (value instanceof int[]) return 11;
        if (value instanceof long[]) return 12;
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Byte b) out.writeByte(b);
        else if (value instanceof Short s) out.writeShort(s);
        else if (value instanceof Integer i) out.writeInt(i);
        else if (value instanceof Long l) out.writeLong(l);
        else if (value instanceof Float f) out.writeFloat(f);
        else if (value instanceof Double d) out.writeDouble(d);
        else if (value instanceof byte[] bytes) {
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof String s) out.writeUTF(s);
        else if (value instanceof NbtList list) {
            out.writeByte(list.elementType);
            out.writeInt(list.items.size());
            for (Object item : list.items) {
                write(out, item);
            }
        } else if (value instanceof class_2487 compound) {
            for (Map.Entry<String, Object> entry : compound.entries.entrySet()) {
                out.writeByte(typeOf(entry.getValue()));
                out.writeUTF(entry.getKey());
                write(out, entry.getValue());
            }
            out.writeByte(0);
        } else if (value instanceof int[] ints) {
            out.writeInt(ints.length);
            for (int v : ints) {
                out.writeInt(v);
            }
        } else if (value instanceof long[] longs) {
            out.writeInt(longs.length);
            for (long v : longs) {
                out.writeLong(v);
            }
        } else {
            throw new IllegalArgumentException("Not an NBT value: " + value);
        }
    }
}
