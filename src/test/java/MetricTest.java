/*
 * Tests the Metric viewer by building it in this JVM and calling its key, mouse and paint code
 * directly on the Swing event thread, plus one run as a child process. Each helper posts one
 * synthetic event and then forces a synchronous paint, because the assertions read state that
 * painting computes, such as the title and the snap point pclose. Keys whose handlers open modal
 * dialogs are posted with invokeLater, so the test thread stays free to find the dialog among the
 * open windows and answer it before waiting for the handler to end. The library is copied to the
 * working directory once, and every window is disposed after each test so no frame or dialog
 * carries over.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Metric opened in this JVM (NE421.jar and NE421.lib in target/, the deck in a run folder), driven through its listeners. */
@Timeout(180)
class MetricTest {

	@BeforeAll
	static void library() throws Exception {
		// A Metric opened in this JVM resolves relative names against the JVM's working directory,
		// not against a run folder, so the library must sit there as well.
		Run.copy(Paths.get("../stubs/NE421.lib"), Paths.get("."));
	}

	@AfterEach
	void close() throws Exception {
		// Disposes every window, including a dialog a failed test left open, on the event thread
		// where Swing state must be changed.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	/** The README's command opens the viewer on the example deck and keeps it open. */
	@Test
	void opensOnTheExampleDeck() throws Exception {
		Path dir = Run.folder("metricrun", "sphere.inp");
		// Merging stderr into stdout means the read loop sees every line and only one pipe has to
		// be drained.
		Process p = new ProcessBuilder("java", "-cp", "NE421.jar", "Metric", "sphere").directory(dir.toFile()).redirectErrorStream(true).start();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// A null line means the stream ended, so the process exited; the loop condition lets
			// null into the body, where fail stops the test, instead of calling contains on it.
			for (String line = in.readLine(); line == null || !line.contains("BACK FROM PRINTING UNITS"); line = in.readLine())
				if (line == null) fail("Metric ended before drawing");
			// Reaching the marker is not enough: two seconds later the process must still be
			// running, which catches a viewer that quits soon after drawing.
			Thread.sleep(2000);
			assertTrue(p.isAlive(), "the window closed");
		}
		finally {
			// Runs whether the test passes or fails, so no viewer process outlives the test.
			p.destroy();
		}
	}

	/** y steps through the units, g returns to the global unit (not the first one), x changes the cut; hexagons snap to their sides. */
	@Test
	void unitsViewsAndHexagonSnap() throws Exception {
		Path dir = Run.folder("metricviews");
		Files.writeString(dir.resolve("hexhole.inp"), "=csas25\nball in a box held in a hexagon\nNE421.lib\n"
				+ "read composition\nu 1 1 293 92235 93.2 92238 6.8 end\nh2o 2 1 293 end\nend composition\n"
				+ "read geometry\nunit 1\nsphere 1 1 2\ncuboid 2 1 3 -3 3 -3 3 -3\n"
				+ "global unit 2\nhexagon 2 1 20 5 -5\nhole 1 0 0 0\nend geometry\nend data\nend\n");
		// Opening paints once, which sets the scales a, c and offsets b, d that map cm to pixels.
		Metric m = open(dir.resolve("hexhole"));
		assertTrue(title(m).contains("Unit: 2  Orientation: xy"), title(m));
		// the ball and the hexagon in their Material.colors colours, and the axes in the lower left
		BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(m.getBackground());
		SwingUtilities.invokeAndWait(() -> m.paint(g));
		assertEquals(new Color(220, 20, 20).getRGB(), image.getRGB((int) m.b, (int) m.d));
		// 6·a + b is the pixel 6 cm along x from the origin, past the ball, where the hexagon's
		// material colour is expected.
		assertEquals(new Color(0, 128, 255).getRGB(), image.getRGB((int) (6 * m.a + m.b), (int) m.d));
		assertEquals(Color.black.getRGB(), image.getRGB(10, m.jframe.getHeight() - 80));
		// y steps to unit 1, the first unit in the deck; g must then go to unit 2, the global one,
		// not back to unit 1.
		type(m, 'y');
		assertEquals("1", m.currentUnit.name);
		type(m, 'g');
		assertEquals("2", m.currentUnit.name);
		// The same y then g goes through two more key listener classes built on this viewer, as
		// each holds its own handling of these keys; the message names the listener that fails.
		for (KeyListener l : new KeyListener[] {new KeyCommandListener(m), new OrthoKeyListener(m)}) {
			type(l, m, 'y');
			type(l, m, 'g');
			assertEquals("2", m.currentUnit.name, l.toString());
		}
		// With the cursor at the origin the title adds the position in parentheses and what lies
		// under it: unit 1 and its material 1, the ball.
		mouse(m, MouseEvent.MOUSE_MOVED, 1, 0, 0);
		assertTrue(title(m).contains("Unit: 2  Orientation: xy  (") && title(m).contains(") Unit: 1 Mat: 1 "), title(m));
		type(m, 'x');
		assertTrue(title(m).contains("Orientation: xz"), title(m));
		type(m, 'x');
		type(m, 'x');
		// near a corner and near the top vertex: the snap lands on the slanted side y = (20 - x)/sqrt(3)
		for (double[] p : new double[][] {{9.9, 5.9}, {0.1, 11.4}}) {
			mouse(m, MouseEvent.MOUSE_MOVED, p[0], p[1], 0);
			assertEquals(20 / Math.sqrt(3), m.pclose.y + m.pclose.x / Math.sqrt(3), 1e-9, m.pclose.x + " " + m.pclose.y);
		}
	}

	/** A dimension line snaps to the rim and measures the diameter; w then r brings back the scales, markup and colours, and so does reopening. */
	@Test
	void markupScalesAndColoursComeBack() throws Exception {
		// A markup file left by an earlier run would be read on opening and add to the single line
		// counted later.
		Path dir = Run.folder("metric", "sphere.inp");
		Files.deleteIfExists(dir.resolve("sphere.inp.metric"));
		Metric m = open(dir.resolve("sphere"));
		// Press and release lie 0.3 cm off the axis, hypot 8.705 from the centre, so only a snap
		// explains the start landing exactly 8.7 from the centre and the line measuring 17.4, the
		// diameter.
		mouse(m, MouseEvent.MOUSE_MOVED, -8.7, -0.3, 0);
		mouse(m, MouseEvent.MOUSE_PRESSED, -8.7, -0.3, 1);
		mouse(m, MouseEvent.MOUSE_DRAGGED, 0, 0, 0);
		mouse(m, MouseEvent.MOUSE_DRAGGED, 8.7, 0.3, 0);
		mouse(m, MouseEvent.MOUSE_RELEASED, 8.7, 0.3, 1);
		DrawnLine line = m.drawnLine;
		assertEquals(8.7, Math.hypot(line.x0, line.y0), 1e-9);
		assertEquals(17.4, Math.hypot(line.x1 - line.x0, line.y1 - line.y0), 1e-9);
		// zooming in and out moves the selected line's label back, once moved off the line's end
		key(m, KeyEvent.VK_RIGHT, 0);
		key(m, KeyEvent.VK_UP, 0);
		// The label position after moving it off the line's end is the reference; one zoom in and
		// one zoom out must bring it back to within 1e-9.
		double xmess = line.xmess, ymess = line.ymess;
		key(m, KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK);
		key(m, KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(xmess, line.xmess, 1e-9);
		assertEquals(ymess, line.ymess, 1e-9);
		type(m, 'p');
		key(m, KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK);
		key(m, KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
		// The scale and offset after this zoom and pan differ from the opening view and are what
		// the save must keep.
		double a = m.a, b = m.b;
		// The cursor rests on the ball while l's colour chooser is answered with green; that
		// material is checked later as the first in the list.
		mouse(m, MouseEvent.MOUSE_MOVED, 0, 0, 0);
		type(m, 'l', Color.green);
		type(m, 'b');
		// w asks a yes-or-no question; yes writes the markup beside the deck as sphere.inp.metric.
		type(m, 'w', JOptionPane.YES_OPTION);
		assertTrue(Files.exists(dir.resolve("sphere.inp.metric")));

		// After the save, l, J, B and a shift pan change the state again, so the checks below pass
		// only if r restores what w wrote.
		type(m, 'l', Color.blue);
		type(m, 'J');
		type(m, 'B');
		key(m, KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK);
		type(m, 'r', JOptionPane.YES_OPTION);
		type(m, 'g');
		// The same checks run on this viewer after r and g, and on a new viewer, which reads the
		// markup file while opening.
		for (Metric n : new Metric[] {m, open(dir.resolve("sphere"))}) {
			// Only the low 24 bits are compared, so the alpha of the stored colour does not
			// matter.
			assertEquals(Color.green.getRGB() & 0xffffff, n.oktoc.materials.get(0).color.getRGB() & 0xffffff);
			assertEquals(0.95, n.bright, 1e-6);
			assertEquals(1, n.draw.size());
			assertEquals(17.4, Math.hypot(n.draw.get(0).x1 - n.draw.get(0).x0, n.draw.get(0).y1 - n.draw.get(0).y0), 1e-4);
			// aold and bold hold the saved scale and offset in their first entries, which must
			// match the pair recorded before the save.
			assertEquals(a, n.aold[0][0], 1e-4);
			assertEquals(b, n.bold[0][0], 1e-4);
		}
		// The live scale a must also be back at the saved value.
		assertEquals(a, m.a, 1e-4);
	}

	/** w closes the file it writes, tells when it cannot write one, and a cancelled name prompt says so; in each copy of the keys. */
	@Test
	void writeClosesTheFileOrTellsOfTheFailure() throws Exception {
		Path dir = Run.folder("metricw", "sphere.inp");
		Metric m = open(dir.resolve("sphere"));
		String title = m.latestTitle;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// screen is swapped for a print stream on a buffer, so the message of the cancelled prompt
		// can be read.
		m.screen = new LimitedPrintStream(new PrintStream(out, true));
		// The frame's own first key listener and two more built on the viewer must each write,
		// close and report; failure messages name the listener.
		for (KeyListener l : new KeyListener[] {keyListener(m), new KeyCommandListener(m), new OrthoKeyListener(m)}) {
			// The failing round below changes latestTitle, so each listener starts from the deck's
			// path.
			m.latestTitle = title;
			type(l, m, 'w', JOptionPane.YES_OPTION);
			// The file goes beside the path in latestTitle, with .ortho from OrthoKeyListener and
			// .metric from the others.
			Path file = Paths.get(title + (l instanceof OrthoKeyListener ? ".ortho" : ".metric")).toAbsolutePath();
			assertTrue(Files.readString(file).contains("bright = "), l.toString());
			// On Linux /proc/self/fd lists this JVM's open descriptors as links; resolving each
			// and comparing it with the file shows whether the written file is still open.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(file.equals(Paths.get(fd.getCanonicalPath())), "left open by " + l);
			// A folder that does not exist makes the write fail; the OK answers the dialog that
			// reports it.
			m.latestTitle = dir.resolve("gone/sphere").toString();
			type(l, m, 'w', JOptionPane.YES_OPTION, JOptionPane.OK_OPTION); // the second dialog tells of the failure
			// Clears the buffer so only this round's output is searched; NO to the question leads
			// to the name prompt, which CANCEL dismisses.
			out.reset();
			type(l, m, 'w', JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION);
			assertTrue(out.toString().contains("Cancelled"), l.toString());
		}
	}

	/** k runs Oktoc on its own thread: the key returns at once and the output window fills with the results. */
	@Test
	void calculationRunsBesideTheViewer() throws Exception {
		Path dir = Run.folder("metrick", "sphere.inp");
		Metric m = open(dir.resolve("sphere"));
		boolean[] doneOnReturn = new boolean[1];
		// The key is typed on the event thread and the output is checked before that thread is
		// released, so a calculation run inside the handler would already show its elapsed time.
		SwingUtilities.invokeAndWait(() -> {
			keyListener(m).keyTyped(new KeyEvent(m.jframe, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'k'));
			doneOnReturn[0] = m.lpwK != null && m.lpwK.jta.getText().contains("Elapsed time");
		});
		assertFalse(doneOnReturn[0], "the calculation ran on the event thread");
		String text = "";
		// Polls every 100 ms for up to 120 s, within the class timeout of 180 s, until the window
		// holds the final line.
		for (int t = 0; t < 1200 && !text.contains("Elapsed time"); t++) {
			Thread.sleep(100);
			if (m.lpwK != null) text = m.lpwK.jta.getText();
		}
		// The example sphere's k-eff must come out within 0.1 of 1.
		assertEquals(1.0, Run.keff(text)[0], 0.1);
	}

	/** f after an MCNP translation reads the MCNP deck again, each time. */
	@Test
	void reloadRetranslatesTheMcnpDeck() throws Exception {
		Path dir = Run.folder("metricmcnp");
		Path deck = dir.resolve("msph.i");
		Files.writeString(deck, mcnp(5));
		// Opening this deck shows a dialog while the constructor runs on this thread, so a thread
		// started beforehand answers it; join waits until it has.
		Thread ok = new Thread(() -> answer(JOptionPane.OK_OPTION));
		ok.start();
		Metric m = open(deck);
		ok.join();
		// Radii 6 and 7 are written in turn; after f the first shape must take the new radius, so
		// f reads the deck from disk every time.
		for (int r = 6; r < 8; r++) {
			Files.writeString(deck, mcnp(r));
			type(m, 'f', JOptionPane.OK_OPTION);
			assertEquals(r, m.currentView.shapes.get(0).radius, 1e-9);
		}
		// the same panel: its mouse listeners are not added again, so a click is handled once
		assertEquals(1, m.getMouseListeners().length);
		assertEquals(1, m.getMouseMotionListeners().length);
	}

	static String mcnp(double radius) {
		// Only the radius varies between decks, so a reload can be checked by the first shape's
		// radius.
		return "sphere of uranium, mcnp form\n1 1 -18.7 -1 imp:n=1\n2 0 1 imp:n=0\n\n1 so " + radius
				+ "\n\nm1 92235 0.932 92238 0.068\nkcode 1000 1.0 3 53\nksrc 0 0 0\n";
	}

	static Metric open(Path deck) throws Exception {
		// Paints at once, so the scale fields are set before any cm-to-pixel conversion.
		Metric m = new Metric(new String[] {deck.toString()});
		paint(m);
		return m;
	}

	static String title(Metric m) {
		return m.jframe.getTitle();
	}

	static KeyListener keyListener(Metric m) {
		// The first key listener on the frame is the viewer's own, through which type and key
		// deliver events.
		return m.jframe.getKeyListeners()[0];
	}

	static void type(Metric m, char c) throws Exception {
		type(keyListener(m), m, c);
	}

	/** Types a key whose handler opens a modal dialog, answers the dialog and waits for the handler to end. */
	static void type(Metric m, char c, Object answer) throws Exception {
		type(keyListener(m), m, c, answer);
	}

	/** Types a key into that listener and answers the dialogs it opens, in turn. */
	static void type(KeyListener l, Metric m, char c, Object... answers) throws Exception {
		// invokeLater, not invokeAndWait, leaves this thread free while a modal dialog blocks the
		// handler on the event thread; answers are given one per dialog, in order, and the latch
		// then waits for the handler to return, or only waits when there are none.
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			l.keyTyped(new KeyEvent(m.jframe, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			done.countDown();
		});
		for (Object answer : answers) answer(answer);
		done.await();
		paint(m);
	}

	static void key(Metric m, int code, int modifiers) throws Exception {
		// A press carries a key code and a modifier mask; no dialog is expected, so this thread
		// waits for the event thread.
		SwingUtilities.invokeAndWait(() -> keyListener(m).keyPressed(new KeyEvent(m.jframe, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
		paint(m);
	}

	/** A mouse event at (x, y) cm of the current view, then a paint (which finds the snap point). */
	static void mouse(Metric m, int id, double x, double y, int clicks) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Converts cm to pixels with the view's mapping, a·x + b and c·y + d, rounded; each
			// listener is called by hand, on the one method matching id, instead of through the
			// event queue.
			MouseEvent e = new MouseEvent(m, id, 0, 0, (int) Math.round(m.a * x + m.b), (int) Math.round(m.c * y + m.d), clicks, false, MouseEvent.BUTTON1);
			for (MouseListener l : m.getMouseListeners()) {
				if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e);
				if (id == MouseEvent.MOUSE_RELEASED) l.mouseReleased(e);
			}
			for (MouseMotionListener l : m.getMouseMotionListeners()) {
				if (id == MouseEvent.MOUSE_MOVED) l.mouseMoved(e);
				if (id == MouseEvent.MOUSE_DRAGGED) l.mouseDragged(e);
			}
		});
		paint(m);
	}

	static void paint(Metric m) throws Exception {
		// paintImmediately paints the whole panel before returning, so state computed while
		// painting is ready for the next check.
		SwingUtilities.invokeAndWait(() -> m.paintImmediately(0, 0, m.getWidth(), m.getHeight()));
	}

	/** Answers the modal dialog that shows up: an option pane with value, or the colour chooser with colour value. */
	static void answer(Object value) {
		try {
			// Looks every 100 ms for up to 20 s for a showing dialog; an option pane closes when
			// given a value, and any other dialog is taken for the colour chooser, set and
			// confirmed with its OK button. Only the first dialog found is answered.
			for (int t = 0; t < 200; t++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing()) continue;
					JOptionPane pane = find(w, JOptionPane.class);
					JColorChooser chooser = find(w, JColorChooser.class);
					SwingUtilities.invokeAndWait(() -> {
						if (pane != null) pane.setValue(value);
						else {
							chooser.setColor((Color) value);
							find(w, JButton.class).doClick();
						}
					});
					return;
				}
			}
		}
		catch (Exception e) {
			// An interruption or an error on the event thread becomes a test failure.
			throw new AssertionError(e);
		}
		fail("No dialog to answer");
	}

	/** The first component of that type (for buttons, the OK button). */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			// Searches depth first; a JButton counts only if its text is OK, so asking for JButton
			// yields the OK button. Returns null when nothing matches.
			if (type.isInstance(child) && !(child instanceof JButton && !"OK".equals(((JButton) child).getText()))) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
