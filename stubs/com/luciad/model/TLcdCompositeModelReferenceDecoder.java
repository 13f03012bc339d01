// Stands in for the outside SDK: tries its decoders in order.
package com.luciad.model;

import java.io.IOException;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class TLcdCompositeModelReferenceDecoder implements ILcdModelReferenceDecoder {

  private final ILcdModelReferenceDecoder[] decoders;

  public TLcdCompositeModelReferenceDecoder(final ILcdModelReferenceDecoder[] decoders) {
    this.decoders = decoders;
  }

  @Override
  public CoordinateReferenceSystem vE(final String path) throws IOException {
    IOException failure = new IOException("No reference decoder can decode " + path);
    for (ILcdModelReferenceDecoder decoder : decoders) {
      try {
        return decoder.vE(path);
      } catch (IOException e) {
        failure.addSuppressed(e);
      }
    }
    throw failure;
  }
}
