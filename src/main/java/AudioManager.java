/*
 * Loads packed resources, plays MIDI music, keeps a save record, scrolls tile layers through a
 * wrapping back buffer, recolours PNG images and packs values into bit streams, all through static
 * state. setup must run first: it reads the "/h" index table that every chunk lookup scans, builds
 * the CRC table that assembleEntry needs, and sizes the back buffer that tile drawing writes into.
 * Entry loaders call loadChunk, which uses findChunkEntry to swap in the needed chunk file, and
 * then copy bytes out of the shared offset and content arrays. Tile layers go through setViewport,
 * updateLayer and drawTile to fill the buffer, and paintLayer copies it to the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AudioManager {
   private static MIDlet midlet;
   /**
    * Index table from "/h": indexData holds 3-byte records, each a little-endian first entry
    * number followed by a chunk type byte, in the order findChunkEntry scans them.
    */
   private static int[] indexOffsets;
   private static byte[] indexData;
   /**
    * First entry number of the data chunk held in offsets and data; -1 means none, so the next
    * loadChunk always reads a file.
    */
   private static int chunkIndex;
   /**
    * Offset table and contents of the current non-image chunk; offsets are file positions, so a
    * position in data is found by subtracting offsets[0].
    */
   private static int[] offsets;
   private static byte[] data;
   /**
    * Image chunk buffers, loaded once and kept across data chunk changes until resetChunks or
    * releaseChunks clears them.
    */
   private static int[] imageOffsets;
   private static byte[] imageData;
   /**
    * 256-entry CRC-32 lookup table filled by buildCrcTable; crc32 cannot run until it is built.
    */
   private static int[] crcTable;
   public static Player player = null;
   /**
    * Starts true, so no music plays until setMuted(false) is called.
    */
   public static boolean muted = true;
   /**
    * When set, music loops forever and muting only stops the player, so unmuting can restart the
    * same track.
    */
   public static boolean loopMusic = false;
   public static PlayerListener playerListener = null;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Single off-screen image shared by every tile layer; created by initBackBuffer and drawn into
    * through backBufferGraphics.
    */
   private static SpriteSheet backBuffer = null;
   private static Graphics backBufferGraphics = null;
   /**
    * Back buffer size in pixels; positions in it are taken modulo these values so scrolling wraps
    * around.
    */
   private static int bufferWidth;
   private static int bufferHeight;
   public static int frameCounter = 0;
   public static Random random = null;
   /**
    * Read/write cursor in bits into bitBuffer, reset to 0 by useBitBuffer; bit 0 is the most
    * significant bit of byte 0.
    */
   public static int bitPosition;
   public static byte[] bitBuffer;

   /**
    * Drops the current data chunk and sets chunkIndex to -1 so the next loadChunk reloads it; mode
    * 2 keeps the image chunk, any other mode drops it too.
    */
   public static void resetChunks(int mode) {
      offsets = null;
      data = null;
      chunkIndex = -1;
      if (mode != 2) {
         imageOffsets = null;
         imageData = null;
      }
   }

   public static void initialize(MIDlet midlet) {
      AudioManager.midlet = midlet;
      // The "/h" file is the index table. It is moved to the index fields so the next
      // loadChunkFile does not replace it, and chunkIndex -1 forces the first real chunk to load.
      loadChunkFile("/h");
      indexOffsets = offsets;
      indexData = data;
      chunkIndex = -1;
   }

   /**
    * Drops the index table and all chunk buffers; initialize must run again before any entry is
    * loaded.
    */
   public static void releaseChunks() {
      indexOffsets = null;
      indexData = null;
      resetChunks(-1);
   }

   /**
    * Makes sure the chunk holding an entry is in memory. The file name is "/" plus the chunk's
    * type character, so chunks of one type share one file name; a non-image chunk is reloaded only
    * when its first entry differs from chunkIndex.
    */
   private static void loadChunk(int index) {
      String prefix = "/";
      int entry = findChunkEntry(index);
      char type;
      String path = prefix + (type = (char)(entry >> 16 & 255));
      if (type == 'i') {
         // image chunks are kept in their own buffers; the current data chunk is preserved
         if (imageOffsets == null) {
            // loadChunkFile always overwrites offsets and data, so the current data chunk is set
            // aside and restored after the image file is read.
            int[] keptOffsets = offsets;
            byte[] keptData = data;
            loadChunkFile(path);
            imageOffsets = offsets;
            imageData = data;
            offsets = keptOffsets;
            data = keptData;
         }
      } else {
         int start = entry & '\uffff';
         if (chunkIndex != start) {
            offsets = null;
            data = null;
            chunkIndex = start;
            loadChunkFile(path);
         }
      }
   }

   /**
    * Reads a chunk file: a little-endian entry count, count+1 little-endian offsets, then the
    * bytes from offsets[0] up to the last offset. Read errors are swallowed and leave the arrays
    * partly filled, and the result is always true.
    */
   private static boolean loadChunkFile(String path) {
      DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
      offsets = null;
      data = null;

      try {
         // One more offset than entries is stored, giving the end of the last entry; bytes 03 00
         // 00 00 give 4 offsets for 3 entries.
         int count = (stream.readByte() & 255) + ((stream.readByte() & 255) << 8) + ((stream.readByte() & 255) << 16) + ((stream.readByte() & 255) << 24) + 1;
         offsets = new int[count];

         int i;
         for(i = 0; i < offsets.length; ++i) {
            offsets[i] = (stream.readByte() & 255) + ((stream.readByte() & 255) << 8) + ((stream.readByte() & 255) << 16) + ((stream.readByte() & 255) << 24);
         }

         // Content length is the last offset minus the first, so offsets running from 100 to 400
         // give 300 bytes.
         data = new byte[offsets[i - 1] - offsets[0]];
         int total = 0;

         int read;
         // read may return fewer bytes than asked, so it repeats until the array is full or the
         // stream ends.
         do {
            read = stream.read(data, total, data.length - total);
            total += read;
         } while(read != -1 && total < data.length);
      } catch (IOException e) {
      }

      try {
         stream.close();
      } catch (IOException e) {
      }

      // Collects the buffers replaced above before the next allocation.
      System.gc();
      return true;
   }

   // Looks up the index table: returns the chunk type in bits 16..23 and the chunk's first entry in the low 16 bits.
   private static int findChunkEntry(int index) {
      byte type = 0;
      int start = 0;
      int count = indexOffsets.length;

      // Scans records in ascending order of first entry, keeping the last first entry not above
      // index. With firsts 0, 10, 25 and index 12, record 2 shows 12 < 25, so i steps back to
      // record 1 and start 10 is returned with its type; index 10 matches record 1 directly. The
      // index must not be below the first record's entry, and past the last record the type stays
      // 0.
      for(int i = 0; i < count; ++i) {
         int first = (indexData[i * 3 + 0] & 255) + ((indexData[i * 3 + 0 + 1] & 255) << 8);
         if (index > first) {
            start = first;
         } else {
            if (index < first) {
               --i;
            } else {
               start = first;
            }

            type = indexData[i * 3 + 2];
            break;
         }
      }

      return (type & 255) << 16 | start & '\uffff';
   }

   /**
    * Decodes count+1 consecutive image entries, so loadImageSet(20, 2) yields images for entries
    * 20, 21 and 22. firstIndex is stored so applyPalette can reload the raw bytes later.
    */
   public static SpriteSheet loadImageSet(int firstIndex, int count) {
      loadChunk(firstIndex);
      int total;
      SpriteSheet sheet = new SpriteSheet(total = count + 1);

      for(int i = 0; i < total; ++i) {
         byte[] bytes = extractEntry(firstIndex + i, imageOffsets, imageData);
         setImage(sheet, i, Image.createImage(bytes, 0, bytes.length));
      }

      sheet.firstIndex = firstIndex;
      return sheet;
   }

   /**
    * Copies one entry of a non-image chunk into a ByteReader that remembers the entry number for
    * sizeOf.
    */
   public static ByteReader loadStream(int entry) {
      loadChunk(entry);
      return new ByteReader(extractEntry(entry, offsets, data), entry);
   }

   public static int sizeOf(ByteReader reader) {
      return entrySize(reader.entryIndex);
   }

   /**
    * Reads a little-endian 32-bit value and advances position by 4; bytes 01 02 00 00 give 513.
    */
   public static int readInt(ByteReader reader) {
      return (reader.bytes[reader.position++] & 255) + ((reader.bytes[reader.position++] & 255) << 8) + ((reader.bytes[reader.position++] & 255) << 16) + ((reader.bytes[reader.position++] & 255) << 24);
   }

   /**
    * Copies the next length bytes and advances position by length.
    */
   public static byte[] readBytes(ByteReader reader, int length) {
      byte[] result = new byte[length];
      System.arraycopy(reader.bytes, reader.position, result, 0, result.length);
      reader.position += length;
      return result;
   }

   /**
    * Returns the still-encoded bytes of an image entry, as applyPalette needs them.
    */
   public static byte[] loadRawEntry(int index) {
      loadChunk(index);
      return extractEntry(index, imageOffsets, imageData);
   }

   /**
    * Size of an entry, taken from the loaded offset table of its chunk type; that chunk must
    * already be in memory.
    */
   private static int entrySize(int entry) {
      int chunkEntry = findChunkEntry(entry);
      int local = entry - (chunkEntry & '\uffff');
      int[] table = (char)(chunkEntry >> 16 & 255) == 'i' ? imageOffsets : offsets;
      // A zero next offset is skipped once: with offsets 100, 150, 0, 200, local entry 1 has size
      // 200 - 150 = 50.
      return (table[local + 1] == 0 ? table[local + 2] : table[local + 1]) - table[local];
   }

   private static byte[] extractEntry(int index, int[] offsets, byte[] content) {
      byte[] result = new byte[entrySize(index)];
      // Offsets are file positions, so offsets[0] is subtracted: with offsets[0] at 100 and an
      // entry at 150, copying starts at content[50].
      System.arraycopy(content, offsets[index - (findChunkEntry(index) & '\uffff')] - offsets[0], result, 0, result.length);
      return result;
   }

   /**
    * Reads the palette bytes of an image entry, using the same layout assembleEntry rewrites. The
    * image chunk must already be loaded, since imageOffsets is used directly.
    */
   public static byte[] loadEntryPalette(int index) {
      int local = index - (findChunkEntry(index) & '\uffff');
      int lengthPos = imageOffsets[local] - imageOffsets[0] + 33;
      byte[] result = new byte[(imageData[lengthPos] & 255) << 24 | (imageData[lengthPos + 1] & 255) << 16 | (imageData[lengthPos + 2] & 255) << 8 | imageData[lengthPos + 3] & 255];
      System.arraycopy(imageData, imageOffsets[local] - imageOffsets[0] + 41, result, 0, result.length);
      return result;
   }

   /**
    * Fills the lookup table for the reflected CRC-32 used by PNG chunks; crc32 and assembleEntry
    * depend on it, and setup builds it.
    */
   public static void buildCrcTable() {
      crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(int bit = 8; bit > 0; --bit) {
            if ((value & 1) == 1) {
               // The constant is XORed in whenever the bit shifted out is 1, which is the
               // table-driven form of the polynomial division.
               value = value >>> 1 ^ -306674912;
            } else {
               value >>>= 1;
            }
         }

         crcTable[n] = value;
      }

   }

   /**
    * CRC-32 over length bytes from start: the register starts at all ones and the result is
    * inverted, so a length of 0 returns 0.
    */
   public static int crc32(byte[] buffer, int start, int length) {
      int crc = -1;

      while(true) {
         int remaining = length;
         length = remaining - 1;
         if (remaining == 0) {
            return ~crc;
         }

         // Each byte picks a table entry by the low 8 bits of the register XORed with the byte.
         crc = crc >>> 8 ^ crcTable[(crc ^ buffer[start++]) & 255];
      }
   }

   public static boolean isMuted() {
      return muted;
   }

   /**
    * Returns the new muted state.
    */
   public static boolean toggleSound() {
      return setMuted(!muted);
   }

   /**
    * Sets muted before touching the player, so a failing or absent player still leaves the flag
    * changed; every exception is ignored.
    */
   public static synchronized boolean setMuted(boolean mute) {
      try {
         if (mute) {
            muted = true;
            // Non-looping music is discarded when muted, so unmuting does not resume it.
            if (!loopMusic) {
               stopMusic();
            } else if (player != null) {
               player.stop();
            }
         } else {
            muted = false;
            if (loopMusic) {
               // Looping music restarts from the kept player with an endless loop count.
               player.prefetch();
               player.setLoopCount(-1);
               player.start();
            }
         }
      } catch (Exception e) {
      }

      return muted;
   }

   public static synchronized void playMidi(MIDlet midlet, String path) {
      try {
         // A new player is only created when none exists or the current one is CLOSED or
         // PREFETCHED, so a started track is not replaced.
         if (!muted && (player == null || player.getState() == Player.CLOSED || player.getState() == Player.PREFETCHED)) {
            stopMusic();
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");
            if (playerListener != null) {
               player.addPlayerListener(playerListener);
            }

            // Prefetches before setting the loop count and starting; -1 loops forever and 1 plays
            // once.
            player.prefetch();
            if (loopMusic) {
               player.setLoopCount(-1);
            } else {
               player.setLoopCount(1);
            }

            player.start();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Each player call is in its own try, so one failing step does not skip the rest, and player
    * ends up null.
    */
   public static synchronized void stopMusic() {
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }

         try {
            player.deallocate();
         } catch (Exception e) {
         }

         try {
            player.close();
         } catch (Exception e) {
         }

         try {
            if (playerListener != null) {
               player.removePlayerListener(playerListener);
            }
         } catch (Exception e) {
         }

         player = null;
      }
   }

   /**
    * Order matters: the index table is loaded first, the CRC table is built before any
    * recolouring, and the screen size is stored before initBackBuffer uses it.
    */
   public static void setup(MIDlet midlet, int screenWidth, int screenHeight, int tileWidth, int tileHeight) {
      initialize(midlet);
      random = new Random();
      buildCrcTable();
      AudioManager.screenWidth = screenWidth;
      AudioManager.screenHeight = screenHeight;
      initBackBuffer(tileWidth, tileHeight);
   }

   /**
    * Releases everything setup created; setup must run again before further use.
    */
   public static void shutdown() {
      stopMusic();
      random = null;
      bitBuffer = null;
      crcTable = null;
      releaseBackBuffer();
      releaseChunks();
   }

   /**
    * Copies record 1 of the "savKT" store into record. record keeps its contents if the store is
    * missing or the stored record is shorter, because the exception is thrown before any byte is
    * copied and is caught.
    */
   public static void loadRecord(byte[] record) {
      try {
         RecordStore store = RecordStore.openRecordStore("savKT", false);
         byte[] stored;
         try {
            stored = store.getRecord(1);
         } finally {
            // The store is closed whether or not getRecord succeeds.
            store.closeRecordStore();
         }
         System.arraycopy(stored, 0, record, 0, record.length);
         stored = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Writes contents as the store's single record, creating the store on first use; a new store's
    * first addRecord gets ID 1, which later saves overwrite with setRecord.
    */
   public static void saveRecord(byte[] contents) {
      try {
         RecordStore store = RecordStore.openRecordStore("savKT", true);
         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(contents, 0, contents.length);
            } else {
               store.setRecord(1, contents, 0, contents.length);
            }
         } finally {
            store.closeRecordStore();
         }

         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Sizes the buffer to whole tiles covering the screen plus two spare tiles each way: a
    * 170-pixel width with 16-pixel tiles gives (10 + 2 + 1) * 16 = 208. Runs only while no buffer
    * exists.
    */
   public static void initBackBuffer(int tileWidth, int tileHeight) {
      if (backBuffer == null) {
         AudioManager.bufferWidth = (screenWidth / tileWidth + 2 + (screenWidth % tileWidth > 0 ? 1 : 0)) * tileWidth;
         AudioManager.bufferHeight = (screenHeight / tileHeight + 2 + (screenHeight % tileHeight > 0 ? 1 : 0)) * tileHeight;
         backBuffer = createBlankImageSet(AudioManager.bufferWidth, AudioManager.bufferHeight);
         backBufferGraphics = backBuffer.images[0].getGraphics();
      }

   }

   public static void releaseBackBuffer() {
      releaseImageSet(backBuffer);
      backBuffer = null;
   }

   public static void resetLayer(TileMap layer) {
      layer.tiles = null;
      layer.mapInfo = null;
      layer.atlas = null;
   }

   /**
    * Stores the tile number in the low byte and its drawRegion transform in the high byte at
    * row-major position y * mapInfo[0] + x, and redraws it in the back buffer only when it lies
    * inside the tile-aligned area around the viewport.
    */
   public static void setTile(TileMap layer, int x, int y, int tile, int flipMask) {
      int tileWidth = layer.mapInfo[2];
      int tileHeight = layer.mapInfo[3];
      layer.tiles[y * layer.mapInfo[0] + x] = (short)((flipMask & 255) << 8 | tile & 255);
      int pixelX = x * layer.mapInfo[2];
      int pixelY = y * layer.mapInfo[3];
      // Viewport rounded outward to tile edges: with 16-pixel tiles, x 20 and width 100 give 16 to
      // 128, so map column 7 (pixel 112) is visible and is drawn 96 pixels after bufferX, wrapped.
      int viewLeft = layer.mapInfo[4] / tileWidth * tileWidth;
      int viewTop = layer.mapInfo[5] / tileHeight * tileHeight;
      int viewRightEdge = layer.mapInfo[4] + layer.mapInfo[6];
      int viewBottomEdge = layer.mapInfo[5] + layer.mapInfo[7];
      int viewRight = (viewRightEdge / tileWidth + (viewRightEdge % tileWidth > 0 ? 1 : 0)) * tileWidth;
      int viewBottom = (viewBottomEdge / tileHeight + (viewBottomEdge % tileHeight > 0 ? 1 : 0)) * tileHeight;
      if (pixelX >= viewLeft && pixelX < viewRight && pixelY >= viewTop && pixelY < viewBottom) {
         drawTile(layer, (layer.bufferX + (pixelX - viewLeft) + bufferWidth) % bufferWidth, (layer.bufferY + (pixelY - viewTop) + bufferHeight) % bufferHeight, tile & 255, flipMask & 255);
      }

   }

   /**
    * Clamps the size to the screen, remembers the previous position in mapInfo[10] and [11] as the
    * base for the move delta, and redraws through updateLayer. A MAX_VALUE marker set by
    * refreshLayer is left in place, so for a non-negative x the delta exceeds a tile and forces a
    * full redraw.
    */
   public static void setViewport(TileMap layer, int x, int y, int width, int height) {
      if (width > screenWidth) {
         width = screenWidth;
      }

      if (height > screenHeight) {
         height = screenHeight;
      }

      if (layer.mapInfo[10] != Integer.MAX_VALUE) {
         layer.mapInfo[10] = layer.mapInfo[4];
         layer.mapInfo[11] = layer.mapInfo[5];
      }

      layer.mapInfo[4] = x;
      layer.mapInfo[5] = y;
      layer.mapInfo[6] = width;
      layer.mapInfo[7] = height;
      updateLayer(layer);
   }

   /**
    * Does nothing when the viewport lies wholly outside the map; a negative viewport origin shifts
    * the screen position, since the buffer holds only map pixels.
    */
   public static void paintLayer(TileMap layer, Graphics graphics, int x, int y) {
      if (layer.mapInfo[4] + layer.mapInfo[6] > 0 && layer.mapInfo[4] < layer.mapInfo[8] && layer.mapInfo[5] + layer.mapInfo[7] > 0 && layer.mapInfo[5] < layer.mapInfo[9]) {
         if (layer.mapInfo[4] < 0) {
            x -= layer.mapInfo[4];
         }

         if (layer.mapInfo[5] < 0) {
            y -= layer.mapInfo[5];
         }

         // the back buffer wraps around, so the visible area is drawn in up to four pieces
         if (layer.firstWidth > 0 && layer.firstHeight > 0) {
            // The piece from bufferX, bufferY to the buffer edges goes top-left; the pieces read
            // from row 0 or column 0 are the parts that wrapped, and they go below or to the right
            // of it.
            graphics.drawRegion(backBuffer.images[0], layer.bufferX, layer.bufferY, layer.firstWidth, layer.firstHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
         }

         if (layer.firstWidth > 0 && layer.secondHeight > 0) {
            graphics.drawRegion(backBuffer.images[0], layer.bufferX, 0, layer.firstWidth, layer.secondHeight, Sprite.TRANS_NONE, x, y + layer.firstHeight, Graphics.TOP | Graphics.LEFT);
         }

         if (layer.secondWidth > 0 && layer.secondHeight > 0) {
            graphics.drawRegion(backBuffer.images[0], 0, 0, layer.secondWidth, layer.secondHeight, Sprite.TRANS_NONE, x + layer.firstWidth, y + layer.firstHeight, Graphics.TOP | Graphics.LEFT);
         }

         if (layer.secondWidth > 0 && layer.firstHeight > 0) {
            graphics.drawRegion(backBuffer.images[0], 0, layer.bufferY, layer.secondWidth, layer.firstHeight, Sprite.TRANS_NONE, x + layer.firstWidth, y, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   /**
    * Marks the last position invalid and reapplies the same viewport, so the whole visible area is
    * redrawn, for example after the tiles or the atlas change.
    */
   public static void refreshLayer(TileMap layer) {
      layer.mapInfo[10] = Integer.MAX_VALUE;
      layer.mapInfo[11] = Integer.MAX_VALUE;
      setViewport(layer, layer.mapInfo[4], layer.mapInfo[5], layer.mapInfo[6], layer.mapInfo[7]);
   }

   /**
    * The origin only takes effect on the next full redraw, where redrawRegion rounds it up to a
    * tile edge to set bufferX and bufferY.
    */
   public static void setLayerOffset(TileMap layer, int x, int y) {
      layer.originX = x;
      layer.originY = y;
   }

   /**
    * Draws only when the viewport overlaps the map and its position changed; a change of width or
    * height alone draws nothing until the next move or refreshLayer. The view is clipped to the
    * map before drawing.
    */
   private static void updateLayer(TileMap layer) {
      int tileWidth = layer.mapInfo[2];
      int tileHeight = layer.mapInfo[3];
      int x = layer.mapInfo[4];
      int y = layer.mapInfo[5];
      int width = layer.mapInfo[6];
      int height = layer.mapInfo[7];
      if (x < layer.mapInfo[8] && y < layer.mapInfo[9] && x + width > 0 && y + height > 0) {
         int dx = x - layer.mapInfo[10];
         int dy = y - layer.mapInfo[11];
         if (dx != 0 || dy != 0) {
            // edge flags: 1 left, 2 right, 4 bottom, 8 top clipped at the map border
            int flags = 0;
            if (x < 0) {
               width += x;
               x = 0;
               flags |= 1;
            }

            if (y < 0) {
               height += y;
               y = 0;
               flags |= 8;
            }

            if (x + width >= layer.mapInfo[8]) {
               width = layer.mapInfo[8] - x;
               flags |= 2;
            }

            if (y + height >= layer.mapInfo[9]) {
               height = layer.mapInfo[9] - y;
               flags |= 4;
            }

            // Moves of at most one tile per axis are scrolled, drawing at most one new column and
            // one new row; larger moves redraw everything.
            if (Math.abs(dx) <= tileWidth && Math.abs(dy) <= tileHeight) {
               scrollTiles(layer, dx, dy, x, y, width, height, flags);
            } else {
               redrawRegion(layer, x, y, width, height);
            }

            // Replacing a MAX_VALUE marker here lets the next setViewport record real positions
            // again.
            layer.mapInfo[10] = x;
            layer.mapInfo[11] = y;
         }
      }
   }

   /**
    * Full redraw: the tiles covering the clipped view are drawn row by row from the origin rounded
    * up to a tile edge, then bufferX and bufferY move on by the view's offset within its first
    * tile so painting starts mid-tile. The view then sits in one unwrapped piece.
    */
   private static void redrawRegion(TileMap layer, int x, int y, int width, int height) {
      int tileWidth = layer.mapInfo[2];
      int tileHeight = layer.mapInfo[3];
      int firstColumn = x / tileWidth;
      int lastColumn = (x + width - 1) / tileWidth;
      int firstRow = y / tileHeight;
      int lastRow = (y + height - 1) / tileHeight;
      int rowStart = firstRow * layer.mapInfo[0];
      layer.bufferX = (layer.originX / tileWidth + (layer.originX % tileWidth > 0 ? 1 : 0)) * tileWidth;
      layer.bufferY = (layer.originY / tileHeight + (layer.originY % tileHeight > 0 ? 1 : 0)) * tileHeight;
      int drawY = layer.bufferY;

      for(int row = firstRow; row <= lastRow; ++row) {
         int drawX = layer.bufferX;

         for(int column = firstColumn; column <= lastColumn; ++column) {
            short tile = layer.tiles[rowStart + column];
            drawTile(layer, drawX, drawY, tile & 255, (tile & '\uff00') >> 8);
            drawX += tileWidth;
         }

         rowStart += layer.mapInfo[0];
         drawY += tileHeight;
      }

      layer.bufferX += x % tileWidth;
      layer.bufferY += y % tileHeight;
      layer.firstWidth = width;
      layer.firstHeight = height;
      layer.secondHeight = 0;
      layer.secondWidth = 0;
      // The drawn bounds are the tile-aligned area now in the buffer: x 20, width 100 and 16-pixel
      // tiles give 16 and 128. scrollTiles compares the view with them to decide whether a new
      // column or row is needed.
      layer.drawnLeft = x / tileWidth * tileWidth;
      layer.drawnTop = y / tileHeight * tileHeight;
      layer.drawnRight = (x + width + ((x + width) % tileWidth > 0 ? tileWidth : 0)) / tileWidth * tileWidth;
      layer.drawnBottom = (y + height + ((y + height) % tileHeight > 0 ? tileHeight : 0)) / tileHeight * tileHeight;
   }

   /**
    * Incremental scroll by at most one tile per axis: moves bufferX and bufferY with wraparound,
    * draws the single column and row uncovered by the move unless that side is clipped at the map
    * edge, and splits the view into the parts before and after the buffer edge.
    */
   private static void scrollTiles(TileMap layer, int dx, int dy, int x, int y, int width, int height, int flags) {
      int drawY = 0;
      int drawX = 0;
      int row = 0;
      int column = 0;
      boolean redrawn = false;
      boolean needColumn = false;
      boolean needRow = false;
      int tileWidth = layer.mapInfo[2];
      int tileHeight = layer.mapInfo[3];
      layer.bufferX = (layer.bufferX + dx + bufferWidth) % bufferWidth;
      layer.bufferY = (layer.bufferY + dy + bufferHeight) % bufferHeight;
      if (dx > 0) {
         // Moving right, a column is needed once the view's right edge x + width reaches
         // drawnRight; it is drawn just past the view's right edge in the buffer.
         needColumn = x >= layer.drawnRight - width && (flags & 2) == 0;
         column = (x + width) / tileWidth;
         drawX = (layer.bufferX + width + bufferWidth) % bufferWidth;
      } else if (dx < 0) {
         // Moving left, the column under x is drawn at bufferX, which drawTile snaps down to a
         // tile edge.
         needColumn = x < layer.drawnLeft && (flags & 1) == 0;
         column = x / tileWidth;
         drawX = layer.bufferX;
      }

      if (dx != 0) {
         // Splits the width at the buffer edge: with bufferWidth 208, bufferX 200 and width 100,
         // firstWidth is 8 and secondWidth is 92.
         layer.firstWidth = bufferWidth - layer.bufferX;
         if (layer.firstWidth >= width) {
            layer.firstWidth = width;
            layer.secondWidth = 0;
         } else {
            layer.secondWidth = width - layer.firstWidth;
         }

         if (needColumn) {
            row = y / tileHeight;
            int lastRow = (y + height - 1) / tileHeight;
            drawY = layer.bufferY;
            int tileIndex = row * layer.mapInfo[0];

            for(int r = row; r <= lastRow; ++r) {
               short tile = layer.tiles[tileIndex + column];
               drawTile(layer, drawX, drawY, tile & 255, (tile & '\uff00') >> 8);
               tileIndex += layer.mapInfo[0];
               // Each step wraps in the buffer, so a column may continue from the top.
               drawY = (drawY + tileHeight + bufferHeight) % bufferHeight;
            }

            redrawn = true;
         }
      }

      if (dy > 0) {
         needRow = y >= layer.drawnBottom - height && (flags & 4) == 0;
         row = (y + height) / tileHeight;
         drawY = (layer.bufferY + height + bufferHeight) % bufferHeight;
      } else if (dy < 0) {
         needRow = y < layer.drawnTop && (flags & 8) == 0;
         row = y / tileHeight;
         drawY = layer.bufferY;
      }

      if (dy != 0) {
         layer.firstHeight = bufferHeight - layer.bufferY;
         if (layer.firstHeight >= height) {
            layer.firstHeight = height;
            layer.secondHeight = 0;
         } else {
            layer.secondHeight = height - layer.firstHeight;
         }

         if (needRow) {
            int firstColumn = x / tileWidth;
            int lastColumn = (x + width - 1) / tileWidth;
            drawX = layer.bufferX;
            int rowStart = row * layer.mapInfo[0];

            for(int c = firstColumn; c <= lastColumn; ++c) {
               short tile = layer.tiles[rowStart + c];
               drawTile(layer, drawX, drawY, tile & 255, (tile & '\uff00') >> 8);
               drawX = (drawX + tileWidth + bufferWidth) % bufferWidth;
            }

            redrawn = true;
         }
      }

      // Bounds are updated only when a tile was drawn, so small moves inside the drawn area keep
      // comparing against the same edges.
      if (redrawn) {
         layer.drawnLeft = x / tileWidth * tileWidth;
         layer.drawnTop = y / tileHeight * tileHeight;
         layer.drawnRight = (x + width + ((x + width) % tileWidth > 0 ? tileWidth : 0)) / tileWidth * tileWidth;
         layer.drawnBottom = (y + height + ((y + height) % tileHeight > 0 ? tileHeight : 0)) / tileHeight * tileHeight;
      }

   }

   /**
    * Copies one atlas cell into the back buffer at the tile-aligned cell containing x, y. Tile
    * numbers are 1-based and the atlas is laid out row by row: with 16-pixel tiles and 8 cells per
    * row, tile 11 becomes cell 10 at source (32, 16). flip is passed to drawRegion as the
    * transform.
    */
   private static void drawTile(TileMap layer, int x, int y, int index, int flip) {
      int tileWidth = layer.mapInfo[2];
      int tileHeight = layer.mapInfo[3];
      --index;
      x = x / tileWidth * tileWidth;
      y = y / tileHeight * tileHeight;
      int tilesPerRow = layer.atlas.images[0].getWidth() / tileWidth;
      int sourceY = index / tilesPerRow * tileHeight;
      int sourceX = index % tilesPerRow * tileWidth;
      backBufferGraphics.drawRegion(layer.atlas.images[0], sourceX, sourceY, tileWidth, tileHeight, flip, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void setImage(SpriteSheet imageSet, int index, Image image) {
      imageSet.images[index] = image;
   }

   /**
    * Accepts a null set; clears each slot and then drops the array itself.
    */
   public static void releaseImageSet(SpriteSheet imageSet) {
      if (imageSet != null && imageSet.images != null) {
         for(int i = 0; i < imageSet.images.length; ++i) {
            imageSet.images[i] = null;
         }

         imageSet.images = null;
      }

   }

   public static SpriteSheet createBlankImageSet(int width, int height) {
      SpriteSheet sheet = new SpriteSheet(1);
      setImage(sheet, 0, Image.createImage(width, height));
      return sheet;
   }

   /**
    * Builds a recoloured copy of a sheet made by loadImageSet by reloading each raw entry from
    * firstIndex and rewriting it with assembleEntry; on any exception the original sheet is
    * returned unchanged.
    */
   public static SpriteSheet applyPalette(SpriteSheet sheet, byte[] palette, int colour) {
      SpriteSheet result;
      try {
         int count;
         result = new SpriteSheet(count = sheet.images.length);

         for(int i = 0; i < count; ++i) {
            byte[] bytes = assembleEntry(loadRawEntry(sheet.firstIndex + i), palette, colour);
            setImage(result, i, Image.createImage(bytes, 0, bytes.length));
         }

         return result;
      } catch (Exception e) {
         return sheet;
      }
   }

   /**
    * Rewrites a PNG image entry. The palette chunk's big-endian length sits at byte 33, its type
    * at 37 and its data at 41, and the CRC follows the data. palette must hold at least that many
    * bytes, because the palette is overwritten in place and its length never changes.
    */
   public static byte[] assembleEntry(byte[] entry, byte[] palette, int colour) {
      int lengthPos = 33;
      int paletteLength = (entry[lengthPos] & 255) << 24 | (entry[lengthPos + 1] & 255) << 16 | (entry[lengthPos + 2] & 255) << 8 | entry[lengthPos + 3] & 255;
      byte[] result;
      // colour -1 only swaps the palette bytes, keeping the image the same length.
      if (colour == -1) {
         result = new byte[entry.length];
         System.arraycopy(entry, 0, result, 0, entry.length);
         System.arraycopy(palette, 0, result, 41, paletteLength);
      } else {
         // builds a tRNS chunk: opaque entries followed by one transparent entry
         byte[] chunk = new byte[13 + colour];

         int i;
         for(i = 0; i < chunk.length; ++i) {
            chunk[i] = 0;
         }

         // The length field holds colour + 1 alpha bytes and the type follows, then colour opaque
         // bytes (255) and one 0. With colour 3 the chunk is 16 bytes: entries 0 to 2 stay opaque
         // and entry 3 becomes transparent.
         chunk[3] = (byte)(colour + 1);
         chunk[4] = 116;
         chunk[5] = 82;
         chunk[6] = 78;
         chunk[7] = 83;

         for(i = 8; i < 8 + colour; ++i) {
            chunk[i] = -1;
         }

         chunk[i++] = 0;
         result = new byte[entry.length + chunk.length];
         // The chunk is inserted at byte 93, which directly follows the palette chunk when the
         // palette data is 48 bytes (41 + 48 + 4 CRC).
         System.arraycopy(entry, 0, result, 0, 93);
         System.arraycopy(chunk, 0, result, 93, chunk.length);
         System.arraycopy(entry, 93, result, 93 + chunk.length, entry.length - 93);
         System.arraycopy(palette, 0, result, 41, paletteLength);
         // The CRC covers the type and the data, starting at byte 4 for length + 4 bytes, and is
         // stored big-endian in the inserted chunk's last four bytes.
         int chunkCrc = crc32(chunk, 4, chunk[3] + 4);
         result[93 + chunk.length - 4] = (byte)((chunkCrc & -16777216) >> 24);
         result[93 + chunk.length - 3] = (byte)((chunkCrc & 16711680) >> 16);
         result[93 + chunk.length - 2] = (byte)((chunkCrc & '\uff00') >> 8);
         result[93 + chunk.length - 1] = (byte)(chunkCrc & 255);
      }

      // The palette chunk's CRC is recomputed over its type at 37 and its data, because the data
      // was replaced.
      int paletteCrc = crc32(result, 37, paletteLength + 4);
      result[41 + paletteLength] = (byte)((paletteCrc & -16777216) >> 24);
      result[41 + paletteLength + 1] = (byte)((paletteCrc & 16711680) >> 16);
      result[41 + paletteLength + 2] = (byte)((paletteCrc & '\uff00') >> 8);
      result[41 + paletteLength + 3] = (byte)(paletteCrc & 255);
      return result;
   }

   /**
    * Writes a 0xRRGGBB colour as three bytes at entry * 3: entry 2 with 0x336699 sets bytes 6, 7
    * and 8 to 0x33, 0x66 and 0x99.
    */
   public static void setPaletteEntry(byte[] pal, int paletteEntryNum, int packedRgb) {
      int offset;
      pal[offset = paletteEntryNum * 3] = (byte)((packedRgb & 16711680) >> 16);
      pal[offset + 1] = (byte)((packedRgb & '\uff00') >> 8);
      pal[offset + 2] = (byte)(packedRgb & 255);
   }

   /**
    * Points the bit cursor at the start of buffer; readBits and writeBits share this cursor.
    */
   public static void useBitBuffer(byte[] buffer) {
      bitBuffer = buffer;
      bitPosition = 0;
   }

   /**
    * Reads numBits, most significant bit first: from byte 10110000 at position 0, readBits(3)
    * returns 5 and leaves the position at 3.
    */
   public static int readBits(int numBits) {
      int value = 0;

      for(int bit = 1; bit <= numBits; ++bit) {
         int byteIndex;
         // The bit offset within the byte is bitPosition - byteIndex * 8; shifting right by 7
         // minus that offset takes bits from the high end.
         value += (bitBuffer[byteIndex = bitPosition >> 3] >> 7 - (bitPosition - (byteIndex << 3)) & 1) << numBits - bit;
         ++bitPosition;
      }

      return value;
   }

   /**
    * Writes the low numBits of value, highest first, setting or clearing each target bit and
    * leaving the other bits of the byte as they were.
    */
   public static void writeBits(int value, int numBits) {
      for(int bit = 1; bit <= numBits; ++bit) {
         int byteIndex = bitPosition >> 3;
         byte mask = (byte)(1 << 7 - (bitPosition - (byteIndex << 3)));
         if ((value & 1 << numBits - bit) != 0) {
            bitBuffer[byteIndex] = (byte)(bitBuffer[byteIndex] | mask);
         } else {
            bitBuffer[byteIndex] = (byte)(bitBuffer[byteIndex] & (byte)(255 ^ mask));
         }

         ++bitPosition;
      }

   }
}
