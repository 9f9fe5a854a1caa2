/*
 * Renders every screen of a full-screen Nokia canvas from static state that other code fills in.
 * paint picks layers from the bits of screenMode: the sprite world with optional effects and
 * foreground, a menu screen, and an interface of frame, panels, popup and dialog. Cached parts use
 * a three-state flag. A value of 1 asks for a rebuild into an offscreen buffer, 2 reuses that
 * buffer, and 0 draws directly. During a rebuild the flag is set to 0, so the recursive call takes
 * the direct path into the buffer's Graphics. Each drawing method restores the full-screen clip it
 * changes, so later layers start unclipped.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PrisonCanvas extends FullCanvas implements Runnable {
    private static byte[] resourceBytes;
    private static short[][] shortTables;
    private static short screenWidth;
    private static short screenHeight;
    private static short shortValue;
    private static byte byteValue;
    private static byte[][] byteTables;
    private static short[][] shortGrid;
    private static Vector entries;
    private static byte[][] textLines;
    private static byte[][] dataTables;
    private static byte[] dataBytes;
    /**
     * Camera translation; [0][0] is x and [1][0] is y, subtracted from every sprite position.
     */
    private static short[][] cameraOrigin;
    /**
     * Sprite positions in world coordinates; [0] holds x and [1] holds y, indexed by sprite.
     */
    private static short[][] spritePositions;
    /**
     * Per sprite: [0] sheet index (above 10 means composite), [1] frame, [2] which frameOrigins
     * table to use.
     */
    private static byte[][] spriteAttributes;
    private static short[] frameSizeIndices;
    /**
     * [0] widths and [1] heights, picked by frameSizeIndices for non-composite sprites.
     */
    private static byte[][] frameSizes;
    /**
     * Pixel origin of each frame within its sheet; [t][0] is column and [t][1] is row.
     */
    private static short[][][] frameOrigins;
    private static boolean effectsVisible;
    private static boolean foregroundVisible;
    private static boolean popupVisible;
    private static byte[][] confirmLabels;
    /**
     * Per composite: [0] upper frame, [1] lower frame or -1 for none, [2] flip bits, [3] packed x
     * offsets.
     */
    private static byte[][][] compositeFrames;
    private static byte[][][] compositePartSizes;
    private static byte[] compositePartOffsets;
    private static short spriteCount;
    /**
     * Column [0] holds x values and [1] holds y values. Slot 1 is the panel clip origin, 2 its
     * size, 3 the panel image origin, 5 the frame margins and 6 the strip heights.
     */
    private static short[][] panelLayout;
    /**
     * The first byte of each line is its pixel width, which is used for centring.
     */
    private static byte[][][] textPages;
    /**
     * First visible line; seven lines from here are read, so scrollLine + 6 must stay inside
     * textPages[0].
     */
    private static byte scrollLine;
    /**
     * Byte 0 of each label is its width; the last two labels are always drawn as the footer.
     */
    private static byte[][] optionLabels;
    /**
     * Bit 2 draws the world, bit 8 the menu screen and bit 1 the interface; the exact values 5, 33
     * and 57 select dialog and panel layouts.
     */
    private static int screenMode;
    /**
     * Bit 1 background, 2 frame, 4 scrolling text, 8 title, 0x10 selection panel, 0x20 options
     * panel, 0x40 confirm panel.
     */
    private static int layerFlags;
    private static byte frameStyle;
    /**
     * Read as 0 or 1 by the confirm, options and selection panels.
     */
    private static byte selection;
    /**
     * 0 draw directly, 1 rebuild screenBuffer, 2 blit screenBuffer.
     */
    private static byte screenCacheState;
    /**
     * Same states as screenCacheState, for the 88x85 panelBuffer.
     */
    private static byte panelCacheState;
    /**
     * 1 shows labels 3 to 5 with a fixed cursor; -1 shows labels 0 to 2 with the cursor following
     * selection.
     */
    private static byte optionMode;
    private static Image screenBuffer;
    private static Graphics screenBufferGraphics;
    private static Image panelBuffer;
    private static Graphics panelBufferGraphics;
    private static DirectGraphics screenBufferDirectGraphics;
    /**
     * Obtained once in paint and reused for every later paint.
     */
    private static DirectGraphics directGraphics;
    /**
     * Row stride in pixels of each sheet, used to turn a frame origin into an array offset.
     */
    private static short[] sheetWidths;
    private static Image[] images;
    /**
     * Pixel arrays in DirectGraphics 4444 ARGB format, one per sheet index.
     */
    private static short[][] sheetPixels;
    private static Image backgroundImage;
    /**
     * When non-null it replaces backgroundImage for layer bit 1.
     */
    private static Image overrideBackground;

    /** Two labels with a cursor; cached in the panel buffer while the cache state is set. */
    private static final void drawConfirmPanel(Graphics graphics) {
        int spareX = 0;
        int spareY = 0;
        // The labels are 18 px apart, so the cursor sits 3 or 21 px below the first label. Mode 33
        // uses selection directly and other modes invert it: with selection 0, mode 33 gives 3 and
        // other modes give 21.
        int cursorOffset = (screenMode == 33 ? (int) selection : 1 - selection) * 18 + 3;
        int x;
        int y;
        if (screenMode == 33) {
            x = panelLayout[0][1];
            y = panelLayout[1][1];
        } else {
            x = panelLayout[0][3];
            y = panelLayout[1][3];
        }
        // To rebuild, the state is set to 0 so the recursive call draws directly. The buffer is
        // translated by -x,-y so the panel's screen coordinates land at buffer 0,0. Afterwards the
        // state is 2 and later frames only blit.
        if (panelCacheState > 0) {
            if (panelCacheState == 1) {
                panelCacheState = 0;
                panelBufferGraphics.setClip(0, 0, 88, 85);
                panelBufferGraphics.drawImage(images[3], 0, 0, 20);
                panelBufferGraphics.translate(-x, -y);
                drawConfirmPanel(panelBufferGraphics);
                panelBufferGraphics.translate(x, y);
                panelCacheState = 2;
            }
            // Anchor 20 is TOP|LEFT, as in every drawImage call here.
            graphics.drawImage(panelBuffer, x, y, 20);
        } else {
            graphics.setClip(x, y, panelLayout[0][2], panelLayout[1][2]);
            graphics.drawImage(images[3], x, y, 20);
            x += 3;
            y += 30;
            int cursorY = cursorOffset + y;
            // The 5x5 clip with the image shifted 24 px left shows only columns 24 to 28 of
            // images[5] as the cursor.
            graphics.setClip(x, cursorY, 5, 5);
            graphics.drawImage(images[5], x - 24, cursorY, 20);
            x += 10;
            drawText(graphics, confirmLabels[0], x, y, 1);
            y += 18;
            drawText(graphics, confirmLabels[1], x, y, 1);
            // Later layers draw with the full-screen clip, so it must be restored here.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** Option rows with a cursor, followed by the last two labels as footer. */
    private static final void drawOptionsPanel(Graphics graphics) {
        int spareX = 0;
        int spareY = 0;
        int spareWidth = 0;
        int y = 0;
        int spareHeight = 0;
        // The colour is restored at the end of the direct path after the labels are drawn.
        int color = graphics.getColor();
        int cursorRow = 0;
        int rowCount = 0;
        int firstLabel = 0;
        int otherSelection = 1 - selection;
        // Same cache scheme as drawConfirmPanel, but always placed at slot 3.
        if (panelCacheState > 0) {
            if (panelCacheState == 1) {
                panelCacheState = 0;
                panelBufferGraphics.setClip(0, 0, 88, 85);
                panelBufferGraphics.drawImage(images[3], 0, 0, 20);
                panelBufferGraphics.translate(-panelLayout[0][3], -panelLayout[1][3]);
                drawOptionsPanel(panelBufferGraphics);
                panelBufferGraphics.translate(panelLayout[0][3], panelLayout[1][3]);
                panelCacheState = 2;
            }
            graphics.drawImage(panelBuffer, panelLayout[0][3], panelLayout[1][3], 20);
        } else {
            graphics.setClip(panelLayout[0][1], panelLayout[1][1], panelLayout[0][2], panelLayout[1][2]);
            graphics.drawImage(images[3], panelLayout[0][3], panelLayout[1][3], 20);
            int lineSpacing = 15;
            // Any other optionMode leaves rowCount at 0 and y at 0, so only the footer is drawn,
            // at y 0. In mode -1 with selection 0, otherSelection is 1 and the cursor goes on row
            // 2.
            if (optionMode == 1) {
                y = panelLayout[1][3] + 5;
                firstLabel = 3;
                rowCount = 3;
                cursorRow = 2;
            } else if (optionMode == -1) {
                y = panelLayout[1][3] + 6;
                firstLabel = 0;
                rowCount = 3;
                cursorRow = otherSelection + 1;
            }
            int row = 0;
            int label = firstLabel;
            while (row < rowCount) {
                int labelX;
                // Subtraction binds before the shift, so a centred x is (panel width - label
                // width) / 2; for 88 and 40 that gives 24. Mode 1 centres rows 0 and 1 and indents
                // row 2 by 10 px; mode -1 centres row 0 and indents rows 1 and 2 by 10 px.
                if (row > 0) {
                    if (optionMode == 1) {
                        if (row != 2) {
                            labelX = panelLayout[0][1] + (panelLayout[0][2] - (optionLabels[label][0] & 0xff) >> 1);
                        } else {
                            labelX = panelLayout[0][1] + 10;
                        }
                    } else {
                        labelX = panelLayout[0][1] + 10;
                    }
                } else {
                    labelX = panelLayout[0][1] + (panelLayout[0][2] - (optionLabels[label][0] & 0xff) >> 1);
                }
                drawText(graphics, optionLabels[label], labelX, y, 1);
                // The cursor is placed 9 px left of the label and 3 px down, using the same 5x5
                // cell as the confirm panel.
                if (cursorRow == row) {
                    labelX -= 9;
                    graphics.setClip(labelX, y + 3, 5, 5);
                    graphics.drawImage(images[5], labelX - 24, y + 3, 20);
                }
                // Extra gaps on top of the 15 px spacing. In mode -1, starting at base + 6, the
                // rows land at +6, +25 and +39 and y ends at +58. In mode 1, starting at base + 5,
                // the rows land at +5, +20 and +39 and y ends at +54.
                switch (row) {
                    case 0:
                        if (optionMode == -1) {
                            y += 4;
                        }
                        break;
                    case 1:
                        if (optionMode == 1) {
                            y += 4;
                            break;
                        }
                        if (optionMode == -1) {
                            y--;
                        }
                        break;
                    case 2:
                        if (optionMode == -1) {
                            y += 4;
                        }
                        break;
                    default:
                        break;
                }
                y += lineSpacing;
                row++;
                label++;
            }
            // The second-to-last label goes straight after the rows and the last label 13 px below
            // it, both centred.
            int footerX = panelLayout[0][1] + (panelLayout[0][2] - (optionLabels[optionLabels.length - 2][0] & 0xff) >> 1);
            drawText(graphics, optionLabels[optionLabels.length - 2], footerX, y, 1);
            int lastY = y + (lineSpacing - 2);
            int lastX = panelLayout[0][1] + (panelLayout[0][2] - (optionLabels[optionLabels.length - 1][0] & 0xff) >> 1);
            drawText(graphics, optionLabels[optionLabels.length - 1], lastX, lastY, 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(color);
        }
    }

    /** Seven visible lines of text with a scroll bar; cached in the screen buffer. */
    private static final void drawScrollingText(Graphics graphics) {
        int spare = 0;
        int trackColor = 3289649;
        int thumbColor = 7889744;
        int lineHeight = 13;
        // Centres the 91 px block of seven 13 px lines. On a 128x128 screen, top is 18, textX is 5
        // and trackX is 121.
        int top = screenHeight - 7 * lineHeight >> 1;
        int textX = (screenWidth - 112 >> 1) - 3;
        int trackHeight = 91;
        int trackX = textX + 112 + 4;
        int thumbStep = 5;
        // A rebuild renders into screenBuffer once; while the state stays 2, each paint only blits
        // that buffer.
        if (screenCacheState > 0) {
            if (screenCacheState == 1) {
                screenCacheState = 0;
                drawScrollingText(screenBufferGraphics);
                screenCacheState = 2;
            }
            graphics.drawImage(screenBuffer, 0, 0, 20);
        } else {
            int color = graphics.getColor();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[9], 8, 12, 20);
            graphics.setColor(trackColor);
            graphics.fillRect(trackX, top - 1, 4, trackHeight);
            graphics.setColor(thumbColor);
            // The thumb is 11 px tall and moves 5 px per line. At scrollLine 16 its bottom row
            // meets the track's bottom row at top + 89.
            graphics.fillRect(trackX, top + PrisonCanvas.scrollLine * thumbStep - 1, 4, 11);
            graphics.setColor(color);
            int line = PrisonCanvas.scrollLine;
            for (int row = 0; row < 7; row++) {
                // line 17 is centred
                if (line == 17) {
                    // For example, a 60 px wide line moves right by (112 - 60) / 2 - 4 = 22.
                    textX += (112 - (textPages[0][line][0] & 0xff) >> 1) - 4;
                }
                drawText(graphics, textPages[0][line], textX, top + row * lineHeight, 0);
                if (line == 17) {
                    // Lines after 17 start again at offset -3.
                    textX = (screenWidth - 112 >> 1) - 3;
                }
                line++;
            }
            // The top and bottom strips are redrawn over the text so any line that spills into the
            // margins is covered.
            graphics.setClip(0, 0, screenWidth, panelLayout[0][6]);
            graphics.drawImage(images[0], 0, 0, 20);
            graphics.setClip(0, screenHeight - panelLayout[0][6], screenWidth, panelLayout[0][6]);
            graphics.drawImage(images[8], 0, 107, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Clears to black and centres images[4] horizontally at y 15, then covers the top and bottom
     * strips as the scrolling text does; it has no cache path.
     */
    private static final void drawTitleScreen(Graphics graphics) {
        int spareX = 0;
        int spareY = 0;
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.drawImage(images[4], screenWidth - images[4].getWidth() >> 1, 15, 20);
        graphics.setClip(0, 0, screenWidth, panelLayout[0][6]);
        graphics.drawImage(images[0], 0, 0, 20);
        graphics.setClip(0, screenHeight - panelLayout[0][6], screenWidth, panelLayout[0][6]);
        graphics.drawImage(images[8], 0, 107, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Panel with a highlighted 17-pixel row for the current selection. */
    private static final void drawSelectionPanel(Graphics graphics) {
        int spareX = 0;
        int spareY = 0;
        int spareWidth = -1;
        int spareHeight = -1;
        int slot;
        byte row;
        // Mode 57 pins the panel to slot 1 and highlights row 0; other modes use slot 3 and the
        // selection row.
        if (screenMode == 57) {
            slot = 1;
            row = 0;
        } else {
            slot = 3;
            row = selection;
        }
        // Unlike the other panels, the rebuild draws straight into the buffer without recursion.
        // It clips images[2] to the 17 px band of the selected row at buffer y = row * 17.
        if (panelCacheState > 0) {
            if (panelCacheState == 1) {
                panelBufferGraphics.setClip(0, 0, 88, 85);
                panelBufferGraphics.drawImage(images[3], 0, 0, 20);
                panelBufferGraphics.drawImage(images[1], 0, 0, 20);
                panelBufferGraphics.setClip(0, row * 17, panelLayout[0][2], 17);
                panelBufferGraphics.drawImage(images[2], 0, 0, 20);
                panelCacheState = 2;
            }
            graphics.drawImage(panelBuffer, panelLayout[0][slot], panelLayout[1][slot], 20);
        } else {
            graphics.setClip(panelLayout[0][1], panelLayout[1][1], panelLayout[0][2], panelLayout[1][2]);
            graphics.drawImage(images[3], panelLayout[0][slot], panelLayout[1][slot], 20);
            graphics.drawImage(images[1], panelLayout[0][slot], panelLayout[1][slot], 20);
            // The highlight is clamped to the panel top. For example, with the slot at y 10, the
            // panel top at 20 and row 0, overlap is -10, so the highlight starts at 20 and is 7 px
            // tall.
            int highlightY = panelLayout[1][slot] + row * 17;
            int overlap = highlightY - panelLayout[1][1];
            int highlightHeight;
            // cut the highlight where it reaches above the panel
            if (overlap <= 0) {
                highlightY = panelLayout[1][1];
                highlightHeight = 17 + overlap;
            } else {
                highlightHeight = 17;
            }
            // When overlap is -17 or less, the height is 0 or below and this check skips the
            // highlight entirely.
            if (highlightY + highlightHeight > panelLayout[1][1]) {
                graphics.setClip(panelLayout[0][3], highlightY, panelLayout[0][2], highlightHeight);
                graphics.drawImage(images[2], panelLayout[0][slot], panelLayout[1][slot], 20);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** Background, text screens and the frame, as selected by the layer flags. */
    private static final void drawInterface(Graphics graphics) {
        int spareX = 0;
        int spareY = 0;
        if ((layerFlags & 1) == 1) {
            // A non-null overrideBackground takes precedence over backgroundImage.
            if (overrideBackground != null) {
                graphics.drawImage(overrideBackground, 0, 0, 20);
            } else {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            }
        }
        if ((layerFlags & 4) == 4) {
            drawScrollingText(graphics);
        }
        if ((layerFlags & 8) == 8) {
            drawTitleScreen(graphics);
        }
        if ((layerFlags & 2) == 2) {
            // Style 0x10 draws a bordered window. panelLayout[0][5] is the side margin and [1][5]
            // the top and bottom margin; 2 px black bars are drawn just outside the content.
            if ((frameStyle & 0x10) == 16) {
                int innerSpareX = 0;
                int innerSpareY = 0;
                int innerSpareWidth = 0;
                int innerSpareHeight = 0;
                int color = graphics.getColor();
                graphics.setColor(0);
                int frameX = panelLayout[0][5] - 2;
                int frameY = panelLayout[1][5] - 2;
                int frameWidth = screenWidth - (panelLayout[0][5] << 1) + 4;
                int barHeight = 2;
                // Near the top the bar is narrowed. A margin of 7 gives frameY 5, so the bar is 1
                // px tall at y 6. A margin of 6 gives a height of 0, so no bar is drawn.
                if (frameY < 6) {
                    barHeight = frameY - 4;
                    frameY += 2 - barHeight;
                }
                graphics.setClip(0, 0, screenWidth, panelLayout[1][5]);
                graphics.drawImage(images[0], 0, 0, 20);
                if (barHeight > 0) {
                    graphics.fillRect(frameX, frameY, frameWidth, barHeight);
                }
                int bottomY = screenHeight - panelLayout[1][5];
                int bottomBarHeight = 2;
                graphics.setClip(0, bottomY, screenWidth, panelLayout[1][5]);
                graphics.drawImage(images[8], 0, 107, 20);
                // The bottom bar is skipped when the strip height from panelLayout[0][6] reaches
                // the screen bottom.
                if (bottomY + panelLayout[0][6] < screenHeight) {
                    graphics.fillRect(frameX, bottomY, frameWidth, bottomBarHeight);
                }
                // Each side margin is repainted from the top strip, the side image and the bottom
                // strip, then gets a 2 px bar spanning the screen height minus both margins plus
                // 2.
                int sideX = panelLayout[0][5] - 2;
                short sideTop = panelLayout[1][5];
                int sideBarWidth = 2;
                int sideHeight = screenHeight - (panelLayout[1][5] << 1) + 2;
                graphics.setClip(0, sideTop, panelLayout[0][5], screenHeight);
                graphics.drawImage(images[0], 0, 0, 20);
                graphics.drawImage(images[6], 0, 22, 20);
                graphics.drawImage(images[8], 0, 107, 20);
                graphics.fillRect(sideX, sideTop, sideBarWidth, sideHeight);
                int rightX = screenWidth - panelLayout[0][5];
                graphics.setClip(rightX, sideTop, panelLayout[0][5], screenHeight);
                graphics.drawImage(images[0], 0, 0, 20);
                graphics.drawImage(images[7], 108, 22, 20);
                graphics.drawImage(images[8], 0, 107, 20);
                graphics.fillRect(rightX, sideTop, sideBarWidth, sideHeight);
                graphics.setColor(color);
            } else if ((frameStyle & 0x20) == 32) {
                graphics.setClip(0, 0, screenWidth, panelLayout[1][6]);
                graphics.drawImage(images[0], 0, panelLayout[1][6] - panelLayout[0][6], 20);
                graphics.setClip(0, screenHeight - panelLayout[1][6], screenWidth, panelLayout[1][6]);
                graphics.drawImage(images[8], 0, panelLayout[0][6] - panelLayout[1][6] + 107, 20);
            } else {
                if ((layerFlags & 0x40) == 64) {
                    drawConfirmPanel(graphics);
                }
                if ((layerFlags & 0x10) == 16) {
                    drawSelectionPanel(graphics);
                }
                if ((layerFlags & 0x20) == 32) {
                    drawOptionsPanel(graphics);
                }
                graphics.drawImage(images[0], 0, 0, 20);
                graphics.drawImage(images[6], 0, 22, 20);
                graphics.drawImage(images[7], 108, 22, 20);
                graphics.drawImage(images[8], 0, 107, 20);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws all sprites; sheets above 10 are composites of an upper and an optional lower part. */
    private static final void drawSprites(Graphics graphics, DirectGraphics direct) {
        int spareX = 0;
        int spareY = 0;
        // The rebuild is drawn through screenBufferGraphics with state 0 and then returned to 1.
        // paint moves it to 2 at its end, after which frames only blit the buffer.
        if (screenCacheState > 0) {
            if (screenCacheState == 1) {
                screenCacheState = 0;
                drawSprites(screenBufferGraphics, screenBufferDirectGraphics);
                screenCacheState = 1;
            }
            graphics.drawImage(screenBuffer, 0, 0, 20);
        } else {
            // Tiles are drawn in screen space first; the translate then makes sprite positions
            // relative to the camera.
            drawTiles(graphics, direct);
            graphics.translate(-cameraOrigin[0][0], -cameraOrigin[1][0]);
            for (int index = 0; index < spriteCount; index++) {
                // Sheet indices from 11 upward map to composite 0 upward. A composite draws an
                // optional lower part and then the upper part, so the upper part overlaps it.
                if (spriteAttributes[0][index] > 10) {
                    int composite = spriteAttributes[0][index] - 11;
                    // Flip bit 1 applies to the lower part; 8192 is
                    // DirectGraphics.FLIP_HORIZONTAL.
                    if (compositeFrames[composite][1][spriteAttributes[1][index]] != -1) {
                        int transform;
                        if ((compositeFrames[composite][2][spriteAttributes[1][index]] & 1) == 1) {
                            transform = 8192;
                        } else {
                            transform = 0;
                        }
                        // The offset is row * sheet width + column. For an origin of (16, 32) in a
                        // 64 px wide sheet, it is 32 * 64 + 16 = 2064.
                        int offset = frameOrigins[spriteAttributes[2][index]][1][compositeFrames[composite][1][spriteAttributes[1][index]]] * sheetWidths[spriteAttributes[0][index]]
                                + frameOrigins[spriteAttributes[2][index]][0][compositeFrames[composite][1][spriteAttributes[1][index]]];
                        // The lower part adds the low nibble of the packed byte to x and
                        // compositePartOffsets to y. For 0x35 it moves 5 px right.
                        direct.drawPixels(sheetPixels[spriteAttributes[0][index]], true, offset, sheetWidths[spriteAttributes[0][index]],
                                spritePositions[0][index] + (compositeFrames[composite][3][spriteAttributes[1][index]] & 0xf), spritePositions[1][index] + compositePartOffsets[composite],
                                compositePartSizes[composite][0][compositeFrames[composite][1][spriteAttributes[1][index]]], compositePartSizes[composite][1][compositeFrames[composite][1][spriteAttributes[1][index]]], transform, 4444);
                    }
                    int transform;
                    // Flip bit 2 applies to the upper part.
                    if ((compositeFrames[composite][2][spriteAttributes[1][index]] & 2) == 2) {
                        transform = 8192;
                    } else {
                        transform = 0;
                    }
                    int offset = frameOrigins[spriteAttributes[2][index]][1][compositeFrames[composite][0][spriteAttributes[1][index]]] * sheetWidths[spriteAttributes[0][index]]
                            + frameOrigins[spriteAttributes[2][index]][0][compositeFrames[composite][0][spriteAttributes[1][index]]];
                    // The upper part adds the high nibble of the packed byte to x; for 0x35 that
                    // is 3 px. Its y is the sprite y unchanged.
                    direct.drawPixels(sheetPixels[spriteAttributes[0][index]], true, offset, sheetWidths[spriteAttributes[0][index]],
                            spritePositions[0][index] + (compositeFrames[composite][3][spriteAttributes[1][index]] >> 4 & 0xf), spritePositions[1][index],
                            compositePartSizes[composite][0][compositeFrames[composite][0][spriteAttributes[1][index]]], compositePartSizes[composite][1][compositeFrames[composite][0][spriteAttributes[1][index]]], transform, 4444);
                } else {
                    // Plain sprites take their size from frameSizeIndices and are never flipped.
                    int offset = frameOrigins[spriteAttributes[2][index]][1][spriteAttributes[1][index]] * sheetWidths[spriteAttributes[0][index]] + frameOrigins[spriteAttributes[2][index]][0][spriteAttributes[1][index]];
                    direct.drawPixels(sheetPixels[spriteAttributes[0][index]], true, offset, sheetWidths[spriteAttributes[0][index]], spritePositions[0][index], spritePositions[1][index],
                            frameSizes[0][frameSizeIndices[index]], frameSizes[1][frameSizeIndices[index]], 0, 4444);
                }
            }
            // Undoes the camera translation so later layers draw in screen space.
            graphics.translate(cameraOrigin[0][0], cameraOrigin[1][0]);
        }
    }

    public final void paint(Graphics graphics) {
        // The DirectGraphics comes from the first paint's Graphics and is reused for the world
        // layers in every later paint.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        // Layers are drawn in this order, so the interface covers the menu and the menu covers the
        // world.
        if ((screenMode & 2) == 2) {
            drawSprites(graphics, directGraphics);
            if (effectsVisible) {
                drawEffects(graphics, directGraphics);
            }
            if (foregroundVisible) {
                drawForeground(graphics, directGraphics);
            }
        }
        if ((screenMode & 8) == 8) {
            drawMenuScreen(graphics);
        }
        if ((screenMode & 1) == 1) {
            drawInterface(graphics);
            if (popupVisible) {
                drawPopup(graphics);
            }
            // Mode 5 is the interface bit plus bit 4, with no world bit, so the dialog sits over
            // the interface only.
            if (screenMode == 5) {
                drawDialog(graphics);
            }
        }
        // Ends a rebuild begun this frame, so the next paint blits screenBuffer instead of
        // redrawing it.
        if (screenCacheState == 1) {
            screenCacheState = 2;
        }
    }
}
