// Stands in for the outside SDK: decodes the geo-reference held in a file.
package com.luciad.model;

import java.io.IOException;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface ILcdModelReferenceDecoder {

  CoordinateReferenceSystem vE(String path) throws IOException;
}
