import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Updatable {

    public static int state = 0;
    public static int N;
    public static int firstIndex;
    public static int lastIndex;
    public static int listTop;
    public static int bonus;

    public Image backImage;
    public Image overlayImage2;
    public Actor faceSprite;
    public Particle[] sprites;
    public boolean controlsHidden;

    /**
     * Projects a step length on a sine-table angle in degrees. Below 180 the result is the negated
     * product, above it positive, and the table is read only at indices 0..90.
     */
    private static int projectX(int angleStep, int angle) {
        if (angle >= 360) {
            angle %= 360;
        }
        // A negative multiple of 360 becomes 360 here, not 0. The last branch reads SIN_TABLE[0]
        // for it.
        if (angle < 0) {
            angle = 360 + (angle % 360);
        }
        if ((angle <= 90)) {
            return -(angleStep * SIN_TABLE[angle]) / 10000;
        } else if (angle > 90 && angle <= 180) {
            return -(angleStep * SIN_TABLE[180 - angle]) / 10000;
        } else if (angle > 180 && angle <= 270) {
            return (angleStep * SIN_TABLE[angle - 180]) / 10000;
        } else if (angle > 270 && angle <= 360) {
            return (angleStep * SIN_TABLE[360 - angle]) / 10000;
        }
        return 0;
    }

    /* Integer square root, bit by bit */
    private static int isqrt(int x) {
        long temp, g = 0;
        // Trial bits start at 2^17, so g stays below 2^18 and g*g cannot overflow a long. Negative
        // x gives 0, and isqrt(10) is 3.
        for (int b = 0x20000; b != 0; b >>= 1) {
            if (((temp = g | b) * temp) <= x) {
                g = temp;
            }
        }
        return (int) g;
    }

    /**
     * Finds the first table angle whose scaled sine is within error of |dy| over the distance. If
     * none matches, found stays 0.
     */
    private static int angleBetween(int x1, int y1, int x2, int y2, int error) {
        int n = 0;

        long r = isqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        int found = 0;
        int y = y2 - y1;
        if (y < 0) {
            y *= -1;
        }
        int dx = x2 - x1;
        int i = 0;
        for (i = 0; i < 91; i++) {
            if (Math.abs(y) >= r * SIN_TABLE[i] / 10000 - error && Math.abs(y) <= r * SIN_TABLE[i] / 10000 + error) {
                found = i;
                break;
            }
        }
        // Folds the 0..90 match into a full circle by the signs of dx and dy.
        int angle = found;
        if (x2 > x1) {
            angle = 180 - found;
            if (y2 < y1) {
                angle = 180 + found;
            }

        } else if (y2 < y1) {
            angle = 360 - found;
        }

        // Nearly vertical vectors snap to 90 or 270 and are nudged by dx. For example, dx 12 near
        // 90 gives 94.
        if (Math.abs(dx) < 21) {
            if (angle > 90 - 7 && angle < 90 + 7) {
                angle = 90 + (dx / 3);
            } else if (angle > 270 - 6 && angle < 270 + 7) {
                angle = 270 + (dx / 4);
            }
        }
        return angle;
    }

    public final void paintOverlay(Graphics g) {
        faceSprite.paint(g);
        drawScrollBar(g, 59, 3, 240, 55);

    }

    /**
     * Rebuilds sprites for the current state. Unlisted states yield an empty array.
     */
    private void loadStageSprites() {
        clearSprites();
        this.sprites = null;
        switch (state) {
            case 2:
            case 11:
            case 16:
            case 18:
            case 20:
            case 21:
                addSprite((byte) 27, 1, 360, 50, 40);
                addSprite((byte) 29, 200, 360, 50, 40);
                break;
            case 3:
            case 27:
                addSprite((byte) 8, 1, 360, 50, 40);
                break;
            case 4:
                // One row per index from firstIndex to lastIndex, none if last is below first.
                // With listTop 100 and bonus 30, the rows sit at y 90, 120 and so on.
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addSprite((byte) (17 + i), 0, listTop - (bonus - bonus / 3) + i * bonus + 10, 240, bonus);
                }
                break;
            case 6:
            case 9:
            case 10:
                addSprite((byte) 29, 200, 360, 50, 40);
                addSprite((byte) 1, 0, 55, 240, 200);
                addSprite((byte) 6, 0, 200, 240, 150);
                break;
            case 7:
                addSprite((byte) 29, 200, 360, 50, 40);
                break;
            case 8:
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addSprite((byte) (17 + i), 0, listTop - (bonus - bonus / 3) + i * bonus + 10, 240, bonus);
                }

                addSprite((byte) 29, 200, 360, 50, 40);
                break;
            case 12:
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addSprite((byte) (17 + i), 0, listTop - (bonus - bonus / 3) + i * bonus + 10, 240, bonus);
                }
                break;
            case 14:
                clearSprites();
                addSprite((byte) 8, 80, 375, 80, 25);
                if (!controlsHidden) {
                    addSprite((byte) 29, 200, 360, 50, 40);
                }
                break;
            case 15:
                addSprite((byte) 1, 95, 95, 50, 50);
                addSprite((byte) 6, 95, 275, 50, 50);
                addSprite((byte) 2, 5, 185, 50, 50);
                addSprite((byte) 5, 180, 185, 50, 50);
                addSprite((byte) 8, 1, 360, 50, 40);
                break;
            case 22:
                addSprite((byte) 2, 0, 45, 80, 45);
                addSprite((byte) 5, 160, 45, 140, 45);
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addSprite((byte) (17 + i), 0, listTop - (bonus - bonus / 3) + i * bonus + 42, 240, bonus);
                }
                addSprite((byte) 27, 1, 380, 50, 20);
                addSprite((byte) 29, 200, 380, 50, 20);
                break;
            default:
                break;
        }
        // The array is sized from the manager's count after all adds, so it must follow them.
        this.sprites = new Particle[SpriteManager.count((byte) 0)];
        SpriteManager.copyTo(this.sprites, (byte) 0);
    }

    /* Очищает массив спрайтов*/
    private static void clearSprites() {
        SpriteManager.clear((byte) 0);
    }

    /* Добавляет спрайт в массив спрайтов*/
    private static void addSprite(byte spriteId, int x, int y, int width, int height) {
        SpriteManager.add(Particle.create(spriteId, x, y, width, height));

    }
}
