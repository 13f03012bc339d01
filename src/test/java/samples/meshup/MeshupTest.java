/*
 * Runs the Meshup command line in-process through picocli on small meshes written into a JUnit
 * temporary folder, capturing what it prints, then reads back the tileset.json it writes with
 * Jackson. Each test checks exit codes and messages along with the asset version, bounding boxes,
 * child transforms and content names, so the expected numbers are derived by hand from the mesh
 * coordinates.
 */
package samples.meshup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.sis.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

class MeshupTest {

  // 1 x 2 x 3, with a quad, the v/vt/vn forms and negative indices
  private static final String BOX = "v 0 0 0\nv 1 0 0\nv 1 2 0\nv 0 2 0\nv 0 0 3\nv 1 0 3\nv 1 2 3\nv 0 2 3\n" +
                                    "f 1 2 3 4\nf 5/1 6/1/1 7//1\nf -4 -2 -1\n";
  /**
   * The 3D Tiles box of BOX is its centre, then its x, y and z half-axes: x 0..1, y 0..2 and z
   * 0..3 give centre (0.5, 1, 1.5) and half-lengths 0.5, 1 and 1.5.
   */
  private static final double[] BOX_BOX = {0.5, 1, 1.5, 0.5, 0, 0, 0, 1, 0, 0, 0, 1.5};

  @TempDir
  Path dir;

  private String output;

  /**
   * Standard output and error share one buffer, so usage, errors and progress can be searched
   * together; the finally block restores the real streams even when execute throws.
   */
  private int run(final String... args) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final PrintStream out = System.out;
    final PrintStream err = System.err;
    System.setOut(new PrintStream(bytes, true));
    System.setErr(new PrintStream(bytes, true));
    try {
      // Case-insensitive enum values let the tests pass draco, version_1_1 and y_to_z in lower
      // case.
      return new CommandLine(new Meshup()).setCaseInsensitiveEnumValuesAllowed(true).execute(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
      output = bytes.toString();
    }
  }

  private String write(final String name, final String text) throws Exception {
    Files.createDirectories(dir.resolve(name).getParent());
    return Files.writeString(dir.resolve(name), text).toString();
  }

  private JsonNode tileset(final String folder, final String pointer) throws Exception {
    return new ObjectMapper().readTree(dir.resolve(folder + "/tileset.json").toFile()).at(pointer);
  }

  private double[] rootBox(final String folder) throws Exception {
    return new ObjectMapper().treeToValue(tileset(folder, "/root/boundingVolume/box"), double[].class);
  }

  @Test
  void missingOptionsPrintTheUsage() {
    // Picocli's exit code for a usage error is 2.
    assertEquals(2, run());
    assertTrue(output.contains("Missing required options") && output.contains("Usage:"), output);
  }

  @Test
  void objBecomesTilesetAndItsGlbConvertsBack() throws Exception {
    final String obj = write("box.obj", BOX);
    assertEquals(0, run("-i", obj, "-o", dir + "/v10", "-m", "draco"));
    assertTrue(output.contains("0% (") && output.contains("100% ("), output);
    assertEquals("1.0", tileset("v10", "/asset/version").asText());
    assertArrayEquals(BOX_BOX, rootBox("v10"), 1e-9);
    // Version 1.0 content is b3dm, recognised by its first four bytes.
    assertEquals("b3dm", new String(Files.readAllBytes(dir.resolve("v10/box.b3dm")), 0, 4));

    assertEquals(0, run("-i", obj, "-o", dir + "/v11", "-T", "version_1_1"));
    assertEquals("1.1", tileset("v11", "/asset/version").asText());
    // The 1.1 GLB is fed back as input; glTF positions are 32-bit floats, hence the looser
    // tolerance below.
    assertEquals(0, run("-i", dir + "/v11/box.glb", "-o", dir + "/glb"));
    assertArrayEquals(BOX_BOX, rootBox("glb"), 1e-6);
  }

  @Test
  void folderTakesMeshesAndSubfoldersOnlyWhenRecursive() throws Exception {
    write("in/box.obj", BOX);
    write("in/notes.txt", "not a mesh");
    write("in/sub/box.obj", BOX);
    assertEquals(0, run("-i", dir + "/in", "-o", dir + "/flat"));
    // Without -R, notes.txt is skipped and sub is not entered, so only one child remains.
    assertEquals(1, tileset("flat", "/root/children").size());
    assertEquals(0, run("-i", dir + "/in", "-o", dir + "/deep", "-R"));
    // With -R both meshes are named box, so the second one gets the suffix _2.
    assertTrue(Files.exists(dir.resolve("deep/box.b3dm")) && Files.exists(dir.resolve("deep/box_2.b3dm")));
  }

  @Test
  void preTransformsReplaceTheGlobalShift() throws Exception {
    final String obj = write("box.obj", BOX);
    final String xyz = write("box.xyz", "10 20 -100\n");
    assertEquals(0, run("-i", obj, "-o", dir + "/shift"));
    // The box.xyz beside box.obj shifts by (10, 20, -100), moving the centre from (0.5, 1, 1.5) to
    // (10.5, 21, -98.5).
    assertArrayEquals(new double[]{10.5, 21, -98.5, 0.5, 0, 0, 0, 1, 0, 0, 0, 1.5}, rootBox("shift"), 1e-9);

    assertEquals(0, run("-i", obj, "-o", dir + "/yz", "-p", "y_to_z"));
    assertTrue(output.contains("shift file will be ignored: " + xyz), output);
    // y_to_z maps (x, y, z) to (x, -z, y): z 0..3 becomes y -3..0 (centre -1.5) and y 0..2 becomes
    // z 0..2 (centre 1).
    assertArrayEquals(new double[]{0.5, -1.5, 1, 0.5, 0, 0, 0, 1.5, 0, 0, 0, 1}, rootBox("yz"), 1e-9);

    write("box.matrix", "2 0 0 5\n0 1 0 0\n0 0 1 0\n0 0 0 1\n");
    assertEquals(0, run("-i", obj, "-o", dir + "/matrix", "-p", "MATRIX_FILE"));
    // The row-major matrix doubles x and adds 5, so x 0..1 becomes 5..7, with centre 6 and
    // half-length 1.
    assertArrayEquals(new double[]{6, 1, 1.5, 1, 0, 0, 0, 1, 0, 0, 0, 1.5}, rootBox("matrix"), 1e-9);
    write("box.matrix", "1 2 3\n");
    assertEquals(0, run("-i", obj, "-o", dir + "/short", "-p", "MATRIX_FILE"));
    assertTrue(output.contains("matrix file could not be read"), output);
    // An unreadable matrix leaves the box unmoved, and the box.xyz shift is not applied in its
    // place.
    assertArrayEquals(BOX_BOX, rootBox("short"), 1e-9);
  }

  @Test
  void referencesPlaceTheMeshOnTheEarth() throws Exception {
    // EPSG:32631 is WGS 84 / UTM zone 31N, whose central meridian, at easting 500000, is 3 degrees
    // east.
    final String utm = "v 500000 5650000 10\nv 500100 5650000 10\nv 500100 5650100 20\nf 1 2 3\n";
    final String wkt = CRS.forCode("EPSG:32631").toWKT();
    // reference file, its text, and whether it is given with -r
    final String[][] cases = {
            {"a/ref.epsg", "EPSG:32631", "-r"}, {"b/ref.prj", wkt, "-r"}, {"c/ref.ref", "32631", "-r"},
            {"d/mesh.prj", wkt, ""}, {"e/directory.epsg", "32631", ""}
    };
    for (String[] c : cases) {
      final String reference = write(c[0], c[1]);
      // The first letter names a folder for each case, so each mesh sits only beside its own
      // reference file.
      final String folder = c[0].substring(0, 1);
      final String mesh = write(folder + "/mesh.obj", utm);
      final String out = dir + "/" + folder + "/out";
      // Without -r, the reference must be found beside the mesh, under the mesh's name or under
      // directory.
      assertEquals(0, c[2].isEmpty() ? run("-i", mesh, "-o", out) : run("-i", mesh, "-o", out, "-r", reference), output);
      final double[] t = new ObjectMapper().treeToValue(tileset(folder + "/out", "/root/children/0/transform"), double[].class);
      // Elements 12 to 14 of the column-major transform are its translation, whose length should
      // be the Earth's radius here, within 10 km.
      assertEquals(6365e3, Math.sqrt(t[12] * t[12] + t[13] * t[13] + t[14] * t[14]), 10e3, c[0]);
      assertEquals(3, Math.toDegrees(Math.atan2(t[13], t[12])), 0.01, c[0]);
      // The root box shares the earth-centred frame, so its centre lies within 100 m of the
      // tile's.
      assertEquals(t[12], rootBox(folder + "/out")[0], 100, c[0]);
    }
    final String unreadable = write("ref.txt", "EPSG:32631");
    assertEquals(1, run("-i", write("f/mesh.obj", utm), "-o", dir + "/f/out", "-r", unreadable));
    assertTrue(output.contains("No reference decoder can decode " + unreadable), output);
  }

  @Test
  void failuresSetTheExitCode() throws Exception {
    assertEquals(1, run("-i", dir + "/missing.obj", "-o", dir + "/out"));
    // Face index 9 names a vertex that a two-vertex mesh lacks.
    assertEquals(2, run("-i", write("bad.obj", "v 0 0 0\nv 1 0 0\nf 1 2 9\n"), "-o", dir + "/bad"));
    assertTrue(output.contains("names a vertex that does not exist"), output);
    Files.createDirectories(dir.resolve("empty"));
    assertEquals(2, run("-i", dir + "/empty", "-o", dir + "/none"));
    assertTrue(output.contains("no OBJ or GLB input files"), output);
    // the content passes through the cache folder, which can't be made where a file stands
    assertEquals(2, run("-i", write("box.obj", BOX), "-o", dir + "/cached", "--cache", dir + "/bad.obj"));
  }
}
