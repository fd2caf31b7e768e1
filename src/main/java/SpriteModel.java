import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data is unpacked from one resource into parallel arrays; composite poses index
 * partCounts, part lists index boxStarts.
 */
public final class SpriteModel
{
    private static int[] readBuffer = new int[4];
    private static DataInputStream input;
    public AnimSet[] parts;
    public int[] partCounts;
    public byte[] data;
    public int[] dataExtra;
    public char[] partStarts;
    public int[] boxStarts;
    public int[] flags;
    public int[] offsets;
    public char[] types;
    public char[] extras;
    private Bounds[] poseCache;
    private Bounds[] mirroredPoseCache;

    public final Bounds getPose(int pose)
    {
        // Cached per index of partCounts and filled on first request; the Bounds records the
        // negated index.
        if(mirroredPoseCache == null)
            mirroredPoseCache = new Bounds[getPoseCount()];
        Bounds bounds;
        if((bounds = mirroredPoseCache[pose]) == null)
        {
            computeBounds(pose, 0, readBuffer);
            mirroredPoseCache[pose] = bounds = new Bounds(this, -pose, readBuffer);
        }
        return bounds;
    }

    public final Bounds getMirroredPose(int pose)
    {
        // Cached per index of boxStarts; each entry is computed once with flip 0.
        if(poseCache == null)
            poseCache = new Bounds[getBoxCount()];
        Bounds bounds;
        if((bounds = poseCache[pose]) == null)
        {
            computeFlippedBounds(pose, 0, readBuffer);
            poseCache[pose] = bounds = new Bounds(this, pose, readBuffer);
        }
        return bounds;
    }

    private void computeBounds(int pose, int flip, int[] out)
    {
        int total = getPartTotal(pose);
        int minX = 0x7fffffff;
        int minY = 0x7fffffff;
        int maxX = 0x80000000;
        int maxY = 0x80000000;
        // partCounts holds the first dataExtra index in bits 16..31 and the entry count in bits
        // 0..9.
        int start = partCounts[pose] >>> 16;
        for(int p = 0; p < total; p++)
        {
            // packed entry: part index in bits 22..31, dx in bits 12..21, dy in bits 2..11
            int packed;
            int part = (packed = dataExtra[start + p]) >>> 22;
            // Shifting left then arithmetic right sign-extends the 10-bit field, so offsets range
            // -512..511; all ten bits set gives -1.
            int dx = packed << 10 >> 22;
            int dy = packed << 20 >> 22;
            Bounds bounds;
            int bx = (bounds = getMirroredPose(part)).getX(flip);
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

        // Written only after the loop because getMirroredPose inside it also fills the shared
        // readBuffer.
        out[0] = minX;
        out[1] = minY;
        // With no entries the size is 0, but x and y stay at Integer.MAX_VALUE.
        out[2] = minX == 0x7fffffff && maxX == 0x80000000 ? 0 : maxX - minX;
        out[3] = minY == 0x7fffffff && maxY == 0x80000000 ? 0 : maxY - minY;
    }

    private void computeFlippedBounds(int pose, int flip, int[] out)
    {
        int first;
        int index;
        // boxStarts keeps the first flags index in bits 16..31, the hitbox count in bits 8..15 and
        // the part count in bits 0..7.
        int end = (index = (first = boxStarts[pose]) >>> 16) + (first & 0xff);
        int minX = 0x7fffffff;
        int minY = 0x7fffffff;
        int maxX = 0x80000000;
        int maxY = 0x80000000;
        while(index < end)
        {
            int entry;
            // Evaluates as (entry & 3) ^ flip, so a part already mirrored inside a mirrored pose
            // comes out unmirrored.
            int mode = (entry = flags[index++]) & 3 ^ flip;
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

    public final int collectPoints(int pose, int flip, Hitbox[] boxes, int type)
    {
        int index = partStarts[pose];
        // offsets holds signed x in bits 21..31, signed y in bits 10..20 and width in bits 0..9;
        // types holds height from bit 6, a shape flag at bit 5 and the type in bits 0..4.
        int end = index + (boxStarts[pose] >> 8 & 0xff);
        int count = 0;
        // Boxes beyond the capacity of the array are dropped.
        while(index < end && count < boxes.length) 
        {
            int packed;
            int bx = (packed = offsets[index]) >> 21;
            int by = packed << 11 >> 21;
            int w = packed & 0x3ff;
            char c;
            // index advances here, so the filtering continue below cannot loop forever.
            int h = (c = types[index++]) >> 6;
            int t = c & 0x1f;
            int flipped = (c & 0x20) != 0 ? 1 : 0;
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
            box.shape = flipped != 0 ? 4 : 3;
            count++;
        }
        return count;
    }

    public final int getPartCount(int pose)
    {
        return boxStarts[pose] >> 8 & 0xff;
    }

    private int getPoseCount()
    {
        return partCounts.length;
    }

    private int getBoxCount()
    {
        return boxStarts.length;
    }

    private int getPartTotal(int pose)
    {
        return partCounts[pose] & 0x3ff;
    }

    public final void paint(Graphics graphics, int pose, int x, int y, int flip)
    {
        int first;
        int index;
        int end = (index = (first = boxStarts[pose]) >>> 16) + (first & 0xff);
        while(index < end) 
        {
            int entry;
            int dx = (entry = flags[index++]) << 10 >> 22;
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
            model.partCounts = new int[count];
            int total = readOffsets(model.partCounts);
            for(int i = 0; i < count; i++)
                model.partCounts[i] |= (0x3f & readSigned()) << 10;

            model.data = new byte[total];
            model.dataExtra = new int[total];
            for(int i = 0; i < total; i++)
            {
                // Values above 255 arrive through the escape; their low byte goes to data and the
                // rest to dataExtra.
                count = readValue();
                model.data[i] = (byte)count;
                model.dataExtra[i] = count >> 8;
            }

            readHighBits(model.dataExtra);
            char boxCount;
            model.partStarts = new char[boxCount = input.readChar()];
            model.boxStarts = new int[boxCount];
            int boxTotal = readOffsets(model.boxStarts);
            model.flags = new int[boxTotal];
            // four 2-bit flip values are packed into each value read
            int shift = 0;
            for(int i = 0; i < boxTotal; i++)
            {
                // Flips are taken from the high bits first: a byte 0xE4 gives 3, 2, 1, 0.
                if(shift == 0)
                {
                    count = readValue();
                    shift = 8;
                }
                shift -= 2;
                model.flags[i] = 3 & count >> shift;
            }

            readHighBits(model.flags);
            int running = 0;
            // Hitbox counts go into bits 8..15 of boxStarts; partStarts is their running sum, kept
            // as char, so the total must stay below 65536.
            for(int i = 0; i < boxCount; i++)
            {
                int c = readValue();
                model.boxStarts[i] |= c << 8;
                model.partStarts[i] = (char)running;
                running += c;
            }

            model.offsets = new int[running];
            model.types = new char[running];
            // The stream stores one field for all boxes before the next field, so these loops must
            // keep this order.
            for(int i = 0; i < running; i++)
                model.offsets[i] = readSigned() << 21;

            for(int i = 0; i < running; i++)
                model.offsets[i] |= readSigned() << 21 >>> 11;

            for(int i = 0; i < running; i++)
                model.offsets[i] |= readValue();

            for(int i = 0; i < running; i++)
                model.types[i] = (char)(readValue() << 6);

            for(int i = 0; i < running; i++)
                model.types[i] |= (char)readValue();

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
            // stay below 256 for boxStarts and below 1024 for partCounts, or it runs into bits set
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
