// Stands in for the outside SDK's mesh conversion engine. A plain stand-in: it writes each input
// mesh (OBJ or GLB) as one tile of a 3D Tiles tileset, with its pre-transform or global shift and its
// geo-reference. It does not simplify, build a level-of-detail tree, encode textures or compress:
// the settings for those are only held.
package com.luciad.g;

import com.luciad.model.ILcdModelReferenceDecoder;
import com.luciad.model.TLcdCompositeModelReferenceDecoder;
import com.luciad.reference.TLcdModelReferenceDecoder;
import com.luciad.reference.format.TLcdEPSGModelReferenceDecoder;
import com.luciad.reference.format.TLcdWKTModelReferenceDecoder;
import com.luciad.util.bg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorData;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.io.GltfModelReader;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class c {

  public static final Path THU = Path.of(System.getProperty("java.io.tmpdir"), "meshup");

  private static final ILcdModelReferenceDecoder sReferenceDecoder = new TLcdCompositeModelReferenceDecoder(
          new ILcdModelReferenceDecoder[]{
                  new TLcdWKTModelReferenceDecoder(),
                  new TLcdEPSGModelReferenceDecoder(),
                  new TLcdModelReferenceDecoder()
          });

  // Keeps SIS from warning that it has no EPSG database; the field keeps the logger and its level.
  private static final Logger sSisLogger = Logger.getLogger("org.apache.sis");

  static {
    sSisLogger.setLevel(Level.SEVERE);
  }

  private String[] inputPaths = new String[0];
  private String outputPath;
  private String cachePath = THU.toString();
  private com.luciad.format.tiled3d.ogc3dtiles.c tilesetVersion = com.luciad.format.tiled3d.ogc3dtiles.c.lhs;
  private float textureQuality;
  private int maxTextureSize;
  private int maxVerticesPerTile;
  private a strategy;
  private boolean dropSmallParts;
  private boolean preserveBorders;
  private boolean forceColor;
  private boolean forcePNG;
  private com.luciad.format.tiled3d.ogc3dtiles.a meshCompression;
  private Consumer<bg<?>> progressListener = event -> {
  };
  private Function<String, double[]> preTransform;
  private CoordinateReferenceSystem reference;

  public static c fMb() {
    return new c();
  }

  public c iw(final String[] inputPaths) {
    this.inputPaths = inputPaths;
    return this;
  }

  public c Wf(final String outputPath) {
    this.outputPath = outputPath;
    return this;
  }

  public c Wg(final String cachePath) {
    this.cachePath = cachePath;
    return this;
  }

  public c d(final com.luciad.format.tiled3d.ogc3dtiles.c tilesetVersion) {
    this.tilesetVersion = tilesetVersion;
    return this;
  }

  /**
   * Only stored: the stub writes no textures or materials, so texture quality, size and the colour
   * and PNG flags change nothing in its output, unlike the SDK, which uses these settings to
   * encode textures.
   */
  public c aP(final float textureQuality) {
    this.textureQuality = textureQuality;
    return this;
  }

  public c XZ(final int maxTextureSize) {
    this.maxTextureSize = maxTextureSize;
    return this;
  }

  /**
   * Only stored: each tile here keeps every vertex and triangle of its input mesh, with no split
   * by vertex count and no simplification, so this and the strategy, small-part and border
   * settings have no effect in the stub, unlike the SDK.
   */
  public c Ya(final int maxVerticesPerTile) {
    this.maxVerticesPerTile = maxVerticesPerTile;
    return this;
  }

  public c b(final a strategy) {
    this.strategy = strategy;
    return this;
  }

  public c rT(final boolean dropSmallParts) {
    this.dropSmallParts = dropSmallParts;
    return this;
  }

  public c rU(final boolean preserveBorders) {
    this.preserveBorders = preserveBorders;
    return this;
  }

  public c rV(final boolean forceColor) {
    this.forceColor = forceColor;
    return this;
  }

  public c rW(final boolean forcePNG) {
    this.forcePNG = forcePNG;
    return this;
  }

  /**
   * Only stored: the stub always writes plain float32 positions and uint32 indices, so choosing
   * DRACO gives no compressed meshes here, unlike the SDK.
   */
  public c f(final com.luciad.format.tiled3d.ogc3dtiles.a meshCompression) {
    this.meshCompression = meshCompression;
    return this;
  }

  public c i(final Consumer<bg<?>> progressListener) {
    this.progressListener = progressListener;
    return this;
  }

  /** The function gives a row-major 4x4 matrix for an input path, or null for none. */
  public c h(final Function<String, double[]> preTransform) {
    this.preTransform = preTransform;
    return this;
  }

  public c br(final CoordinateReferenceSystem reference) {
    this.reference = reference;
    return this;
  }

  /** Starts the conversion on another thread; a failure completes the Future exceptionally. */
  public Future<Void> fMc() {
    return CompletableFuture.runAsync(() -> {
      try {
        convert();
      } catch (Exception e) {
        throw new CompletionException(e);
      }
    });
  }

  private void convert() throws Exception {
    if (inputPaths.length == 0) {
      throw new IOException("There are no OBJ or GLB input files to convert.");
    }
    final Path output = Files.createDirectories(Path.of(outputPath));
    final Path cache = Files.createDirectories(Path.of(cachePath));
    final boolean version11 = tilesetVersion == com.luciad.format.tiled3d.ogc3dtiles.c.VERSION_1_1;
    final String extension = version11 ? ".glb" : ".b3dm";
    final double[] rootBounds = bounds(List.of());
    final Set<String> names = new HashSet<>();
    final StringJoiner children = new StringJoiner(",");
    for (int n = 0; n < inputPaths.length; n++) {
      final Path input = Path.of(inputPaths[n]);
      progressListener.accept(new bg<>(this, "Converting " + input, (double) n / inputPaths.length));
      final List<double[]> positions = new ArrayList<>();
      final IntStream.Builder triangles = IntStream.builder();
      if (input.toString().toLowerCase().endsWith(".glb")) {
        readGlb(input, positions, triangles);
      } else {
        readObj(input, positions, triangles);
      }
      final int[] indices = triangles.build().toArray();
      if (Arrays.stream(indices).anyMatch(index -> index < 0 || index >= positions.size())) {
        throw new IOException("A face in " + input + " names a vertex that does not exist.");
      }

      final String fileName = input.getFileName().toString();
      final String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
      final double[] matrix = preTransform != null ? preTransform.apply(inputPaths[n]) :
                              readShift(input.resolveSibling(base + ".xyz"));
      if (matrix != null) {
        for (double[] p : positions) {
          final double[] q = p.clone();
          for (int r = 0; r < 3; r++) {
            p[r] = matrix[4 * r] * q[0] + matrix[4 * r + 1] * q[1] + matrix[4 * r + 2] * q[2] + matrix[4 * r + 3];
          }
        }
      }

      // With a reference, the positions go to earth-centred coordinates, relative to the mesh's centre.
      final CoordinateReferenceSystem crs = reference != null ? reference : findReference(input, base);
      final double[] centre = new double[3];
      if (crs != null) {
        final MathTransform toEarth = CRS.findOperation(
                crs.getCoordinateSystem().getDimension() == 2 ? CRS.compound(crs, CommonCRS.Vertical.ELLIPSOIDAL.crs()) : crs,
                CommonCRS.WGS84.geocentric(), null).getMathTransform();
        for (double[] p : positions) {
          toEarth.transform(p, 0, p, 0, 1);
        }
        final double[] earthBounds = bounds(positions);
        for (int k = 0; k < 3; k++) {
          centre[k] = (earthBounds[k] + earthBounds[k + 3]) / 2;
        }
        for (double[] p : positions) {
          for (int k = 0; k < 3; k++) {
            p[k] -= centre[k];
          }
        }
      }
      final double[] tileBounds = bounds(positions);
      for (int k = 0; k < 3; k++) {
        rootBounds[k] = Math.min(rootBounds[k], tileBounds[k] + centre[k]);
        rootBounds[k + 3] = Math.max(rootBounds[k + 3], tileBounds[k + 3] + centre[k]);
      }

      String name = base;
      for (int k = 2; !names.add(name); k++) {
        name = base + "_" + k;
      }
      final Path content = cache.resolve(name + extension);
      final byte[] glb = glb(positions, indices, tileBounds);
      Files.write(content, version11 ? glb : b3dm(glb));
      Files.move(content, output.resolve(name + extension), StandardCopyOption.REPLACE_EXISTING);
      final String transform = crs == null ? "" : "\"transform\":" + Arrays.toString(
              new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, centre[0], centre[1], centre[2], 1}) + ",";
      // The stub builds no level-of-detail tree: each input becomes one leaf under the root with
      // geometric error 0 and additive refinement, where the SDK builds a hierarchy of simplified
      // tiles.
      children.add("{" + transform + "\"boundingVolume\":{\"box\":" + box(tileBounds) + "},\"geometricError\":0," +
                   "\"content\":{\"uri\":\"" + name + extension + "\"}}");
    }

    final double error = Math.hypot(Math.hypot(rootBounds[3] - rootBounds[0], rootBounds[4] - rootBounds[1]),
                                    rootBounds[5] - rootBounds[2]);
    final Path tileset = output.resolve("tileset.json");
    Files.writeString(tileset, "{\"asset\":{\"version\":\"" + (version11 ? "1.1" : "1.0") + "\"},\"geometricError\":" + error +
                               ",\"root\":{\"boundingVolume\":{\"box\":" + box(rootBounds) + "},\"geometricError\":" + error +
                               ",\"refine\":\"ADD\",\"children\":[" + children + "]}}");
    progressListener.accept(new bg<>(this, "Wrote " + tileset, 1));
  }

  private static void readObj(final Path input, final List<double[]> positions, final IntStream.Builder triangles)
          throws IOException {
    for (String line : Files.readAllLines(input, StandardCharsets.ISO_8859_1)) {
      final String[] tokens = line.trim().split("\\s+");
      if (tokens[0].equals("v")) {
        positions.add(new double[]{Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3])});
      } else if (tokens[0].equals("f")) {
        // 1-based or negative (relative) vertex indices, polygons fanned into triangles
        final int[] face = new int[tokens.length - 1];
        for (int k = 0; k < face.length; k++) {
          final int index = Integer.parseInt(tokens[k + 1].split("/")[0]);
          face[k] = index < 0 ? positions.size() + index : index - 1;
        }
        for (int k = 2; k < face.length; k++) {
          triangles.add(face[0]).add(face[k - 1]).add(face[k]);
        }
      }
    }
  }

  private static void readGlb(final Path input, final List<double[]> positions, final IntStream.Builder triangles)
          throws IOException {
    for (MeshModel mesh : new GltfModelReader().read(input.toAbsolutePath()).getMeshModels()) {
      for (MeshPrimitiveModel primitive : mesh.getMeshPrimitiveModels()) {
        final int first = positions.size();
        final AccessorFloatData data = (AccessorFloatData) primitive.getAttributes().get("POSITION").getAccessorData();
        for (int e = 0; e < data.getNumElements(); e++) {
          // glTF is Y-up
          positions.add(new double[]{data.get(e, 0), -data.get(e, 2), data.get(e, 1)});
        }
        final AccessorData indices = primitive.getIndices() == null ? null : primitive.getIndices().getAccessorData();
        for (int e = 0; e < (indices == null ? data : indices).getNumElements(); e++) {
          triangles.add(first + (indices == null ? e :
                                 indices instanceof AccessorIntData ints ? ints.get(e) :
                                 indices instanceof AccessorShortData shorts ? shorts.getInt(e) :
                                 ((AccessorByteData) indices).getInt(e)));
        }
      }
    }
  }

  private static double[] readShift(final Path xyzFile) throws IOException {
    if (Files.exists(xyzFile)) {
      try {
        final double[] point = Arrays.stream(Files.readAllLines(xyzFile).get(0).trim().split("\\s+"))
                                     .mapToDouble(Double::parseDouble).toArray();
        if (point.length == 3) {
          return new double[]{1, 0, 0, point[0], 0, 1, 0, point[1], 0, 0, 1, point[2], 0, 0, 0, 1};
        }
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        // the first line is not a 3D point: no shift
      }
    }
    return null;
  }

  private static CoordinateReferenceSystem findReference(final Path input, final String base) throws IOException {
    for (String name : new String[]{base, "directory"}) {
      for (String extension : new String[]{".prj", ".epsg", ".ref"}) {
        final Path file = input.resolveSibling(name + extension);
        if (Files.exists(file)) {
          return sReferenceDecoder.vE(file.toString());
        }
      }
    }
    return null;
  }

  /** min x, y, z and max x, y, z */
  private static double[] bounds(final List<double[]> positions) {
    final double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (double[] p : positions) {
      for (int k = 0; k < 3; k++) {
        bounds[k] = Math.min(bounds[k], p[k]);
        bounds[k + 3] = Math.max(bounds[k + 3], p[k]);
      }
    }
    return bounds;
  }

  private static String box(final double[] bounds) {
    final double[] box = new double[12];
    for (int k = 0; k < 3; k++) {
      box[k] = (bounds[k] + bounds[k + 3]) / 2;
      box[3 + 4 * k] = (bounds[k + 3] - bounds[k]) / 2;
    }
    return Arrays.toString(box);
  }

  /** A GLB with float32 positions turned back to Y-up, their bounds b, and uint32 indices; both chunks end on 8 bytes. */
  private static byte[] glb(final List<double[]> positions, final int[] indices, final double[] b) {
    final int positionBytes = 12 * positions.size();
    final ByteBuffer bin = ByteBuffer.allocate((positionBytes + 4 * indices.length + 7) / 8 * 8).order(ByteOrder.LITTLE_ENDIAN);
    for (double[] p : positions) {
      bin.putFloat((float) p[0]).putFloat((float) p[2]).putFloat((float) -p[1]);
    }
    for (int index : indices) {
      bin.putInt(index);
    }
    String json = String.format(Locale.ROOT,
            "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}]," +
            "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1}]}]," +
            "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":%d,\"type\":\"VEC3\",\"min\":%s,\"max\":%s}," +
            "{\"bufferView\":1,\"componentType\":5125,\"count\":%d,\"type\":\"SCALAR\"}]," +
            "\"bufferViews\":[{\"buffer\":0,\"byteLength\":%d,\"target\":34962},{\"buffer\":0,\"byteOffset\":%d,\"byteLength\":%d,\"target\":34963}]," +
            "\"buffers\":[{\"byteLength\":%d}]}",
            positions.size(), Arrays.toString(new float[]{(float) b[0], (float) b[2], (float) -b[4]}),
            Arrays.toString(new float[]{(float) b[3], (float) b[5], (float) -b[1]}), indices.length,
            positionBytes, positionBytes, 4 * indices.length, bin.capacity());
    json += " ".repeat((8 - (json.length() + 20) % 8) % 8);
    final ByteBuffer glb = ByteBuffer.allocate(28 + json.length() + bin.capacity()).order(ByteOrder.LITTLE_ENDIAN);
    glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity())
       .putInt(json.length()).putInt(0x4E4F534A).put(json.getBytes(StandardCharsets.US_ASCII))
       .putInt(bin.capacity()).putInt(0x004E4942).put(bin.array());
    return glb.array();
  }

  private static byte[] b3dm(final byte[] glb) {
    // 28-byte header and a feature table padded to 20 bytes, so that the GLB starts on 8 bytes
    final byte[] featureTable = "{\"BATCH_LENGTH\":0}  ".getBytes(StandardCharsets.US_ASCII);
    final ByteBuffer b3dm = ByteBuffer.allocate(28 + featureTable.length + glb.length).order(ByteOrder.LITTLE_ENDIAN);
    b3dm.put("b3dm".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(b3dm.capacity())
        .putInt(featureTable.length).putInt(0).putInt(0).putInt(0).put(featureTable).put(glb);
    return b3dm.array();
  }
}
