/*
 * Holds the slice units and finds them by the number stored in sliceType. pruneUnits sets the
 * target's state to 3 and keeps only the target, the units in its left, top, top-right and
 * top-left dependency lists, and units flagged keep. It resets refCount to 1 on each unit it
 * keeps. hasPending and firstPending treat any state below 2 as pending.
 */
package com.fenrevia.image.heic.encoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class UnitList {
    boolean modified;
    List<SliceContext> units = new ArrayList<>();

    final void pruneUnits(int unitId) {
        SliceContext target = findUnit(unitId);
        target.state = 3;
        Iterator<SliceContext> iter = units.iterator();
        while (iter.hasNext()) {
            SliceContext u = iter.next();
            // Marks from an earlier prune are cleared so only this target's dependencies survive.
            u.marked = false;
        }
        Iterator<Integer> ref = target.leftDeps.iterator();
        while (ref.hasNext()) {
            int id = ref.next();
            SliceContext u = findUnit(id);
            u.marked = true;
        }
        ref = target.topDeps.iterator();
        while (ref.hasNext()) {
            int id = ref.next();
            SliceContext u = findUnit(id);
            u.marked = true;
        }
        ref = target.topRightDeps.iterator();
        while (ref.hasNext()) {
            int id = ref.next();
            SliceContext u = findUnit(id);
            u.marked = true;
        }
        ref = target.topLeftDeps.iterator();
        while (ref.hasNext()) {
            int id = ref.next();
            SliceContext u = findUnit(id);
            u.marked = true;
        }
        target.marked = true;
        // Kept units keep their order in a new list that replaces units.
        List<SliceContext> keep = new ArrayList<>();
        iter = units.iterator();
        while (iter.hasNext()) {
            SliceContext u = iter.next();
            if (u.marked || u.keep) {
                u.refCount = 1;
                keep.add(u);
            }
        }
        units = keep;
    }

    final boolean hasPending() {
        Iterator<SliceContext> iter = units.iterator();
        while (iter.hasNext()) {
            SliceContext u = iter.next();
            // SubStreamWriter leaves new units at state 1, so they count as pending; pruned
            // targets at state 3 do not.
            if (u.state < 2) {
                return true;
            }
        }
        return false;
    }

    final SliceContext firstPending() {
        Iterator<SliceContext> iter = units.iterator();
        while (iter.hasNext()) {
            SliceContext u = iter.next();
            if (u.state < 2) {
                return u;
            }
        }
        return null;
    }

    final SliceContext findUnit(int unitId) {
        Iterator<SliceContext> iter = units.iterator();
        while (iter.hasNext()) {
            SliceContext u = iter.next();
            // The first unit with that number wins, and null is returned when none matches.
            if (u.sliceType == unitId) {
                return u;
            }
        }
        return null;
    }
}
