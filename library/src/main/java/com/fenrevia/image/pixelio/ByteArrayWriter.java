package com.fenrevia.image.pixelio;

/**
 * Implementation of {@link ByteOutput} that writes all data to a byte array
 * When writes exceed current capacity the byte array is copied into a new
 * array that is twice the required size to allow for room to expand.
 *
 */
public final class ByteArrayWriter implements ByteOutput {

  public int count;

  public byte[] buffer;
  private int capacity = 8;

  /**
   * Returns a new ByteArrayWriter with a default buffer of 8
   */
  public ByteArrayWriter() {
    buffer = new byte[capacity];
  }

  /**
   * Write the given int as a byte, higher bits are discarded
   * @param i
   */
  public final void writeByte(final int i) {
    this.writeByte((byte) i);
  }

  /**
   * Write the given short across two bytes
   * @param i
   */
  public final void writeShort(final int i) {
    final byte[] b = new byte[2];
    // The high byte is written first.
    b[0] = (byte) (i >> 8);
    b[1] = (byte) i;

    write(b);
  }

  /**
   * Write given int across four bytes
   * @param value
   */
  public final void writeInt(final int value) {
    final byte[] b = new byte[4];
    b[0] = (byte) (value >>> 24);
    b[1] = (byte) (value >> 16);
    b[2] = (byte) (value >> 8);
    b[3] = (byte) value;

    write(b);
  }

  /**
   * Write given long across eight bytes
   * @param value
   */
  public final void writeLong(final long value) {
    // The high 32 bits go first, so the long comes out big-endian.
    this.writeInt(((int) (value >> 32)));
    this.writeInt((int) value);
  }

  /**
   * Writes the given byte,
   * @param value
   */
  public final void writeByte(final byte value) {
    final int newSize = this.count + 1;
    // The buffer grows even when the write would fill it exactly, to twice the size needed. For
    // example, count 7 plus one byte gives capacity 16. buffer.length always equals capacity.
    if (newSize >= this.capacity) {
      this.capacity = newSize << 1;
      final byte[] buf = new byte[this.capacity];
      System.arraycopy(this.buffer, 0, buf, 0, this.buffer.length);
      this.buffer = buf;
    }

    this.buffer[this.count++] = value;
  }

  /**
   * Write all bytes from given byte array, the byte array is allowed to expand
   * beyond capacity.
   * @param value
   */
  @Override
  public final void write(final byte[] value) {
    final int newSize = this.count + value.length;
    if (newSize >= this.capacity) {
      this.capacity = newSize << 1;
      final byte[] buf = new byte[this.capacity];
      System.arraycopy(this.buffer, 0, buf, 0, this.buffer.length);
      this.buffer = buf;
    }

    System.arraycopy(value, 0, this.buffer, this.count, value.length);
    this.count += value.length;
  }

  /**
   * Writes each character of the string as a single byte, followed by a zero byte
   * @param value
   */
  public final void writeString(final String value) {
    if (value != null) {
      for (int i = 0; i < value.length(); i++) {
        // Only the low 8 bits of each char are kept. A null string writes just the terminator.
        this.writeByte((byte) value.charAt(i));
      }
    }
    this.writeByte((byte) (0)); // \0 terminator byte
  }

  /**
   * Returns a copy of the buffer content
   * @return
   */
  public final byte[] toByteArray() {
    final byte[] result = new byte[this.count];
    // Only the first count bytes are returned; spare capacity is left out.
    System.arraycopy(this.buffer, 0, result, 0, this.count);

    return result;
  }

  /**
   * Sets the count to be equal to the capacity
   * Only call this when the whole buffer is populated, otherwise incorrect bytes end up in the byte array
   */
  public final void setCountToCapacity() {
    // Bytes past the last write are counted too, and they hold zero unless something wrote them.
    this.count = this.buffer.length;
  }

  /**
   * Return current size of the written data
   * @return
   */
  @Override
  public final int size() {
    return this.count;
  }
}
