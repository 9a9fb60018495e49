/*
 * Abstract quadtree node with position, log2 size, rate and distortion.
 */
package com.fenrevia.image.heic.edata;

abstract class ENode {

  // Quadtree node information
  int x;
  int y;
  int log2Size = 3;
  float rate = 0;
  float distortion = 0;

  int type;

  abstract ENode deepCopy();

}
