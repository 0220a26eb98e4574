/*
 * Loads and draws animated actors for the current level. load takes a list of actor ids and parks
 * the previous set. It reuses ActionData objects and images whose id or image name matched that
 * set, and parses each remaining actor's .anj resource, which ActionData reads through the static
 * helpers. It then loads the images the key table names and drops the parked set. The buffer,
 * cursor and key table are shared with the ActionData being parsed, so parsing runs one actor at a
 * time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionSprite {
   private InputStream stream;
   private int dataSize;
   /**
    * Whole content of the resource being parsed; set to null after each parse.
    */
   private byte[] data;
   /**
    * Read cursor into data, advanced by every read helper and moved directly by ActionData to skip
    * fields.
    */
   private int pos;
   private String resourceName;
   private int actionCount;
   private short[] actionIds;
   private ActionData[] actions;
   private int keyCount;
   /**
    * Distinct image names, each stored once; each ActionData's nameIndex and the images array
    * share these indexes.
    */
   private String[] keys;
   public Image[] images;
   /**
    * The prev fields hold the previous set during load so matching entries can be reused;
    * clearState empties them at the end.
    */
   private int prevActionCount;
   private short[] prevActionIds;
   private ActionData[] prevActions;
   private int prevKeyCount;
   private String[] prevKeys;
   private Image[] prevImages;
   /**
    * Scratch values of draw: the current composed frame and the rectangle number of the current
    * part.
    */
   private int frame;
   private int part;

   /**
    * Steps run in this order because loadActions fills the key table that loadImages sizes and
    * walks, and both read the prev fields that saveState fills and clearState drops; ids needs at
    * least count entries.
    */
   public final void load(int count, short[] ids) {
      saveState();
      this.actionCount = count;
      this.actionIds = new short[this.actionCount];
      this.actions = new ActionData[this.actionCount];
      // One key slot per action is enough, since each parsed or reused action adds at most one new
      // name.
      this.keys = new String[this.actionCount];

      for (int i = 0; i < this.actionCount; i++) {
         this.actionIds[i] = ids[i];
      }

      loadActions();
      loadImages();
      clearState();
   }

   /**
    * Afterwards saveState finds no actions, so the next load reuses nothing and reads every
    * resource and image again.
    */
   public final void release() {
      this.actions = null;
      this.actionIds = null;
      this.keys = null;
      this.keyCount = 0;
      this.images = null;
      System.gc();
   }

   private byte readByte() {
      return this.data[this.pos++];
   }

   // little-endian 16-bit value
   private short readShort() {
      // Addition binds tighter than the mask, so each term is the byte's unsigned value: bytes
      // 0x34 then 0x12 give 0x1234.
      return (short) ((this.data[this.pos++] + 256 & 0xFF) + ((this.data[this.pos++] + 256 & 0xFF) << 8));
   }

   // little-endian 32-bit value
   private int readInt() {
      // Four unsigned bytes, lowest first; the top byte shifted by 24 supplies the sign bit.
      return (this.data[this.pos++] + 256 & 0xFF)
         + ((this.data[this.pos++] + 256 & 0xFF) << 8)
         + ((this.data[this.pos++] + 256 & 0xFF) << 16)
         + ((this.data[this.pos++] + 256 & 0xFF) << 24);
   }

   // reads a fixed-length, zero-terminated string and skips the rest of the field
   private String readString(int len) {
      byte[] buf = new byte[len];

      int i;
      for (i = 0; i < len; i++) {
         buf[i] = readByte();
         if (buf[i] == 0) {
            // Skips the bytes after the terminator so the cursor always ends len bytes past the
            // start: with len 32 and a zero at index 5, 6 bytes are read and 26 skipped.
            this.pos = this.pos + (len - 1 - i);
            break;
         }
      }

      // i is the terminator's position, or len when none was found, so the terminator never enters
      // the string; bytes decode with the platform default charset.
      return new String(buf, 0, i);
   }

   /**
    * Maps an actor id to its resource name through the current level's row of the GameData tables;
    * the id must occur in that row, as the loop has no other stop.
    */
   private static String lookupName(short id) {
      int j;
      for (j = 0; id != GameData.actorIds[GameCanvas.levelOrder[GameCanvas.currentLevel]][j]; j++) {
      }

      return GameData.actorNames[GameCanvas.levelOrder[GameCanvas.currentLevel]][j];
   }

   /**
    * Returns the key's position, appending it when absent: with keys a and b, b yields 1, while c
    * is stored at 2 and keyCount becomes 3.
    */
   private int internKey(String key) {
      int idx = 0;
      if (this.keyCount != 0) {
         while (!key.equals(this.keys[idx])) {
            idx++;
            if (idx == this.keyCount) {
               break;
            }
         }

         if (idx == this.keyCount) {
            this.keys[idx] = key;
            this.keyCount++;
         }
      } else {
         this.keys[0] = key;
         this.keyCount++;
      }

      return idx;
   }

   private void saveState() {
      // After release, actions is null, so nothing is parked and the prev fields keep the empty
      // values clearState left.
      if (this.actions != null) {
         this.prevActionCount = this.actionCount;
         this.prevActionIds = this.actionIds;
         this.prevActions = this.actions;
         this.prevKeyCount = this.keyCount;
         this.prevKeys = this.keys;
         this.prevImages = this.images;
         this.actionCount = 0;
         this.actionIds = null;
         this.actions = null;
         this.keyCount = 0;
         this.keys = null;
         this.images = null;
      }
   }

   private void clearState() {
      this.prevActionCount = 0;
      this.prevActionIds = null;
      this.prevActions = null;
      this.prevKeyCount = 0;
      this.prevKeys = null;
      this.prevImages = null;
   }

   private void loadActions() {
      for (int i = 0; i < this.actionCount; i++) {
         for (int j = 0; j < this.prevActionCount; j++) {
            if (this.actionIds[i] == this.prevActionIds[j]) {
               this.actions[i] = this.prevActions[j];
               // Reused data keeps its parsed tables, but its name index pointed into the old key
               // table, so the name is read there and interned into the new one.
               ActionData.setNameIndex(this.actions[i], this.internKey(this.prevKeys[ActionData.getNameIndex(this.prevActions[j])]));
               break;
            }
         }
      }

      this.prevActions = null;

      for (int i = 0; i < this.actionCount; i++) {
         if (this.actions[i] == null) {
            this.actions[i] = new ActionData(this);
            this.resourceName = lookupName(this.actionIds[i]);

            try {
               // first pass measures the resource, second pass reads it
               this.stream = this.getClass().getResourceAsStream(this.resourceName + ".anj");
               // The size is found by counting bytes one at a time; the stream is then reopened
               // and read fully into an array of exactly that size.
               this.dataSize = 0;

               while (this.stream.read() != -1) {
                  this.dataSize++;
               }

               this.stream.close();
               this.stream = this.getClass().getResourceAsStream(this.resourceName + ".anj");
               this.data = new byte[this.dataSize];
               new DataInputStream(this.stream).readFully(this.data);
               this.stream.close();
            } catch (IOException e) {
            }

            // Each resource is parsed from its first byte, and ActionData reads through this
            // object's cursor.
            this.pos = 0;
            ActionData.loadData(this.actions[i]);
            // Dropping the buffer after parsing keeps only one resource's bytes in memory at a
            // time.
            this.data = null;
         }
      }
   }

   private void loadImages() {
      ImageLoader imgLoader = new ImageLoader();
      // One slot per key, addressed through each ActionData's name index.
      this.images = new Image[this.keyCount];

      for (int i = 0; i < this.keyCount; i++) {
         for (int j = 0; j < this.prevKeyCount; j++) {
            // Reuses the image already loaded for the same name in the previous set.
            if (this.keys[i].equals(this.prevKeys[j])) {
               this.images[i] = this.prevImages[j];
               break;
            }
         }
      }

      this.prevImages = null;

      for (int i = 0; i < this.keyCount; i++) {
         // The key ditu.png is never loaded here, so its slot stays null unless it was reused from
         // the previous set.
         if (this.images[i] == null && !this.keys[i].equals("ditu.png")) {
            this.images[i] = imgLoader.loadImage(this.keys[i]);
         }
      }
   }

   /**
    * Position of name in GameData.normalNames; the name must be present, since the loop has no
    * other stop.
    */
   public static int lookupIndex(String name) {
      int idx;
      for (idx = 0; !name.equals(GameData.normalNames[idx]); idx++) {
      }

      return idx;
   }

   /**
    * Position of id among the loaded ids; the id must be present.
    */
   public final int indexOfId(short id) {
      int i;
      for (i = 0; id != this.actionIds[i]; i++) {
      }

      return i;
   }

   /**
    * Finds the first sequence of the action whose name index equals directionIndex, a value of the
    * kind lookupIndex returns.
    */
   public final int findSequenceIndex(int actionIdx, int directionIndex) {
      int i;
      for (i = 0; directionIndex != ActionData.getFrameIndexes(this.actions[actionIdx])[i]; i++) {
      }

      return i;
   }

   public final short getActionDelay(int actionIdx, int sequenceIdx) {
      // A sequence with no frames is reported on the console and yields 0 instead of a delay; the
      // other getters below follow the same rule.
      if (ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx].length == 0) {
         System.out.println("Error:Action has no frame.");
         return 0;
      } else {
         return ActionData.getFrameDelays(this.actions[actionIdx])[sequenceIdx];
      }
   }

   public final int getFrameCount(int actionIdx, int sequenceIdx) {
      if (ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx].length == 0) {
         System.out.println("Error:Action has no frame.");
         return 0;
      } else {
         return ActionData.getFrameSizes(this.actions[actionIdx])[sequenceIdx];
      }
   }

   public final short getPartX(int actionIdx, int sequenceIdx, int frameIdx, int partIdx) {
      if (ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx].length == 0) {
         System.out.println("Error:Action has no frame.");
         return 0;
      } else {
         // The sequence position maps to a composed frame, and partIdx picks one of its two boxes,
         // 0 or 1; the result is that box's left edge.
         return ActionData.getSourceX(this.actions[actionIdx])[ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx][frameIdx]][partIdx];
      }
   }

   public final short getPartY(int actionIdx, int sequenceIdx, int frameIdx, int partIdx) {
      if (ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx].length == 0) {
         System.out.println("Error:Action has no frame.");
         return 0;
      } else {
         return ActionData.getSourceY(this.actions[actionIdx])[ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx][frameIdx]][partIdx];
      }
   }

   public final short getPartWidth(int actionIdx, int sequenceIdx, int frameIdx, int partIdx) {
      if (ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx].length == 0) {
         System.out.println("Error:Action has no frame.");
         return 0;
      } else {
         // The box width, stored at load time as right edge minus left edge.
         return ActionData.getPivotX(this.actions[actionIdx])[ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx][frameIdx]][partIdx];
      }
   }

   public final short getPartHeight(int actionIdx, int sequenceIdx, int frameIdx, int partIdx) {
      if (ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx].length == 0) {
         System.out.println("Error:Action has no frame.");
         return 0;
      } else {
         return ActionData.getPivotY(this.actions[actionIdx])[ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx][frameIdx]][partIdx];
      }
   }

   public final void draw(Graphics g, int x, int y, int actionIdx, int sequenceIdx, int frameIndex) {
      // On level 7 every sprite is drawn 20 pixels lower.
      if (GameCanvas.currentLevel == 7) {
         y += 20;
      }

      // Maps the position within the sequence to a composed-frame number, which indexes the
      // per-frame tables.
      this.frame = ActionData.getFrameParts(this.actions[actionIdx])[sequenceIdx][frameIndex];

      for (int i = 0; i < ActionData.getPartCounts(this.actions[actionIdx])[this.frame]; i++) {
         this.part = ActionData.getPartFrameIds(this.actions[actionIdx])[this.frame][i];
         // Clips to where the part lands, so only that rectangle of the sheet shows.
         g.setClip(
            x + ActionData.getOriginX(this.actions[actionIdx])[this.frame] + ActionData.getPartOffsetX(this.actions[actionIdx])[this.frame][i],
            y + ActionData.getOriginY(this.actions[actionIdx])[this.frame] + ActionData.getPartOffsetY(this.actions[actionIdx])[this.frame][i],
            ActionData.getFrameWidths(this.actions[actionIdx])[this.part],
            ActionData.getFrameHeights(this.actions[actionIdx])[this.part]
         );
         // The whole sheet is shifted by the rectangle's corner so the rectangle meets the clip
         // origin, and 20 is Graphics.TOP | Graphics.LEFT: a clip at 100,50 with corner 32,0 draws
         // the sheet at 68,50.
         g.drawImage(
            this.images[ActionData.getNameIndex(this.actions[actionIdx])],
            x
               + ActionData.getOriginX(this.actions[actionIdx])[this.frame]
               + ActionData.getPartOffsetX(this.actions[actionIdx])[this.frame][i]
               - ActionData.getFrameXs(this.actions[actionIdx])[this.part],
            y
               + ActionData.getOriginY(this.actions[actionIdx])[this.frame]
               + ActionData.getPartOffsetY(this.actions[actionIdx])[this.frame][i]
               - ActionData.getFrameYs(this.actions[actionIdx])[this.part],
            20
         );
      }
   }

   /**
    * These static helpers let ActionData read and move this object's cursor and key table while it
    * parses.
    */
   public static int getPosition(ActionSprite sprite) {
      return sprite.pos;
   }

   public static void setPosition(ActionSprite sprite, int pos) {
      sprite.pos = pos;
   }

   public static String readStringOf(ActionSprite sprite, int len) {
      return sprite.readString(len);
   }

   public static int internKeyOf(ActionSprite sprite, String key) {
      return sprite.internKey(key);
   }

   public static int readIntFrom(ActionSprite sprite) {
      return sprite.readInt();
   }

   public static short readShortFrom(ActionSprite sprite) {
      return sprite.readShort();
   }
}
