/**
 * Parses one animation resource from its owning ActionSprite's byte buffer and holds the resulting
 * tables for drawing. load reads in order at the owner's cursor, using the owner's little-endian
 * readers. It reads the image name, which the owner interns into its key table, then the image
 * rectangles. Next come composed frames that place those rectangles at offsets, then named
 * sequences that list composed frames with their delays. The owner must fill its buffer and reset
 * its cursor before loadData, and ActionSprite indexes the arrays the static getters return while
 * drawing and measuring.
 */
public final class ActionData {
   /**
    * Index into the owner's key table and image array for the sheet this data draws from;
    * ActionSprite rewrites it when the object is reused under a new key table.
    */
   private int nameIndex;
   private int frameCount;
   /**
    * Indexed by rectangle number (the values in partFrameIds): the left and top edge in the image,
    * which draw subtracts so the rectangle lands at the clip origin.
    */
   private int[] frameX;
   private int[] frameY;
   private int[] frameWidth;
   private int[] frameHeight;
   private int actionCount;
   /**
    * Indexed by composed-frame number (the values stored in frameParts): a base offset added to
    * every part of that frame.
    */
   private short[] originX;
   private short[] originY;
   private int[] partCounts;
   /**
    * For each composed frame, the rectangle number of every part; partOffsetX and partOffsetY give
    * where each part sits relative to the frame's origin.
    */
   private short[][] partFrameIds;
   private short[][] partOffsetX;
   private short[][] partOffsetY;
   /**
    * load sets this to 2 for every composed frame, so keyframeIndexes always holds 0 and 1.
    */
   private byte[] keyframeCount;
   private byte[][] keyframeIndexes;
   /**
    * Two boxes per composed frame: sourceX and sourceY hold each box's corner, pivotX and pivotY
    * its extent, computed as far edge minus corner.
    */
   private short[][] sourceX;
   private short[][] sourceY;
   private short[][] pivotX;
   private short[][] pivotY;
   private int sequenceCount;
   /**
    * Per sequence, the position of its name in GameData.normalNames as found by
    * ActionSprite.lookupIndex.
    */
   private int[] frameIndexes;
   private int[] frameSizes;
   private short[][] frameParts;
   private byte[] frameDelays;
   public final ActionSprite owner;

   public ActionData(ActionSprite owner) {
      this.owner = owner;
   }

   /**
    * Consumes the buffer strictly in order, so every read and skip must match the file layout byte
    * for byte; one wrong skip shifts every later field.
    */
   private void load() {
      // Skips a 32-byte field that comes before the 32-byte image name.
      ActionSprite.setPosition(this.owner, ActionSprite.getPosition(this.owner) + 32);
      this.nameIndex = ActionSprite.internKeyOf(this.owner, ActionSprite.readStringOf(this.owner, 32));
      // Skips 4 bytes between the name and the rectangle count.
      ActionSprite.setPosition(this.owner, ActionSprite.getPosition(this.owner) + 4);
      this.frameCount = ActionSprite.readIntFrom(this.owner);
      this.frameX = new int[this.frameCount];
      this.frameY = new int[this.frameCount];
      this.frameWidth = new int[this.frameCount];
      this.frameHeight = new int[this.frameCount];

      for (int i = 0; i < this.frameCount; i++) {
         this.frameX[i] = ActionSprite.readIntFrom(this.owner);
         this.frameY[i] = ActionSprite.readIntFrom(this.owner);
         // The file stores right and bottom edges, so width and height are derived: left edge 10
         // and right edge 42 give width 32.
         this.frameWidth[i] = ActionSprite.readIntFrom(this.owner) - this.frameX[i];
         this.frameHeight[i] = ActionSprite.readIntFrom(this.owner) - this.frameY[i];
      }

      this.actionCount = ActionSprite.readIntFrom(this.owner);
      this.originX = new short[this.actionCount];
      this.originY = new short[this.actionCount];
      this.keyframeCount = new byte[this.actionCount];
      this.keyframeIndexes = new byte[this.actionCount][];
      this.sourceX = new short[this.actionCount][];
      this.sourceY = new short[this.actionCount][];
      this.pivotX = new short[this.actionCount][];
      this.pivotY = new short[this.actionCount][];
      this.partCounts = new int[this.actionCount];
      this.partFrameIds = new short[this.actionCount][];
      this.partOffsetX = new short[this.actionCount][];
      this.partOffsetY = new short[this.actionCount][];

      for (int i = 0; i < this.actionCount; i++) {
         // Each composed frame starts with a 32-byte field that is skipped.
         ActionSprite.setPosition(this.owner, ActionSprite.getPosition(this.owner) + 32);
         this.originX[i] = ActionSprite.readShortFrom(this.owner);
         this.originY[i] = ActionSprite.readShortFrom(this.owner);
         this.keyframeCount[i] = 2;
         this.keyframeIndexes[i] = new byte[this.keyframeCount[i]];
         this.sourceX[i] = new short[this.keyframeCount[i]];
         this.sourceY[i] = new short[this.keyframeCount[i]];
         this.pivotX[i] = new short[this.keyframeCount[i]];
         this.pivotY[i] = new short[this.keyframeCount[i]];

         // The two boxes are read in reverse, so the first box in the file lands at index 1 and
         // the second at index 0.
         for (int j = this.keyframeCount[i] - 1; j >= 0; j--) {
            this.keyframeIndexes[i][j] = (byte)j;
            this.sourceX[i][j] = (short)ActionSprite.readIntFrom(this.owner);
            this.sourceY[i][j] = (short)ActionSprite.readIntFrom(this.owner);
            // Same far-edge-minus-corner rule as the rectangles, narrowed to short.
            this.pivotX[i][j] = (short) (ActionSprite.readIntFrom(this.owner) - this.sourceX[i][j]);
            this.pivotY[i][j] = (short) (ActionSprite.readIntFrom(this.owner) - this.sourceY[i][j]);
         }

         this.partCounts[i] = ActionSprite.readIntFrom(this.owner);
         this.partFrameIds[i] = new short[this.partCounts[i]];
         this.partOffsetX[i] = new short[this.partCounts[i]];
         this.partOffsetY[i] = new short[this.partCounts[i]];

         for (int j = 0; j < this.partCounts[i]; j++) {
            this.partFrameIds[i][j] = ActionSprite.readShortFrom(this.owner);
            this.partOffsetX[i][j] = ActionSprite.readShortFrom(this.owner);
            this.partOffsetY[i][j] = ActionSprite.readShortFrom(this.owner);
            // Each part record ends with 2 bytes that are skipped, keeping every record 8 bytes
            // long.
            ActionSprite.setPosition(this.owner, ActionSprite.getPosition(this.owner) + 2);
         }
      }

      this.sequenceCount = ActionSprite.readIntFrom(this.owner);
      this.frameIndexes = new int[this.sequenceCount];
      this.frameSizes = new int[this.sequenceCount];
      this.frameParts = new short[this.sequenceCount][];
      this.frameDelays = new byte[this.sequenceCount];

      for (int i = 0; i < this.sequenceCount; i++) {
         // The sequence name must exist in GameData.normalNames, because lookupIndex has no other
         // stop.
         this.frameIndexes[i] = ActionSprite.lookupIndex(ActionSprite.readStringOf(this.owner, 32));
         // Scales the stored delay by 50/62 in integer math and clamps it to at least 1: 124 gives
         // 100, while 0 or 1 give 1.
         this.frameDelays[i] = (byte)Math.max(1, 50 * ActionSprite.readShortFrom(this.owner) / 62);
         this.frameSizes[i] = ActionSprite.readIntFrom(this.owner);
         // Each sequence lists composed-frame numbers, which index originX, partCounts and the
         // other per-frame tables.
         this.frameParts[i] = new short[this.frameSizes[i]];

         for (int j = 0; j < this.frameSizes[i]; j++) {
            this.frameParts[i][j] = ActionSprite.readShortFrom(this.owner);
         }
      }
   }

   public static int getNameIndex(ActionData action) {
      return action.nameIndex;
   }

   public static void setNameIndex(ActionData action, int nameIndex) {
      action.nameIndex = nameIndex;
   }

   /**
    * Called by ActionSprite only after it has read the whole resource into its buffer and set the
    * cursor to 0.
    */
   public static void loadData(ActionData action) {
      action.load();
   }

   /**
    * The getters return the arrays themselves, so any change a caller makes is seen by every user
    * of this object.
    */
   public static int[] getFrameIndexes(ActionData action) {
      return action.frameIndexes;
   }

   public static short[][] getFrameParts(ActionData action) {
      return action.frameParts;
   }

   public static byte[] getFrameDelays(ActionData action) {
      return action.frameDelays;
   }

   public static int[] getFrameSizes(ActionData action) {
      return action.frameSizes;
   }

   public static short[][] getSourceX(ActionData action) {
      return action.sourceX;
   }

   public static short[][] getSourceY(ActionData action) {
      return action.sourceY;
   }

   public static short[][] getPivotX(ActionData action) {
      return action.pivotX;
   }

   public static short[][] getPivotY(ActionData action) {
      return action.pivotY;
   }

   public static int[] getPartCounts(ActionData action) {
      return action.partCounts;
   }

   public static short[][] getPartFrameIds(ActionData action) {
      return action.partFrameIds;
   }

   public static short[] getOriginX(ActionData action) {
      return action.originX;
   }

   public static short[][] getPartOffsetX(ActionData action) {
      return action.partOffsetX;
   }

   public static short[] getOriginY(ActionData action) {
      return action.originY;
   }

   public static short[][] getPartOffsetY(ActionData action) {
      return action.partOffsetY;
   }

   public static int[] getFrameWidths(ActionData action) {
      return action.frameWidth;
   }

   public static int[] getFrameHeights(ActionData action) {
      return action.frameHeight;
   }

   public static int[] getFrameXs(ActionData action) {
      return action.frameX;
   }

   public static int[] getFrameYs(ActionData action) {
      return action.frameY;
   }
}
