/*
 * Builds LF channel correlation parameters through one private constructor: it either fills fixed
 * defaults or reads a u32 factor, two f16 bases and two 8-bit values, in that order.
 */
package com.fenrevia.image.jpegxl.data;

import java.io.IOException;

//LF channel correlation parameters, defaults used when all_default is set
class LFChannel {
    final int factor;
    final float baseX;
    final float baseB;
    final int x;
    final int b;

    private LFChannel(BitXL input, boolean all_default) throws IOException {
        if (all_default) {
            this.factor = 84;
            this.baseX = 0;
            this.baseB = 1;
            this.x = 128;
            this.b = 128;
        } else {
            this.factor = input.u32(84, 0, 256, 0, 2, 8, 258, 16);
            this.baseX = input.f16();
            this.baseB = input.f16();
            this.x = input.u(8);
            this.b = input.u(8);
        }
    }

    LFChannel() throws IOException {
        // Passing null is safe only because the default branch never reads input.
        this(null, true);
    }

    LFChannel(BitXL input) throws IOException {
        // The flag bit comes first in the stream and decides whether the fields follow.
        this(input, input.bool());
    }
}
