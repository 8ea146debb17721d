import javax.microedition.lcdui.Image;

/**
 * A set of images loaded together from the resource pack; firstIndex is the pack entry of the first
 * image, which applyPalette reads again to build a recoloured copy.
 */
public class SpriteSheet {
   public Image[] images;
   public int firstIndex;

   public SpriteSheet(int count) {
      // Every slot starts null until an image is loaded into it; firstIndex starts at 0 until set.
      this.images = new Image[count];
   }
}
