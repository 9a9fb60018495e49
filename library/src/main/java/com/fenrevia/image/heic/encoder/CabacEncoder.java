/*
 * Arithmetic-codes bins into bytes. encodeBin, encodeBypass and encodeAlignedBin narrow range and
 * low. renormalize moves each finished top byte out of low, holding back a run of 0xFF until its
 * carry is known. writeByte stores the bytes, putting a 0x03 after two zeros when the next byte is
 * 3 or less. writeBits feeds a separate raw bit buffer that also ends in writeByte. A coding pass
 * runs reset, the encode calls, finish, flush, then getBytes.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.BitWriter;
import com.fenrevia.image.heic.cabac.ContextModel;
import com.fenrevia.image.pixelio.ByteArrayWriter;

public final class CabacEncoder extends BitWriter {
    // Store bytes in this
    private ByteArrayWriter output = new ByteArrayWriter();

    public CabacEncoder() {
        zeroRun = 0;
        bitCount = 0;
        reset();
    }

    /**
     * Unlike the constructor, this also drops every byte written so far.
     */
    final void restart() {
        output = new ByteArrayWriter();
        zeroRun = 0;
        bitCount = 0;
        reset();
    }

    @Override
    public final void writeBits(int val, int nbits) {
        // val must have no bits at or above nbits, since it is ORed in unmasked. For example, 3
        // buffered bits plus 6 new ones emit one byte and keep one bit.
        bitBuffer <<= nbits;
        bitBuffer |= val;
        bitCount += nbits;

        while (bitCount >= 8) {
            writeByte((bitBuffer >> (bitCount - 8)) & 0xFF);
            bitCount -= 8;
        }
    }

    @Override
    public final void encodeBypassBits(int bits) {
        while (bits >= 8) {
            writeBits(0, 8);
            bits -= 8;
        }
        if (bits > 0)
            writeBits(0, bits);
    }

    @Override
    public final int alignBits() {
        // bitCount 13 gives 13 % 8 = 5, so 3 bits remain to the byte boundary.
        if ((this.bitCount  % 8) == 0) return 0;
        return (8 - (this.bitCount % 8));
    }

    private void writeByte(int byteValue) {
        int i = this.zeroRun;
        // zeroRun counts the zero bytes just written. 00 00 01 goes out as 00 00 03 01, and 00 00
        // 00 as 00 00 03 00 with the run restarted at one.
        if (byteValue <= 3) {
            if (i < 2 && byteValue == 0) {
                this.zeroRun = i + 1;
            } else if (this.zeroRun == 2 && byteValue <= 3) {
                this.output.writeByte((byte) 3);
                if (byteValue == 0) {
                    this.zeroRun = 1;
                } else {
                    this.zeroRun = 0;
                }
            } else {
                this.zeroRun = 0;
            }
        } else {
            this.zeroRun = 0;
        }
        this.output.writeByte((byte) byteValue);
    }

    @Override
    public final void reset() {
        this.range = 510;
        this.low = 0;
        this.bitsLeft = 23;
        this.pendingByte = 255;
        this.pendingCount = 0;
    }

    @Override
    public final void finish() {
        // A set bit above the window of low is a carry: it turns the held byte into pendingByte +
        // 1 and each held 0xFF into 0x00.
        if ((this.low >> (32 - this.bitsLeft)) != 0) {
            writeByte(this.pendingByte + 1);
            while (this.pendingCount > 1) {
                writeByte(0);
                this.pendingCount--;
            }
            this.low -= (1 << (32 - this.bitsLeft));
        } else {
            if (this.pendingCount > 0)
                writeByte(this.pendingByte);
            while (this.pendingCount > 1) {
                writeByte(255);
                this.pendingCount--;
            }
        }
        // These bits pass through the raw bit buffer, so flush must follow for a partial last byte
        // to reach the output.
        writeBits(this.low >> 8, 24 - this.bitsLeft);
    }

    private void renormalize() {
        if (this.bitsLeft < 12) {
            int lead_byte = this.low >> (24 - this.bitsLeft);
            this.bitsLeft += 8;
            this.low &= -1 >>> this.bitsLeft;
            // A 0xFF could still become 0x00 through a later carry, so it is only counted.
            // pendingCount covers the held byte and the 0xFF bytes after it.
            if (lead_byte == 255) {
                this.pendingCount++;
                return;
            }
            if (this.pendingCount > 0) {
                int carry = lead_byte >> 8;
                int byte0 = this.pendingByte + carry;
                this.pendingByte = lead_byte & 255;
                this.writeByte(byte0);
                int byte1 = (carry + 255) & 255;
                while (this.pendingCount > 1) {
                    this.writeByte(byte1);
                    this.pendingCount--;
                }
            } else {
                this.pendingCount = 1;
                this.pendingByte = lead_byte;
            }
        }
    }

    @Override
    public final void encodeBin(int ctxIdx, int bin) {
        // H.265 9.3.4.4.2: split the range, take the MPS or LPS part, renormalise
        ContextModel ctx = contexts.models[ctxIdx];
        // range stays within 256..510, so range >> 6 is 4..7. For example, state 5 with range 510
        // reads entry 5 * 4 + 7 - 4 = 23.
        int lps = RANGE_LPS[(ctx.state << 2) + (range >> 6) - 4];
        range -= lps;
        if (bin != ctx.mps) {
            low += range;
            range = lps;
            if (ctx.state == 0) ctx.mps = 1 - ctx.mps;
            ctx.state = NEXT_STATE_LPS[ctx.state];
        } else {
            ctx.state = NEXT_STATE_MPS[ctx.state];
        }
        while (range < 256) {
            low <<= 1;
            range <<= 1;
            bitsLeft--;
            renormalize();
        }
    }

    @Override
    public final void encodeBypass(int bin) {
        this.low <<= 1;
        if (bin != 0)
            this.low += this.range;
        --this.bitsLeft;
        renormalize();
    }

    @Override
    public final void encodeAlignedBin(int bin) {
        // A 1 keeps the final 2 of the range, scaled by seven shifts to 256. A 0 renormalises only
        // when the reduced range falls under 256.
        this.range -= 2;
        if (bin != 0) {
            this.low += this.range;
            this.low <<= 7;
            this.range = 256;
            this.bitsLeft -= 7;
        } else {
            if (this.range < 256) {
                this.low <<= 1;
                this.range <<= 1;
                --this.bitsLeft;
            } else
                return;
        }
        renormalize();
    }

    @Override
    public final void flush() {
        while (bitCount >= 8) {
            writeByte((bitBuffer >> (bitCount - 8)) & 0xFF);
            bitCount -= 8;
        }
        if (bitCount > 0) {
            writeByte((bitBuffer << (8 - bitCount)));
            bitCount = 0;
        }
        bitBuffer = 0;
    }

    @Override
    public final byte[] getBytes() {
        return output.toByteArray();
    }
}
