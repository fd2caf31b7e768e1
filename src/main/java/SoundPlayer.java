/*
 * Plays sounds kept as byte arrays in numbered slots through a single javax.microedition.media
 * Player. load fills a slot's bytes, MIME type, loop count and priority, and request records one
 * slot in a one-deep queue, subject to priority. run takes the queued slot, stops what was active,
 * builds or rewinds the Player, applies loop count and volume, and starts it. stopPlayback,
 * release and shutdown close the Player and clear slots. All shared state is guarded by the
 * object's lock, and whether sound plays comes from the owner's soundEnabled setting.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
        implements Runnable, SoundControl {
    public SoundPlayer(BaseCanvas baseCanvas, int slotCount) {
        volumeLevel = 100;
        owner = baseCanvas;
        // The requested slot is a one-deep queue. Keeping this negative means
        // "nothing has been requested yet", not "slot 0 has been requested".
        requestedIndex = -1;
        activeIndex = -1;
        soundCount = slotCount;
        soundData = new byte[slotCount][];
        mimeTypes = new String[slotCount];
        loopCounts = new int[slotCount];
        priorities = new int[slotCount];
        playerIndex = -1;
        // Registers itself on the owner, so the canvas reaches this player through that field.
        baseCanvas.soundPlayer = this;
    }

    public synchronized void shutdown() {
        if (!closed) {
            closed = true;
            // Passing -1 releases every slot.
            release(-1);
        }
    }

    public boolean isEnabled() {
        // The owner's settings are reloaded before soundEnabled is read on each check.
        owner.saveSettings(false);
        if (closed || !owner.soundEnabled) {
            return false;
        }
        return true;
    }

    public void setEnabled(boolean enabled) {
        // Only a real change stops playback and saves the new setting.
        if (isEnabled() != enabled) {
            stopPlayback(-1);
            owner.soundEnabled = enabled;
            owner.saveSettings(true);
        }
    }

    public String mimeTypeOf(byte soundType) {
        // Types 1, 2, 3 and 8 have their own MIME types, and any other value is treated as MIDI.
        return soundType == 1 ? "audio/x-wav"
                : soundType == 2 ? "audio/mpeg" : soundType == 3 ? "audio/amr"
                : soundType == 8 ? "audio/x-tone-seq" : "audio/midi";
    }

    private static Player createPlayer(byte[] soundBytes, String mimeType)
            throws MediaException, IOException {
        return Manager.createPlayer(new ByteArrayInputStream(soundBytes), mimeType);
    }

    public synchronized void run() {
        if (!isEnabled()) {
            return;
        }
        int soundIndex = requestedIndex;
        if (soundIndex < 0) {
            return;
        }
        if (activeIndex >= 0) {
            // stopPlayback closes the player, so after an active sound the player is always
            // rebuilt. The rewind branch below is reached only when an earlier start left
            // activeIndex at -1.
            stopPlayback(0);
        }
        // A changed media index closes the old player first, while the same
        // index restarts it.
        if (playerIndex != soundIndex && player != null) {
            player.close();
            player = null;
            playerIndex = -1;
        }
        // The queue is cleared before creation. If creating the player fails, the request is
        // dropped rather than retried.
        requestedIndex = -1;
        if (player == null || player.getState() == Player.CLOSED) {
            try {
                player = null;
                player = createPlayer(soundData[soundIndex], mimeTypes[soundIndex]);
                playerIndex = soundIndex;
            } catch (Throwable thr) {
                return;
            }
        } else {
            try {
                player.setMediaTime(0L);
            } catch (Throwable ignored) {
            }
        }
        try {
            player.setLoopCount(loopCounts[soundIndex]);
        } catch (Throwable ignored) {
        }
        try {
            player.realize();
        } catch (Throwable ignored) {
        }
        int state = player.getState();
        // Volume is set only once realize has moved the player past UNREALIZED.
        if (state != Player.CLOSED && state != Player.UNREALIZED) {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volumeLevel);
            }
        }
        try {
            player.start();
            // activeIndex is recorded only if start did not throw.
            activeIndex = soundIndex;
        } catch (Throwable ignored) {
        }
    }

    public synchronized void load(int slot, int resourceIndex, int playCount, int priority) {
        if (closed) {
            return;
        }
        // Reloading a slot first releases it, which stops playback if that slot is playing or
        // queued.
        if (isLoaded(slot)) {
            release(slot);
        }
        byte[] sampleBytes = Resources.loadBytes(resourceIndex);
        mimeTypes[slot] = mimeTypeOf(Resources.getResourceType(resourceIndex));
        soundData[slot] = sampleBytes;
        loopCounts[slot] = playCount;
        priorities[slot] = priority;
    }

    public synchronized void release(int slot) {
        if (slot == -1) {
            for (int idx = 0; idx < soundCount; idx++) {
                release(idx);
            }
            return;
        }
        // The shared player is closed only when this slot owns it as the active or queued sound.
        if (activeIndex == slot || requestedIndex == slot) {
            stopPlayback(0);
            if (player != null) {
                player.close();
                player = null;
                playerIndex = -1;
            }
        }
        soundData[slot] = null;
    }

    public synchronized void request(int mode, int slot) {
        if (!isEnabled()) {
            return;
        }
        // Only loaded slots are accepted. The current/queued sound must not
        // have higher priority than this request.
        if (!isLoaded(slot)) {
            return;
        }
        // Equal priority replaces. For example, with slot priority 3 queued, a priority 2 request
        // is ignored and a priority 3 request takes the queue.
        if (requestedIndex >= 0 && priorities[requestedIndex] > priorities[slot]) {
            return;
        }
        Player activePlayer = player;
        // A higher-priority sound that is still STARTED also blocks the request.
        if (activeIndex >= 0 && activePlayer != null && activePlayer.getState() == Player.STARTED
                && priorities[slot] < priorities[activeIndex]) {
            return;
        }
        requestedIndex = slot;
    }

    public synchronized void stopPlayback(int mode) {
        if (activeIndex >= 0) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Throwable ignored) {
            }
        }
        if (player != null) {
            player.close();
            player = null;
            playerIndex = -1;
        }
        requestedIndex = -1;
        activeIndex = -1;
    }

    public boolean isLoaded(int slot) {
        // A slot outside 0..soundCount-1 throws ArrayIndexOutOfBoundsException.
        return soundData[slot] != null;
    }

    private BaseCanvas owner;
    private Player player;
    private byte soundData[][];
    private String mimeTypes[];
    private int loopCounts[];
    private int priorities[];
    private int soundCount;
    private int volumeLevel;
    private int activeIndex;
    /**
     * Slot the current Player was built from, kept apart from activeIndex so run can tell whether
     * the player can be rewound.
     */
    private int playerIndex;
    private int requestedIndex;
    /**
     * Volatile so the flag set in shutdown is read fresh by any thread.
     */
    private volatile boolean closed;
}
