// Stands in for the outside SDK: the version of a 3D Tiles tileset.
package com.luciad.format.tiled3d.ogc3dtiles;

public enum c {
  VERSION_1_0,
  VERSION_1_1;

  public static final c lhs = VERSION_1_0;
}
