package sample;

import static org.junit.jupiter.api.Assertions.*;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts Main as Application.launch does: a new Main, start(Stage) on the FX thread.
 * Needs a display (xvfb-run -a).
 */
public class MainTest {

	Main main;
	Stage stage;

	@BeforeAll static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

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

	Main start() throws Exception {
		main = fx(() -> new Main());
		stage = fx(() -> new Stage());
		fx(() -> { main.start(stage); return null; });
		return main;
	}

	@AfterEach void hide() throws Exception {
		if (stage != null) fx(() -> { stage.hide(); return null; });
	}

	static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY,
			double screenX, double screenY, int clicks) throws Exception {
		fx(() -> {
			Event.fireEvent(node, new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, clicks,
					false, false, false, false, true, false, false, true, false, true, null));
			return null;
		});
	}

	@Test void startShowsStyledWindowWithLogo() throws Exception {
		start();
		assertTrue(stage.isShowing());
		assertEquals("ExcelConverter v1.0", stage.getTitle());
		Region pane = (Region) stage.getScene().getRoot();
		assertEquals(Color.WHITE, fx(() -> pane.getBackground().getFills().get(0).getFill()), "main.css not applied");
		assertFalse(main.fhnwLogoImg.isError());
		assertEquals(170, main.fhnwLogoImg.getWidth());
	}

	@Test void dragOnTopStripMovesStage() throws Exception {
		start();
		double x = stage.getX(), y = stage.getY();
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
		hide();
		start();
		mouse(main.minimizeAppBtn, MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, 1);
		assertTrue(stage.isIconified());
	}

	@Test void closeButtonExitsWithStatusZero() throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MainTest.class.getName()).inheritIO().start();
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
	}

	/** Starts Main and presses "X"; exits with 2 if that does not end the process. */
	public static void main(String[] args) throws Exception {
		startToolkit();
		Main main = fx(() -> new Main());
		fx(() -> { main.start(new Stage()); main.closeAppBtn.fire(); return null; });
		Thread.sleep(10000);
		System.exit(2);
	}
}
