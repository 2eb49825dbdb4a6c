/*
 * Holds one tag-length-value entry as three raw byte arrays. It is filled either by parsing from a
 * byte buffer at an offset or by building one from a hex tag and a text value. getTotalLength
 * tells a caller how many bytes the entry took, so it can step to the next offset. The getters
 * return the tag as a number and the value as text, hex or an integer.
 */
package unnamed;

import java.util.Arrays;

public class TlvEntry {
  private byte[] tagBytes;
  private byte[] lengthBytes;
  private byte[] valueBytes;

  public int getTagNumber() {
    int rv = 0;
    if (tagBytes.length == 1) {
      rv = (tagBytes[0] & 0xFF);
    } else {
      // Two-byte tags are read big-endian, so bytes 0x9F 0x02 give 0x9F02.
      rv = (tagBytes[1] & 0xFF) + (tagBytes[0] & 0xFF) * 256;
    }
    return rv;
  }

  public int getTotalLength() {
    return tagBytes.length + lengthBytes.length + valueBytes.length;
  }

  public void setTagValue(String tag, String value) {
    tagBytes = Paths.hexToBytes(tag);
    // The length is always written as two big-endian bytes from the string's character count.
    lengthBytes = new byte[2];
    lengthBytes[0] = (byte) ((value.length() >> 8) & 0xff);
    lengthBytes[1] = (byte) ((value.length() >> 0) & 0xff);
    valueBytes = Paths.stringToBytes(value);
  }

  public void parseFrom(byte[] data, int offset) {
    int cp = offset; // currentPosition
    int vLength = 0;
    byte b = data[cp];
    // Two tag bytes are taken when the low five bits are all set or the first byte is 0x1A, 0x1B
    // or 0x1C. At the buffer's end only one byte may be copied, and getTagNumber then reads it as
    // a one-byte tag.
    if ((b & 0x1F) == 0x1F || b == 0x1A || b == 0x1B || b == 0x1C) {
      tagBytes = Arrays.copyOfRange(data, offset, Math.min(offset + 2, data.length));
      cp += tagBytes.length;
    } else {
      tagBytes = new byte[1];
      tagBytes[0] = data[offset];
      cp++;
    }
    // A tag with nothing after it gets empty length and value arrays, so getTotalLength counts
    // only the tag bytes.
    if (cp >= data.length) {
      // force with 0 length and value, as TAG already got filled above
      lengthBytes = new byte[0];
      valueBytes = new byte[0];
      return;
    }
    b = data[cp];
    // additionally we need to be sure for some pieces of data to be always
    // 2-bytes value long
    if ((b & 0b1000_0000) != 0 || b == 0
        || Paths.bytesToHex(tagBytes).equals("1A15")
        || Paths.bytesToHex(tagBytes).equals("1A16")) {
      // where high-order bit 1000 0000
      // indicates 2-bytes value
      if (cp + 1 >= data.length) {
        lengthBytes = Arrays.copyOfRange(data, cp, data.length);
        valueBytes = new byte[0];
        return;
      }
      lengthBytes = new byte[2];
      lengthBytes[0] = data[cp];
      lengthBytes[1] = data[cp + 1];
      vLength = (lengthBytes[1] & 0xFF) + ((lengthBytes[0] & 0xFF) << 8);
    } else {
      lengthBytes = new byte[1];
      lengthBytes[0] = data[cp];
      vLength = (data[cp] & 0xFF);
    }
    int valueOffset = offset + tagBytes.length + lengthBytes.length;
    int remaining = data.length - valueOffset;
    // A length that runs past the buffer is cut to the bytes that remain, so a truncated entry
    // yields a short value instead of an index error.
    if (vLength > remaining) {
      vLength = remaining;
    }
    valueBytes = Paths.subArray(data,
        valueOffset,
        vLength);
  }

  public String getValueText() {
    // The value bytes are converted from the WINDOWS encoding to UTF8 before they are returned.
    return Paths.convertEncoding(Paths.bytesToString(valueBytes), Encoding.WINDOWS, Encoding.UTF8);
  }

  public String getValueHex() {
    return Paths.bytesToHex(valueBytes);
  }

  public int getValueInt() {
    return Paths.bytesToInt(valueBytes);
  }

  public byte[] toBytes() {
    return Paths.concat(new byte[][] {
        tagBytes, lengthBytes, valueBytes
    });
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (byte b : toBytes()) {
      // Every byte of tag, length and value is printed as " 0xNN", for example " 0x9A 0x03".
      sb.append(String.format(" 0x%02X", b));
    }
    return sb.toString();
  }

}
