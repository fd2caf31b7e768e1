import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data is unpacked from one resource into parallel arrays: an animation is a run of
 * steps, a frame a run of frameParts and hitboxes.
 */
public final class SpriteModel
{
    private static int[] boundsBuffer = new int[4];
    private static DataInputStream input;
    public AnimSet[] parts;
    public int[] animations;
    public byte[] durationLow;
    public int[] steps;
    public char[] hitboxStarts;
    public int[] frames;
    public int[] frameParts;
    public int[] hitboxRects;
    public char[] hitboxTypes;
    public char[] extras;
    private Bounds[] frameBoundsCache;
    private Bounds[] animationBoundsCache;

    public final Bounds getAnimationBounds(int animation)
    {
        // Cached per index of animations and filled on first request; the Bounds records the
        // negated index.
        if(animationBoundsCache == null)
            animationBoundsCache = new Bounds[getAnimationCount()];
        Bounds bounds;
        if((bounds = animationBoundsCache[animation]) == null)
        {
            computeAnimationBounds(animation, 0, boundsBuffer);
            animationBoundsCache[animation] = bounds = new Bounds(this, -animation, boundsBuffer);
        }
        return bounds;
    }

    public final Bounds getFrameBounds(int frame)
    {
        // Cached per index of frames; each entry is computed once with flip 0.
        if(frameBoundsCache == null)
            frameBoundsCache = new Bounds[getFrameCount()];
        Bounds bounds;
        if((bounds = frameBoundsCache[frame]) == null)
        {
            computeFrameBounds(frame, 0, boundsBuffer);
            frameBoundsCache[frame] = bounds = new Bounds(this, frame, boundsBuffer);
        }
        return bounds;
    }

    private void computeAnimationBounds(int animation, int flip, int[] out)
    {
        int total = getStepCount(animation);
        int minX = 0x7fffffff;
        int minY = 0x7fffffff;
        int maxX = 0x80000000;
        int maxY = 0x80000000;
        // animations holds the first steps index in bits 16..31 and the entry count in bits
        // 0..9.
        int start = animations[animation] >>> 16;
        for(int p = 0; p < total; p++)
        {
            // packed entry: frame index in bits 22..31, dx in bits 12..21, dy in bits 2..11
            int packed;
            int frame = (packed = steps[start + p]) >>> 22;
            // Shifting left then arithmetic right sign-extends the 10-bit field, so offsets range
            // -512..511; all ten bits set gives -1.
            int dx = packed << 10 >> 22;
            int dy = packed << 20 >> 22;
            Bounds bounds;
            int bx = (bounds = getFrameBounds(frame)).getX(flip);
            int by = bounds.getY(flip);
            int x0;
            int y0;
            // A nonzero flip mirrors the offset as a zero-size point, while the child's own bounds
            // already carry the flip.
            if(flip != 0)
            {
                x0 = bx + mirrorX(dx, dy, 0, 0, flip);
                y0 = by + mirrorY(dx, dy, 0, 0, flip);
            } else
            {
                x0 = bx + dx;
                y0 = by + dy;
            }
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x0 + bounds.getWidth(flip));
            maxY = Math.max(maxY, y0 + bounds.getHeight(flip));
        }

        // Written only after the loop because getFrameBounds inside it also fills the shared
        // boundsBuffer.
        out[0] = minX;
        out[1] = minY;
        // With no entries the size is 0, but x and y stay at Integer.MAX_VALUE.
        out[2] = minX == 0x7fffffff && maxX == 0x80000000 ? 0 : maxX - minX;
        out[3] = minY == 0x7fffffff && maxY == 0x80000000 ? 0 : maxY - minY;
    }

    private void computeFrameBounds(int frame, int flip, int[] out)
    {
        int frameInfo;
        int index;
        // frames keeps the first frameParts index in bits 16..31, the hitbox count in bits 8..15
        // and the part count in bits 0..7.
        int end = (index = (frameInfo = frames[frame]) >>> 16) + (frameInfo & 0xff);
        int minX = 0x7fffffff;
        int minY = 0x7fffffff;
        int maxX = 0x80000000;
        int maxY = 0x80000000;
        while(index < end)
        {
            int entry;
            // Evaluates as (entry & 3) ^ flip, so a part already mirrored inside a mirrored pose
            // comes out unmirrored.
            int mode = (entry = frameParts[index++]) & 3 ^ flip;
            AnimSet part;
            int x0 = (part = parts[entry >>> 22]).x + (entry << 10 >> 22);
            int y0 = part.y + (entry << 20 >> 22);
            // Mirroring maps x to -(x + width): x 5 with width 10 gives -15, spanning -15..-5.
            if((mode & 2) != 0)
                x0 = -(x0 + part.width);
            if((mode & 1) != 0)
                y0 = -(y0 + part.height);
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x0 + part.width);
            maxY = Math.max(maxY, y0 + part.height);
        }
        out[0] = minX;
        out[1] = minY;
        out[2] = minX == 0x7fffffff && maxX == 0x80000000 ? 0 : maxX - minX;
        out[3] = minY == 0x7fffffff && maxY == 0x80000000 ? 0 : maxY - minY;
    }

    public final int collectHitboxes(int frame, int flip, Hitbox[] boxes, int type)
    {
        int index = hitboxStarts[frame];
        // hitboxRects holds signed x in bits 21..31, signed y in bits 10..20 and width in bits
        // 0..9; hitboxTypes holds height from bit 6, a shape flag at bit 5 and the type in bits
        // 0..4.
        int end = index + (frames[frame] >> 8 & 0xff);
        int count = 0;
        // Boxes beyond the capacity of the array are dropped.
        while(index < end && count < boxes.length) 
        {
            int packed;
            int bx = (packed = hitboxRects[index]) >> 21;
            int by = packed << 11 >> 21;
            int w = packed & 0x3ff;
            char c;
            // index advances here, so the filtering continue below cannot loop forever.
            int h = (c = hitboxTypes[index++]) >> 6;
            int t = c & 0x1f;
            int altShape = (c & 0x20) != 0 ? 1 : 0;
            // A negative type accepts every box.
            if(type >= 0 && t != type)
                continue;
            Hitbox box = boxes[count];
            if(flip != 0)
                if((flip & 4) != 0)
                {
                    box.x = mirrorX(bx, by, w, h, flip);
                    box.y = mirrorY(bx, by, w, h, flip);
                    int swap = w;
                    w = h;
                    h = swap;
                } else
                {
                    box.x = (flip & 2) == 0 ? bx : -(bx + w);
                    box.y = (flip & 1) == 0 ? by : -(by + h);
                }
            else
            {
                box.x = bx;
                box.y = by;
            }
            box.width = w;
            box.height = h;
            box.type = t;
            box.shape = altShape != 0 ? 4 : 3;
            count++;
        }
        return count;
    }

    public final int getHitboxCount(int frame)
    {
        return frames[frame] >> 8 & 0xff;
    }

    private int getAnimationCount()
    {
        return animations.length;
    }

    private int getFrameCount()
    {
        return frames.length;
    }

    private int getStepCount(int animation)
    {
        return animations[animation] & 0x3ff;
    }

    public final void paint(Graphics graphics, int frame, int x, int y, int flip)
    {
        int frameInfo;
        int index;
        int end = (index = (frameInfo = frames[frame]) >>> 16) + (frameInfo & 0xff);
        while(index < end) 
        {
            int entry;
            int dx = (entry = frameParts[index++]) << 10 >> 22;
            int dy = entry << 20 >> 22;
            AnimSet part = parts[entry >>> 22];
            (part).x += dx;
            (part).y += dy;
            part.draw(graphics, x, y, entry & 3 ^ flip);
            (part).x -= dx;
            (part).y -= dy;
        }
    }

    public static SpriteModel load(int id)
    {
        SpriteModel model = new SpriteModel();
        try
        {
            // Uses the static input, so two loads must not run at once.
            input = Resources.openStream(id);
            // Skips one header byte.
            input.read();
            int count = input.readChar();
            model.animations = new int[count];
            int total = readOffsets(model.animations);
            for(int i = 0; i < count; i++)
                model.animations[i] |= (0x3f & readSigned()) << 10;

            model.durationLow = new byte[total];
            model.steps = new int[total];
            for(int i = 0; i < total; i++)
            {
                // Values above 255 arrive through the escape; their low byte goes to durationLow
                // and the rest to steps.
                count = readValue();
                model.durationLow[i] = (byte)count;
                model.steps[i] = count >> 8;
            }

            readHighBits(model.steps);
            char frameCount;
            model.hitboxStarts = new char[frameCount = input.readChar()];
            model.frames = new int[frameCount];
            int partTotal = readOffsets(model.frames);
            model.frameParts = new int[partTotal];
            // four 2-bit flip values are packed into each value read
            int shift = 0;
            for(int i = 0; i < partTotal; i++)
            {
                // Flips are taken from the high bits first: a byte 0xE4 gives 3, 2, 1, 0.
                if(shift == 0)
                {
                    count = readValue();
                    shift = 8;
                }
                shift -= 2;
                model.frameParts[i] = 3 & count >> shift;
            }

            readHighBits(model.frameParts);
            int running = 0;
            // Hitbox counts go into bits 8..15 of frames; hitboxStarts is their running sum, kept
            // as char, so the total must stay below 65536.
            for(int i = 0; i < frameCount; i++)
            {
                int c = readValue();
                model.frames[i] |= c << 8;
                model.hitboxStarts[i] = (char)running;
                running += c;
            }

            model.hitboxRects = new int[running];
            model.hitboxTypes = new char[running];
            // The stream stores one field for all boxes before the next field, so these loops must
            // keep this order.
            for(int i = 0; i < running; i++)
                model.hitboxRects[i] = readSigned() << 21;

            for(int i = 0; i < running; i++)
                model.hitboxRects[i] |= readSigned() << 21 >>> 11;

            for(int i = 0; i < running; i++)
                model.hitboxRects[i] |= readValue();

            for(int i = 0; i < running; i++)
                model.hitboxTypes[i] = (char)(readValue() << 6);

            for(int i = 0; i < running; i++)
                model.hitboxTypes[i] |= readValue();

            char extraCount;
            model.extras = new char[extraCount = input.readChar()];
            for(int i = 0; i < extraCount; i++)
                model.extras[i] = (char)readValue();

        }
        catch(Exception e)
        {}
        try
        {
            input.close();
        }
        catch(Exception e)
        {}
        input = null;
        return model;
    }

    // a byte of 255 escapes to a following 16-bit value
    private static int readValue() throws Exception
    {
        int read;
        if((read = input.read()) == 255)
            return input.readChar();
        else
            return read;
    }

    // a byte of -128 escapes to a following signed 16-bit value
    private static int readSigned() throws Exception
    {
        byte value;
        if((value = input.readByte()) == -128)
            return input.readShort();
        else
            return value;
    }

    private static int readOffsets(int out[]) throws Exception
    {
        int sum = 0;
        int i = 0;
        while(i < out.length) 
        {
            int c = readValue();
            // Counts 3 then 2 give entries 3 and (3 << 16) | 2, and a total of 5. A count must
            // stay below 256 for frames and below 1024 for animations, or it runs into bits set
            // later.
            out[i++] = sum << 16 | c;
            sum += c;
        }
        return sum;
    }

    private static void readHighBits(int values[]) throws Exception
    {
        int length = values.length;
        int i = 0;
        // Bits 22..31 take an unsigned value; the next two loops put signed 10-bit values into
        // bits 12..21 and 2..11.
        while(i < length)
            values[i++] |= readValue() << 22;
        i = 0;
        while(i < length)
            values[i++] |= readSigned() << 22 >>> 10;
        i = 0;
        while(i < length)
            values[i++] |= readSigned() << 22 >>> 20;
    }

    private static int mirrorX(int x, int y, int w, int h, int mode)
    {
        int result;
        // Bit 4 transposes, so the result comes from the other axis before bits 1 and 2 mirror it.
        if((mode & 4) != 0)
            result = (mode & 1) == 0 ? y : -(y + h);
        else
            result = (mode & 2) == 0 ? x : -(x + w);
        return result;
    }

    private static int mirrorY(int x, int y, int w, int h, int mode)
    {
        int result;
        if((mode & 4) != 0)
            result = (mode & 2) == 0 ? x : -(x + w);
        else
            result = (mode & 1) == 0 ? y : -(y + h);
        return result;
    }
}
