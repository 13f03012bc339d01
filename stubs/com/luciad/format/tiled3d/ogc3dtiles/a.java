// Stands in for the outside SDK: the mesh compression of a 3D Tiles tileset.
package com.luciad.format.tiled3d.ogc3dtiles;

public enum a {
  NONE,
  DRACO;

  public static final a lhn = DRACO;
}
