// Stands in for the outside SDK: the product information, read from the jar's manifest.
package com.luciad.util;

import java.util.Optional;

public final class at {

  private at() {
  }

  public static Optional<String> gdJ() {
    return Optional.ofNullable(at.class.getPackage().getImplementationTitle());
  }

  public static String gdM() {
    return Optional.ofNullable(at.class.getPackage().getImplementationVersion()).orElse("");
  }
}
