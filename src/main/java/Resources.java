import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource id = group * 1024 + index. Group g is the jar file /p<g>.bin (big-endian): u16 N,
 * N + 1 u32 offsets from the file start, then the entries; entry i is [off[i], off[i + 1]).
 * A non-empty entry is a type byte and its payload. Only the last pack read is kept.
 * A missing pack or entry gives null (type 0).
 */
public final class Resources {
    private static int cachedGroup = -1;
    private static byte[] cache;
    // bounds of the entry found by the last locate call
    private static int entryStart, entryEnd;

    public static void releaseCache() {
        cache = null;
        cachedGroup = -1;
    }

    // Stream positioned at the entry's type byte.
    public static DataInputStream openStream(int id) {
        byte[] pack = locate(id);
        if (pack == null)
            return null;
        return new DataInputStream(new ByteArrayInputStream(pack, entryStart, entryEnd - entryStart));
    }

    public static byte[] loadBytes(int id) {
        byte[] pack = locate(id);
        if (pack == null)
            return null;
        byte[] payload = new byte[entryEnd - entryStart - 1];
        System.arraycopy(pack, entryStart + 1, payload, 0, payload.length);
        return payload;
    }

    public static byte getResourceType(int id) {
        byte[] pack = locate(id);
        return pack == null ? 0 : pack[entryStart];
    }

    public static Image loadImage(int id) {
        byte[] pack = locate(id);
        if (pack == null)
            return null;
        return Image.createImage(pack, entryStart + 1, entryEnd - entryStart - 1);
    }

    // Payload: u16 count, 8 shorts per part, then one PNG shared by all parts.
    public static AnimSet[] loadAnims(int id) {
        byte[] pack = locate(id);
        if (pack == null)
            return null;
        int p = entryStart + 1;
        int end = entryEnd;
        AnimSet[] parts = new AnimSet[u16(pack, p)];
        p += 2;
        for (int i = 0; i < parts.length; i++, p += 16) {
            AnimSet a = parts[i] = new AnimSet();
            a.srcX = (short)u16(pack, p);
            a.srcY = (short)u16(pack, p + 2);
            a.width = (short)u16(pack, p + 4);
            a.height = (short)u16(pack, p + 6);
            a.fullWidth = (short)u16(pack, p + 8);
            a.fullHeight = (short)u16(pack, p + 10);
            a.x = a.offsetX = (short)u16(pack, p + 12);
            a.y = a.offsetY = (short)u16(pack, p + 14);
        }
        Image image = Image.createImage(pack, p, end - p);
        for (int i = 0; i < parts.length; i++)
            parts[i].image = image;
        return parts;
    }

    // Parts are assigned by the caller.
    public static SpriteModel loadModel(int id) {
        return SpriteModel.load(id);
    }

    // One PNG strip; tile t is at x = t * tileWidth, y = 0.
    public static Image loadTileset(int id) {
        return loadImage(id);
    }

    // Returns the pack holding id and sets entryStart/entryEnd, or null when the entry is
    // missing or empty.
    private static byte[] locate(int id) {
        int group = id >> 10;
        int index = id & 1023;
        if (group != cachedGroup) {
            releaseCache();
            cache = readPack(group);
            if (cache == null)
                return null;
            cachedGroup = group;
        }
        byte[] pack = cache;
        if (index >= u16(pack, 0))
            return null;
        entryStart = u32(pack, 2 + 4 * index);
        entryEnd = u32(pack, 6 + 4 * index);
        return entryEnd > entryStart ? pack : null;
    }

    private static byte[] readPack(int group) {
        InputStream s = Resources.class.getResourceAsStream(
                new StringBuffer("/p").append(group).append(".bin").toString());
        if (s == null)
            return null;
        try {
            // The last offset is the file size, so the whole file is read into one array.
            DataInputStream in = new DataInputStream(s);
            int n = in.readUnsignedShort();
            byte[] head = new byte[4 * n + 4];
            in.readFully(head);
            byte[] data = new byte[u32(head, 4 * n)];
            data[0] = (byte)(n >> 8);
            data[1] = (byte)n;
            System.arraycopy(head, 0, data, 2, head.length);
            in.readFully(data, 2 + head.length, data.length - 2 - head.length);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
    }

    private static int u32(byte[] b, int i) {
        return u16(b, i) << 16 | u16(b, i + 2);
    }
}
