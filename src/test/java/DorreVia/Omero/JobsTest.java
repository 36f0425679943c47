/*
 * Runs each command of the plugin against a folder store built in a temporary directory, which the
 * stub gateway serves as if it were an OMERO server. makeStore lays out two users, three projects,
 * three datasets and five images as id-name folders and files, and points the system property
 * omero.root at that store before every test. run and omero build a SciJava module, fill in its
 * parameters and run it through ModuleRunner inside onMacroThread. There, ImageJ macro options
 * answer the dialogs the commands open, and System.out is captured for the assertions. One Context
 * is shared by all tests.
 */
package DorreVia.Omero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.imagej.patcher.LegacyInjector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scijava.Context;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.module.Module;
import org.scijava.module.ModuleRunner;
import org.scijava.module.process.PostprocessorPlugin;
import org.scijava.module.process.PreprocessorPlugin;
import org.scijava.plugin.PluginService;

/** Each job run as its users run it, headless, with its dialogs answered by macro options. */
public class JobsTest {
	static {
		// Runs before any ImageJ 1.x class is loaded in this JVM, so the legacy patches can still
		// be applied to those classes.
		LegacyInjector.preinit();
	}

	private static final Context context = new Context();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root, out, day1;

	@Before
	public void makeStore() throws IOException {
		root = tmp.newFolder("store");
		out = tmp.newFolder("out");
		// The login table read by the stub DefaultOMEROService: alice with password secret, whom
		// omero() logs in as, and bob, whose data must never be downloaded for alice.
		Files.write(new File(root, "users.properties").toPath(), "alice=secret\nbob=pw\n".getBytes());
		// Dataset 1652 of alice's project 2; 1652 is the largest id in the store, so the first
		// upload gets 1653.
		day1 = new File(root, "1-alice/2-Cells/1652-Day 1");
		image(new File(day1, "10-ramp.tif"), "8-bit ramp");
		image(new File(day1, "11-a:b.tif"), "16-bit random");
		image(new File(root, "1-alice/3-Tissue/4-Slides/12-white.tif"), "RGB white");
		// After the id is stripped, its name is white.tif, the same as image 12, so the tests can
		// check how same-named files in one dataset are saved.
		image(new File(root, "1-alice/3-Tissue/4-Slides/14-white.tif"), "8-bit black");
		image(new File(root, "5-bob/6-Other/7-Set/13-black.tif"), "32-bit black");
		// Points the stub login and gateway at this store; each test gets a fresh temporary
		// folder.
		System.setProperty("omero.root", root.getPath());
	}

	private static void image(File file, String type) {
		file.getParentFile().mkdirs();
		// 16 by 8 pixels and one slice; the type string picks the bit depth and the fill.
		IJ.saveAsTiff(IJ.createImage("image", type, 16, 8, 1), file.getPath());
	}

	private static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Runs the job on a thread named as ImageJ's macro threads and returns what it printed. */
	static String onMacroThread(String options, Runnable job) throws InterruptedException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Macro.setOptions binds the options to the calling thread, so it must run inside the new
		// thread. The name Run$_job is what makes ImageJ hand those options to the dialogs the job
		// opens.
		Thread thread = new Thread(() -> {
			Macro.setOptions(options);
			job.run();
		}, "Run$_job");
		thread.start();
		// Waiting here keeps System.out swapped until the job has ended; an exception thrown by
		// the job only ends that thread, and the caller still gets whatever was printed.
		thread.join();
		System.setOut(stdout);
		return printed.toString();
	}

	/** Runs a command as Fiji does: parameters set, services injected, pre- and postprocessed. */
	private static String run(Class<? extends Command> type, Map<String, Object> inputs, String options,
			Module[] ran) throws InterruptedException {
		CommandService commands = context.service(CommandService.class);
		PluginService plugins = context.service(PluginService.class);
		Module module = commands.moduleService().createModule(commands.getCommand(type));
		inputs.forEach((name, value) -> {
			module.setInput(name, value);
			// Resolving marks the input as set, so the preprocessors do not prompt for it.
			module.resolveInput(name);
		});
		// Hands the module back through ran, so a test can reach the command object after it has
		// run.
		ran[0] = module;
		return onMacroThread(options, new ModuleRunner(context, module,
				plugins.createInstancesOfType(PreprocessorPlugin.class),
				plugins.createInstancesOfType(PostprocessorPlugin.class)));
	}

	private String omero(Class<? extends Command> type, String password, String choice, Module... ran)
			throws InterruptedException {
		Map<String, Object> inputs = new HashMap<>();
		inputs.put("server", "localhost");
		inputs.put("port", 4064);
		inputs.put("user", "alice");
		inputs.put("password", password);
		// please=[out/] answers the folder prompt with the temporary out folder; when no array is
		// passed, a throwaway one receives the module.
		return run(type, inputs, "please=[" + out + "/] " + choice, ran.length > 0 ? ran : new Module[1]);
	}

	@Test
	public void convertEvosTiffsResavesTiffsInAllSubfolders() throws Exception {
		File tif = new File(out, "a.tif"), tiff = new File(out, "sub/deeper/b.TIFF"), text = new File(out, "c.txt");
		image(tif, "8-bit ramp");
		image(new File(out, "sub/deeper/b.tiff"), "16-bit ramp");
		// The file is saved under a lower-case name and then renamed, so on disk it carries an
		// upper-case .TIFF extension.
		new File(out, "sub/deeper/b.tiff").renameTo(tiff);
		Files.write(text.toPath(), "text".getBytes());
		for (File file : new File[] { tif, tiff, text }) {
			// Zero timestamps show afterwards which files the command rewrote: both TIFFs must
			// change, and the text file must not.
			file.setLastModified(0);
		}
		String log = run(ConvertEvosTiffs.class, new HashMap<>(), "select=[" + out + "/]", new Module[1]);
		assertTrue(log, log.contains("Resaving file 2 of 2"));
		assertTrue(tif.lastModified() > 0 && tiff.lastModified() > 0);
		assertEquals(0, text.lastModified());
		assertEquals(16, IJ.openImage(tiff.getPath()).getBitDepth());
	}

	@Test
	public void convertEvosTiffsWithoutFolderSavesNothing() throws Exception {
		// The options have no select key, so the folder prompt gets no answer.
		String log = run(ConvertEvosTiffs.class, new HashMap<>(), "other=x", new Module[1]);
		assertTrue(log, log.contains("No folder selected"));
	}

	@Test
	public void tiffHeaderReaderPrintsCoreAndOriginalMetadata() throws Exception {
		File stack = new File(out, "stack.tif");
		IJ.saveAsTiff(IJ.createImage("stack", "16-bit ramp", 32, 24, 3), stack.getPath());
		// The options are null: the macro thread serves only to capture what parseTiff prints.
		String printed = onMacroThread(null, () -> TiffHeaderReader.parseTiff(stack.getPath()));
		assertTrue(printed, printed.contains("Series count = 1"));
		// PixelType 3 is the stub reader's code for unsigned 16-bit, and ImageCount 3 comes from
		// the stack's three slices.
		assertTrue(printed.contains("SizeX = 32\n  SizeY = 24\n  SizeZ = 3\n  SizeC = 1\n  SizeT = 1\n"
				+ "  PixelType = 3\n  ImageCount = 3"));
		assertTrue(printed.contains("ImageWidth = 32") && printed.contains("BitsPerSample: 16"));
	}

	@Test
	public void omeroTestingLogsInAndDownloadsNothing() throws Exception {
		// The dataset is picked by its item text, the dataset id followed by project/dataset, the
		// same form getImages builds.
		String log = omero(OmeroTesting.class, "secret", "dataset=[1652 Cells/Day 1]");
		assertTrue(log, log.contains("Testing OMERO"));
		assertEquals(0, out.list().length);
	}

	@Test
	public void saveImageSequencesWritesTiffsNamedAfterCleanedImageNames() throws Exception {
		String log = omero(SaveImageSequences.class, "secret", "dataset=[1652 Cells/Day 1]");
		// The stored name a:b.tif is what follows the first dash of 11-a:b.tif; the saved file has
		// the colon replaced by an underscore.
		assertTrue(log, log.contains("Saving a:b.tif"));
		ImagePlus saved = IJ.openImage(new File(out, "a_b.tif").getPath());
		// Both images are 16-bit, so their pixel arrays are short[].
		assertArrayEquals((short[]) IJ.openImage(new File(day1, "11-a:b.tif").getPath()).getProcessor().getPixels(),
				(short[]) saved.getProcessor().getPixels());
		assertTrue(new File(out, "ramp.tif").isFile());
	}

	@Test
	public void saveOriginalDataCopiesTheDatasetsFiles() throws Exception {
		// Dataset 4 holds 12-white.tif and 14-white.tif, both named white.tif. The first keeps
		// that name and the second is expected with its id 14 as a prefix, giving exactly two
		// files.
		omero(SaveOriginalData.class, "secret", "dataset=[4 Tissue/Slides]");
		assertArrayEquals(bytes(new File(root, "1-alice/3-Tissue/4-Slides/12-white.tif")),
				bytes(new File(out, "white.tif")));
		assertArrayEquals(bytes(new File(root, "1-alice/3-Tissue/4-Slides/14-white.tif")),
				bytes(new File(out, "14_white.tif")));
		assertEquals(2, out.list().length);
	}

	@Test
	public void saveOriginalProjectDataWritesProjectAndDatasetFolders() throws Exception {
		Module[] ran = new Module[1];
		// Passing ran keeps the command object, so downLoadData can be called on it again below.
		omero(SaveOriginalProjectData.class, "secret", "project=[2 Cells]", ran);
		assertArrayEquals(bytes(new File(day1, "11-a:b.tif")), bytes(new File(out, "Cells/Day 1/a_b.tif")));
		assertEquals(2, new File(out, "Cells/Day 1").list().length);
		// Project 3 also belongs to alice but was not chosen.
		assertFalse(new File(out, "Tissue").exists());

		// No project has id 7, which is bob's dataset, so the command must log that the project is
		// missing rather than throw.
		String log = onMacroThread(null, () -> {
			try {
				((SaveOriginalProjectData<?>) ran[0].getDelegateObject()).downLoadData(7);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(log, log.contains("Project not found."));
	}

	@Test
	public void saveOriginalUserdataWritesOnlyTheUsersProjects() throws Exception {
		omero(SaveOriginalUserdata.class, "secret", "");
		assertArrayEquals(bytes(new File(day1, "10-ramp.tif")), bytes(new File(out, "alice/Cells/Day 1/ramp.tif")));
		assertTrue(new File(out, "alice/Tissue/Slides/14_white.tif").isFile());
		// bob's project 6 and its image 13 must not appear.
		assertArrayEquals(new String[] { "alice" }, out.list());
	}

	@Test
	public void wrongPasswordIsLoggedAndNothingIsWritten() throws Exception {
		// users.properties holds secret for alice, so the login fails before any file is written.
		String log = omero(SaveOriginalData.class, "wrong", "dataset=[1652 Cells/Day 1]");
		assertTrue(log, log.contains("Problem loading the data"));
		assertEquals(0, out.list().length);
	}

	@Test
	public void smallOmeroTestUploadsBlobsIntoDataset1652() throws Exception {
		File samples = new File(System.getProperty("plugins.dir"), "samples");
		samples.mkdirs();
		// Creates the sample blobs.gif under plugins.dir that SmallOmeroTest's upload starts from;
		// the stored copy is compared with temp/blobs.tif below.
		IJ.saveAs(IJ.createImage("blobs", "8-bit ramp", 32, 16, 1), "gif", new File(samples, "blobs.gif").getPath());
		String log = omero(SmallOmeroTest.class, "secret", "");
		// 1653 is nextId: the largest id in the store, 1652, plus 1.
		assertTrue(log, log.contains("Image uploaded with id: 1653"));
		assertArrayEquals(bytes(new File(IJ.getDir("temp"), "blobs.tif")), bytes(new File(day1, "1653-blobs.tif")));

		// The rename gives the dataset id 15, so 1652 no longer exists and the Client stub's
		// lookup throws NoSuchElementException.
		day1.renameTo(new File(day1.getParentFile(), "15-Day 1"));
		log = omero(SmallOmeroTest.class, "secret", "");
		assertTrue(log, log.contains("NoSuchElementException"));
		// The folder still holds three files, 10, 11 and 1653, so the second run uploaded nothing.
		assertEquals(3, new File(root, "1-alice/2-Cells/15-Day 1").list().length);
	}

	@Test
	public void openOmeroDatasetOpensTheChosenImages() throws Exception {
		// Clears windows left by earlier tests, so the lookups below find only these images.
		WindowManager.closeAllWindows();
		onMacroThread("server=localhost port=4064 user=alice password=secret dataset=[1652 Cells/Day 1]",
				() -> new Open_Omero_Dataset<>().run(""));
		// Titles come from the stored names with their id stripped; width 16 is the size every
		// test image is created with.
		ImagePlus ramp = WindowManager.getImage("ramp.tif");
		assertNotNull(ramp);
		assertEquals(16, ramp.getWidth());
		assertNotNull(WindowManager.getImage("a:b.tif"));
	}
}
