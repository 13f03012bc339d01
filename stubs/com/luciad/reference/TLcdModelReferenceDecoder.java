// Stands in for the outside SDK: decodes a .ref file holding an EPSG code or WKT, with Apache SIS.
package com.luciad.reference;

import com.luciad.model.ILcdModelReferenceDecoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sis.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public class TLcdModelReferenceDecoder implements ILcdModelReferenceDecoder {

  @Override
  public CoordinateReferenceSystem vE(final String path) throws IOException {
    return decode(path, ".ref", null);
  }

  /**
   * Decodes a file with the given extension as WKT (true), as a code such as "EPSG:32631" or
   * "32631" (false), or as whichever of the two it holds (null).
   */
  public static CoordinateReferenceSystem decode(final String path, final String extension, final Boolean wkt)
          throws IOException {
    if (!path.toLowerCase().endsWith(extension)) {
      throw new IOException("Not a " + extension + " file: " + path);
    }
    final String text = Files.readString(Path.of(path)).trim();
    try {
      if (wkt != null ? wkt : text.contains("[")) {
        return CRS.fromWKT(text);
      }
      return CRS.forCode(text.matches("\\d+") ? "EPSG:" + text : text);
    } catch (FactoryException e) {
      throw new IOException("Could not decode the reference in " + path + ": " + e.getMessage(), e);
    }
  }
}
