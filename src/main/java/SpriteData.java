import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Sprite data container class for storing animation frames, part rectangles, cells, and images.
 *
 * This class holds the data needed to render animated sprites, including animation frame data,
 * part rectangle data, cell data, and texture images. It also handles
 * the loading and parsing of sprite data from input streams.
 */
public final class SpriteData {
    public int textureId;
    public byte[][] frames;
    public byte[] partOffsets;
    public short[] partTable;
    public byte[][] cells;
    public byte[] frameCounts;
    public byte[] cellFlags;
    public short[] cellOffsets;
    /**
     * Per state: the state entered when its animation ends, the speed in pixels per frame and the
     * animation. Example: {6, 3, 1} walks at 3 pixels a frame with animation 1 and loops.
     */
    public byte[][] stateTable;
    public Image image;
    public Image secondImage;

    public SpriteData() {
        // -1 means no animation has been read yet; it matches no case in loadImages or remapRects.
        textureId = -1;
    }

    /**
     * Reads animation frame data from the input stream.
     *
     * @param in Input stream to read from
     *
     * @return Number of bytes counted as read from the stream
     *
     * @throws Exception If an I/O error occurs
     */
    public final int readFrames(DataInputStream in) throws Exception {
        int bytesRead = 0;

        textureId = in.readUnsignedShort();
        bytesRead += 2;

        int partCount = in.readUnsignedShort();
        bytesRead += 2;
        partTable = new short[partCount * 4];

        for (int itr = 0; itr < partCount; ++itr) {
            for (int k = 0; k < 4; ++k) {
                // Each part has four unsigned byte values, widened to short so that remapRects can
                // later pack a texture index into the top bits of values 2 and 3.
                partTable[itr * 4 + k] = (short) (in.readByte() & 255);
                ++bytesRead;
            }
        }

        int frameCount = in.readUnsignedShort();
        bytesRead += 2;
        // Eight bytes per frame. The first four are read only when flag bit 128 is set, the last
        // four only when bit 64 is set; halves not read stay zero.
        partOffsets = new byte[frameCount * 8];
        frames = new byte[frameCount][];

        for (int itr = 0; itr < frameCount; ++itr) {
            in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            int partAmount = in.readUnsignedByte();
            bytesRead += 3;
            // Four bytes per entry, read by drawFrame as part index, flags, x offset and y offset.
            frames[itr] = new byte[partAmount * 4];
            bytesRead += in.read(frames[itr], 0, partAmount * 4);
            if ((flags & 128) != 0) {
                bytesRead += in.read(partOffsets, itr * 8, 4);
            }
            if ((flags & 64) != 0) {
                bytesRead += in.read(partOffsets, itr * 8 + 4, 4);
            }
        }

        int cellCount = in.readUnsignedShort();
        bytesRead += 2;
        frameCounts = new byte[cellCount];
        cells = new byte[cellCount][];
        cellFlags = new byte[cellCount];
        cellOffsets = new short[cellCount * 4];

        for (int itr = 0; itr < cellCount; ++itr) {
            int ln = in.readUnsignedByte();
            int cellAmount = in.readUnsignedByte();
            bytesRead += 2;
            frameCounts[itr] = (byte) cellAmount;
            cells[itr] = new byte[cellAmount * 2];
            bytesRead += in.read(cells[itr], 0, cellAmount * 2);
            cellFlags[itr] = (byte) in.readUnsignedByte();
            ++bytesRead;
            ln -= 1;
            ln -= cellAmount * 2;
            // ln is the record length. After the flags byte and the cell bytes are removed, the
            // rest is shorts. Example: ln 9 with 2 cells gives 9-1-4 = 4 and (4-1)/2 = 1 short
            // read.
            int cellScanCount = (ln - 1) / 2;

            for (int i = 0; i < cellScanCount; ++i) {
                cellOffsets[itr * 4 + i] = in.readShort();
                bytesRead += 2;
            }
        }

        // The state table closes the definition: a count byte, then three bytes per state.
        int stateCount = in.readUnsignedByte();
        ++bytesRead;
        stateTable = new byte[stateCount][3];
        for (int itr = 0; itr < stateCount; ++itr) {
            in.readFully(stateTable[itr]);
            bytesRead += 3;
        }

        // Runs after the whole part table is read and rewrites it in place; only IDs 116-131 are
        // changed.
        remapRects(textureId, partTable);
        return bytesRead;
    } // czytaj



    /**
     * Remap rect indices and positions based on texture ID.
     *
     * @param textureId   Texture ID (116-131) for atlas lookup
     * @param rectData    Rect table data (modified in place)
     */
    public final void remapRects(int textureId, short[] rectData) {
        try {
            short[][] textureRects = null;

            // Texture IDs 116-131 correspond to MainCanvas.animSplit[0-15]
            if (textureId >= 116 && textureId <= 131
                    && MainCanvas.animSplit[textureId - 116] != null
                    && MainCanvas.animSplit[textureId - 116].length > 1) {
                // An atlas with a single rect is left unmapped, and so is one that is null.
                textureRects = MainCanvas.animSplit[textureId - 116];
            }

            // Apply remapping if we have rects for this texture
            if (textureRects != null) {
                int rectCount = rectData.length >> 2; // Number of rects (4 shorts each)

                for (int rectIdx = 0; rectIdx < rectCount; ++rectIdx) {
                    int baseOffset = rectIdx << 2; // rectIdx * 4

                    // Read current rect position
                    int posX = rectData[baseOffset + 0] & 0xFFFF;
                    int posY = rectData[baseOffset + 1] & 0xFFFF;
                    if (posX < 0) posX += 65536;
                    if (posY < 0) posY += 65536;

                    // Read rect dimensions
                    int packedW = rectData[baseOffset + 2];
                    int packedH = rectData[baseOffset + 3];

                    // Calculate center point for texture rect matching
                    int centerX = posX + (packedW >> 1);
                    int centerY = posY + (packedH >> 1);

                    // Find which texture rect contains this rect's center point
                    int textureIdx;
                    // The first texture rect that holds the center wins; edges are inclusive on
                    // all sides.
                    for (textureIdx = 0; textureIdx < textureRects.length; textureIdx++) {
                        short[] tRect = textureRects[textureIdx]; // {x, y, w, h}
                        if (centerX >= tRect[0] && centerY >= tRect[1] &&
                                centerX <= (tRect[0] + tRect[2]) &&
                                centerY <= (tRect[1] + tRect[3])) {
                            break; // Found matching texture rect
                        }
                    }
                    if (textureIdx >= textureRects.length) {
                        // A center outside every rect falls back to rect 0.
                        textureIdx = 0; // Default to first rect if no match
                    }

                    short[] matchedTextureRect = textureRects[textureIdx];

                    // Adjust rect coordinates relative to matched texture rect
                    int adjustedX = posX - matchedTextureRect[0];
                    int adjustedY = posY - matchedTextureRect[1];

                    // Extract current sizes
                    int currentW = packedW;
                    int currentH = packedH;

                    // Clip rect if it starts before the texture rect
                    if (adjustedX < 0) {
                        currentW += adjustedX; // Reduce width by the negative offset
                        adjustedX = 0;
                    }
                    if (adjustedY < 0) {
                        currentH += adjustedY; // Reduce height by the negative offset
                        adjustedY = 0;
                    }

                    // Write back adjusted values, storing the texture index in the size words
                    rectData[baseOffset + 0] = (short) adjustedX;
                    rectData[baseOffset + 1] = (short) adjustedY;
                    if (currentW > 0xFFF) currentW = 0xFFF;
                    if (currentH > 0xFFF) currentH = 0xFFF;
                    // The texture index is split into nibbles: the high one goes into the top four
                    // bits of the width word, the low one into the height word. Sizes are clamped
                    // to 12 bits. Example: index 0x25, width 40 gives 0x2028, and the height word
                    // starts with 0x5.
                    rectData[baseOffset + 2] = (short) ((textureIdx & 240) << 8 | (currentW & 0xFFF));
                    rectData[baseOffset + 3] = (short) ((textureIdx & 15) << 12 | (currentH & 0xFFF));
                }
            }
        } catch (Exception ex) {
            // Any exception stops the loop, so earlier rects stay remapped and later ones keep
            // their read values.
            ex.printStackTrace();
        }
    }


    /**
     * Loads the appropriate texture images based on the texture ID.
     * Sets both primary and secondary images (mirrored versions).
     */
    public final void loadImages() {
        image = null;
        Image[] imageArray = null;
        // IDs 120, 124, 125 and any other ID not listed here leave no image chosen.
        switch (this.textureId) {
            case 116:
                imageArray = MainCanvas.cardImages;
                break;
            case 117:
                image = MainCanvas.hudSheet;
                break;
            case 118:
                image = MainCanvas.menuBg;
                break;
            case 119:
                image = MainCanvas.bgImage;
                break;
            default:
            case 120:
                break;
            case 121:
                imageArray = MainCanvas.spriteImages;
                break;
            case 122:
                imageArray = MainCanvas.panelImages;
                break;
            case 123:
                imageArray = MainCanvas.extraImages;
                break;
            case 124:
            case 125:
                break;
            case 126:
                imageArray = MainCanvas.sideImages;
                break;
            case 127:
                imageArray = MainCanvas.enemyImages;
                break;
            case 128:
                imageArray = MainCanvas.bonusImages;
                break;
            case 129:
                imageArray = MainCanvas.bossImages;
                break;
            case 130:
                image = MainCanvas.baseImage;
                break;
            case 131:
                imageArray = MainCanvas.pickupImages;
        }

        // ID 132 uses the alternate tile sheet and higher IDs use the normal one. Both pair the
        // sheet with its mirrored copy.
        if (this.textureId >= 132) {
            if (this.textureId == 132) {
                image = MainCanvas.tileSheetAlt;
                this.secondImage = MainCanvas.tileSheetAltFlipped;
            } else {
                image = MainCanvas.tileSheet;
                this.secondImage = MainCanvas.tileSheetFlipped;
            }
        }

        if (imageArray != null) {
            // Arrays hold the primary image at index 0 and the mirrored one at index 1.
            image = imageArray[0];
            this.secondImage = imageArray[1];
        }
    }





    /**
     * Draws a sprite frame at the specified position with flipping support.
     * Handles image switching for the textures of kinds 8, 9 and 13 and blits cells with clipping.
     *
     * @param frameIndex Animation frame index
     * @param x          X position on screen
     * @param y          Y position on screen (clipped to rows 0-108)
     * @param isFlipped  Whether to flip the frame horizontally
     * @param isVisible  Not used
     * @param kind       Sprite kind; 8, 9 and 13 pick their textures per entry
     * @param slot       Palette slot (0 or 2) used as index into texture arrays
     */
    public final void drawFrame(int frameIndex, int x, int y, boolean isFlipped, boolean isVisible, int kind, int slot) {
        if (frameIndex < 0) {
            return;
        }

        // Draw only with an image or a texture set mode
        if (kind == 13 || this.image != null ||
                kind == 9 || this.image != null ||
                kind == 8 || this.image != null) {
            // With kind 8, 9 or 13 the images are fetched per entry below, so the image field may
            // be null on entry.
            byte[] frame = frames[frameIndex];

            for (int entry = 0; entry < frame.length; entry += 4) {
                int partBase = (frame[entry + 0] & 255) * 4;
                int flags = frame[entry + 1] & 255;
                int srcX = partTable[partBase];
                int srcY = partTable[partBase + 1];
                // Reassembles the nibbles packed by remapRects.
                int textureIdx = partTable[partBase + 2] >> 8 & 240 | partTable[partBase + 3] >> 12 & 15;
                int width = partTable[partBase + 2] & 4095;
                int height = partTable[partBase + 3] & 4095;

                // Select texture arrays based on kind using texture index
                if (kind == 8) {
                    // Rows slot and slot+1 hold primary and mirrored textures. These assignments
                    // replace the image fields, and the new values remain after the call.
                    image = MainCanvas.playerImages[slot][textureIdx]; // Primary texture
                    secondImage = MainCanvas.playerImages[slot + 1][textureIdx]; // Mirrored texture
                } else if (kind == 9) {
                    image = MainCanvas.guardImages[slot][textureIdx]; // Primary texture
                    secondImage = MainCanvas.guardImages[slot + 1][textureIdx]; // Mirrored texture
                } else if (kind == 13) {
                    image = MainCanvas.gadgetImages[slot][textureIdx]; // Primary texture
                    secondImage = MainCanvas.gadgetImages[slot + 1][textureIdx]; // Mirrored texture
                }

                int imageWidth = image.getWidth();
                int drawX;
                if (isFlipped) {
                    drawX = x - frame[entry + 2];
                    // Flipping mirrors the x offset and toggles bit 2, so an entry already marked
                    // mirrored draws unmirrored.
                    flags ^= 2;
                } else {
                    drawX = x + frame[entry + 2];
                }

                int drawY = y + frame[entry + 3];
                // Bit 2 anchors the entry at its right edge and bit 1 at its bottom edge.
                if ((flags & 2) != 0) {
                    drawX -= width;
                }

                if ((flags & 1) != 0) {
                    drawY -= height;
                }

                int drawW = width;
                int drawH = height;
                // Clip vertically to rows 0-108
                if (drawY + drawH >= 0 && drawY < 109) {
                    // Rows above 0 are trimmed by moving srcY down. Example: drawY -5 with height
                    // 20 gives drawH 15, srcY+5 and drawY 0.
                    if (drawY < 0) {
                        drawH += drawY;
                        srcY -= drawY;
                        drawY = 0;
                    } else if (drawY + drawH > 109) {
                        drawH = 109 - drawY;
                    }

                    // For kind 2 a flagged entry is drawn from the primary image, unmirrored and one
                    // pixel further left.
                    if (kind == 2 && flags != 0) {
                        flags = 0;
                        --drawX;
                    }

                    if (flags == 0) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        MainCanvas.drawImageClipped(MainCanvas.screenGraphics, image, srcX, srcY, drawW, drawH, flags, drawX, drawY, 20);
                    } else {
                        // In the mirrored image the source x is measured from the right edge.
                        // Example: image width 128, srcX 10 and drawW 20 give 98.
                        MainCanvas.drawImageClipped(MainCanvas.screenGraphics, secondImage, imageWidth - drawW - srcX, srcY, drawW, drawH, flags, drawX, drawY, 20);
                    }

                }
            }

        }
    } // rysuj
}
