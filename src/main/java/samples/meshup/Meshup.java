/*
 * Runs as a picocli command that turns OBJ or GLB meshes into an OGC 3D Tiles output folder. main
 * hands the arguments to picocli, which fills the option fields and then invokes call. call
 * gathers the input files, passes each option value into a single conversion request, and
 * optionally adds a per-file pre-transform and a reference decoded from a file. It then blocks on
 * the request's result and turns the outcome into a process exit code. Progress callbacks update
 * one instance field so that each percentage is printed only once.
 */
package samples.meshup;

import com.luciad.format.tiled3d.ogc3dtiles.a;
import com.luciad.g.c;
import com.luciad.model.ILcdModelReferenceDecoder;
import com.luciad.model.TLcdCompositeModelReferenceDecoder;
import com.luciad.reference.TLcdModelReferenceDecoder;
import com.luciad.reference.format.TLcdEPSGModelReferenceDecoder;
import com.luciad.reference.format.TLcdWKTModelReferenceDecoder;
import com.luciad.util.at;
import com.luciad.util.bg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Sample command line program for generating 3DTiles from an OBJ (.obj) or glTF (.glb) dataset
 *
 * Example use:
 *
 * To process a single OBJ file:
 *   -i C:\path\to\file.obj -o C:\path\to\output
 *
 * To recursively process all files with a specific reference:
 *   -i C:\path\to\meshes -o C:\path\to\output -R -r C:\path\to\ref.prj
 *
 * To process a Y-up mesh without geo-reference:
 *   -i C:\path\to\file.obj -o C:\path\to\output -p Y_TO_Z
 */
@Command(header = "Sample command line program for generating 3DTiles from an OBJ (.obj) or glTF (.glb) dataset",
         footer = {
                 "",
                 "Geo-reference:",
                 "   You can specify a geo-reference in three ways:",
                 "   - Using the --reference option, pointing to a .prj, .epsg or .ref file",
                 "   - By having a .prj, .epsg or .ref file with the same name as the mesh input file(s)",
                 "   - By having a directory.prj (or .epsg or .ref) in the folder with the mesh input file(s)",
                 "",
                 "Global shift:",
                 "   The process will pick up any .xyz file with the same name as an input mesh.",
                 "   If the xyz file's first line is a 3D point, it will apply it as a global shift",
                 "   on the corresponding mesh and in the same reference that the mesh is defined in.",
                 "   Example syntax of xyz file: 0 0 -100",
                 "",
                 "Pre-transformation:",
                 "   You can define a transformation to apply to the input data using the --preTransform option.",
                 "   - The Y_TO_Z option will rotate the input meshes, so that a Y-up input mesh becomes Z-up.",
                 "   - The MATRIX_FILE option causes Meshup to read a .matrix file with the same name as the mesh input file(s).",
                 "   The .matrix file should have 16 numbers that define an affine transformation matrix, in row-major order.",
                 "   The input mesh will be transformed using the matrix before georeferencing happens.",
                 "",
                 "NOTE: the combination of a pre-transform and a global shift is not supported.",
                 "   If a pre-transform is defined, any .xyz file present will be ignored.",
                 "   The .matrix file can however incorporate a global shift, see the documentation for more information."
         },
         usageHelpWidth = 120)
public class Meshup implements Callable<Integer> {

  // Shared by every run and used only in call, and only when --reference is given; the three
  // decoders are combined into one composite so that a single vE call handles the supported
  // reference file kinds.
  private static final TLcdCompositeModelReferenceDecoder sReferenceDecoder =
          new TLcdCompositeModelReferenceDecoder(
                  new ILcdModelReferenceDecoder[]{
                          new TLcdWKTModelReferenceDecoder(),
                          new TLcdModelReferenceDecoder(),
                          new TLcdEPSGModelReferenceDecoder()
                  }
          );

  @Option(names = {
          "-i",
          "--input"
  }, description = "the input file or folder, e.g. \"path/to/file.obj\" or \"path/to/objs/\". Supported formats are OBJ and GLB.", required = true)
  private String inputFileOrDirectory;

  @Option(names = {"-o", "--output"}, description = "the output folder for the processed 3DTiles: \"path/to/output/\"", required = true)
  private String outputPath;

  // picocli fills ${DEFAULT-VALUE} in the help text from this field's initial value, so the help
  // shows the actual temporary path on the running machine.
  @Option(names = {"--cache"}, description = "the cache folder to store temporary files: \"path/to/cache/\". The default value depends on the " +
                                  "system-wide temporary files folder, on this system it is " +
                                  "${DEFAULT-VALUE}.")
  private String cacheBasePath = c.THU.toString();

  // With setCaseInsensitiveEnumValuesAllowed in main, "y_to_z" on the command line selects Y_TO_Z
  // as well.
  @Option(names = {"-p", "--preTransform"},
          description = "apply a pre-transform to the data. Valid values: ${COMPLETION-CANDIDATES}. " +
                        "(default: ${DEFAULT-VALUE}).")
  private PreTransform preTransform = PreTransform.NONE;

  @Option(names = {"-R", "--recursive"}, description = "if -i points to a folder, scan it for input files recursively.")
  private Boolean recursive = false;

  @Option(names = {
          "-r",
          "--reference"
  }, description = "the file containing the reference of the model (.prj, .epsg or .ref): \"path/to/ref.prj\"")
  private String referencePath = null;

  // Ignored whenever --forcePNG is set, because call then passes 1.0f in its place.
  @Option(names = {
          "-q",
          "--textureQuality"
  }, description = "the texture quality (from 0.0 to 1.0, use 1.0 for PNG encoding)")
  private Float textureQuality = 0.7f;

  @Option(names = {
          "-f",
          "--forcePNG"
  }, description = "force PNG encoding. By default PNG is not forced. Use this to enable transparency for some types of data.")
  private Boolean forcePNG = false;

  // picocli converts the defaultValue string to the enum and applies it when the option is absent,
  // and the help text's ${DEFAULT-VALUE} shows that string.
  @Option(names = {
          "-m",
          "--meshCompression"
  }, description = "the mesh compression algorithm to use in the 3DTiles encoding. Valid values: ${COMPLETION-CANDIDATES}. (default: ${DEFAULT-VALUE})",
          defaultValue = "DRACO")
  private a meshCompression = a.lhn;

  @Option(names = {
          "-v",
          "--maxVertices"
  }, description = "the maximum number of vertices in a single tile. " +
                   "Default is ${DEFAULT-VALUE}. " +
                   "Increase this number to end up with a less deep tree, but bigger tiles.")
  private Integer maxVerticesPerTile = 15000;

  @Option(names = {
          "-t",
          "--maxTextureSize"
  }, description = "the maximum texture size to use per tile. " +
                   "Default is ${DEFAULT-VALUE}, which indicates a texture of " +
                   "${DEFAULT-VALUE}x${DEFAULT-VALUE}. " +
                   "Increase this value to reduce tile depth.")
  private Integer maxTextureSize = 1024;

  @Option(names = {
          "-d",
          "--dropSmallParts"
  }, description = "drop small complex parts before simplifying tiles. This increases computational cost, but can simplification " +
                   "increase quality for highly unbalanced meshes.")
  private Boolean dropSmallParts = false;

  @Option(names = {
          "-b",
          "--preserveBorders"
  }, description = "preserve borders. Disabled by default. This parameter improves border simplification at a computational cost. Use this " +
                   "when " +
                   "you see holes in the resulting 3DTiles or when meshes are badly distorted near their borders, e.g. at the base of a " +
                   "building.")
  private Boolean preserveBorders = false;

  @Option(names = {
          "-s",
          "--strategy"
  }, description = "the strategy to use. Uses QUADRID_EDGE_COLLAPSE by default. (QUADRIC_EDGE_COLLAPSE, CLUSTERING, DROP_SMALL_PARTS)")
  private com.luciad.g.a simplificationStrategy = com.luciad.g.a.THO;

  @Option(names = {
          "-c",
          "--forceColor"
  }, description = "convert textures in output mesh to a single averaged color. This option can be used to discard textures from an output " +
                   "mesh. Instead, " +
                   "individual textures will be converted to an average color.")
  private Boolean textureColor = false;

  // As with meshCompression, the defaultValue string is converted to the enum type when -T is not
  // supplied.
  @Option(names = {
          "-T",
          "--tilesetVersion"
  }, description = "the OGC 3D Tiles version of the output tileset. " +
                   "Valid values: ${COMPLETION-CANDIDATES}. (default: ${DEFAULT-VALUE})",
          defaultValue = "VERSION_1_0")
  private com.luciad.format.tiled3d.ogc3dtiles.c tileSetVersion =
          com.luciad.format.tiled3d.ogc3dtiles.c.lhs;

  // Starts at -1 so the first report with a percentage of 0 or more always differs from it and
  // gets printed.
  private int previousPercentage = -1;


  // Prints the version line before any argument parsing, so it appears even for --help or invalid
  // arguments.
  public static void main(final String[] args) {
    // gdJ() yields an Optional; when it is empty, the fixed placeholder text is printed instead.
    System.out.println("Meshup version: " + at.gdJ().orElse("'Unknown Product'") + ' ' + at.gdM());
    // picocli parses args into a fresh Meshup, runs call, and returns its Integer as the exit
    // status: 0 on success, 1 if interrupted, 2 on an execution failure.
    System.exit(new CommandLine(Meshup.class).setCaseInsensitiveEnumValuesAllowed(true).execute(args));
  }

  @Override
  public Integer call() throws IOException, InterruptedException, ExecutionException {
    // The input list is resolved first, so a missing path throws before any request is built. Each
    // option then goes into the chained request; when forcePNG is true, the quality argument
    // becomes 1.0f whatever -q says.
    final String[] filePaths = getFilePaths(inputFileOrDirectory, recursive);

    // build conversion request
    final c meshConversionRequest =
            c.fMb()
                                                                            .iw(filePaths)
                                                                            .Wf(outputPath)
                                                                            .Wg(cacheBasePath)
                                                                            .d(tileSetVersion)
                                                                            .aP(
                                                                                    forcePNG ?
                                                                                    1.0f :
                                                                                    textureQuality)
                                                                            .XZ(maxTextureSize)
                                                                            .Ya(maxVerticesPerTile)
                                                                            .b(simplificationStrategy)
                                                                            .rT(dropSmallParts)
                                                                            .rU(preserveBorders)
                                                                            .rV(textureColor)
                                                                            .rW(forcePNG)
                                                                            .f(meshCompression)
                                                                            .i(this::reportProgress);


    // Only one pre-transform applies. In both cases any sibling .xyz shift files are reported as
    // ignored, matching the help footer's rule that a pre-transform excludes a global shift.
    if (preTransform == PreTransform.Y_TO_Z) {
      // pre-transform case 1: y-up to z-up
      double[] transform = createYToZTransform();
      // The lambda ignores its argument and returns the same array object for every input file.
      meshConversionRequest.h((obj) -> transform);
      warnForXyzFilesWithPreTransform(filePaths);
    } else if (preTransform == PreTransform.MATRIX_FILE) {
      // pre-transform case 2: read an affine transform from the given matrix file
      meshConversionRequest.h((path) -> readAdjacentMatrixFile(path));
      warnForXyzFilesWithPreTransform(filePaths);
    }


    // reference
    if (referencePath != null) {
      // Without -r, br is not called here. The footer's adjacent .prj/.epsg/.ref lookup is not
      // done anywhere in this class.
      meshConversionRequest.br(sReferenceDecoder.vE(referencePath));
    }


    // send request to meshup and wait for conversion to finish
    try {
      // Blocks until the conversion result is available via get(). The two checked exceptions
      // below are mapped to distinct exit codes, and their stack traces go to stderr.
      meshConversionRequest.fMc().get();
    } catch (InterruptedException e) {
      e.printStackTrace();
      System.out.println("Meshup failed because an InterruptedException was thrown: " +
                         e.getMessage());
      return 1;
    } catch (ExecutionException e) {
      e.printStackTrace();
      System.out.println("Meshup failed because an ExecutionException was thrown: " +
                         e.getMessage());
      return 2;
    }

    // Reached only when get() returned normally.
    return 0;
  }

  // A path that is a regular file is returned unchanged, whatever its extension; only directory
  // scans filter by extension.
  private static String[] getFilePaths(final String inputFileOrDirectory,
                                       final boolean recursive) throws IOException {
    Path inputPath = Paths.get(inputFileOrDirectory);
    // Fails fast with IllegalArgumentException, so a mistyped input never starts a conversion.
    if (!Files.exists(inputPath)) {
      throw new IllegalArgumentException("Path " + inputPath + " does not exist.");
    } else if (!Files.isDirectory(inputPath)) {
      return new String[]{inputFileOrDirectory};
    } else {
      // directory given, find all OBJ or GLB files in this directory
      try (Stream<Path> paths = Files.walk(inputPath, recursive ? Integer.MAX_VALUE : 1)) {
        // A walk depth of 1 visits only the direct children, while Integer.MAX_VALUE descends into
        // every subfolder. The start directory itself is dropped by isRegularFile. The extension
        // test is case-insensitive, so "Roof.GLB" is kept. An empty folder yields an empty array,
        // and try-with-resources closes the walk's directory handles.
        return paths.filter(Files::isRegularFile)
                    .filter(p -> p.toString().toLowerCase().endsWith(".obj") ||
                                 p.toString().toLowerCase().endsWith(".glb"))
                    .map(Path::toString)
                    .toArray(String[]::new);
      }
    }
  }

  // Progress goes to stderr, while warnings and failures go to stdout. This keeps the two streams
  // separable.
  private void reportProgress(final bg<?> progress) {
    String message = progress.getMessage();
    // The cast truncates, so 0.459 becomes 45. Repeated callbacks within the same whole percent
    // are suppressed by the comparison below.
    int percentage = (int)(progress.getProgress() * 100);
    if (percentage != previousPercentage) {
      System.err.println(percentage + "% (" + message + ")");
      previousPercentage = percentage;
    }
  }

  // The check is per input file: for "dir/a.obj" it looks for "dir/a.xyz", and it only prints a
  // warning, never stopping the run.
  private static void warnForXyzFilesWithPreTransform(final String[] filePaths) {
    for (String filePath : filePaths) {
      String xyzFile = withExtension(filePath, ".xyz");
      if (Files.exists(Path.of(xyzFile))) {
        System.out.println("Warning: since a pre-transformation was requested, the following shift file will " +
                           "be ignored: " + xyzFile);
      }
    }
  }

  /**
   * Swaps the last extension of the file name for the given one, or appends it to a file name without one.
   */
  private static String withExtension(final String filePath, final String extension) {
    // Only the last path element is inspected, so dots in folder names are ignored. For
    // "/data/a.b/mesh.obj": fileName "mesh.obj", dot 4, length 18 - 8 + 4 = 14, giving
    // "/data/a.b/mesh" plus the new extension. For "dir/mesh", dot is -1 and the result is
    // "dir/mesh.xyz".
    final String fileName = Path.of(filePath).getFileName().toString();
    final int dot = fileName.lastIndexOf('.');
    return (dot < 0 ? filePath : filePath.substring(0, filePath.length() - fileName.length() + dot)) + extension;
  }

  /**
   * This transform is used when you use the --preTransform Y_TO_Z commandline option. It does not perform any georeferencing.
   */
  private static double[] createYToZTransform() {
    // A rotation about X: a point (x, y, z) maps to (x, -z, y). So the Y-up direction (0, 1, 0)
    // becomes the Z-up direction (0, 0, 1), and the bottom row keeps the matrix affine.
    return new double[]{
            // row-major order, like the .matrix files
            1, 0, 0, 0,
            0, 0, -1, 0,
            0, 1, 0, 0,
            0, 0, 0, 1
    };
  }

  /**
   * When the {@link PreTransform#MATRIX_FILE} option is active, Meshup looks for a .matrix file
   * next to the given OBJ/GLB file. If found, it reads the matrix that will then be used to transform
   * the input file before georeferencing.
   * The matrix file should have 16 numbers that define an affine transformation matrix, in row-major order
   */
  private static double[] readAdjacentMatrixFile(final String filePath) {
    final String matrixFile = withExtension(filePath, ".matrix");
    final File file = new File(matrixFile);
    if (file.exists()) {
      // Lines are joined with spaces, so the 16 numbers may be spread over any number of lines,
      // e.g. four rows of four.
      try (Stream<String> stream = Files.lines(file.toPath())) {
        final String data = stream.collect(Collectors.joining(" "));
        final double[] result = new double[16];
        // The trim stops leading whitespace from creating an empty first token. An empty file
        // still splits into one empty token and so fails the length check.
        final String[] strValues = data.trim().split("\\s+");
        // Fewer than 16 tokens means rejection. Tokens after the 16th are ignored.
        if (strValues.length < 16) {
          System.out.println("matrix file could not be read or is not formatted correctly: " + matrixFile);
          return null;
        }
        for (int i = 0; i < 16; i++) {
          result[i] = Double.parseDouble(strValues[i]);
        }
        return result;
      } catch (IOException | NumberFormatException e) {
        System.out.println("matrix file could not be read or is not formatted correctly: " + matrixFile);
      }
    }
    // Reached silently when no .matrix file exists, and after a read or parse failure has been
    // reported.
    return null;
  }

  /**
   * Values that specify a transformation to apply to the input data (see {@link Meshup#preTransform} option).
   */
  public enum PreTransform {
    /** no transformation is applied */
    NONE,
    /** the input data is expected to be y-up and will be converted into z-up data via a rotation transform */
    Y_TO_Z,
    /** the input data will be transformed via an affine transform that is read from a matrix file */
    MATRIX_FILE,
  }
}
