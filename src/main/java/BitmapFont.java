/*
 * Loads a bitmap font resource: header metrics, a charset string, per-glyph widths, then
 * length-prefixed PNG page images, and packs the glyphs across the pages to find each one's source
 * cell. draw measures the string, aligns it by anchor, then blits each glyph by clipping to its
 * cell and drawing the whole page offset under it. For any non-black Graphics color it switches to
 * a tinted page set from a five-slot cache keyed by RGB; each set is built by rereading the
 * resource and rewriting the PNG palette and its CRC. The first font to finish loading becomes
 * defaultFont.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private String resourcePath;
    private Image[] baseImages;
    private Image[] activeImages;
    private int lineHeight;
    private int baseline;
    private int letterSpacing;
    private int verticalOffset;
    private int spaceWidth;
    private int reserved;
    private int unused = 0;
    /**
     * Used by draw as the skip distance handed to loadColorVariant, which rereads the resource
     * from this point to rebuild tinted pages.
     */
    private int imagesOffset = 0;
    private String charset;
    private int[] charWidths;
    private int[] charX;
    private int[] charY;
    private int[] charPage;
    /**
     * Last 24-bit color draw switched to; starting at 0 means black text never triggers tinting.
     */
    private int currentColor;
    /**
     * Increasing counter stamped into colorUsed on each cache hit or fill, so the smallest stamp
     * marks the least recently used slot.
     */
    private int colorStamp;
    private int[] colorUsed;
    /**
     * A key of 0 marks an empty slot, which cannot clash with a real entry because black is served
     * by baseImages and never cached.
     */
    private int[] colorKeys;
    private Image[][] colorVariants;
    private static BitmapFont defaultFont;

    public BitmapFont(String path) {
        this(path, 5);
    }

    /**
     * A missing resource or read error is caught silently, leaving the font with only the fields
     * set before the failure.
     */
    private BitmapFont(String path, int cacheSize) {
        this.reserved = 0;
        this.currentColor = 0;
        InputStream stream = null;

        try {
            if ((stream = (new Object()).getClass().getResourceAsStream(path)) == null) {
                throw new IOException();
            } else {
                DataInputStream data = new DataInputStream(stream);
                // The length less the images and their sizes: where the image count starts.
                this.imagesOffset = data.available() - 1;
                this.resourcePath = path;
                data.readByte();
                this.lineHeight = data.readByte();
                this.baseline = data.readByte();
                this.letterSpacing = data.readByte();
                this.verticalOffset = data.readByte();
                this.spaceWidth = data.readByte();
                this.charset = data.readUTF();
                int length = this.charset.length();
                this.charWidths = new int[length];
                this.charX = new int[length];
                this.charY = new int[length];
                this.charPage = new int[length];

                for (int i = 0; i < length; ++i) {
                    this.charWidths[i] = data.readByte();
                }

                byte imageCount = data.readByte();
                this.baseImages = new Image[imageCount];

                for (int i = 0; i < imageCount; ++i) {
                    short size;
                    byte[] bytes = new byte[size = data.readShort()];
                    data.readFully(bytes, 0, size);
                    this.baseImages[i] = Image.createImage(bytes, 0, size);
                    this.imagesOffset -= size + 2;
                }

                this.activeImages = this.baseImages;
                int x = 0;
                int y = 0;
                int page = 0;
                int width = this.activeImages[0].getWidth();
                int height = this.activeImages[0].getHeight();

                for (int i = 0; i < length; ++i) {
                    // A negative width refers to another glyph that is reused
                    if (this.charWidths[i] < 0) {
                        // Width -3, say, copies glyph 3's width and position; only glyphs before i
                        // are laid out at this point, so the source must come earlier in charset
                        // than the alias.
                        int source = -this.charWidths[i];
                        this.charWidths[i] = this.charWidths[source];
                        this.charX[i] = this.charX[source];
                        this.charY[i] = this.charY[source];
                        this.charPage[i] = this.charPage[source];
                    } else {
                        // Wraps when the glyph would run past the page edge: with page width 64, x
                        // 60 and width 6, the glyph starts a new row at x 0.
                        if (x + this.charWidths[i] > width) {
                            x = 0;
                            // If the new row's bottom would pass the page height, layout moves to
                            // the top of the next page.
                            if ((y += this.lineHeight) + this.lineHeight > height) {
                                y = 0;
                                ++page;
                                width = this.activeImages[page].getWidth();
                                height = this.activeImages[page].getHeight();
                            }
                        }

                        this.charX[i] = x;
                        this.charY[i] = y;
                        this.charPage[i] = page;
                        x += this.charWidths[i];
                    }
                }

                this.colorKeys = new int[5];
                this.colorUsed = new int[5];
                this.colorVariants = new Image[5][];
                if (defaultFont == null) {
                    defaultFont = this;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private int charIndex(char c) {
        try {
            return this.charset.indexOf(c);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Measures the whole string first so the anchor can be applied, then draws it; returns the x
     * just past the last character, including its trailing letterSpacing.
     */
    public final int draw(Graphics graphics, String text, int x, int y, int anchor) {
        int length = text.length();
        int textWidth = 0;

        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            int index;
            if (c == ' ') {
                // Spaces and characters missing from charset both advance by spaceWidth plus
                // letterSpacing; glyph widths 5 and 6 with spacing 1 measure 13.
                textWidth += this.spaceWidth + this.letterSpacing;
            } else if ((index = this.charIndex(c)) < 0) {
                textWidth += this.spaceWidth + this.letterSpacing;
            } else {
                textWidth += this.charWidths[index] + this.letterSpacing;
            }
        }

        int drawX;
        // RIGHT ends the text at x; HCENTER halves with integer division, so a 13-pixel string at
        // x 50 starts at 44.
        if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            drawX = x - textWidth / 2;
        } else {
            drawX = x;
        }

        int drawY;
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM puts the line's bottom at y, BASELINE puts the header's baseline row at y.
            drawY = y - this.lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            drawY = y - this.lineHeight / 2;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            drawY = y - this.baseline;
        } else {
            drawY = y;
        }

        int color = graphics.getColor() & 16777215;
        tint:
        {
            // The cache is consulted only when the color differs from the previous draw, so
            // repeated draws in one color reuse activeImages directly.
            if (color != this.currentColor) {
                this.currentColor = color;
                if (color == 0) {
                    this.activeImages = this.baseImages;
                } else {
                    // Reuse a cached tinted variant or replace the least recently used one
                    int slot = 0;
                    int oldest = Integer.MAX_VALUE;

                    // Slots fill in order, so the scan stops at the first empty key; if all are
                    // full and none matches, slot ends on the smallest stamp, e.g. stamps
                    // 4,1,3,2,0 pick slot 4.
                    for (int i = 0; i < this.colorKeys.length; ++i) {
                        if (this.colorKeys[i] == color) {
                            this.activeImages = this.colorVariants[i];
                            this.colorUsed[i] = this.colorStamp++;
                            break tint;
                        }

                        if (this.colorKeys[i] == 0) {
                            slot = i;
                            break;
                        }

                        if (this.colorUsed[i] < oldest) {
                            oldest = this.colorUsed[i];
                            slot = i;
                        }
                    }

                    Image[] images = this.loadColorVariant(this.resourcePath, this.imagesOffset, color);
                    this.colorKeys[slot] = color;
                    this.colorVariants[slot] = images;
                    this.colorUsed[slot] = this.colorStamp++;
                    this.activeImages = images;
                }
            }
        }

        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c == ' ') {
                drawX = drawX + this.spaceWidth + this.letterSpacing;
            } else {
                int index;
                if ((index = this.charIndex(c)) < 0) {
                    int boxWidth = this.spaceWidth + this.letterSpacing;
                    // Unknown characters are outlined as a box in the current color, one space
                    // wide and one line tall.
                    graphics.drawRect(drawX, drawY, boxWidth - 1, this.lineHeight - 1);
                    drawX += boxWidth;
                } else {
                    int srcX = this.charX[index];
                    int srcY = this.charY[index];
                    int charWidth = this.charWidths[index];
                    int page = this.charPage[index];
                    int top = drawY + this.verticalOffset / 2;
                    Image image = this.activeImages[page];
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    // The page is shifted so the glyph's source cell lands at drawX, top; clipRect
                    // intersects the caller's clip, so only that cell shows.
                    int imageX = drawX - srcX;
                    int imageY = top - srcY;
                    graphics.clipRect(drawX, top, charWidth, this.lineHeight);
                    graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    // Restoring the saved clip is required, since the next clipRect would
                    // otherwise intersect this glyph's cell and hide everything after it.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    drawX = drawX + charWidth + this.letterSpacing;
                }
            }
        }

        return drawX;
    }

    /**
     * Rereads the resource, skips to the image count byte and rebuilds each page with a tinted
     * palette; pages without a PLTE chunk stay null, and an exception returns the array as built
     * so far.
     */
    private Image[] loadColorVariant(String path, int offset, int color) {
        InputStream in = this.getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        Image[] images = null;

        try {
            stream.skip(offset);
            byte count;
            images = new Image[count = stream.readByte()];

            for (int i = 0; i < count; ++i) {
                short size;
                byte[] bytes = new byte[size = stream.readShort()];
                stream.readFully(bytes, 0, size);
                if (!matchesAt(bytes, 0, "")) {
                    return null;
                }

                int palette;
                // The chunk search starts at 8, just past the fixed PNG signature.
                if ((palette = this.findChunk(bytes, 8, "PLTE")) >= 0) {
                    this.tintPalette(bytes, palette, color);
                    images[i] = Image.createImage(bytes, 0, size);
                }
            }
        } catch (Exception e) {
            return images;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        return images;
    }

    /**
     * Walks PNG chunks, each a 4-byte length, 4-byte type, data and 4-byte CRC, hence the step of
     * length plus 12; returns the first matching chunk's offset, or -1 once reading runs off the
     * array.
     */
    private int findChunk(byte[] data, int offset, String type) {
        while (true) {
            try {
                int chunkLength = readInt(data, offset);
                if (matchesAt(data, offset + 4, type)) {
                    return offset;
                }

                offset += chunkLength + 12;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    private static boolean matchesAt(byte[] data, int offset, String text) {
        for (int i = 0; i < text.length(); ++i) {
            if ((byte) text.charAt(i) != data[i + offset]) {
                return false;
            }
        }

        return true;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian: the first byte keeps its sign while the masks keep the other three unsigned,
        // so bytes 0,0,3,0 give 768.
        return data[offset] << 24 | data[offset + 1] << 16 & 16711680 | data[offset + 2] << 8 & 65280 | data[offset + 3] & 255;
    }

    /**
     * Maps each palette entry's gray level onto a ramp from the target color at gray 0 to white at
     * 255; tinting with (255,0,0) turns an entry of gray 128 into (255,128,128).
     */
    private void tintPalette(byte[] data, int chunkOffset, int color) {
        int chunkLength = readInt(data, chunkOffset);
        int pos = chunkOffset + 8;
        int red = color >>> 16 & 255;
        int green = color >>> 8 & 255;
        int blue = color & 255;

        for (int i = 0; i < chunkLength / 3; ++i) {
            int gray = ((data[pos] & 255) + (data[pos + 1] & 255) + (data[pos + 2] & 255)) / 3;
            data[pos++] = (byte) (red + gray * (255 - red) / 255);
            data[pos++] = (byte) (green + gray * (255 - green) / 255);
            data[pos++] = (byte) (blue + gray * (255 - blue) / 255);
        }

        // Recompute the chunk CRC over type and data
        int remaining = chunkLength + 4;
        int crcPos = chunkOffset + 4;
        // Bitwise CRC-32 as PNG defines it, over the type and data fields: start from all ones,
        // shift right with the reflected polynomial, invert at the end.
        int crc = -1;

        while (remaining-- != 0) {
            int value = (crc ^ data[crcPos++]) & 255;

            for (int bit = 8; bit > 0; --bit) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ -306674912;
                } else {
                    value >>>= 1;
                }
            }

            crc = crc >>> 8 ^ value;
        }

        int result = ~crc;
        // Stored big-endian in the four bytes after the data, so the edited chunk keeps a matching
        // checksum when Image.createImage decodes it.
        int out = chunkOffset + 8 + chunkLength;
        data[out++] = (byte) ((result & -16777216) >> 24);
        data[out++] = (byte) (result >>> 16 & 255);
        data[out++] = (byte) (result >>> 8 & 255);
        data[out] = (byte) result;
    }
}
