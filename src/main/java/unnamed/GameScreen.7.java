/*
 * Builds each frame of the game's canvas from static state that is filled in elsewhere. paint
 * tests bits of gameState to choose what to draw: the world of objects under a camera, a menu, and
 * a stack of framed layers (background, scrolling list, title, animated border and panels).
 * Several painters cache their output in an off-screen image, driven by a three-valued flag: 1
 * requests a render into the cache, 0 is set during that render so the recursive call draws
 * directly, and 2 means the cached image is simply blitted. Composed sprites are built pixel by
 * pixel into an ARGB array from palette-indexed parts, then drawn with drawRGB after clipping
 * against the camera. Every painter restores the full-screen clip before returning.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so every instance paints the same shared data; paint is the entry point
 * into the drawing routines shown here.
 */
public final class GameScreen extends GameCanvas implements Runnable {
 private static byte[] byteBuffer;
 private static byte[] byteTable;
 private static short[][] valueTable;
 private static short areaWidth;
 private static short screenWidth;
 private static short screenHeight;
 private static short areaHeight;
 private static byte subState;
 private static byte[][] byteRows;
 private static short[][] shortRows;
  private static Vector messageQueue;
 private static byte[][] mapBytes;
 private static byte[] levelBytes;
 private static byte[] stageBytes;
 /**
  * camera[0][0] and camera[1][0] are the world x and y of the view's top-left corner; subtracting
  * them turns object positions into screen positions.
  */
 private static short[][] camera;
 private static short[][] objectPos;
 /**
  * Row 0 is the object type (above 10 means a composed sprite whose set is type minus 11), row 1
  * the frame and row 2 the frameOffsets table index.
  */
 private static byte[][] objectInfo;
  private static short[] objectBoxIndex;
  private static byte[][] hitBoxes;
 private static short[][][] frameOffsets;
  private static boolean showStats;
  private static boolean showHud;
  private static boolean showProgress;
  private static byte[][] infoLines;
 /**
  * Per sprite set and frame: [0] front part, [1] back part or -1, [2] mirror bits (0x01 back, 0x02
  * front), [3] column offsets packed as front in the high nibble and back in the low nibble.
  */
 private static byte[][][] spriteParts;
 private static byte[][][] partSizes;
 private static byte[] backPartRow;
 private static int[][] palettes;
 private static byte[][] spritePixels;
 private static short[] pixelStride;
 private static short objectCount;
 /**
  * layout[0] holds x values and layout[1] y values; index 1 is the panel clip origin, 2 the panel
  * size, 3 the alternate panel origin, 5 the border inset and 6 the strip height.
  */
 private static short[][] layout;
 private static byte[][][] textLists;
 private static byte listTop;
 private static byte[][] menuTexts;
 /**
  * Bits 0x01, 0x02 and 0x08 are tested in paint, while drawInfoPanel, drawSlider and paint also
  * compare the whole value with 33, 57 and 5.
  */
 private static int gameState;
 /**
  * Bits select the layers drawn by drawLayers: 0x01 background, 0x04 side list, 0x08 title, 0x02
  * framed section, plus 0x40, 0x10 and 0x20 for the panels inside it.
  */
 private static int layerFlags;
 private static byte animPhase;
 private static byte menuCursor;
 /**
  * Cache state for the full-screen bufferImage used by drawSideBar and drawWorld.
  */
 private static byte language;
 /**
  * Cache state for panelImage, shared by drawInfoPanel, drawMenuList and drawSlider, so only one
  * of them can own the cached picture at a time.
  */
 private static byte cheats;
 private static byte flash;
 private static Image bufferImage;
 private static Graphics bufferGraphics;
 private static Image panelImage;
 private static Graphics panelGraphics;
 private static Image[] sprts;
 private static Image[] npcs;
 private static Image background;
 private static Image flashImage;

 /**
  * The panel sits at region 1 when gameState is 33 and at region 3 otherwise, and the cursor row
  * comes from menuCursor, e.g. state 33 with menuCursor 1 gives 1*18+3 = 21 pixels below the first
  * text line.
  */
 private static final void drawInfoPanel(Graphics graphics) {
  int _frm = 0;
  int _bx = 0;
  int _frm1 = (gameState == 33 ? menuCursor : (1-menuCursor)) * 18 + 3;
  int _x2 = gameState == 33 ? layout[0][1] : layout[0][3];
  int _y = gameState == 33 ? layout[1][1] : layout[1][3];
  // 1: render once into the cached panel image, 2: the cached image is current
  if (cheats > 0) {
   if (cheats == 1) {
    cheats = 0;
    panelGraphics.setClip(0, 0, 116, 105);
    panelGraphics.drawImage(sprts[0x03], 0, 0, 20);
    // Shifting by the panel origin makes the recursive direct draw land at 0,0 in the 116x105
    // panel image.
    panelGraphics.translate(-_x2, -_y);
    drawInfoPanel(panelGraphics);
    panelGraphics.translate(_x2, _y);
    cheats = 2;
   }
   graphics.drawImage(panelImage, _x2, _y, 20);
  } else {
   graphics.setClip(_x2, _y, layout[0][2], layout[1][2]);
   graphics.drawImage(sprts[0x03], _x2, _y, 20);
   _x2 += 5;
   _y += 0x23;
   int _cursorY = _frm1 + _y;
   // The 6x6 clip shows only the icon's slice of sprts[5]; drawing the sheet 30 pixels to the left
   // brings that slice under the window.
   graphics.setClip(_x2, _cursorY, 6, 6);
   graphics.drawImage(sprts[0x05], _x2-0x1e, _cursorY, 20);
   _x2 += 0x0d;
   drawText(graphics, infoLines[0], _x2, _y, 1);
   _y += 0x12;
   drawText(graphics, infoLines[1], _x2, _y, 1);
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Always uses region 3 as the cache origin; in direct mode it lists three entries, then the last
  * menuTexts entry centred below them.
  */
 private static final void drawMenuList(Graphics graphics) {
  int _m = 0;
  int _p = 0;
  int _frm1 = 0;
  int _y = 0;
  int _cnt = 0;
  int _c = graphics.getColor();
  int _len = 0;
  int _iy = 0;
  int _vertSpacing = 15;
   int _m1 = 1 - menuCursor;
  if (cheats > 0) {
   if (cheats == 1) {
    cheats = 0;
    panelGraphics.setClip(0, 0, 116, 105);
    panelGraphics.drawImage(sprts[0x03], 0, 0, 20);
    panelGraphics.translate(-layout[0][3], -layout[1][3]);
    drawMenuList(panelGraphics);
    panelGraphics.translate(layout[0][3], layout[1][3]);
    cheats = 2;
   }
   graphics.drawImage(panelImage, layout[0][3], layout[1][3], 20);
  } else {
   graphics.setClip(layout[0][1], layout[1][1], layout[0][2], layout[1][2]);
   graphics.drawImage(sprts[0x03], layout[0][3], layout[1][3], 20);
   _vertSpacing = 15;
   // flash selects which group of entries is listed and where the cursor sits
   if (flash == 1) {
    // flash 1 lists entries 3 to 5 with the cursor fixed on row 2; flash -1 lists entries 0 to 2
    // with the cursor on row 1 + (1 - menuCursor); any other value lists nothing and draws only
    // the last entry at y 0.
    _y = layout[1][3] + 15;
    _m = 3;
    _cnt = 3;
    _p = 2;
   } else if (flash == -1) {
    _y = layout[1][3] + 20;
    _m = 0;
    _cnt = 3;
    _p = _m1 + 1;
   }
   for (int _i = 0; _i < _cnt; _i++, _m++) {
    int _xm = 0;
    if (_i > 0) {
     if (flash == 1) {
      _xm = layout[0][1] + ((layout[0][2] - (menuTexts[_m][0] & 0xff)) >> 1);
     } else {
      _xm = layout[0][1] + 18;
     }
    } else {
     _xm = layout[0][1] + (layout[0][2] - (menuTexts[_m][0] & 0xff) >> 1);
    }
    drawText(graphics, menuTexts[_m], _xm, _y, 1);
    if (_p == _i) {
     _xm -= 15;
     graphics.setClip(_xm, _y + 2, 6, 6);
     graphics.drawImage(sprts[0x05], _xm - 30, _y + 2, 20);
    }
    // Per-row extra spacing added to the base 15, giving each flash mode its own uneven row gaps.
    switch (_i) {
     case 0:
      if (flash == 1) {
       _y += 6;
      } else if (flash == -1) {
       _y += 8;
      }
      break;
     case 1:
      if (flash == 1) {
       _y += 11;
      } else if (flash == -1) {
       _y -= 2;
      }
      break;
     case 2:
      if (flash == 1) {
	   _y += 3;
	  } else if (flash == -1) {
       _y += 5;
      }
      break;
     default:
      break;
    }
    _y += _vertSpacing;
   }
   int _xm = layout[0][1] + (layout[0][2] - (menuTexts[menuTexts.length-1][0] & 0xff) >> 1);
   drawText(graphics, menuTexts[menuTexts.length-1], _xm, _y, 1);
   graphics.setClip(0, 0, screenWidth, screenHeight);
   graphics.setColor(_c);
  }
 }

 /**
  * Draws eight entries of textLists[0] starting at listTop, beside a 112-pixel track whose 7-pixel
  * notch moves down by listTop steps. Despite its name, _selectedItem is the list's top y, e.g.
  * (208 - 112 >> 1) - 3 = 45 on a 208-pixel-high screen.
  */
 private static final void drawSideBar(Graphics graphics) {
  int _vStart = 0;
  int _trackColor = 0x323231;
  int _notchColor = 0x786350;
   int _vertSpacing = 14;
  int _numItems = 8;
  int _selectedItem = (screenHeight - (_vertSpacing * _numItems) >> 1) - 3;
  int _x = (screenWidth - 112 >> 1) - 2;
  int _trackH = 112;
  int _trackX = _x + _trackH + 5;
   int _notchStep = 7;
  int _c;
   int _y;
  if (language > 0) {
   if (language == 1) {
    language = 0;
    drawSideBar(bufferGraphics);
    // Leaves the flag at 2, so later calls only blit bufferImage until another part sets it back
    // to 1.
    language = 2;
   }
   graphics.drawImage(bufferImage, 0, 0, 20);
  } else {
   _c = graphics.getColor();
   graphics.setColor(0x00);
   graphics.fillRect(0, 0, screenWidth, screenHeight);
   graphics.drawImage(sprts[0x09], 18, 50, 20);
   graphics.setColor(_trackColor);
   graphics.fillRect(_trackX, _selectedItem - 2, 4, _trackH);
   graphics.setColor(_notchColor);
   // The notch stays inside the track only while listTop * 7 + 7 <= 112, i.e. listTop up to 15.
   graphics.fillRect(_trackX, _selectedItem + listTop * _notchStep - 2, 4, _notchStep);
   graphics.setColor(_c);
   int _i = listTop;
   int _iy = 0;
   _y = _selectedItem;
   for (_iy = 0; _iy < _numItems; ++_iy, ++_i) {
    // entry 17 is drawn centred
    if (_i == 17) {
     _x += (_trackH - (textLists[0][_i][0] & 0xff) >> 1) - 4;
    }
    drawText(graphics, textLists[0][_i], _x, _y + _iy * _vertSpacing, 0);
    if (_i == 17) {
     _x = ((screenWidth - _trackH) >> 1) - 4;
    }
   }
   // Top and bottom strips are drawn last through clips so they overlap the list's ends.
   graphics.setClip(0, 0, screenWidth, layout[0][6]);
   graphics.drawImage(sprts[0x00], 0, 0, 20);
   graphics.setClip(0, screenHeight - layout[0][6], screenWidth, layout[0][6]);
   graphics.drawImage(sprts[0x08], 0, 162, 20);
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Clears to black, centres sprts[4] horizontally at y 50 and adds the top and bottom strips.
  */
 private static final void drawTitle(Graphics graphics) {
  int _c = 0;
  int _y = 50;
  _c = graphics.getColor();
  graphics.setColor(0x00);
  graphics.fillRect(0, 0, screenWidth, screenHeight);
  graphics.setColor(_c);
  graphics.drawImage(sprts[0x04], screenWidth - sprts[0x04].getWidth() >> 1, _y, 20);
  graphics.setClip(0, 0, screenWidth, layout[0][0x06]);
  graphics.drawImage(sprts[0x00], 0, 0, 20);
  graphics.setClip(0, screenHeight - layout[0][0x06], screenWidth, layout[0][0x06]);
  graphics.drawImage(sprts[0x08], 0, 162, 20);
  graphics.setClip(0, 0, screenWidth, screenHeight);
 }

 /**
  * Rows are 21 pixels high; state 57 highlights row 0 in region 1, and other states highlight row
  * menuCursor in region 3.
  */
 private static final void drawSlider(Graphics graphics) {
  int _type = 0;
  int _size = 0;
  int _priority = -1;
  int _diff = -1;
  int _region = 0;
  int _rgnOffset = 0;
  if (gameState == 57) {
   _region = 1;
   _rgnOffset = 0;
  } else {
   _region = 3;
   _rgnOffset = menuCursor;
  }
  if (cheats > 0) {
   if (cheats == 1) {
    // Unlike the other cached panels, no recursion is used, so cheats is not cleared first; the
    // pieces are drawn straight into the panel image.
    panelGraphics.setClip(0, 0, 116, 105);
    panelGraphics.drawImage(sprts[0x03], 0, 0, 20);
    panelGraphics.drawImage(sprts[0x01], 0, 0, 20);
    panelGraphics.setClip(0, 21 * _rgnOffset, layout[0][2], 21);
    panelGraphics.drawImage(sprts[0x02], 0, 0, 20);
    cheats = 2;
   }
   graphics.drawImage(panelImage, layout[0][_region], layout[1][_region], 20);
  } else {
   graphics.setClip(layout[0][1], layout[1][1], layout[0][2], layout[1][2]);
   graphics.drawImage(sprts[0x03], layout[0][_region], layout[1][_region], 20);
   graphics.drawImage(sprts[0x01], layout[0][_region], layout[1][_region], 20);
   // highlighted row, cut off at the top of the panel
   _priority = layout[1][_region] + 21 * _rgnOffset;
   // If the row starts above the panel clip top, it is trimmed by the overshoot, e.g. a row 5
   // pixels above gives _diff -5 and a 16-pixel slice; nothing is drawn once the whole row is
   // above.
   _diff = _priority - layout[1][1];
   if (_diff <= 0) {
    _priority = layout[1][1];
    _size = 21 + _diff;
   } else {
    _size = 21;
   }
   if (_priority + _size > layout[1][1]) {
    graphics.setClip(layout[0][3], _priority, layout[0][2], _size);
    graphics.drawImage(sprts[0x02], layout[0][_region], layout[1][_region], 20);
   }
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Paints back to front: background (flashImage takes the place of background when set), side
  * list, title, then the framed section, so later layers cover earlier ones.
  */
 private static final void drawLayers(Graphics graphics) {
  int _height = 0;
  int _width = 0;
  if ((layerFlags & 0x01) == 0x01) {
   if (flashImage != null) {
    graphics.drawImage(flashImage, 0, 0, 20);
   } else {
    graphics.drawImage(background, 0, 0, 20);
   }
  }
  if ((layerFlags & 0x04) == 0x04) {
   drawSideBar(graphics);
  }
  if ((layerFlags & 0x08) == 0x08) {
   drawTitle(graphics);
  }
  if ((layerFlags & 0x02) == 0x02) {
   if ((animPhase & 0x10) == 0x10) {
    _width = 0;
    _height = 0;
    int _currentColor = 0;
    int _xm = 0;
    int _x = 0;
    int _y = 0;
    _currentColor = graphics.getColor();
    graphics.setColor(0x00);
    _x = layout[0][0x05] - 3;
    _y = layout[1][0x05] - 3;
    _width = screenWidth - (layout[0][0x05] << 1) + 6;
    _height = 3;
    // When the top line would sit above y 12, the adjustment makes it start at 12 with height _y -
    // 9, so it still ends at layout[1][5]; a height of 0 or less skips it.
    if (_y < 0x0c) {
     _height = _y - 0x09;
     _y = 0x03 - _height + _y;
    }
    graphics.setClip(0, 0, screenWidth, layout[1][0x05]);
    graphics.drawImage(sprts[0x00], 0, 0, 20);
    if (_height > 0) {
     graphics.fillRect(_x, _y, _width, _height);
    }
    _y = screenHeight - layout[1][0x05];
    _xm = 0x03;
    graphics.setClip(0, _y, screenWidth, layout[1][0x05]);
    graphics.drawImage(sprts[0x08], 0, 162, 20);
    // The bottom inner line is drawn only when the bottom strip does not reach the screen's lower
    // edge.
    if (_y + layout[0][0x06] < screenHeight) {
     graphics.fillRect(_x, _y, _width, _xm);
    }
    // Each side column has a 3-pixel black line on its inner edge: at layout[0][5] - 3 on the left
    // and at screenWidth - layout[0][5] on the right.
    _width = layout[0][0x05] - 3;
    _x = layout[1][0x05];
    _y = 0x03;
    int _sdHeight = screenHeight - (layout[1][0x05] << 1) + 3;
    graphics.setClip(0, _x, layout[0][0x05], screenHeight);
    graphics.drawImage(sprts[0x00], 0, 0, 20);
    graphics.drawImage(sprts[0x06], 0, 57, 20);
    graphics.drawImage(sprts[0x08], 0, 162, 20);
    graphics.fillRect(_width, _x, _y, _sdHeight);
    _x = screenWidth - layout[0][0x05];
    graphics.setClip(_x, layout[1][0x05], layout[0][0x05], screenHeight);
    graphics.drawImage(sprts[0x00], 0, 0, 20);
    graphics.drawImage(sprts[0x07], 0x92, 57, 20);
    graphics.drawImage(sprts[0x08], 0, 162, 20);
    graphics.fillRect(_x, layout[1][0x05], _y, _sdHeight);
    graphics.setColor(_currentColor);
   } else if ((animPhase & 0x20) == 0x20) {
    // The strips are drawn shifted by layout[1][6] - layout[0][6] pixels toward the screen centre.
    graphics.setClip(0, 0, screenWidth, layout[1][6]);
    graphics.drawImage(sprts[0x00], 0, layout[1][6] - layout[0][0x06], 20);
    graphics.setClip(0, screenHeight - layout[1][6], screenWidth, layout[1][6]);
    graphics.drawImage(sprts[0x08], 0, layout[0][0x06] - layout[1][6] + 162, 20);
   } else {
    // The panels come before the frame images, so the frame covers their edges.
    if ((layerFlags & 0x40) == 0x40) {
     drawInfoPanel(graphics);
    }
    if ((layerFlags & 0x10) == 0x10) {
     drawSlider(graphics);
    }
    if ((layerFlags & 0x20) == 0x20) {
     drawMenuList(graphics);
    }
    graphics.drawImage(sprts[0x00], 0, 0, 20);
    graphics.drawImage(sprts[0x06], 0, 57, 20);
    graphics.drawImage(sprts[0x07], 0x92, 57, 20);
    graphics.drawImage(sprts[0x08], 0, 162, 20);
   }
   graphics.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 // Composes a 30x37 sprite from a back part and a front part into an ARGB buffer and draws it.
 private static final void drawSprite(Graphics _g, int _frm) {
  // Only 36 of the 37 buffer rows are drawn, since _y2 is decremented before the draw.
  int _cnt = objectInfo[0][_frm] - 11;
  int _x2 = 30;
  int _y2 = 37;
  int[] _rgb = new int[_x2 * _y2];
  int _part = 0;
  int _index = 0;
  int _offset = 0;
  int _len = 0;
  byte _partW = 0;
  int _x = 0;
  int _y = 0;
  int _xm2 = 0;
  int _ym2 = 0;
  _y2--;
  // back part, copied without transparency
  if (spriteParts[_cnt][1][objectInfo[1][_frm]] != -1) {
   _part = spriteParts[_cnt][1][objectInfo[1][_frm]];
   _index = frameOffsets[objectInfo[2][_frm]][1][_part] * pixelStride[_cnt]
     + frameOffsets[objectInfo[2][_frm]][0][_part];
   _offset = backPartRow[_cnt] * _x2 + (spriteParts[_cnt][3][objectInfo[1][_frm]] & 0x0f);
   _partW = partSizes[_cnt][0][_part];
   _len = partSizes[_cnt][0][_part] * partSizes[_cnt][1][_part];
   if ((spriteParts[_cnt][2][objectInfo[1][_frm]] & 0x01) == 0x01) {
    // mirrored: each source row is read right to left
    _x = _partW - 1;
    _y = 0;
    for (int _i = 0; _i < _len; _i++) {
     _rgb[_offset + _y] = palettes[0][spritePixels[_cnt][_index + _x] & 0xff];
     _x--;
     _y++;
     if (_x < 0) {
      _x = _partW - 1;
      _y = 0;
      _index += pixelStride[_cnt];
      _offset += _x2;
     }
    }
   } else {
    _x = 0;
    for (int _i = 0; _i < _len; _i++) {
     _rgb[_offset + _x] = palettes[0][spritePixels[_cnt][_index + _x] & 0xff];
     if (++_x == _partW) {
      _x = 0;
      _index += pixelStride[_cnt];
      _offset += _x2;
     }
    }
   }
  }
  // front part, only fully opaque pixels are copied
  _part = spriteParts[_cnt][0][objectInfo[1][_frm]];
  _index = frameOffsets[objectInfo[2][_frm]][1][_part] * pixelStride[_cnt]
    + frameOffsets[objectInfo[2][_frm]][0][_part];
  // The front part always starts at buffer row 0, shifted right by the high nibble of the packed
  // offsets.
  _offset = spriteParts[_cnt][3][objectInfo[1][_frm]] >> 4 & 0x0f;
  _partW = partSizes[_cnt][0][_part];
  _len = partSizes[_cnt][0][_part] * partSizes[_cnt][1][_part];
  if ((spriteParts[_cnt][2][objectInfo[1][_frm]] & 0x02) == 0x02) {
   _x = _partW - 1;
   _y = 0;
   for (int _i = 0; _i < _len; _i++) {
    int _color = palettes[0][spritePixels[_cnt][_index + _x] & 0xff];
    // Pixels whose alpha is not 0xff are skipped, so the back part shows through them.
    if ((_color & 0xff000000) == 0xff000000) {
     _rgb[_offset + _y] = _color;
    }
    _x--;
    _y++;
    if (_x < 0) {
     _x = _partW - 1;
     _y = 0;
     _index += pixelStride[_cnt];
     _offset += _x2;
    }
   }
  } else {
   _x = 0;
   for (int _i = 0; _i < _len; _i++) {
    int _color = palettes[0][spritePixels[_cnt][_index + _x] & 0xff];
    if ((_color & 0xff000000) == 0xff000000) {
     _rgb[_offset + _x] = _color;
    }
    if (++_x == _partW) {
     _x = 0;
     _index += pixelStride[_cnt];
     _offset += _x2;
    }
   }
  }
  // clip the buffer against the camera's left and top edges
  _offset = 0;
   // _index keeps the full width 30 as the drawRGB scan length while _x2 shrinks to the visible
   // width.
   _index = _x2;
  _x = objectPos[0][_frm] - camera[0][0];
  _y = objectPos[0x01][_frm] - camera[0x01][0];
  // Only left and top edges are trimmed here, e.g. x -10 skips 10 columns and leaves width 20, and
  // y -5 skips 150 array entries and 31 rows; the right and bottom edges are left to the Graphics
  // clip.
  if (_x < 0) {
   _offset = -_x;
   _x2 += _x;
   if (_x2 < 0) {
    _offset += _x2;
    _x2 = 0;
   }
   _x = 0;
  }
  if (_y < 0) {
   _offset += -(_y * _index);
   _y2 += _y;
   if (_y2 < 0) {
    _offset += _y2 * _index;
    _y2 = 0;
   }
   _y = 0;
  }
  // Converts back to world coordinates because the caller has already translated by the camera.
  _xm2 = _x + camera[0][0];
  _ym2 = _y + camera[0x01][0];
  _g.setClip(_xm2, _ym2, _x2, _y2);
   _g.drawRGB(_rgb, _offset, _index, _xm2, _ym2, _x2, _y2, true);
  _rgb = null;
 }

 private static final void drawWorld(Graphics _g) {
  int _frm = 0;
  // The cached render leaves the flag at 1; paint then moves it to 2 at the end of the frame, so
  // later frames only blit bufferImage.
  if (language > 0) {
   if (language == 1) {
    language = 0;
    drawWorld(bufferGraphics);
    language = 1;
   }
   _g.drawImage(bufferImage, 0, 0, 20);
  } else {
   drawSprites(_g);
   // Objects are drawn in world coordinates after drawSprites, each inside its own try so one
   // failing object does not stop the rest.
   _g.translate(-camera[0][0], -camera[0x01][0]);
   for (_frm = 0; _frm < objectCount; ++_frm) {
    try {
     // types above 10 are composed sprites, the rest are plain images
     if (objectInfo[0][_frm] > 10) {
      drawSprite(_g, _frm);
     } else {
      // The clip is set before translating, so it stays on the object's position while the npcs
      // image is shifted to bring the frame's area under it.
      _g.setClip(objectPos[0][_frm], objectPos[0x01][_frm], hitBoxes[0][objectBoxIndex[_frm]], hitBoxes[0x01][objectBoxIndex[_frm]]);
      _g.translate(-frameOffsets[objectInfo[2][_frm]][0][objectInfo[1][_frm]],
        -frameOffsets[objectInfo[2][_frm]][0x01][objectInfo[1][_frm]]);
      _g.drawImage(npcs[objectInfo[0][_frm]], objectPos[0][_frm], objectPos[0x01][_frm], 20);
      _g.translate(frameOffsets[objectInfo[2][_frm]][0][objectInfo[1][_frm]],
        frameOffsets[objectInfo[2][_frm]][0x01][objectInfo[1][_frm]]);
     }
    } catch (Exception _e) {
     _e.printStackTrace();
    }
   }
   _g.translate(camera[0][0], camera[0x01][0]);
   _g.setClip(0, 0, screenWidth, screenHeight);
  }
 }

 /**
  * Draws world, stats and HUD, then the menu, then layers and progress, in that order so later
  * parts are painted on top; state 5 also has bit 0x01 and adds drawFrameBuffer.
  */
 public final void paint(Graphics g) {
  if ((gameState & 0x02) == 0x02) {
   drawWorld(g);
   if (showStats)
    drawStatsBars(g);
   if (showHud)
    drawHud(g);
  }
  if ((gameState & 0x08) == 0x08) {
   drawMenu(g);
  }
  if ((gameState & 0x01) == 0x01) {
   drawLayers(g);

   if (showProgress)
    drawProgressBar(g);

   if (gameState == 0x05) {
    drawFrameBuffer(g);
   }
  }
  // Completes drawWorld's cache cycle: a render requested this frame becomes the cached image for
  // the next frames.
  if (language == 1)
   language = 2;
 }
}
