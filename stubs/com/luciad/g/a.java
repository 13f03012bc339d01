// Stands in for the outside SDK: the mesh simplification strategy.
package com.luciad.g;

public enum a {
  QUADRIC_EDGE_COLLAPSE,
  CLUSTERING,
  DROP_SMALL_PARTS;

  public static final a THO = QUADRIC_EDGE_COLLAPSE;
}
