// Stands in for the outside SDK: decodes a .epsg file holding a code such as "EPSG:32631" or "32631".
package com.luciad.reference.format;

import com.luciad.model.ILcdModelReferenceDecoder;
import com.luciad.reference.TLcdModelReferenceDecoder;

import java.io.IOException;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class TLcdEPSGModelReferenceDecoder implements ILcdModelReferenceDecoder {

  @Override
  public CoordinateReferenceSystem vE(final String path) throws IOException {
    return TLcdModelReferenceDecoder.decode(path, ".epsg", false);
  }
}
