/*
 * Drives the Main window end to end on a real JavaFX toolkit. Each test builds a Main and a Stage,
 * then fires buttons or synthetic mouse events and checks labels, the stage's state and the
 * workbook that was written. fx() is the bridge into the FX thread: it posts a Callable and blocks
 * until it returns. The native file dialog is driven from outside the JVM with xdotool. Converted
 * workbooks land in the working directory and are deleted after each test, and the close button is
 * checked in a child JVM.
 */
package sample;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Main as Application.launch does: a new Main, start(Stage) on the FX thread.
 * Needs a display (xvfb-run -a).
 */
public class MainTest {

	/**
	 * Static, so one directory serves every test in the class; tests keep file names distinct.
	 */
	@TempDir static Path tmp;
	Main main;
	Stage stage;

	/**
	 * Platform.startup throws IllegalStateException if the toolkit is already running, which is
	 * ignored here. Turning implicit exit off keeps the toolkit alive after a test hides its last
	 * window, so later fx() calls still run.
	 */
	@BeforeAll static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	/**
	 * The Callable's result or any Throwable completes the future, and get rethrows a failure as
	 * ExecutionException. The 30-second limit turns a stuck FX call into a TimeoutException
	 * instead of a hang.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Main and Stage are built on the FX thread because Stage must be created there. The fields
	 * are set so that hide() and the tests can reach them.
	 */
	Main start() throws Exception {
		main = fx(() -> new Main());
		stage = fx(() -> new Stage());
		fx(() -> { main.start(stage); return null; });
		return main;
	}

	@AfterEach void hide() throws Exception {
		if (stage != null) fx(() -> { stage.hide(); return null; });
	}

	/**
	 * Modifier flags are off, the primary button is marked down, the event is flagged as
	 * synthesized and still since press, and there is no pick result. It is fired straight at the
	 * node, so no hit testing takes place.
	 */
	static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY,
			double screenX, double screenY, int clicks) throws Exception {
		fx(() -> {
			Event.fireEvent(node, new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, clicks,
					false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
	}

	/**
	 * Stderr is merged into stdout so a single read drains both. The result is the trimmed output
	 * on exit status 0, otherwise null, so a failed search reads as "no window".
	 */
	static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		return p.waitFor() == 0 ? out : null;
	}

	/** CHOOSE FILE, then types the path into the open dialog, or cancels it when path is null. */
	void choose(String path) throws Exception {
		// Posted without waiting, because the dialog stays open until this method closes it.
		Platform.runLater(() -> main.fileChoserBtn.fire());
		// --sync blocks until a window whose whole title matches appears.
		String dialog = xdotool("search", "--sync", "--name", "^Open Resource File$");
		xdotool("windowfocus", "--sync", dialog);
		if (path == null) {
			xdotool("key", "Escape");
		} else {
			// Ctrl+L opens the location entry so the path can be typed as text, with 5 ms between
			// keys.
			xdotool("key", "ctrl+l");
			xdotool("type", "--delay", "5", path);
		}
		// the location entry's completion may take the first Return
		for (int i = 0; i < 40 && xdotool("search", "--name", "^Open Resource File$") != null; i++) {
			if (path != null) xdotool("key", "Return");
			Thread.sleep(250);
		}
		// An empty round trip waits until the FX thread has run the events queued before it.
		fx(() -> null);
	}

	@Test void chooseFileShowsPathAndEnablesConvert() throws Exception {
		start();
		choose(null);
		assertEquals("none", main.selectedLbl.getText());
		assertTrue(main.convertBtn.isDisabled());
		// Eight copies of the 19-character name give a 152-character folder, so the label must cut
		// the path to "..." plus its tail, 38 characters at most.
		Path dir = Files.createDirectories(tmp.resolve("a-long-folder-name-".repeat(8)));
		Path csv = Files.writeString(dir.resolve("run1.csv"), "Time,A\n\"2024/3/15 10:00:00\",1\n");
		choose(csv.toString());
		String shown = main.selectedLbl.getText();
		assertTrue(shown.startsWith("...") && shown.length() > 3 && shown.length() <= 38, shown);
		assertTrue(csv.toString().endsWith(shown.substring(3)));
		assertFalse(main.convertBtn.isDisabled());
		// a file that cannot be read leaves no earlier rows to convert under its name
		choose(tmp.resolve("gone.csv").toString());
		assertTrue(main.convertBtn.isDisabled());
	}

	static final String CSV = "Time,A,B\n\"2024/3/15 10:00:00\",512,498\n\"2024/3/15 10:00:30\",510,497\n";
	final List<Path> written = new ArrayList<>();

	@AfterEach void deleteWritten() throws Exception {
		for (Path file : written) Files.deleteIfExists(file);
	}

	/** Chooses name.csv with the given lines and converts it; returns the workbook it wrote. */
	Path convert(String name, String lines) throws Exception {
		// Registered before converting, so the workbook is deleted even if a later step fails.
		Path xlsx = Path.of(System.getProperty("user.dir"), name + ".xlsx");
		written.add(xlsx);
		choose(Files.writeString(tmp.resolve(name + ".csv"), lines).toString());
		// The caller reads the workbook right after this returns, which relies on the conversion
		// finishing inside the button's handler.
		fx(() -> { main.convertBtn.fire(); return null; });
		return xlsx;
	}

	static Sheet sheet(Path xlsx) throws Exception {
		try (InputStream in = Files.newInputStream(xlsx)) {
			// XSSFWorkbook reads the whole stream, so closing it afterwards leaves the sheet
			// usable.
			return new XSSFWorkbook(in).getSheetAt(0);
		}
	}

	@Test void convertWritesWorkbookBesideTemplate() throws Exception {
		start();
		Sheet sheet = sheet(convert("mt_convert", CSV));
		assertTrue(main.messageLbl.getText().contains("File conversion DONE"), main.messageLbl.getText());
		assertFalse(main.openFileBtn.isDisabled());
		// Cells are zero-based: M1 should hold 1.7 and M8 30. The CSV header goes to row 11 and
		// its data starts on row 12.
		assertEquals(1.7, sheet.getRow(0).getCell(12).getNumericCellValue());
		assertEquals(30, sheet.getRow(7).getCell(12).getNumericCellValue());
		assertEquals("Time", sheet.getRow(10).getCell(0).getStringCellValue());
		// Both the parser and POI's date conversion use the JVM's default time zone, so the two
		// values line up.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-15 10:00:00"),
				sheet.getRow(11).getCell(0).getDateCellValue());
		assertEquals(512, sheet.getRow(11).getCell(1).getNumericCellValue());
		assertEquals(497, sheet.getRow(12).getCell(2).getNumericCellValue());
	}

	@Test void convertErrorPaths() throws Exception {
		start();
		// "x1" cannot be parsed, so the message names the exception and no file is offered for
		// opening.
		convert("mt_bad", "Time,A\n\"2024/3/15 10:00:00\",x1\n");
		assertTrue(main.messageLbl.getText().contains("NumberFormatException"), main.messageLbl.getText());
		assertTrue(main.openFileBtn.isDisabled());
		// With the airflow field empty the conversion still succeeds, and M1 then holds 1.0.
		fx(() -> { main.airflowTextField.setText(""); return null; });
		assertEquals(1.0, sheet(convert("mt_noairflow", CSV)).getRow(0).getCell(12).getNumericCellValue());
	}

	@Test void evaluateCellValuesPrintsI12() throws Exception {
		start();
		convert("mt_eval", CSV);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so the captured text is complete before it is read, and the finally
		// block restores the real stream.
		System.setOut(new PrintStream(printed, true));
		try {
			main.evaluateCellValues("mt_eval");
			assertEquals("0.85", printed.toString().trim());
			printed.reset();
			main.evaluateCellValues("mt_missing");
			assertEquals("", printed.toString());
		} finally {
			System.setOut(out);
		}
	}

	@Test void openShowsConvertedFileThroughExplorerStandIn() throws Exception {
		start();
		Path xlsx = convert("mt_open", CSV);
		// The variable names the log that the launched explorer command writes. It is deleted
		// first so stale content cannot satisfy the wait, which lasts up to 100 × 100 ms.
		Path log = Path.of(System.getenv("EXPLORER_LOG"));
		Files.deleteIfExists(log);
		fx(() -> { main.openFileBtn.fire(); return null; });
		for (int i = 0; i < 100 && (!Files.exists(log) || Files.size(log) == 0); i++) Thread.sleep(100);
		assertEquals("select " + xlsx, Files.readString(log).trim());
	}

	@Test void startShowsStyledWindowWithLogo() throws Exception {
		start();
		assertTrue(stage.isShowing());
		assertEquals("ExcelConverter v1.0", stage.getTitle());
		Region pane = (Region) stage.getScene().getRoot();
		// Read on the FX thread; a white fill on the root shows the stylesheet took effect.
		assertEquals(Color.WHITE, fx(() -> pane.getBackground().getFills().get(0).getFill()), "main.css not applied");
		assertFalse(main.fhnwLogoImg.isError());
		assertEquals(170, main.fhnwLogoImg.getWidth());
	}

	@Test void dragOnTopStripMovesStage() throws Exception {
		start();
		double x = stage.getX(), y = stage.getY();
		// The drag goes from (100,30) to (150,70), a delta of (50,40), so the stage should move by
		// that amount within 0.5.
		mouse(main.hboxTop, MouseEvent.MOUSE_PRESSED, 100, 30, x + 100, y + 30, 1);
		mouse(main.hboxTop, MouseEvent.MOUSE_DRAGGED, 150, 70, x + 150, y + 70, 1);
		assertEquals(x + 50, stage.getX(), 0.5);
		assertEquals(y + 40, stage.getY(), 0.5);
	}

	@Test void minimiseButtonAndDoubleClickIconify() throws Exception {
		start();
		mouse(main.hboxTop, MouseEvent.MOUSE_CLICKED, 100, 30, 100, 30, 1);
		assertFalse(stage.isIconified());
		mouse(main.hboxTop, MouseEvent.MOUSE_CLICKED, 100, 30, 100, 30, 2);
		assertTrue(stage.isIconified());
		// start() replaces the stage field, so the first stage is hidden here; the after-each hook
		// reaches only the second.
		hide();
		start();
		mouse(main.minimizeAppBtn, MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, 1);
		assertTrue(stage.isIconified());
	}

	@Test void closeButtonExitsWithStatusZero() throws Exception {
		// Runs in a child JVM with the same classpath so that an exit triggered by the close
		// button cannot end the test run. The child must finish within 60 s with status 0, since
		// status 2 marks the fallback exit.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MainTest.class.getName()).inheritIO().start();
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
	}

	/** Starts Main and presses "X"; exits with 2 if that does not end the process. */
	public static void main(String[] args) throws Exception {
		startToolkit();
		Main main = fx(() -> new Main());
		// Start and the close press share one FX call, so the button fires as soon as the window
		// exists.
		fx(() -> { main.start(new Stage()); main.closeAppBtn.fire(); return null; });
		Thread.sleep(10000);
		System.exit(2);
	}
}
