/*
 * Its single method prints a message and returns null whatever arguments it gets, building no
 * tree.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.CodingTree;
import com.fenrevia.image.heic.cabac.PictureDecoder;

/**
 * Transform residual search
 */
class StubTransformSearch {

    public TransformTree search(HeicEncoder2 encoder, CodingTree source, PictureDecoder ctx, TransformTree tree, int partIndex, int chromaQpOffset, int cbfCrossPlane) {
        System.out.println("should not be called");
        return null;
    }
}
