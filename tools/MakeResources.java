import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes every resource the game reads, in the formats its loaders expect, into the folder given
 * as the one argument. Run as: java tools/MakeResources.java src/main/resources
 * The output depends on nothing but this file, so two runs give the same bytes.
 * Art is flat placeholder colour and music a few notes.
 */
public class MakeResources
{
    static File out;

    public static void main(String[] args) throws Exception
    {
        out = new File(args[0]);
        writeSplash();
        writeObjects();
        writeHud();
        writeImages();
        writeSets();
        writeTileSheets();
        writeMapping();
        writeAnimSplit();
        writeSprites();
        writeStrings();
        writeSounds();
        writeManifest();
        writeLevels();
    }

    // ---- Containers ----

    static void write(String name, byte[] data) throws IOException
    {
        File f = new File(out, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    // Packed file: u16 count, one u32 end offset per entry counted from just after the table,
    // then the entries. Example: entries of 100 and 150 bytes give ends 100 and 250.
    static byte[] packed(byte[]... entries) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(entries.length);
        int end = 0;
        for (byte[] e : entries)
        {
            o.writeInt(end += e.length);
        }
        for (byte[] e : entries)
        {
            o.write(e);
        }
        return b.toByteArray();
    }

    // Single image entry: u32 whose low byte counts 12-byte records (none here), then the image.
    static byte[] single(Img m) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(0);
        o.write(pack(m));
        return b.toByteArray();
    }

    // Image set entry: u32 sub-image count, a u32 size each, 8 unused bytes each, the images.
    // Example: 2 sub-images give a 4 + 8 + 16 byte head.
    static byte[] set(Img... subs) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        byte[][] p = new byte[subs.length][];
        o.writeInt(subs.length);
        for (int i = 0; i < subs.length; i++)
        {
            o.writeInt((p[i] = pack(subs[i])).length);
        }
        o.write(new byte[8 * subs.length]);
        for (byte[] e : p)
        {
            o.write(e);
        }
        return b.toByteArray();
    }

    // ---- Images ----

    /**
     * A flat-colour picture: one palette entry per pixel (0 until painted) and one RGB palette
     * per variant. With alpha, entry 0 is transparent.
     */
    static final class Img
    {
        final int w, h;
        final boolean alpha;
        final int[][] pals;
        final byte[] px;

        Img(int w, int h, boolean alpha, int[]... pals)
        {
            this.w = w;
            this.h = h;
            this.alpha = alpha;
            this.pals = pals;
            px = new byte[w * h];
        }

        // Paints entry c over a block. Example: fill(0, 0, 8, 32, 1) paints 8 columns, 32 rows.
        Img fill(int x, int y, int bw, int bh, int c)
        {
            for (int j = y; j < y + bh; j++)
            {
                for (int i = x; i < x + bw; i++)
                {
                    px[j * w + i] = (byte) c;
                }
            }
            return this;
        }

        // Bits per pixel: the least of 1, 2, 4, 8 that holds the palette. Example: 5 entries, 4.
        int depth()
        {
            int d = 1;
            while (1 << d < pals[0].length)
            {
                d *= 2;
            }
            return d;
        }

        // PNG rows: a 0 filter byte, then pixels from the high bits. Example: 10 px at 4 bits
        // gives 1 + 5 bytes.
        byte[] rows()
        {
            int d = depth(), rb = (w * d + 7) / 8 + 1;
            byte[] r = new byte[rb * h];
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    r[y * rb + 1 + x * d / 8] |= (px[y * w + x] & 0xff) << (8 - d - x * d % 8);
                }
            }
            return r;
        }
    }

    // One flat block per row {x, y, w, h, rgb} over background rgb bg; equal colours share an
    // entry. With alpha the background is entry 0, transparent.
    static Img blocks(int w, int h, boolean alpha, int bg, int[][] table)
    {
        List<Integer> pal = new ArrayList<>();
        pal.add(bg);
        for (int[] t : table)
        {
            if (!pal.contains(t[4]))
            {
                pal.add(t[4]);
            }
        }
        int[] p = pal.stream().mapToInt(Integer::intValue).toArray();
        Img m = new Img(w, h, alpha, p);
        for (int[] t : table)
        {
            m.fill(t[0], t[1], t[2], t[3], pal.indexOf(t[4]));
        }
        return m;
    }

    // A whole picture in one colour, one variant per colour. Entry 0 is the unused black.
    static Img flat(int w, int h, boolean alpha, int... colours)
    {
        int[][] p = new int[colours.length][];
        for (int v = 0; v < colours.length; v++)
        {
            p[v] = new int[] {0, colours[v]};
        }
        return new Img(w, h, alpha, p).fill(0, 0, w, h, 1);
    }

    // The IDAT data as MainCanvas.writeHeader/writeImageEnd build it: zlib header 78 9C, one stored
    // block (01, length and its complement little-endian), the rows, the Adler-32.
    // Example: 144 row bytes give 01 90 00 6F FF.
    static byte[] idat(byte[] rows) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        int n = rows.length;
        o.write(new byte[] {0x78, (byte) 0x9c, 1, (byte) n, (byte) (n >> 8), (byte) ~n, (byte) (~n >> 8)});
        o.write(rows);
        Adler32 a = new Adler32();
        a.update(rows);
        o.writeInt((int) a.getValue());
        return b.toByteArray();
    }

    static int crc(byte[] b)
    {
        CRC32 c = new CRC32();
        c.update(b);
        return (int) c.getValue();
    }

    // A chunk's type and data, which its CRC-32 covers.
    static byte[] typed(String type, byte[] data) throws IOException
    {
        byte[] body = Arrays.copyOf(type.getBytes("ISO-8859-1"), 4 + data.length);
        System.arraycopy(data, 0, body, 4, data.length);
        return body;
    }

    // A chunk: length, then type and data, then the CRC-32 of type and data.
    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException
    {
        o.writeInt(data.length);
        o.write(typed(type, data));
        o.writeInt(crc(typed(type, data)));
    }

    static byte[] rgb(int[] pal)
    {
        byte[] b = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++)
        {
            b[i * 3] = (byte) (pal[i] >> 16);
            b[i * 3 + 1] = (byte) (pal[i] >> 8);
            b[i * 3 + 2] = (byte) pal[i];
        }
        return b;
    }

    // The PNG the game builds from a packed image: signature, IHDR (colour type 3), PLTE,
    // tRNS making entry 0 transparent when alpha is set, one IDAT, IEND.
    static byte[] png(Img m) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeLong(0x89504e470d0a1a0aL);
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ih);
        h.writeInt(m.w);
        h.writeInt(m.h);
        h.write(new byte[] {(byte) m.depth(), 3, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "PLTE", rgb(m.pals[0]));
        if (m.alpha)
        {
            chunk(o, "tRNS", new byte[1]);
        }
        chunk(o, "IDAT", idat(m.rows()));
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    // Packed image: u32 header (bit 30 alpha, bits 26-29 depth, 17-25 width, 8-16 height, low
    // byte entries - 1), palette, rows, Adler-32 of the rows, CRC-32 of "IDAT" and its data,
    // 8 zero bytes, then one palette per extra variant. Example: 16x16, 4 bits, 16 entries,
    // alpha gives 0x5020100F. The PNG built from it must fit the game's 8500-byte buffer.
    static byte[] pack(Img m) throws IOException
    {
        int n = m.pals[0].length;
        if (png(m).length > 8500 || m.w > 511 || m.h > 511)
        {
            throw new IOException("image too large: " + m.w + "x" + m.h);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt((m.alpha ? 1 << 30 : 0) | m.depth() << 26 | m.w << 17 | m.h << 8 | n - 1);
        o.write(rgb(m.pals[0]));
        byte[] rows = m.rows();
        byte[] data = idat(rows);
        o.write(rows);
        o.write(data, data.length - 4, 4);
        o.writeInt(crc(typed("IDAT", data)));
        o.write(new byte[8]);
        for (int v = 1; v < m.pals.length; v++)
        {
            o.write(rgb(m.pals[v]));
        }
        return b.toByteArray();
    }

    // ---- Picture files ----

    // The splash frame: drawProgress fills 105x27 behind it, so the inside is transparent and
    // shows that fill.
    static void writeSplash() throws IOException
    {
        Img m = new Img(105, 27, true, new int[] {0, 0x3c6e46}).fill(0, 0, 105, 27, 1);
        write("game.png", png(m.fill(2, 2, 101, 23, 0)));
    }

    // b0, the objects sheet (definitions 2, 14, 16, 18): {x, y, w, h, rgb} per object.
    static final int[][] OBJECTS =
    {
        {0, 0, 8, 32, 0x808080},     // door
        {8, 0, 8, 12, 0x20c040},     // terminal
        {16, 0, 4, 4, 0xe02020},     // laser emitter
        {20, 0, 6, 4, 0xe0d020},     // spare clip
        {26, 0, 6, 6, 0xf0f0f0},     // medkit
        {32, 0, 6, 6, 0x3060e0},     // gadget box
        {38, 0, 6, 6, 0xd4a017},     // collectible
        {44, 0, 6, 6, 0x20d0d0},     // checkpoint coin
        {48, 16, 16, 16, 0x4a5060},  // decoration
        {8, 16, 24, 24, 0xf08020},   // explosion
        {32, 16, 12, 10, 0x8a5a2a},  // supply crate
        {32, 32, 24, 12, 0x2a5a2a},  // extraction craft
    };

    static void writeObjects() throws IOException
    {
        write("b0.bin", packed(single(blocks(64, 64, true, 0, OBJECTS))));
    }

    // b1, the HUD sheet: rows 0-17 are the bar behind the HUD, the rest the pieces drawHud and
    // drawHudHelp copy from it. Example: the health fill is read from (60, 21).
    static void writeHud() throws IOException
    {
        List<int[]> t = new ArrayList<>(List.of(new int[][]
        {
            {3, 1, 13, 16, 0xd0a070},    // face
            {13, 18, 13, 16, 0xe04040},  // face, hurt
            {0, 18, 13, 16, 0x405060},   // face, hidden
            {26, 18, 34, 8, 0x803020},   // alert frame
            {26, 26, 34, 8, 0xff3020},   // alert fill
            {18, 9, 34, 8, 0x303840},    // alert off
            {19, 4, 32, 3, 0x402020},    // health bar back
            {60, 21, 32, 3, 0x40d040},   // health fill
            {60, 18, 32, 3, 0x40a0ff},   // hack bar fill
            {100, 3, 23, 10, 0x383c44},  // weapon back
            {67, 30, 23, 10, 0xa0a0a8},  // gun icon
            {101, 36, 14, 3, 0xf0d040},  // ammo bar
            {90, 30, 9, 10, 0x60c0c0},   // gadget icon
            {82, 3, 16, 12, 0xffffa0},   // pickup flash
            {99, 24, 16, 12, 0xffffa0},  // pickup flash, second half
        }));
        // Digit cells: 3x5 at (d * 3, 35) for ammo and gadgets, 3x6 at (98 + d * 3, 18) for
        // the clock. Example: digit 4 is read from (12, 35) and (110, 18).
        for (int d = 0; d < 10; d++)
        {
            t.add(new int[] {d * 3, 35, 3, 5, 0xe0e0e0});
            t.add(new int[] {98 + d * 3, 18, 3, 6, 0xe0e0e0});
        }
        write("b1.bin", packed(single(blocks(128, 41, false, 0x202428, t.toArray(new int[0][])))));
    }

    // Single 16x16 images by file; b2, b3, b5-b7 and b10-b15 back no visible definition.
    static final int[] PLAIN = {2, 0x604830, 3, 0x303848, 5, 0x486048, 6, 0x584858, 7, 0x485858,
        10, 0x585048, 11, 0x504858, 12, 0x485048, 13, 0x584848, 14, 0x404850, 15, 0x505850};

    static void writeImages() throws IOException
    {
        for (int i = 0; i < PLAIN.length; i += 2)
        {
            write("b" + PLAIN[i] + ".bin", packed(single(flat(16, 16, false, PLAIN[i + 1]))));
        }
        // b16 backs tiles 2-6 as an 8x64 strip; b17 sits behind the credits at (2, 16).
        write("b16.bin", packed(single(flat(8, 64, false, 0x283038))));
        Img end = new Img(124, 60, false, new int[] {0x182838, 0x284830}).fill(0, 40, 124, 20, 1);
        write("b17.bin", packed(single(end)));
        // b18 fills the 128x128 menu screen, at 1 bit to fit; b19 is centred on the title screen.
        Img menu = new Img(128, 128, false, new int[] {0x101820, 0x203040}).fill(0, 92, 128, 24, 1);
        write("b18.bin", packed(single(menu)));
        Img title = new Img(100, 40, false, new int[] {0x2c4a34, 0x5a9a6a}).fill(4, 4, 92, 32, 1);
        write("b19.bin", packed(single(title)));
        // b20: ten 7-px accent cells, one variant per text colour (green, red, grey).
        Img glyphs = new Img(6, 70, true, new int[] {0, 0x43ff00}, new int[] {0, 0xff3131},
                new int[] {0, 0x5b5b5b});
        for (int n = 0; n < 10; n++)
        {
            glyphs.fill(1, n * 7 + 1, 4, 5, 1);
        }
        write("b20.bin", packed(single(glyphs)));
    }

    // ---- Image sets (atlases) ----

    // Per sub-image {w, h, rgb of variant 0, rgb of variant 1...}; they sit side by side from
    // x 0 in the whole picture that /AnimSplit.bin and the part tables describe.
    static final int[][] GADGET = {{4, 4, 0x3060e0}, {2, 2, 0xffe060}};
    static final int[][] PLAYER =
    {
        {10, 20, 0x4a6a9a, 0x2a3a5a},  // S0 stand
        {10, 18, 0x4a6a9a, 0x2a3a5a},  // S1 step
        {10, 12, 0x4a6a9a, 0x2a3a5a},  // S2 crouch
        {10, 20, 0x5a7aaa, 0x3a4a6a},  // S3 other shade
        {20, 6, 0x4a6a9a, 0x2a3a5a},   // S4 lying
        {6, 3, 0x909090, 0x606060},    // S5 gun
        {8, 2, 0xc0c0c0, 0x808080},    // S6 arm
    };
    static final int[][] GUARD =
    {
        {10, 20, 0x6a7040, 0x4a4a58},  // G0 stand
        {10, 20, 0xd02020, 0x902020},  // G1 alert
        {10, 16, 0x6a7040, 0x4a4a58},  // G2 stunned
        {20, 6, 0x5a6030, 0x3a3a48},   // G3 down
        {10, 18, 0x7a8050, 0x5a5a68},  // G4 held
        {8, 2, 0x909090, 0x606060},    // G5 gun
        {4, 4, 0xe0e0e0, 0xa0a0a0},    // G6-G8 spare
        {4, 4, 0xe0e0e0, 0xa0a0a0},
        {4, 4, 0xe0e0e0, 0xa0a0a0},
    };

    static Img[] subImages(int[][] table)
    {
        Img[] m = new Img[table.length];
        for (int i = 0; i < m.length; i++)
        {
            int[] t = table[i];
            m[i] = flat(t[0], t[1], true, Arrays.copyOfRange(t, 2, t.length));
        }
        return m;
    }

    // Part rectangles {x, y, w, h} of the sub-images in the whole picture. Example: PLAYER
    // gives S4 at (40, 0, 20, 6).
    static int[][] rects(int[][] table)
    {
        int[][] r = new int[table.length][];
        for (int i = 0, x = 0; i < r.length; x += table[i++][0])
        {
            r[i] = new int[] {x, 0, table[i][0], table[i][1]};
        }
        return r;
    }

    static void writeSets() throws IOException
    {
        write("b4.bin", packed(set(subImages(GADGET))));
        write("b8.bin", packed(set(subImages(PLAYER))));
        write("b9.bin", packed(set(subImages(GUARD))));
    }

    // ---- Tiles ----

    // Per tile set: blank, wall, shadow, pipe, plain alt, solid, door.
    static final int[][] TILE_COLOURS =
    {
        {0x000000, 0x505860, 0x181820, 0x8a8a90, 0x606870, 0x3a4a3a, 0xa04020},
        {0x000000, 0x5a4a38, 0x201810, 0x9a8a60, 0x6a5a48, 0x403020, 0x2060a0},
        {0x000000, 0x385a48, 0x102018, 0x70a080, 0x486a58, 0x304838, 0xa0a020},
    };

    // Collision shapes as MainCanvas.isBlocked reads them, at (x, y) inside a tile. Example:
    // shape 4 at x 3 is solid in rows 0-3.
    static boolean solid(int shape, int x, int y)
    {
        switch (shape)
        {
            case 0: return true;
            case 2: return y >= 4;
            case 3: return y <= 4;
            case 4: return y <= x;
            case 5: return y >= x;
            case 6: return y >= 8 - x;
            case 7: return y <= 8 - x;
            default: return false;
        }
    }

    // Solid-sheet tiles 0-7 have these shapes (tile 7, the door block, is solid).
    static final int[] SHAPES = {0, 2, 3, 4, 5, 6, 7, 0};

    // Tile n sits at column n % 8, row n / 8 of a 64x32 sheet. The even file is the opaque
    // background layer (16 wall, 17 shadow, 18 pipe, 19 alt); the odd one the solid layer.
    static void writeTileSheets() throws IOException
    {
        for (int s = 0; s < 3; s++)
        {
            int[] c = TILE_COLOURS[s];
            Img bg = new Img(64, 32, false, Arrays.copyOf(c, 5));
            bg.fill(0, 16, 8, 8, 1).fill(8, 16, 8, 8, 2).fill(16, 16, 8, 8, 1).fill(16, 18, 8, 3, 3)
                    .fill(24, 16, 8, 8, 4);
            Img fg = new Img(64, 32, true, new int[] {c[0], c[5], c[6]});
            for (int t = 0; t < 8; t++)
            {
                for (int y = 0; y < 8; y++)
                {
                    for (int x = 0; x < 8; x++)
                    {
                        if (solid(SHAPES[t], x, y))
                        {
                            fg.fill(t * 8 + x, y, 1, 1, t == 7 ? 2 : 1);
                        }
                    }
                }
            }
            write("p" + 2 * s + ".bin", packed(pack(bg)));
            write("p" + (2 * s + 1) + ".bin", packed(pack(fg)));
        }
    }

    // Per tile: high nibble the shape (1 none), low nibble the background flag (15 shadow,
    // 2 pipe, 1 plain). Example: 0x21 is the lower half block.
    static void writeMapping() throws IOException
    {
        byte[] e = new byte[6 + 128];
        Arrays.fill(e, 6, e.length, (byte) 0x11);
        for (int t = 0; t < 8; t++)
        {
            e[6 + t] = (byte) (SHAPES[t] << 4 | 1);
        }
        e[6 + 17] = 0x1f;
        e[6 + 18] = 0x12;
        write("mapping.bin", packed(e, e, e));
    }

    // s32 file count (b0-b15), then per file s32 n and n rows of s16 x, y, w, h.
    static void writeAnimSplit() throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(16);
        for (int f = 0; f < 16; f++)
        {
            int[][] r = f == 4 ? rects(GADGET) : f == 8 ? rects(PLAYER) : f == 9 ? rects(GUARD) : new int[0][];
            o.writeInt(r.length);
            for (int[] row : r)
            {
                for (int v : row)
                {
                    o.writeShort(v);
                }
            }
        }
        write("AnimSplit.bin", b.toByteArray());
    }

    // ---- Sprite definitions (a.bin) ----

    /**
     * One definition as SpriteData.readFrames reads it. parts: {x, y, w, h}. A frame lists
     * (part, dx, dy) triples and may end in an action point. Example: {0, -5, -20, 16, -40} draws
     * part 0 at (-5, -20) with action point (16, -40). An animation is its box (left, top,
     * width, height), then (frame, duration) pairs. A state is (next, speed, animation).
     */
    static void def(DataOutputStream o, int tex, int[][] parts, int[][] frames, int[][] anims, int[][] states)
            throws IOException
    {
        o.writeShort(tex);
        o.writeShort(parts.length);
        for (int[] p : parts)
        {
            for (int v : p)
            {
                o.writeByte(v);
            }
        }
        o.writeShort(frames.length);
        for (int[] f : frames)
        {
            int n = f.length / 3;
            boolean act = f.length % 3 == 2;
            o.write(new byte[] {0, (byte) (act ? 64 : 0), (byte) n});
            for (int i = 0; i < n; i++)
            {
                o.write(new byte[] {(byte) f[3 * i], 0, (byte) f[3 * i + 1], (byte) f[3 * i + 2]});
            }
            if (act)
            {
                o.write(new byte[] {(byte) f[3 * n], (byte) f[3 * n + 1], 0, 0});
            }
        }
        // Length byte = 3 + 2 * cells + 8 (four shorts). Example: 2 cells give 15.
        o.writeShort(anims.length);
        for (int[] a : anims)
        {
            int cells = (a.length - 4) / 2;
            o.writeByte(3 + 2 * cells + 8);
            o.writeByte(cells);
            for (int i = 4; i < a.length; i++)
            {
                o.writeByte(a[i]);
            }
            o.writeByte(0);
            for (int i = 0; i < 4; i++)
            {
                o.writeShort(a[i]);
            }
        }
        o.writeByte(states.length);
        for (int[] s : states)
        {
            o.write(new byte[] {(byte) s[0], (byte) s[1], (byte) s[2]});
        }
    }

    // n states (0, 0, 0), then changes as (state, next, speed, animation) groups.
    // Example: states(3, 1, 1, 2, 0) makes state 1 loop at 2 pixels a frame.
    static int[][] states(int n, int... changes)
    {
        int[][] s = new int[n][3];
        for (int i = 0; i < changes.length; i += 4)
        {
            s[changes[i]] = new int[] {changes[i + 1], changes[i + 2], changes[i + 3]};
        }
        return s;
    }

    // A still object: frame n shows part use[n] with its feet at the position, animation n
    // shows frame n for the given duration, state n plays animation n and later states (0, 0, 0).
    // Example: an 8x32 part is drawn at (-4, -32) with box (-4, -32, 8, 32).
    static void still(DataOutputStream o, int[][] parts, int[] use, int duration, int stateCount)
            throws IOException
    {
        int[][] frames = new int[use.length][];
        int[][] anims = new int[use.length][];
        for (int n = 0; n < use.length; n++)
        {
            int w = parts[use[n]][2], h = parts[use[n]][3];
            frames[n] = new int[] {use[n], -w / 2, -h};
            anims[n] = new int[] {-w / 2, -h, w, h, n, duration};
        }
        int[][] s = new int[stateCount][];
        for (int n = 0; n < stateCount; n++)
        {
            s[n] = n < use.length ? new int[] {n, 0, n} : new int[3];
        }
        def(o, 116, parts, frames, anims, s);
    }

    static void writeSprites() throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(19);
        for (int k = 0; k < 19; k++)
        {
            // Each definition follows an unused u16.
            o.writeShort(0);
            switch (k)
            {
                case 0:
                    // Zone: invisible; state s only names itself (s, 0, 0).
                    int[][] zs = new int[19][];
                    for (int s = 0; s < 19; s++)
                    {
                        zs[s] = new int[] {s, 0, 0};
                    }
                    def(o, 0, new int[0][], new int[][] {{}}, new int[][] {{0, 0, 0, 0, 0, 1}}, zs);
                    break;
                case 2:
                    int[][] parts = new int[9][];
                    for (int p = 0; p < 9; p++)
                    {
                        parts[p] = Arrays.copyOf(OBJECTS[p], 4);
                    }
                    // Frames 0-2 door, 3 terminal, 4 laser, 5 clip, 6 medkit, 7 gadgets,
                    // 8 collectible, 9 coin, 16 and 28 the collectible the HUD shows, the rest
                    // decoration.
                    int[] use = new int[29];
                    Arrays.fill(use, 8);
                    System.arraycopy(new int[] {0, 0, 0, 1, 2, 3, 4, 5, 6, 7}, 0, use, 0, 10);
                    use[16] = use[28] = 6;
                    still(o, parts, use, 1, 29);
                    break;
                case 8:
                    writePlayer(o);
                    break;
                case 9:
                    writeGuard(o);
                    break;
                case 13:
                    def(o, 120, rects(GADGET), new int[][] {{0, -2, -4}}, new int[][] {{-2, -4, 4, 4, 0, 1}},
                            states(2, 1, 1, 0, 0));
                    break;
                case 14:
                    still(o, new int[][] {Arrays.copyOf(OBJECTS[9], 4)}, new int[] {0}, 8, 2);
                    break;
                case 16:
                    still(o, new int[][] {Arrays.copyOf(OBJECTS[10], 4)}, new int[] {0}, 1, 1);
                    break;
                case 18:
                    still(o, new int[][] {Arrays.copyOf(OBJECTS[11], 4)}, new int[] {0}, 1, 1);
                    break;
                default:
                    def(o, 0, new int[0][], new int[0][], new int[0][], new int[0][]);
            }
        }
        write("a.bin", b.toByteArray());
    }

    // Player (texture 124, atlas b8). State numbers as Sprite.updatePlayer reads them.
    static void writePlayer(DataOutputStream o) throws IOException
    {
        int[][] frames =
        {
            {0, -5, -20, 16, -40},
            {0, -5, -21},
            {1, -5, -20},
            {2, -5, -12},
            {3, -5, -20},
            {4, -10, -6},
            {0, -5, -20, 5, 5, -16, 10, -16},
            {0, -5, -20, 6, 5, -15},
            {2, -5, -12, 5, 5, -10, 10, -10},
            {2, -5, -12, 6, 5, -9},
            {0, -5, -20, 5, 5, -14},
        };
        int[][] anims =
        {
            {-5, -20, 10, 20, 0, 1},
            {-5, -20, 10, 20, 0, 2, 1, 2},
            {-5, -20, 10, 20, 2, 1},
            {-5, -12, 10, 12, 3, 1},
            {-5, -20, 10, 20, 4, 1},
            {-10, -6, 20, 6, 5, 12},
            {-5, -20, 10, 20, 6, 3},
            {-5, -20, 10, 20, 7, 3},
            {-5, -12, 10, 12, 8, 3},
            {-5, -12, 10, 12, 9, 3},
            {-5, -20, 10, 20, 10, 1},
        };
        def(o, 124, rects(PLAYER), frames, anims, states(52,
                3, 3, 0, 0, 4, 4, 0, 0, 6, 6, 3, 1, 11, 11, 0, 0, 12, 12, 3, 2, 13, 13, 3, 2,
                17, 17, 0, 5, 33, 33, 0, 4, 34, 34, 2, 4, 35, 0, 0, 6, 36, 0, 0, 7, 37, 37, 0, 10,
                43, 43, 0, 3, 44, 44, 2, 3, 45, 45, 0, 3, 46, 46, 0, 3, 47, 43, 0, 3, 48, 43, 0, 3,
                49, 43, 0, 3, 50, 43, 0, 8, 51, 43, 0, 9));
    }

    // Guard (texture 125, atlas b9): 0 patrol, 1 stand, 2 alert, 3 stunned, 4 held, 5 down.
    static void writeGuard(DataOutputStream o) throws IOException
    {
        int[][] frames =
        {
            {0, -5, -20}, {0, -5, -21}, {1, -5, -20, 5, 5, -15}, {2, -5, -16}, {4, -5, -18}, {3, -10, -6},
        };
        int[][] anims =
        {
            {-5, -20, 10, 20, 0, 1},
            {-5, -20, 10, 20, 0, 3, 1, 3},
            {-5, -20, 10, 20, 2, 1},
            {-5, -16, 10, 16, 3, 1},
            {-5, -18, 10, 18, 4, 1},
            {-10, -6, 20, 6, 5, 1},
        };
        def(o, 125, rects(GUARD), frames, anims, new int[][] {{0, 2, 1}, {1, 0, 0}, {2, 0, 2}, {3, 0, 3},
            {4, 0, 4}, {5, 0, 5}});
    }

    // ---- Strings (s.bin) ----

    static void writeStrings() throws IOException
    {
        String[] s = new String[109];
        Arrays.fill(s, "");
        String[] t = STRINGS.split("\n");
        for (int i = 0; i < t.length; i++)
        {
            int c = t[i].indexOf(' ');
            if (c > 0)
            {
                s[Integer.parseInt(t[i].substring(0, c))] = t[i].substring(c + 1);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(s.length);
        for (String x : s)
        {
            o.writeUTF(x);
        }
        write("s.bin", b.toByteArray());
    }

    /**
     * One string per line, "index text". Lines wrap at spaces, '^' breaks, and text is drawn 6 px
     * a character: a hint box (92 px) holds 15 characters a line, the screen 21. Index 33 takes
     * the version at '|'. Indexes not listed are empty.
     */
    static final String STRINGS = String.join("\n",
        "0 Night falls on the compound.",
        "1 One agent goes in alone.",
        "2 Placeholder art and sound.^Have fun!",
        "3 Enable sound?",
        "4 No",
        "5 Yes",
        "6 Use 4 and 6 to walk.",
        "7 Press 2 to jump.",
        "8 Press 2 under a pipe to grab it.",
        "9 Press 8 to drop from a pipe.",
        "10 Press 8 to crouch or stand up.",
        "11 Stand in the shadow to hide.",
        "12 Hold 1 or 3 to look up or down.",
        "13 Press 5 to fire.",
        "14 Press 0 to switch weapon.",
        "15 Hold 7 at a terminal to open the door.",
        "16 A laser hurts. Its terminal turns it off.",
        "17 Take the spare clip.",
        "18 The coin is a checkpoint.",
        "19 Walk up behind a guard and press 5.",
        "20 Press 5 again to knock him out.",
        "21 Guards see ahead, not behind.",
        "22 Press 5 with the gadget to throw it.",
        "23 A medkit heals you.",
        "24 Find all the items first.",
        "25 Head for the exit.",
        "26 Crouch to stay low.",
        "27 Wait for the guard to turn.",
        "28 Being seen sounds the alarm.",
        "29 Watch the clock.",
        "30 Supplies were dropped nearby.",
        "31 Wait here for the pickup.",
        "32 This is the exit.",
        "33 SC3^Version |^^A stealth game for^phones.^^Slip into the compound,^stay in the dark and^"
            + "reach the exit without^being seen.^^How to play^^Walk with 4 and 6.^Jump with 2 and grab^"
            + "pipes from below.^Crouch with 8.^Look with 1 and 3.^Fire, throw or grab^with 5.^"
            + "Switch weapon with 0.^Hold 7 to hack a^terminal.^^Tips^^Shadows hide you.^"
            + "Guards only see what^is in front of them.^Coins are checkpoints.^Lasers go off when^"
            + "their terminal is^hacked.^^Hard mode^^Bonus rule: no gun.^Timed rule: beat the^"
            + "clock and never be^seen.^^Made by^^The SC3 developers^^Art and music^^Placeholders^"
            + "^^Thank you for playing!",
        "34 Help",
        "35 4/6 walk^2 jump, grab pipe^8 crouch, drop^1/3 look up/down^5 fire/throw/grab^0 switch weapon^"
            + "7 hold: hack",
        "36 Stay out of sight.^Shadows hide you.^Knock out guards^from behind.^Find the exit.",
        "37 Exit the game?",
        "38 Status",
        "39 Health",
        "40 Weapon",
        "41 Alert",
        "42 Time",
        "43 Item",
        "44 New game",
        "45 Levels",
        "46 Options",
        "47 Results",
        "48 Help",
        "49 About",
        "50 Exit",
        "52 Music",
        "53 Hints",
        "55 Level ",
        "56 Easy",
        "57 Normal",
        "58 Hard",
        "59 On",
        "60 Off",
        "61 Back",
        "62 Select",
        "63 Back",
        "64 Change",
        "65 Skip",
        "67 Mission failed.^Retry?",
        "68 Menu",
        "69 Retry",
        "70 Level complete",
        "71 Last level ahead",
        "72 Item         Qty  Pts",
        "73 Time",
        "74 Shots",
        "75 Guards shot",
        "76 Knockouts",
        "77 Hits taken",
        "78 Alerts",
        "79 Retries",
        "80 Health",
        "81 Total",
        "82 Press a key",
        "83 Total",
        "85 Resume",
        "86 Options",
        "87 Help",
        "88 Restart level",
        "89 Quit to menu",
        "90 Exit",
        "92 Aim",
        "93 Training",
        "94 The Yard",
        "95 Supply Run",
        "96 Old Depot",
        "97 Six Keys",
        "98 The Pickup",
        "99 Deep Vault",
        "100 Aftermath",
        "101 Bonus rule:^no firearm.",
        "102 Timed rule: beat^the clock, and being^seen ends the run.",
        "103 Both rules: no^firearm, a clock, and^being seen ends the run.",
        "104 A new game erases your progress. Go on?",
        "105 Restart this level?",
        "106 Quit to the menu?",
        "107 Pause",
        "108 Loading");

    // ---- Music (sound.bin) ----

    // Per track: tempo (beats a minute), program, then MIDI keys one eighth note each, 0 a rest.
    // Track 0 is the menu, 1-4 the levels.
    static final int[][] TUNES =
    {
        {90, 48, 57, 60, 64, 0, 62, 60, 57, 0, 55, 57, 60, 0, 57, 0},
        {120, 33, 45, 45, 52, 45, 48, 45, 52, 50, 45, 45, 52, 45, 43, 0, 40, 0},
        {132, 38, 50, 0, 50, 53, 55, 0, 53, 50, 48, 0, 48, 50, 53, 0, 50, 0},
        {104, 89, 62, 65, 69, 65, 64, 67, 71, 67, 62, 65, 69, 72, 74, 0},
        {144, 81, 69, 72, 76, 72, 74, 77, 81, 77, 76, 72, 69, 0, 64, 0},
    };

    // Variable-length delta time, 7 bits a byte, high bit on all but the last.
    // Example: 192 is 81 40.
    static void delta(ByteArrayOutputStream o, int v)
    {
        if (v >= 128)
        {
            o.write(0x80 | v >> 7);
        }
        o.write(v & 0x7f);
    }

    // Standard MIDI file, format 0: one track of tempo, program, notes, end of track.
    static byte[] midi(int[] tune) throws IOException
    {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int us = 60000000 / tune[0], wait = 0;
        t.write(new byte[] {0, (byte) 0xff, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        t.write(new byte[] {0, (byte) 0xc0, (byte) tune[1]});
        for (int i = 2; i < tune.length; i++)
        {
            if (tune[i] == 0)
            {
                wait += 48;
                continue;
            }
            delta(t, wait);
            t.write(new byte[] {(byte) 0x90, (byte) tune[i], 96, 44, (byte) 0x80, (byte) tune[i], 0});
            wait = 4;
        }
        delta(t, wait);
        t.write(new byte[] {(byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Header: "MThd", length 6, format 0, one track, 96 ticks a quarter note.
        o.writeInt(0x4d546864);
        o.writeInt(6);
        o.write(new byte[] {0, 0, 0, 1, 0, 96});
        o.writeInt(0x4d54726b);
        o.writeInt(t.size());
        o.write(t.toByteArray());
        return b.toByteArray();
    }

    static void writeSounds() throws IOException
    {
        byte[][] e = new byte[TUNES.length][];
        for (int i = 0; i < e.length; i++)
        {
            e[i] = midi(TUNES[i]);
        }
        write("sound.bin", packed(e));
    }

    // CRLF lines and a closing blank line; "MIDlet-Version:" stays in the first 400 bytes,
    // which patchVersion reads.
    static void writeManifest() throws IOException
    {
        String m = String.join("\r\n", "Manifest-Version: 1.0", "MIDlet-1: SC3, , SC3",
                "MIDlet-Name: SC3", "MIDlet-Vendor: SC3 developers", "MIDlet-Version: 1.0.0",
                "MicroEdition-Profile: MIDP-2.0", "MicroEdition-Configuration: CLDC-1.1", "", "");
        write("META-INF/MANIFEST.MF", m.getBytes("ISO-8859-1"));
    }

    // ---- Levels (map0.bin ... map7.bin, c.bin) ----

    // Solid-layer tiles (0 block, 7 door) and background tiles (16 wall, 17 shadow, 18 pipe),
    // as mapping.bin flags them; 127 is empty and -1 keeps a layer as it is.
    static final int EMPTY = 127, BLOCK = 0, DOOR = 7, WALL = 16, SHADOW = 17, PIPE = 18, KEEP = -1;

    // Per level: the tile set (mapping.bin entry) and the width in 16-tile rooms.
    static final int[] TILE_SET = {0, 0, 0, 1, 1, 2, 2, 0};
    static final int[] ROOMS = {3, 3, 3, 3, 4, 3, 3, 2};

    /**
     * Per level, features {solid, background, x, y, w, h} in tiles, painted over open rooms with
     * a ceiling (rows 0-1), a floor (rows 14-15, top at y 112) and outer walls. Example: {BLOCK,
     * KEEP, 22, 10, 2, 4} is a wall 2 tiles wide and 4 high on the floor, too high to jump (30 px).
     */
    static final int[][][] FEATURES =
    {
        {{BLOCK, KEEP, 22, 10, 2, 4}, {KEEP, PIPE, 18, 7, 10, 1}, {KEEP, SHADOW, 28, 9, 4, 5}},
        {{BLOCK, KEEP, 30, 2, 1, 8}, {DOOR, KEEP, 30, 10, 1, 4}, {KEEP, SHADOW, 19, 9, 3, 5}},
        {{KEEP, SHADOW, 36, 9, 3, 5}},
        {{KEEP, SHADOW, 17, 9, 3, 5}, {KEEP, SHADOW, 37, 9, 3, 5}},
        {{BLOCK, KEEP, 52, 11, 4, 3}, {KEEP, SHADOW, 24, 9, 3, 5}, {KEEP, SHADOW, 40, 9, 3, 5}},
        {{KEEP, SHADOW, 20, 9, 3, 5}},
        {{BLOCK, KEEP, 36, 11, 4, 3}, {KEEP, SHADOW, 20, 9, 3, 5}},
        {},
    };

    /**
     * Per level, entities sorted by kind: {kind, subtype, flags, state, x, y, left, top, right,
     * bottom, param}; the position is the feet in pixels, the rectangle is signed offsets times 4
     * from it. Flags: 1 facing left, 4 always visible, 8 live, 16 background. Kind 0 zones: state
     * 0 exit, 1 hint (param: the string), 9 and up a sequence (always visible: MainCanvas holds
     * the zone as activeSprite until its sequence ends, so its pool sprite must not be reused). Kind 2 objects: subtype 0 door, 3
     * terminal, 4 laser (param: their slot), 5 spare clip, 8 collectible, 9 coin, 10 decoration;
     * the state picks the picture. Kind 8 the player (subtype: camMode, param: tens of seconds
     * for the timed rule), kind 9 guards (state 0 patrols the rectangle, 1 stands).
     */
    static final int[][][] ENTITIES =
    {
        {
            {0, 0, 8, 1, 48, 112, -4, -8, 4, 0, 6}, {0, 0, 8, 1, 136, 112, -2, -8, 2, 0, 8},
            {0, 0, 8, 1, 200, 112, -1, -16, 1, 0, 9}, {0, 0, 8, 1, 240, 112, -2, -8, 2, 0, 11},
            {0, 0, 8, 1, 280, 112, -2, -8, 2, 0, 18}, {0, 0, 8, 0, 368, 112, -2, -8, 2, 0, 32},
            {2, 5, 8, 5, 96, 112, -2, -2, 2, 0, 0}, {2, 9, 8, 9, 300, 112, -2, -2, 2, 0, 0},
            {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 30},
        },
        {
            {0, 0, 8, 0, 368, 112, -2, -8, 2, 0, 32}, {0, 0, 8, 1, 40, 112, -2, -8, 2, 0, 16},
            {0, 0, 8, 1, 136, 112, -2, -8, 2, 0, 11}, {2, 0, 12, 0, 242, 110, -1, -8, 1, 0, 1},
            {2, 4, 12, 4, 100, 112, -1, -24, 1, 0, 2}, {2, 3, 8, 3, 64, 112, -1, -3, 1, 0, 2},
            {2, 3, 8, 3, 228, 112, -1, -3, 1, 0, 1}, {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 30},
            {9, 0, 9, 0, 200, 112, -13, -6, 5, 0, 0},
        },
        {
            {0, 0, 8, 0, 368, 112, -2, -8, 2, 0, 32}, {0, 0, 12, 12, 104, 112, -2, -8, 2, 0, 0},
            {0, 0, 8, 1, 264, 112, -2, -8, 2, 0, 22}, {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 30},
            {9, 0, 8, 0, 170, 112, -8, -6, 12, 0, 0}, {9, 0, 9, 1, 352, 112, -2, -6, 2, 0, 0},
        },
        {
            {0, 0, 8, 0, 368, 112, -2, -8, 2, 0, 32}, {2, 10, 24, 10, 60, 112, -2, -4, 2, 0, 0},
            {2, 10, 24, 10, 200, 112, -2, -4, 2, 0, 0}, {2, 10, 24, 10, 320, 112, -2, -4, 2, 0, 0},
            {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 30}, {9, 0, 8, 0, 170, 112, -8, -6, 12, 0, 0},
            {9, 0, 9, 0, 320, 112, -8, -6, 5, 0, 0},
        },
        {
            {0, 0, 8, 0, 496, 112, -2, -8, 2, 0, 24}, {2, 8, 8, 16, 60, 112, -2, -2, 2, 0, 0},
            {2, 8, 8, 16, 180, 112, -2, -2, 2, 0, 0}, {2, 8, 8, 16, 240, 112, -2, -2, 2, 0, 0},
            {2, 8, 8, 16, 300, 112, -2, -2, 2, 0, 0}, {2, 8, 8, 16, 360, 112, -2, -2, 2, 0, 0},
            {2, 8, 8, 16, 432, 88, -2, -2, 2, 0, 0}, {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 40},
            {9, 0, 8, 0, 200, 112, -12, -6, 8, 0, 0}, {9, 0, 9, 0, 340, 112, -12, -6, 4, 0, 0},
        },
        {
            {0, 0, 12, 15, 364, 112, -3, -8, 3, 0, 0}, {0, 0, 8, 1, 328, 112, -2, -8, 2, 0, 31},
            {8, 1, 12, 0, 24, 112, -2, -5, 2, 0, 30}, {9, 0, 8, 0, 200, 112, -12, -6, 8, 0, 0},
        },
        {
            {0, 0, 8, 0, 368, 112, -2, -8, 2, 0, 24}, {2, 8, 8, 28, 150, 112, -2, -2, 2, 0, 0},
            {2, 8, 8, 28, 304, 88, -2, -2, 2, 0, 0}, {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 30},
            {9, 0, 9, 0, 230, 112, -10, -6, 2, 0, 0},
        },
        {
            {0, 0, 12, 18, 96, 112, -2, -8, 2, 0, 0}, {8, 0, 12, 0, 24, 112, -2, -5, 2, 0, 30},
        },
    };

    /**
     * Sequences for zone states 9 and up (state s plays sequence s - 9), steps {type, group,
     * frames, arg0, arg1}: type 0 moves the camera to tile (arg0, arg1), arg0 -1 follows the
     * player again. State 12 shows the guard ahead (then the supply drop), 15 looks up for the
     * craft (the extraction), 18 pans over the last room (the ending).
     */
    static final int[][][] SEQUENCES =
    {
        {}, {}, {}, {{0, 0, 20, 32, 2}, {0, 0, 1, -1, 0}}, {}, {},
        {{0, 0, 12, 30, 0}, {0, 0, 1, -1, 0}}, {}, {}, {{0, 0, 20, 16, 2}, {0, 0, 1, -1, 0}},
    };

    static void writeLevels() throws IOException
    {
        byte[][] blocks = new byte[9][];
        for (int level = 0; level < 8; level++)
        {
            int w = ROOMS[level] * 16;
            byte[] cells = new byte[w * 16 * 2];
            for (int y = 0; y < 16; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    boolean solid = y < 2 || y >= 14 || x == 0 || x == w - 1;
                    cells[(y * w + x) * 2] = (byte)(solid ? BLOCK : EMPTY);
                    cells[(y * w + x) * 2 + 1] = (byte)WALL;
                }
            }
            for (int[] f : FEATURES[level])
            {
                for (int y = f[3]; y < f[3] + f[5]; y++)
                {
                    for (int x = f[2]; x < f[2] + f[4]; x++)
                    {
                        for (int layer = 0; layer < 2; layer++)
                        {
                            if (f[layer] != KEEP)
                            {
                                cells[(y * w + x) * 2 + layer] = (byte)f[layer];
                            }
                        }
                    }
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeShort(1);
            o.writeShort(w);
            o.writeShort(16);
            o.writeByte(TILE_SET[level]);
            o.write(cells);
            write("map" + level + ".bin", packed(b.toByteArray()));
            blocks[level] = entities(ENTITIES[level]);
        }
        // Entry 8: s16 count, then per sequence s16 length and 8-byte steps.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(SEQUENCES.length);
        for (int[][] sequence : SEQUENCES)
        {
            o.writeShort(sequence.length * 8);
            for (int[] step : sequence)
            {
                for (int i = 0; i < 8; i++)
                {
                    o.writeByte(i < 5 ? step[i] : 0);
                }
            }
        }
        blocks[8] = b.toByteArray();
        write("c.bin", packed(blocks));
    }

    // Entity block: u16 count, then per entity u16 length 12 and the body from byte 2: kind,
    // subtype, flags, state, 12-bit x and y (byte 6 holds their high nibbles: y's, then x's),
    // the rectangle and the param. Example: x 300, y 112 gives 0x01, 0x2c, 0x70.
    static byte[] entities(int[][] list) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(list.length);
        for (int[] e : list)
        {
            o.writeShort(12);
            o.write(new byte[] {(byte)e[0], (byte)e[1], (byte)e[2], (byte)e[3],
                (byte)((e[5] >> 8) << 4 | e[4] >> 8), (byte)e[4], (byte)e[5],
                (byte)e[6], (byte)e[7], (byte)e[8], (byte)e[9], (byte)e[10]});
        }
        return b.toByteArray();
    }
}
