import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas under the game screen: the frame loop, keys and touches as button ids, the
 * record store, the sound setting and the level data reader.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * Button ids: 1 up, 2 left, 5 right, 6 down, 8 fire (the MIDP game actions), 16 + N digit N,
     * 27 left soft key, 29 right soft key.
     */
    private static final int BUTTONS = 32;

    public static byte[] readBuffer;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    public SoundPlayer soundPlayer;
    public boolean soundEnabled;
    // Milliseconds since the previous frame, never below the frame interval.
    public int elapsedTime;

    private final MIDlet midlet;
    private Thread loop;
    private volatile boolean running;
    private boolean active;
    // Set once onEvent(0) has set the screen up; the system may paint before that.
    private volatile boolean setUp;
    private int frameInterval = 50;
    private int keyRepeatDelay = 500;
    private boolean settingsLoaded;

    // Key state: down while the key is pressed; latched until the next frame reads it; muted
    // after clearInputs until the key is released or repeats.
    private final boolean[] keyDown = new boolean[BUTTONS];
    private final boolean[] keyLatch = new boolean[BUTTONS];
    private final boolean[] keyMuted = new boolean[BUTTONS];
    private final long[] keyTime = new long[BUTTONS];
    private final boolean[] held = new boolean[BUTTONS];
    private final boolean[] pressed = new boolean[BUTTONS];
    // Frames run so far, and the frame whose keys processKeys has taken.
    private int frame;
    private int keysFrame = -1;

    private byte[] levelData;
    private int bitPos;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void setFrameInterval(int ms) {
        frameInterval = ms;
    }

    public void setKeyRepeatDelay(int ms) {
        keyRepeatDelay = ms;
    }

    public void setActive(boolean on) {
        active = on;
    }

    /**
     * 0 once at first start, 1 on hideNotify, 5 on showNotify, 3 on exit. The base version acts on
     * exit only.
     */
    public void onEvent(int id) {
        if (id == 3) {
            running = false;
            if (soundPlayer != null) {
                soundPlayer.shutdown();
            }
            midlet.notifyDestroyed();
        }
    }

    // 3 ends the MIDlet.
    public void changeState(int id) {
        if (id == 3) {
            onEvent(3);
        }
    }

    public void showNotify() {
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        } else {
            onEvent(5);
        }
    }

    public void hideNotify() {
        onEvent(1);
    }

    public void run() {
        onEvent(0);
        setUp = true;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (now - last < frameInterval) {
                try {
                    Thread.sleep(frameInterval - (now - last));
                } catch (InterruptedException e) {
                }
                continue;
            }
            elapsedTime = (int) (now - last);
            last = now;
            frame++;
            if (active) {
                ((Updatable) this).update();
                repaint();
                serviceRepaints();
                if (soundPlayer != null) {
                    soundPlayer.run();
                }
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (setUp) {
            ((Updatable) this).paintScreen(graphics);
        }
    }

    //---------- keys and touch ----------------------------------

    private int buttonOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE ? action : 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int id = buttonOf(keyCode);
        if (id > 0) {
            keyDown[id] = true;
            keyLatch[id] = true;
            keyMuted[id] = false;
            keyTime[id] = System.currentTimeMillis();
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int id = buttonOf(keyCode);
        if (id > 0) {
            keyDown[id] = false;
            keyMuted[id] = false;
        }
    }

    protected void pointerPressed(int x, int y) {
        Input.touch(x, y, true);
    }

    protected void pointerDragged(int x, int y) {
        Input.touch(x, y, false);
    }

    protected void pointerReleased(int x, int y) {
        Input.release();
    }

    /**
     * Takes this frame's snapshot of the keys, once a frame (later calls in the same frame keep
     * it): a key is held while down or latched by a press since the last frame; a muted key comes
     * back once every repeat delay while kept down.
     */
    public synchronized void processKeys() {
        if (keysFrame == frame) {
            return;
        }
        keysFrame = frame;
        long now = System.currentTimeMillis();
        for (int id = 0; id < BUTTONS; id++) {
            boolean repeat = keyMuted[id] && keyDown[id] && now - keyTime[id] >= keyRepeatDelay;
            if (repeat) {
                keyTime[id] = now;
            }
            pressed[id] = keyLatch[id] || repeat;
            held[id] = pressed[id] || keyDown[id] && !keyMuted[id];
            keyLatch[id] = false;
        }
    }

    public boolean isHeld(byte id) {
        return held[id] || Input.button() == id;
    }

    public boolean isPressed(byte id) {
        return pressed[id] || Input.button() == id && Input.isNewTouch();
    }

    // Drops the keys and the touch read so far; keys still down wait for release or repeat.
    public synchronized void clearInputs() {
        for (int id = 0; id < BUTTONS; id++) {
            keyLatch[id] = false;
            held[id] = false;
            pressed[id] = false;
            keyMuted[id] = keyDown[id];
        }
        Input.clearTouch();
    }

    // On a change of screen: the tap or key that made it does not act on the next screen.
    public void resetScreen() {
        clearInputs();
    }

    //---------- record store -------------------------------------

    public static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + id, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + id, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | readBuffer[readPos++] & 0xff;
        }
        return value;
    }

    public static String readString() {
        int length = readInt();
        StringBuffer text = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            text.append((char) (readBuffer[readPos++] << 8 | readBuffer[readPos++] & 0xff));
        }
        return text.toString();
    }

    public static void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeBuffer[writePos++] = (byte) (value >> shift);
        }
    }

    public static void writeString(String text) {
        writeInt(text.length());
        for (int i = 0; i < text.length(); i++) {
            writeBuffer[writePos++] = (byte) (text.charAt(i) >> 8);
            writeBuffer[writePos++] = (byte) text.charAt(i);
        }
    }

    // false loads the sound setting (once), true saves it; it is record 1.
    public void saveSettings(boolean save) {
        if (save) {
            saveRecord(1, new byte[] { (byte) (soundEnabled ? 1 : 0) });
        } else if (!settingsLoaded) {
            settingsLoaded = true;
            byte[] data = readRecord(1);
            soundEnabled = data != null && data[0] == 1;
        }
    }

    //---------- level data ---------------------------------------

    /**
     * A level is a bit stream, most significant bit first: tileset entity id 16, flag count F 16,
     * tileset id 16, tile width 8, tile height 8, tileset entity id 16; F + 1 tile flags of 1;
     * columns 16, rows 16; one tile 8 per cell, row by row; the count of entity groups 8, and per
     * group its type 8 and count 16, then per entity x 16 and y 16 and the fields placeEntity
     * reads; last the player's x 32, y 32 and facing 2.
     */
    public void loadLevelData(int id) {
        levelData = Resources.loadBytes(id);
        bitPos = 0;
        int entityId = readBits(16);
        int flagCount = readBits(16);
        int tilesetId = readBits(16);
        int tileWidth = readBits(8);
        int tileHeight = readBits(8);
        int tilesetEntityId = readBits(16);
        initTileset(entityId, flagCount, tilesetId, tileWidth, tileHeight, tilesetEntityId);
        for (int t = 0; t <= flagCount; t++) {
            setTileFlag(tilesetEntityId, t);
        }
        int columns = readBits(16);
        int rows = readBits(16);
        initMap(columns, rows);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                setTile(column, row, readBits(8));
            }
        }
        for (int groups = readBits(8); groups > 0; groups--) {
            int type = readBits(8);
            int count = readBits(16);
            prepareEntityType(type, count);
            for (int i = 0; i < count; i++) {
                int x = readBits(16);
                placeEntity(type, x, readBits(16));
            }
        }
        readPlayerData();
        levelData = null;
    }

    // The next n bits of the level data, most significant first; n = 0 reads nothing.
    public int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++, bitPos++) {
            value = value << 1 | levelData[bitPos >> 3] >> 7 - (bitPos & 7) & 1;
        }
        return value;
    }

    public boolean readFlag() {
        return readBits(1) == 1;
    }

    public abstract void initTileset(int entityId, int flagCount, int tilesetId, int tileWidth, int tileHeight, int tilesetEntityId);

    public abstract void setTileFlag(int tilesetEntityId, int tileIndex);

    public abstract void initMap(int columns, int rows);

    public abstract void setTile(int column, int row, int tileIndex);

    public abstract void prepareEntityType(int type, int count);

    public abstract void placeEntity(int type, int x, int y);

    public abstract void readPlayerData();
}
