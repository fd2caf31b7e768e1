import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a SpriteModel. Animation a has (animations[a] & 0x3ff) steps from
 * steps index animations[a] >>> 16; a step packs frame (bits 22..31), dx (12..21),
 * dy (2..11) and, with durationLow, its duration in ms. A step of duration 0 holds forever.
 */
public final class Actor {
    public SpriteModel model;
    public int x, y;
    public int state;
    // current step within the animation and the time spent on it
    private int step, time;

    public Actor() {
    }

    public void setState(int a) {
        state = a;
        step = 0;
        time = 0;
    }

    // Returns false while held on a step of duration 0 (the end of a non-looping animation).
    public boolean animate(int ms) {
        int count = model.animations[state] & 0x3ff;
        if (count == 0)
            return false;
        time += ms;
        while (true) {
            int i = index(step);
            int duration = model.durationLow[i] & 0xff | (model.steps[i] & 3) << 8;
            if (duration == 0) {
                time = 0;
                return false;
            }
            if (time < duration)
                return true;
            time -= duration;
            if (++step >= count)
                step = 0;
        }
    }

    public void paint(Graphics g) {
        if ((model.animations[state] & 0x3ff) == 0)
            return;
        int e = model.steps[index(step)];
        model.paint(g, e >>> 22, x + (e << 10 >> 22), y + (e << 20 >> 22), 0);
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getFrame() {
        return step;
    }

    public void setFrame(int step) {
        this.step = step;
        time = 0;
    }

    public int getWidth(int step) {
        return model.getFrameBounds(frame(step)).width;
    }

    public int getHeight(int step) {
        return model.getFrameBounds(frame(step)).height;
    }

    // Current frame's box in screen coordinates.
    public void getBounds(Hitbox h) {
        int e = model.steps[index(step)];
        Bounds b = model.getFrameBounds(e >>> 22);
        h.set(x + (e << 10 >> 22) + b.x, y + (e << 20 >> 22) + b.y, b.width, b.height);
    }

    // Current frame's box relative to x, y (the step offset is not applied).
    public Bounds getBounds() {
        return model.getFrameBounds(frame(step));
    }

    public int getHitboxGroupCount() {
        return model.getHitboxCount(frame(step));
    }

    public int getHitboxes(Hitbox[] out, int group) {
        return model.collectHitboxes(frame(step), 0, out, group);
    }

    // steps index of step s of the current animation
    private int index(int s) {
        return (model.animations[state] >>> 16) + s;
    }

    private int frame(int s) {
        return model.steps[index(s)] >>> 22;
    }
}
