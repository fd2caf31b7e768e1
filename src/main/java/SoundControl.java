/**
 * Sound operations used by the game.
 */
public interface SoundControl {

	void setEnabled(boolean enabled);

	/**
	 * Loads a bundle-backed sound into a logical slot.
	 *
	 * @param slot logical slot used by callers
	 * @param resourceIndex sound resource index in the decoded bundle
	 * @param playCount loop count handed to the underlying player
	 * @param priority relative priority. A request only replaces the queued or
	 *                 playing sound when its priority is not lower.
	 */
	void load(int slot, int resourceIndex, int playCount, int priority);

	void release(int slot);

	/**
	 * Requests playback of the given logical slot. The implementation chooses
	 * the next sound according to the configured priority and currently active
	 * playback.
	 */
	void request(int mode, int slot);

	void stopPlayback(int mode);
}
