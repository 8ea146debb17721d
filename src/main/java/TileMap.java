public class TileMap {
   public int bufferX;
   public int bufferY;
   public int firstWidth;
   public int firstHeight;
   public int secondWidth;
   public int secondHeight;
   public int drawnLeft;
   public int drawnTop;
   public int drawnRight;
   public int drawnBottom;
   public int originX;
   public int originY;
   public short[] tiles;
   public int[] mapInfo;
   public SpriteSheet atlas;

   /**
    * The tile array holds mapWidth * mapHeight entries, so a 10 by 8 map gives 80 shorts.
    */
   public TileMap(int mapWidth, int mapHeight, SpriteSheet atlas, int tileWidth, int tileHeight) {
      this.atlas = atlas;
      this.tiles = new short[mapWidth * mapHeight];
      // Packed map parameters: size in tiles, tile size, two zeroed and two unit
      // values, size in pixels, and two slots preset to Integer.MAX_VALUE.
      this.mapInfo = new int[24];
      this.mapInfo[0] = mapWidth;
      this.mapInfo[1] = mapHeight;
      this.mapInfo[2] = tileWidth;
      this.mapInfo[3] = tileHeight;
      this.mapInfo[5] = this.mapInfo[4] = 0;
      this.mapInfo[7] = this.mapInfo[6] = 1;
      // Pixel size is tiles times tile size, so 10 tiles of 16 pixels give 160.
      this.mapInfo[8] = mapWidth * tileWidth;
      this.mapInfo[9] = mapHeight * tileHeight;
      // Slots 12 to 23 are left at zero here.
      this.mapInfo[11] = this.mapInfo[10] = Integer.MAX_VALUE;
   }
}
