package com.google.zxing.qrcode.decoder;

/**
 * <p>The four error correction levels of a QR code, each with its two-bit encoding.</p>
 */
public enum ErrorCorrectionLevel {

  /**
   * The bits are each level's two-bit encoding, not its order: L is 1 and M is 0, so ordinal() and
   * getBits() differ.
   */
  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);

  // Indexed by the two-bit encoding
  private static final ErrorCorrectionLevel[] FOR_BITS = {M, L, H, Q};

  private final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  public int getBits() {
    return bits;
  }

  /**
   * @param bits int containing the two bits encoding a QR Code's error correction level
   * @return the level represented by the encoding
   */
  public static ErrorCorrectionLevel forBits(int bits) {
    // Only 0 to 3 are valid; anything else is rejected rather than masked.
    if (bits < 0 || bits >= FOR_BITS.length) {
      throw new IllegalArgumentException();
    }
    // FOR_BITS is indexed by encoding, so for example bits 2 gives H.
    return FOR_BITS[bits];
  }

}
