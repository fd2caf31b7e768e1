import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The nine levels, each an ASCII map plus an entity list, written as the bit stream that
 * BaseCanvas.loadLevelData reads. MakePacks writes the result as a type-15 entry.
 *
 * Map: one string per row, '#' wall (tile 1), '=' wall variant (3), '.' floor (0), ',' floor
 * variant (2); a row ending in " *N" stands for N equal rows. Tiles are 16 x 16 px, so column c
 * spans x 16c..16c+15.
 * Entities: put(type, x, y, fields...) in world pixels, the fields in the order and widths
 * GameScreen.placeEntity reads them (see FIELDS). patrol() and guard() build guard paths, dialog()
 * a trigger area. Groups are written in the order ORDER, whatever the order of the calls.
 * The player (12 x 12 px box centred on his position) moves 6 px a step.
 */
class Levels {
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
    static final int TILESET = 1042, TILE = 16;
    static final int TURRET = 2, DECOR = 3, DISGUISE = 11, DOOR = 12, BEAM = 14, GATE = 15, PATH = 16,
            DIALOG = 17, GUARD = 21, SWITCH = 24, BARRIER = 27, EXIT_DOOR = 29, BLOCK = 31, MARKER = 32;
    // Barriers are indexed by obstacle row, so they come before every other type that adds a row
    // (here the gate and the exit door); paths come before guards.
    static final int[] ORDER = {BARRIER, GATE, EXIT_DOOR, DECOR, BLOCK, TURRET, BEAM, PATH, GUARD, DOOR,
            SWITCH, DIALOG, DISGUISE, MARKER};
    // Field widths in the order placeEntity reads them.
    static final int[][] FIELDS = new int[36][];
    static {
        FIELDS[TURRET] = new int[] {16, 16, 16, 16, 16};        // half arc, radius, stop angle a, stop angle b, link
        FIELDS[DECOR] = new int[] {};
        FIELDS[DISGUISE] = new int[] {1};                       // animation
        FIELDS[DOOR] = new int[] {1, 3, 16};                    // animation bit, kind 0..7, link
        FIELDS[BEAM] = new int[] {3, 16, 16, 16, 16, 16};       // kind, length, angle, limit -, limit +, link (> 0: always live)
        FIELDS[GATE] = new int[] {16};                          // link of the dialog it re-arms
        FIELDS[PATH] = new int[] {2, 16, 16};                   // facing, waypoint (1-based), path
        FIELDS[DIALOG] = new int[] {4, 16, 16, 16, 16, 16};     // kind, offset x, offset y, width, height, link
        FIELDS[GUARD] = new int[] {5, 16, 16, 16, 16, 16, 16, 16}; // state, cone degrees, cone length, path, waypoint, ticks, phase, phase
        FIELDS[SWITCH] = new int[] {3, 16};                     // kind, link
        FIELDS[BARRIER] = new int[] {4, 16};                    // animation, link
        FIELDS[EXIT_DOOR] = new int[] {16};                     // link
        FIELDS[BLOCK] = new int[] {3};                          // kind
        FIELDS[MARKER] = new int[] {4};                         // animation (the model has 2)
    }

    // An open room.
    static final String[] OPEN = {
        "####################",
        "#..................# *2",
        "#..==..........==..# *2",
        "#..................# *8",
        "#........,,........# *5",
        "#..==....,,....==..# *2",
        "#........,,........# *9",
        "####################",
    };
    // A hall (rows 1-20) over a start room (rows 23-28), joined by a gap at columns 7-12.
    static final String[] GAP = {
        "####################",
        "#..................# *3",
        "#..==..........==..# *2",
        "#..................# *15",
        "#######......####### *2",
        "#........,,........# *6",
        "####################",
    };
    // A wall at rows 10-11 with a gap at columns 6-13.
    static final String[] WIDE_GAP = {
        "####################",
        "#..................# *9",
        "######,,,,,,,,###### *2",
        "#..................# *17",
        "####################",
    };

    static byte[] level(int id) {
        switch (id) {
        case 4096: // open room, nothing that catches; up 22 steps reaches the gate, down 11 the wall
            return new Level(OPEN).start(160, 392, UP)
                    .put(GATE, 144, 224, 0)
                    .put(DECOR, 32, 32).put(DECOR, 272, 32).put(DECOR, 32, 432).put(DECOR, 272, 432)
                    .bytes();
        case 5120: // a live beam in the gap 6 steps up; the switch 18 steps left turns it off
            return new Level(GAP).start(160, 392, UP)
                    .put(GATE, 144, 160, 0)
                    .put(BEAM, 112, 352, 1, 96, 0, 0, 0, 3)
                    .put(SWITCH, 32, 384, 2, 3)
                    .put(DECOR, 32, 32).put(DECOR, 272, 32)
                    .bytes();
        case 6144: // a turret on the left sweeps the hall across angle 0 (sees him 6-11 steps up); switch 18 steps left
            return new Level(GAP).start(160, 392, UP)
                    .put(GATE, 144, 160, 0)
                    .put(TURRET, 32, 296, 20, 150, 350, 10, 4)
                    .put(SWITCH, 32, 384, 3, 4)
                    .put(DECOR, 32, 32).put(DECOR, 272, 32)
                    .bytes();
        case 8192: // a guard walks the gap column (meets him 9 steps up); pass it 7 steps left of the start
            return new Level(GAP).start(160, 392, UP)
                    .put(GATE, 112, 96, 0)
                    .patrol(0, 160, 232, 160, 328)
                    .guard(0, 1, 60, 64)
                    .put(DISGUISE, 32, 384, 0)
                    .put(DECOR, 272, 32)
                    .bytes();
        case 9216: // two dialogs on the way up, a switch, a locked door to the side room, blocks
            return new Level(
                    "####################",
                    "#...........#......# *5",
                    "#..................# *2",
                    "#...........#......# *3",
                    "#...........########",
                    "#..................# *17",
                    "####################").start(160, 424, UP)
                    .put(GATE, 144, 48, 0)
                    .dialog(0, 128, 352, 64, 16, 0)
                    .dialog(8, 128, 240, 64, 16, 7)
                    .put(SWITCH, 32, 416, 0, 7)
                    .put(DOOR, 192, 96, 0, 2, 7)
                    .put(BLOCK, 192, 112, 0).put(BLOCK, 208, 416, 1)
                    .put(DECOR, 256, 64)
                    .bytes();
        case 10240: // barriers narrow the gap and guard the left; a blinking beam on the right
            return new Level(WIDE_GAP).start(160, 424, UP)
                    .put(GATE, 144, 48, 0)
                    .put(BARRIER, 96, 176, 0, 0).put(BARRIER, 192, 176, 1, 0).put(BARRIER, 64, 416, 0, 0)
                    .put(BEAM, 256, 208, 0, 256, 0, 0, 0, 0)
                    .put(BLOCK, 64, 96, 2).put(BLOCK, 224, 96, 3)
                    .put(DECOR, 32, 32)
                    .bytes();
        case 12288: // the exit door with its marker, a minion, a plain dialog and a dormant one
            return new Level(OPEN).start(160, 424, UP)
                    .put(GATE, 272, 408, 9)
                    .put(EXIT_DOOR, 144, 32, 9)
                    .put(MARKER, 152, 72, 0)
                    .put(DOOR, 48, 128, 0, 6, 9)
                    .dialog(1, 128, 320, 64, 16, 0)
                    .dialog(11, 128, 96, 64, 16, 9)
                    .put(DECOR, 272, 32)
                    .bytes();
        case 13312: // two guards circle the upper hall; a turret watches the right of the lower room
            return new Level(
                    "####################",
                    "#..................# *10",
                    "#######......####### *2",
                    "#..................# *16",
                    "####################").start(160, 424, UP)
                    .put(GATE, 272, 408, 0)
                    .patrol(0, 48, 48, 270, 48, 270, 150, 48, 150)
                    .guard(0, 1, 60, 64).guard(0, 3, 60, 64)
                    .put(TURRET, 288, 256, 25, 80, 165, 195, 6)
                    .put(SWITCH, 32, 416, 3, 6)
                    .put(BLOCK, 96, 320, 4).put(BLOCK, 208, 320, 5)
                    .put(DECOR, 32, 224)
                    .bytes();
        case 14336: // a live beam in the gap (switch on the right), barriers, a guard in the hall
            return new Level(GAP).start(160, 392, UP)
                    .put(GATE, 144, 160, 0)
                    .put(BARRIER, 112, 256, 0, 0).put(BARRIER, 176, 256, 1, 0)
                    .put(BEAM, 112, 344, 1, 96, 0, 0, 0, 5)
                    .put(SWITCH, 272, 384, 2, 5)
                    .patrol(0, 48, 96, 270, 96)
                    .guard(0, 1, 60, 64)
                    .put(DECOR, 32, 432)
                    .bytes();
        }
        return null;
    }

    static final class Level {
        final List<String> rows = new ArrayList<>();
        final Map<Integer, List<int[]>> groups = new TreeMap<>();
        final Map<Integer, int[]> paths = new TreeMap<>();
        int x, y, facing;

        Level(String... map) {
            for (String row : map) {
                String[] part = row.split(" \\*");
                for (int n = part.length > 1 ? Integer.parseInt(part[1]) : 1; n > 0; n--)
                    rows.add(part[0]);
            }
        }

        Level start(int x, int y, int facing) {
            this.x = x;
            this.y = y;
            this.facing = facing;
            return this;
        }

        Level put(int type, int x, int y, int... fields) {
            if (FIELDS[type] == null || FIELDS[type].length != fields.length)
                throw new IllegalArgumentException("type " + type + ": wrong fields");
            int[] e = new int[2 + fields.length];
            e[0] = x;
            e[1] = y;
            System.arraycopy(fields, 0, e, 2, fields.length);
            groups.computeIfAbsent(type, t -> new ArrayList<>()).add(e);
            return this;
        }

        // A trigger area with its top-left at x, y.
        Level dialog(int kind, int x, int y, int w, int h, int link) {
            return put(DIALOG, x, y, kind, 0, 0, w, h, link);
        }

        // Path points x1, y1, x2, y2, ... walked in order and back to the first; each point faces
        // the next. Legs are axis-aligned and a multiple of 3 px (guards step 3 px, unsnapped).
        Level patrol(int path, int... xy) {
            int n = xy.length / 2;
            for (int i = 0; i < n; i++) {
                int dx = xy[(i + 1) % n * 2] - xy[i * 2], dy = xy[(i + 1) % n * 2 + 1] - xy[i * 2 + 1];
                if ((dx != 0) == (dy != 0) || (dx + dy) % 3 != 0)
                    throw new IllegalArgumentException("path " + path + " leg " + i);
                put(PATH, xy[i * 2], xy[i * 2 + 1], faceAlong(xy, i), i + 1, path);
            }
            paths.put(path, xy);
            return this;
        }

        // A guard walking path from waypoint (1-based), facing the way it walks from there.
        Level guard(int path, int waypoint, int coneDegrees, int coneLength) {
            int[] xy = paths.get(path);
            int i = waypoint - 1;
            return put(GUARD, xy[i * 2], xy[i * 2 + 1], faceAlong(xy, i), coneDegrees, coneLength, path, waypoint, 0, 20, 20);
        }

        // The facing from path point i to the next one.
        static int faceAlong(int[] xy, int i) {
            int n = xy.length / 2;
            int dx = xy[(i + 1) % n * 2] - xy[i * 2], dy = xy[(i + 1) % n * 2 + 1] - xy[i * 2 + 1];
            return dy < 0 ? UP : dy > 0 ? DOWN : dx < 0 ? LEFT : RIGHT;
        }

        byte[] bytes() {
            int cols = rows.get(0).length(), rowCount = rows.size();
            if (cols * TILE < 240 || rowCount * TILE < 368)
                throw new IllegalStateException("map smaller than the view");
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < cols; c++)
                    if ((r == 0 || c == 0 || r == rowCount - 1 || c == cols - 1) && tile(r, c) % 2 == 0)
                        throw new IllegalStateException("open border at row " + r + " column " + c);
            if (tile(y / TILE, x / TILE) % 2 != 0)
                throw new IllegalStateException("start in a wall");
            if (count(GATE) != 1 || count(DISGUISE) > 0 && count(GUARD) == 0
                    || count(BARRIER) + count(GATE) + count(EXIT_DOOR) > 150 || count(DECOR) + count(TURRET) > 200)
                throw new IllegalStateException("one gate, guards with a disguise, at most 150 rows and 200 sprites");
            Bits b = new Bits();
            b.put(TILESET, 16);
            b.put(3, 16); // F: flags for tiles 0..3
            b.put(TILESET, 16);
            b.put(TILE, 8);
            b.put(TILE, 8);
            b.put(TILESET, 16);
            for (int t = 0; t <= 3; t++)
                b.put(t % 2, 1); // tiles 1 and 3 are walls
            b.put(cols, 16);
            b.put(rowCount, 16);
            for (int r = 0; r < rowCount; r++)
                for (int c = 0; c < cols; c++)
                    b.put(tile(r, c), 8);
            b.put(groups.size(), 8);
            int written = 0;
            for (int type : ORDER) {
                List<int[]> list = groups.get(type);
                if (list == null)
                    continue;
                written++;
                b.put(type, 8);
                b.put(list.size(), 16);
                for (int[] e : list) {
                    b.put(e[0], 16);
                    b.put(e[1], 16);
                    for (int f = 0; f < FIELDS[type].length; f++)
                        b.put(e[2 + f], FIELDS[type][f]);
                }
            }
            if (written != groups.size())
                throw new IllegalStateException("a type missing from ORDER");
            b.put(x, 32);
            b.put(y, 32);
            b.put(facing, 2);
            return b.bytes();
        }

        int count(int type) {
            return groups.getOrDefault(type, List.of()).size();
        }

        int tile(int r, int c) {
            int t = "#=.,".indexOf(rows.get(r).charAt(c));
            if (t < 0 || rows.get(r).length() != rows.get(0).length())
                throw new IllegalStateException("bad map row " + r);
            return new int[] {1, 3, 0, 2}[t];
        }
    }

    // Most significant bit first.
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        void put(int value, int width) {
            if (width < 32 && (value < 0 || value >>> width != 0))
                throw new IllegalArgumentException(value + " does not fit in " + width + " bits");
            for (int i = width - 1; i >= 0; i--) {
                acc = acc << 1 | value >>> i & 1;
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
        }

        byte[] bytes() {
            while (count != 0)
                put(0, 1);
            return out.toByteArray();
        }
    }
}
