import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes placeholder resource packs /p<group>.bin (id = group * 1024 + index).
 * Pack (big-endian): u16 N, N + 1 u32 offsets from the file start, then the entries;
 * a non-empty entry is a type byte plus payload.
 * Usage: java -Djava.awt.headless=true -cp CLASSES MakePacks OUTDIR
 */
public class MakePacks {
    static final int WAV = 1, PNG = 10, ANIMS = 11, MODEL = 12, TILESET = 13, TEXT = 14, LEVEL = 15;

    // {id, width, height}
    static final int[][] IMAGES = {
        {1027, 20, 20}, {1028, 20, 20}, {1029, 20, 20}, {1030, 20, 20}, {1031, 12, 8}, {1038, 12, 8},
        {1039, 120, 60}, {1035, 20, 20}, {1037, 20, 20}, {1036, 14, 14}, {17408, 190, 120},
        {18432, 190, 120}, {19456, 190, 140}, {25600, 240, 360}, {2056, 48, 24}, {2058, 3, 6},
        {2059, 6, 3}, {2060, 6, 3}, {2061, 3, 6}, {2062, 12, 12}, {2063, 12, 12},
    };
    static final int[] SOUNDS = {1040, 3082, 7196, 11275, 19457, 18433, 30744};
    // fonts {id, glyph width, glyph height}: 95 glyphs of one colour, glyph 0 (space) transparent
    static final int[][] FONTS = {{1024, 9, 12}, {1025, 6, 9}, {1026, 7, 10}};
    // anim sets {id, parts, part width, part height, offsetX = offsetY}: one colour per part
    static final int[][] ANIM_SETS = {
        {16385, 12, 16, 16, 0}, {2053, 8, 12, 12, -6}, {2052, 32, 16, 16, -8},
        {15362, 10, 32, 32, 0}, {11266, 10, 32, 32, 0}, {2054, 2, 16, 16, 0}, {3075, 1, 32, 32, 0},
        {11267, 2, 32, 16, 0}, {32769, 2, 16, 16, 0}, {7169, 2, 16, 16, 0}, {2051, 1, 16, 16, 0},
        {7170, 2, 16, 16, 0}, {7171, 1, 16, 16, 0}, {7172, 1, 16, 16, 0}, {7173, 1, 16, 16, 0},
        {7174, 1, 16, 16, 0}, {7175, 1, 16, 16, 0}, {7177, 1, 16, 16, 0}, {3076, 1, 16, 16, 0},
        {11268, 1, 32, 32, 0}, {3073, 16, 16, 16, 0}, {15361, 16, 16, 16, 0}, {7178, 16, 16, 16, 0},
        {11269, 16, 16, 16, 0}, {15365, 16, 16, 16, 0}, {3074, 8, 16, 16, 0}, {15364, 8, 16, 16, 0},
        {7176, 8, 16, 16, 0}, {7181, 8, 16, 16, 0}, {15368, 8, 16, 16, 0}, {15363, 8, 16, 16, 0},
        {15366, 4, 16, 16, 0}, {7180, 2, 16, 16, 0}, {15367, 2, 16, 16, 0}, {7179, 2, 16, 16, 0},
    };
    // models {id, anim set id, frames, animations, then pairs (animation, step count)}:
    // frame i = part i; animation a repeats frame a for its steps (default 1), 100 ms each; an
    // animation of several steps plays once: its last step lasts 0 ms, which holds
    static final int[][] MODELS = {
        {16384, 16385, 12, 5}, {2049, 2053, 8, 8}, {2048, 2052, 32, 32},
        {15360, 15362, 10, 10, 2, 10, 3, 18, 5, 10}, {11264, 11266, 10, 10, 2, 10, 3, 18, 5, 10},
        {2050, 2054, 2, 2}, {3072, 3075, 1, 1}, {11265, 11267, 2, 2}, {32768, 32769, 2, 2},
        {7168, 7169, 2, 2},
    };
    static final int[] LEVEL_IDS = {4096, 5120, 6144, 8192, 9216, 10240, 12288, 13312, 14336};
    static final int TEXT_ID = 1041, TEXT_COUNT = 80, TILESET_ID = 1042, TILE = 16, TILES = 4;

    static final Map<Integer, byte[]> entries = new TreeMap<>();
    static int colourIndex;

    public static void main(String[] args) throws IOException {
        for (int[] r : IMAGES)
            put(r[0], PNG, png(r[1], r[2], new int[][] {{0, 0, r[1], r[2], nextColour()}}));
        for (int id : SOUNDS)
            put(id, WAV, wav());
        for (int[] r : FONTS)
            put(r[0], ANIMS, anims(95, r[1], r[2], 0, true));
        for (int[] r : ANIM_SETS)
            put(r[0], ANIMS, anims(r[1], r[2], r[3], r[4], false));
        for (int[] r : MODELS)
            put(r[0], MODEL, model(r));
        put(TEXT_ID, TEXT, text());
        int[][] tiles = new int[TILES][];
        for (int t = 0; t < TILES; t++)
            tiles[t] = new int[] {t * TILE, 0, TILE, TILE, nextColour()};
        put(TILESET_ID, TILESET, png(TILES * TILE, TILE, tiles));
        for (int id : LEVEL_IDS) {
            byte[] level = Levels.level(id);
            if (level != null)
                put(id, LEVEL, level);
        }
        writePacks(new File(args[0]));
    }

    static void put(int id, int type, byte[] payload) {
        byte[] e = new byte[payload.length + 1];
        e[0] = (byte) type;
        System.arraycopy(payload, 0, e, 1, payload.length);
        if (entries.put(id, e) != null)
            throw new IllegalStateException("duplicate id " + id);
    }

    static void writePacks(File dir) throws IOException {
        dir.mkdirs();
        Map<Integer, TreeMap<Integer, byte[]>> groups = new TreeMap<>();
        entries.forEach((id, e) -> groups.computeIfAbsent(id >> 10, g -> new TreeMap<>()).put(id & 1023, e));
        for (var g : groups.entrySet()) {
            int n = g.getValue().lastKey() + 1;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "p" + g.getKey() + ".bin")));
            out.writeShort(n);
            int headSize = 2 + 4 * (n + 1);
            for (int i = 0; i < n; i++) {
                out.writeInt(headSize + body.size());
                byte[] e = g.getValue().get(i);
                if (e != null)
                    body.write(e);
            }
            out.writeInt(headSize + body.size());
            body.writeTo(out);
            out.close();
        }
    }

    // distinct opaque colours in a fixed sequence
    static int nextColour() {
        int k = colourIndex++;
        return Color.HSBtoRGB((k * 0.618034f) % 1f, 0.5f + 0.2f * (k % 3), k % 2 == 0 ? 0.95f : 0.7f);
    }

    // PNG of the bounding size of the rectangles {x, y, w, h, argb}; the rest stays transparent
    static byte[] png(int w, int h, int[][] rects) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int[] r : rects)
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++)
                    img.setRGB(x, y, r[4]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // u16 count, per part 8 shorts (srcX, srcY, w, h, fullW, fullH, offsetX, offsetY), then the PNG;
    // parts sit in a grid of up to 16 columns
    static byte[] anims(int count, int w, int h, int offset, boolean font) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int cols = Math.min(count, 16);
        int[][] rects = new int[count][];
        int fontColour = font ? nextColour() : 0;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            int x = i % cols * w, y = i / cols * h;
            rects[i] = new int[] {x, y, w, h, font ? (i == 0 ? 0 : fontColour) : nextColour()};
            for (int v : new int[] {x, y, w, h, w, h, offset, offset})
                out.writeShort(v);
        }
        out.write(png(cols * w, (count + cols - 1) / cols * h, rects));
        return b.toByteArray();
    }

    // 0.2 s of silence, PCM 8 kHz mono 8-bit
    static byte[] wav() {
        int n = 1600;
        byte[] b = new byte[44 + n];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++)
            for (int i = 0; i < 4; i++)
                b[at[t] + i] = (byte) tags[t].charAt(i);
        le(b, 4, 36 + n, 4);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);     // PCM
        le(b, 22, 1, 2);     // mono
        le(b, 24, 8000, 4);  // sample rate
        le(b, 28, 8000, 4);  // byte rate
        le(b, 32, 1, 2);     // block align
        le(b, 34, 8, 2);     // bits per sample
        le(b, 40, n, 4);
        java.util.Arrays.fill(b, 44, b.length, (byte) 0x80);
        return b;
    }

    static void le(byte[] b, int at, int v, int len) {
        for (int i = 0; i < len; i++)
            b[at + i] = (byte) (v >> 8 * i);
    }

    static byte[] text() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(TEXT_COUNT);
        for (int i = 0; i < TEXT_COUNT; i++)
            out.writeUTF("Text " + i);
        return b.toByteArray();
    }

    // The byte layout read by SpriteModel.load (after its type byte).
    static byte[] model(int[] r) throws IOException {
        int[] set = null;
        for (int[] s : ANIM_SETS)
            if (s[0] == r[1])
                set = s;
        int frames = r[2], anims = r[3];
        int[] steps = new int[anims];
        java.util.Arrays.fill(steps, 1);
        for (int i = 4; i < r.length; i += 2)
            steps[r[i]] = r[i + 1];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // animations: step counts, the unused 6-bit field, durations, then frame/dx/dy per step
        out.writeChar(anims);
        for (int a = 0; a < anims; a++)
            value(out, steps[a]);
        for (int a = 0; a < anims; a++)
            signed(out, 0);
        for (int a = 0; a < anims; a++)
            for (int s = 0; s < steps[a]; s++)
                value(out, steps[a] > 1 && s == steps[a] - 1 ? 0 : 100);
        for (int a = 0; a < anims; a++)
            for (int s = 0; s < steps[a]; s++)
                value(out, a);
        for (int pass = 0; pass < 2; pass++)
            for (int a = 0; a < anims; a++)
                for (int s = 0; s < steps[a]; s++)
                    signed(out, 0);
        // frames: one part each; flips 4 per value (all 0), part index, dx, dy
        out.writeChar(frames);
        for (int f = 0; f < frames; f++)
            value(out, 1);
        for (int f = 0; f < frames; f += 4)
            value(out, 0);
        for (int f = 0; f < frames; f++)
            value(out, f);
        for (int pass = 0; pass < 2; pass++)
            for (int f = 0; f < frames; f++)
                signed(out, 0);
        // one hitbox per frame equal to the part's rectangle, field by field: x, y, w, h, type
        for (int f = 0; f < frames; f++)
            value(out, 1);
        for (int f = 0; f < frames; f++)
            signed(out, set[4]);
        for (int f = 0; f < frames; f++)
            signed(out, set[4]);
        for (int f = 0; f < frames; f++)
            value(out, set[2]);
        for (int f = 0; f < frames; f++)
            value(out, set[3]);
        for (int f = 0; f < frames; f++)
            value(out, 0);
        out.writeChar(0); // no extras
        return b.toByteArray();
    }

    // unsigned value: 255 escapes to a u16
    static void value(DataOutputStream out, int v) throws IOException {
        if (v < 255) {
            out.writeByte(v);
        } else {
            out.writeByte(255);
            out.writeChar(v);
        }
    }

    // signed value: -128 escapes to an s16
    static void signed(DataOutputStream out, int v) throws IOException {
        if (v > -128 && v < 128) {
            out.writeByte(v);
        } else {
            out.writeByte(-128);
            out.writeShort(v);
        }
    }
}
