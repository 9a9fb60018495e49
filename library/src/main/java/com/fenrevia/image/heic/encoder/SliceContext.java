/*
 * Holds one slice's state as package-visible fields with no methods. These are the source and
 * reconstructed pictures, integer lists and four dependency lists that start empty, flags,
 * counters, a transform block, a parameter block, a root node and limits. Each field is created
 * together with the object, so none is null at construction except source, recon and done's
 * default false.
 */
package com.fenrevia.image.heic.encoder;

import com.fenrevia.image.heic.cabac.ParameterBlock;
import com.fenrevia.image.heic.cabac.PictureDecoder;
import com.fenrevia.image.heic.cabac.TransformBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-slice state: source and reconstructed pictures plus lists of boundaries, entry points,
 * offsets and sizes; prevPos starts at -1.
 */
final class SliceContext {
    int sliceType;
    PictureDecoder source, recon;
    List<Integer> sliceBoundaries = new ArrayList<>();
    List<Integer> entryPoints = new ArrayList<>();
    List<Integer> offsets = new ArrayList<>();
    List<Integer> sizes = new ArrayList<>();
    TransformBlock transformBlock = new TransformBlock();
    int depth = 0;
    private int prevPos = -1;
    private int curPos = 0;
    boolean first = true, active = true, done;
    ParameterBlock params = new ParameterBlock();
    /** 1 pending, 2 encoding, 3 done */
    int state;
    boolean marked, keep;
    int refCount;
    List<Integer> leftDeps = new ArrayList<>(), topDeps = new ArrayList<>(), topRightDeps = new ArrayList<>(),
            topLeftDeps = new ArrayList<>();
    /**
     * Declared as Node but created as a CodingUnit.
     */
    Node node = new CodingUnit();
    BlockParams limits = new BlockParams();
}
