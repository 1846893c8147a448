/*
 * Tests the program update at log in through the UI. offerUpdate fills a temporary folder with
 * random bytes for the named jars and sets two system properties. Each test then logs in and
 * checks the dialog, the progress box and the lib folder. The first test offers only the app jar,
 * so nothing is left behind. The second offers both jars, checks the .new copies byte for byte,
 * then confirms and checks that the copies replaced the jars.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.testfx.util.WaitForAsyncUtils;

import oblafen.framework.support.ConfigurationManager;

/**
 * Issue: program update at log in. The restart test ends the FX toolkit, so it runs last.
 * Starting the program again is seen, not done: the test's command line is surefire's fork, whose
 * second copy would rerun this class; a security manager records and refuses the start.
 */
@TestMethodOrder(OrderAnnotation.class)
class ProgramUpdateTest extends ProgramTestSupport {
	private static final String APP = ConfigurationManager.APP_FILE_NAME;
	private static final String CORE = ConfigurationManager.CORE_FILE_NAME;

	/** The program starts without a library folder (runs before the program starts). */
	@RegisterExtension
	static final BeforeAllCallback noLibraryFolder = context -> {
		// Files.walk lists a folder before its contents, so the reverse order deletes each file
		// before the folder that holds it.
		Path lib = appRoot.toPath().resolve("lib");
		if (Files.exists(lib))
			try (Stream<Path> files = Files.walk(lib)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	};

	/** A server folder holding the given program files with random bytes; newer version offered. */
	private static Path offerUpdate(String... names) throws Exception {
		Path dir = Files.createTempDirectory("program");
		for (String name : names) {
			// Random contents mean that a byte match later proves the file came from this folder
			// and was not left by an earlier run.
			byte[] bytes = new byte[4096];
			new Random().nextBytes(bytes);
			Files.write(dir.resolve(name), bytes);
		}
		// The properties stay set for the rest of the JVM, and a later call replaces both values.
		System.setProperty("stub.program.dir", dir.toString());
		System.setProperty("stub.version", "7.5.1");
		return dir;
	}

	private static List<String> libFiles() throws Exception {
		try (Stream<Path> files = Files.list(appRoot.toPath().resolve("lib"))) {
			// Sorted, so the assertions don't depend on the order in which the file system lists
			// names.
			return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	@Order(1)
	void aFileTheServerCannotGiveShowsTheErrorAndLeavesNoNewFile() throws Exception {
		offerUpdate(APP);
		login("admin", "admin1234");
		// The folder holds no core jar, so its download fails and the message names CORE.
		assertEquals("존재하지 않는 프로그램 파일입니다: " + CORE, dialogText());
		answer(ButtonType.OK);
		assertFalse(node("#vbxProgress").isVisible());
		assertTrue(node("#btnLogin").isVisible());
		// No .new file may remain after the failure; the listing serves as the failure message.
		assertTrue(libFiles().stream().noneMatch(f -> f.endsWith(".new")), libFiles().toString());
	}

	@Test
	@Order(2)
	void newerServerVersionDownloadsBothFilesAndRestartReplacesTheJars() throws Exception {
		Path dir = offerUpdate(APP, CORE);
		Path lib = appRoot.toPath().resolve("lib");
		// An existing jar with other content, so the final byte checks show that it was
		// overwritten.
		Files.write(lib.resolve(APP), "old".getBytes());
		List<Boolean> progress = new CopyOnWriteArrayList<>();
		VBox vbxProgress = node("#vbxProgress");
		ProgressBar pgbProgress = node("#pgbProgress");
		// Records each show or hide of the box. A show counts as true only when the bar is
		// indeterminate (progress below zero), so List.of(true, false) means shown once while
		// indeterminate, then hidden. The listener runs on the FX thread, hence the thread-safe
		// list.
		vbxProgress.visibleProperty().addListener((o, was, shown) -> progress.add(shown && pgbProgress.getProgress() < 0));

		login("admin", "admin1234");
		assertEquals("프로그램이 업데이트 되어 종료 후 재실행합니다.", dialogText());
		assertEquals(List.of(true, false), progress);
		assertArrayEquals(Files.readAllBytes(dir.resolve(APP)), Files.readAllBytes(lib.resolve(APP.replace(".jar", ".new"))));
		assertArrayEquals(Files.readAllBytes(dir.resolve(CORE)), Files.readAllBytes(lib.resolve(CORE.replace(".jar", ".new"))));

		// Runs Thread::currentThread on the FX thread to obtain that thread, which is joined once
		// the program ends.
		Thread fxThread = WaitForAsyncUtils.asyncFx(Thread::currentThread).get();
		List<String> started = new CopyOnWriteArrayList<>();
		// Both checkPermission overrides allow everything, so only process starts are refused.
		// Without them, setSecurityManager(null) in the finally block would itself be checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) { }

			@Override
			public void checkPermission(Permission perm, Object context) { }

			@Override
			public void checkExec(String cmd) {
				started.add(cmd);
				throw new SecurityException("not started in the test: " + cmd);
			}
		});
		try {
			// A click waits for the FX events after it, which never come once the toolkit is gone.
			Thread click = new Thread(() -> robot.clickOn(dialog().lookupButton(ButtonType.OK)));
			click.setDaemon(true);
			click.start();
			fxThread.join(15000);
		} finally {
			System.setSecurityManager(null);
		}
		assertFalse(fxThread.isAlive(), "the program has not ended");
		// checkExec is handed only the executable, so exactly one attempt is expected, and it
		// names the running JVM's own command.
		assertEquals(List.of(ProcessHandle.current().info().command().get()), started);
		// Only the two jars remain: the .new files have been moved over them.
		assertEquals(List.of(CORE, APP), libFiles());
		assertArrayEquals(Files.readAllBytes(dir.resolve(APP)), Files.readAllBytes(lib.resolve(APP)));
		assertArrayEquals(Files.readAllBytes(dir.resolve(CORE)), Files.readAllBytes(lib.resolve(CORE)));
	}
}
