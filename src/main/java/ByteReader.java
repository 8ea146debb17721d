/**
 * A read cursor over one resource entry: its bytes, the read position and the entry index, which
 * AudioManager.sizeOf uses to look up the entry size.
 */
public class ByteReader {
   /**
    * Left at 0 by the constructor, the first byte of the entry.
    */
   public byte[] bytes;
   public int position;
   public int entryIndex;

   public ByteReader(byte[] bytes, int entryIndex) {
      this.bytes = bytes;
      this.entryIndex = entryIndex;
   }
}
