// Stands in for the outside SDK: decodes a .prj file holding WKT.
package com.luciad.reference.format;

import com.luciad.model.ILcdModelReferenceDecoder;
import com.luciad.reference.TLcdModelReferenceDecoder;

import java.io.IOException;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class TLcdWKTModelReferenceDecoder implements ILcdModelReferenceDecoder {

  @Override
  public CoordinateReferenceSystem vE(final String path) throws IOException {
    return TLcdModelReferenceDecoder.decode(path, ".prj", true);
  }
}
