/*
 * JUnit tests that start the applet through AppletViewer with name=value parameters, drive it with
 * mouse, key, item and window events sent on the AWT event thread, and check its fields and
 * grabbed image pixels against values worked out with MandlZ2 and JuliaZ2. start keeps the viewer
 * and applet for each test, and close sends a window-closing event after each one. settle waits
 * for the animation thread before a result is read. The tests expect the Mandelbrot image at
 * (0,70) on screen with -0.75+0i at its centre pixel (170,170), and the Julia image at (340,70).
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import org.junit.After;
import org.junit.Test;

/** Starts the applet through the host stand-in, as the README's start does, and drives it. */
public class MandelbrotJuliaTest {
	static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
	/**
	 * With 340 pixels spanning 3 units, screen x maps to -0.75 + (x-170)*ST and screen y to
	 * (240-y)*ST; for example, a click at (130,230) gives -0.75-40*ST + 10*ST i.
	 */
	static final double ST = 3 / 340.; // Mandelbrot mesh size at start
	/**
	 * The last point has one step, so the tests expect the animation thread to keep running until
	 * it is stopped.
	 */
	static final String[] REPEATING = { "MaxIt=64", "Delay=20", "numSteps=50", "maxDemo=2", "Demo0=0.3 0 2", "Demo1=-0.1 0.1 1" };
	AppletViewer v;
	MandelbrotJulia a;

	void start(String... params) {
		v = new AppletViewer(params);
		a = v.applet;
	}

	@After
	public void close() throws Exception {
		// The null and isDisplayable checks skip tests whose window is already closed, such as
		// closingWindowStopsAnimation; invokeAndWait makes stop() and destroy() finish before the
		// next test starts.
		if (v != null && v.isDisplayable()) EventQueue.invokeAndWait(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
	}

	void click(int x, int y, int modifiers) throws Exception {
		// Only a release event is sent, so the applet has to act on MOUSE_RELEASED; the modifiers
		// carry the ALT, CTRL and SHIFT masks.
		EventQueue.invokeAndWait(() -> a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, y, 1, false)));
	}

	/** Waits until the animation thread has ended and its last frame is drawn. */
	void settle() throws Exception {
		// The field is read once because the applet may clear it; after the join, animate is
		// polled for up to 1000 x 10 ms.
		Thread t = a.JuliaTrace;
		if (t != null) t.join(10000);
		for (int i = 0; a.animate && i < 1000; i++) Thread.sleep(10);
		assertFalse(a.animate);
	}

	int[] pixels(Image img, int w) throws Exception {
		int[] p = new int[w * w];
		// This grabs a w by w square from the top-left in row-major order, so pixel (x,y) is
		// p[y*w+x]; grabPixels returns false after 5 s if the grab has not completed.
		assertTrue(new PixelGrabber(img, 0, 0, w, w, p, 0, w).grabPixels(5000));
		return p;
	}

	int color(int index) {
		return a.RainbowColor.getRGB(index);
	}

	@Test
	public void startDrawsMandelbrotWithRoundedPalette() throws Exception {
		start("MaxIt=64", "MaxColor=100");
		assertEquals(99, a.maxColor);
		int[] p = pixels(a.imgMandl, 340);
		assertEquals(BLACK, p[170 * 340 + 170]); // -0.75+0i reaches MaxIt
		// Column 20 is 150 pixels left of the centre, which is about -2.07 on the real axis.
		assertEquals(color(new MandlZ2(64, 99, 4).iterate(-0.75 - 150 * ST, 0)), p[170 * 340 + 20]);
		assertNull(a.imgJulia); // no demo given: no Julia parameter yet
	}

	@Test
	public void demoWalksToEachPointAndEnds() throws Exception {
		start("MaxIt=64", "Delay=1", "maxDemo=2", "Demo0=-0.1 0.1 3", "Demo1=0.3 0 0");
		settle();
		assertNull(a.JuliaTrace);
		assertEquals(-0.1, a.trCr, 1e-9);
		assertEquals(0.1, a.trCi, 1e-9);
		// The centre pixel (215,215) of the 430 image is the origin.
		assertEquals(BLACK, pixels(a.imgJulia, 430)[215 * 430 + 215]); // the origin is in this Julia set
		BufferedImage screen = new BufferedImage(770, 500, BufferedImage.TYPE_INT_ARGB);
		EventQueue.invokeAndWait(() -> a.paint(screen.getGraphics()));
		// -0.1 lands at x = 170 + 0.65/ST ≈ 243.7, and 0.1i lands at y = 240 - 0.1/ST ≈ 228.7,
		// which is 243 and 229.
		assertEquals(WHITE, screen.getRGB(243, 229)); // cross at -0.1+0.1i
		assertEquals(BLACK, screen.getRGB(243 + 5, 229));
	}

	@Test
	public void demoRepeatsWhileLastPointHasSteps() throws Exception {
		start(REPEATING);
		Thread t = a.JuliaTrace;
		// A 500 ms join that returns with the thread still alive shows it has outlasted two demo
		// points at 20 ms per step.
		t.join(500); // several rounds at this delay
		assertTrue(t.isAlive());
		assertSame(t, a.JuliaTrace);
	}

	@Test
	public void plainClickWalksJuliaParameterToPoint() throws Exception {
		start("MaxIt=64", "Delay=1", "numSteps=3");
		click(130, 230, 0);
		assertEquals(3, a.nDemo[0]);
		settle();
		assertEquals(-0.75 - 40 * ST, a.trCr, 1e-9);
		assertEquals(10 * ST, a.trCi, 1e-9);
		assertEquals(BLACK, pixels(a.imgJulia, 430)[215 * 430 + 215]);
	}

	@Test
	public void checkboxSetsStepsOfLaterPicks() throws Exception {
		start("MaxIt=64", "Delay=1", "numSteps=7");
		Checkbox box = a.animateChkBox;
		for (boolean state : new boolean[] { false, true }) {
			EventQueue.invokeAndWait(() -> {
				box.setState(state);
				// Checkbox.setState fires no ItemEvent, so the event is dispatched by hand.
				box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			});
			click(200, 200, 0);
			// The expected step count is 1 when unchecked and 50 when checked, whatever numSteps
			// is.
			assertEquals(state ? 50 : 1, a.nDemo[0]);
			settle();
			assertEquals(-0.75 + 30 * ST, a.trCr, 1e-9);
		}
	}

	@Test
	public void altAndCtrlClicksZoomMandelbrot() throws Exception {
		start("MaxIt=64");
		settle(); // the thread started by init() ends at once without a demo
		double zoom = a.Zoom;
		// (300,150) is 130 right of and 90 above the centre; that point becomes the new centre and
		// the mesh is divided by Zoom.
		click(300, 150, InputEvent.ALT_DOWN_MASK);
		assertEquals(-0.75 + 130 * ST, a.Rmid, 1e-12);
		assertEquals(90 * ST, a.Imid, 1e-12);
		assertEquals(ST / zoom, a.stMandl, 1e-15);
		assertEquals(color(new MandlZ2(64, 96, 4).iterate(a.Rmid, a.Imid)), pixels(a.imgMandl, 340)[170 * 340 + 170]);
		// A click on the centre pixel keeps the centre and multiplies the mesh by Zoom.
		click(170, 240, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(-0.75 + 130 * ST, a.Rmid, 1e-12);
		assertEquals(ST * zoom, a.stMandl, 1e-15);
		// the whole disk |c| <= 2 is in view: its band must not flood the bands inside it
		assertEquals(color(new MandlZ2(64, 96, 4).iterate(a.Rmid, a.Imid)), pixels(a.imgMandl, 340)[170 * 340 + 170]);
		click(170, 240, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(ST / zoom, a.stMandl, 1e-15);
		// a wide applet, whose Mandelbrot image (470) is wider than the Julia image (230)
		a = new MandelbrotJulia();
		a.setStub(v);
		a.setSize(700, 300);
		a.init();
		settle();
		// The 470 image centres at x 235, and 305 is 70 + 235, so the centre stays at -0.75.
		click(235, 305, InputEvent.ALT_DOWN_MASK);
		assertEquals(color(new MandlZ2(64, 96, 4).iterate(-0.75, 0)), pixels(a.imgMandl, 470)[235 * 470 + 235]);
	}

	@Test
	public void clicksDuringAnimationOnlyStopIt() throws Exception {
		start(REPEATING);
		click(300, 150, InputEvent.ALT_DOWN_MASK); // Mandelbrot zoom
		assertNull(a.JuliaTrace);
		assertEquals(-0.75, a.Rmid, 0);
		assertEquals(ST, a.stMandl, 0);
		for (int mods : new int[] { 0, InputEvent.ALT_DOWN_MASK }) {
			click(130, 230, 0); // pick, one step each Delay
			Thread t = a.JuliaTrace;
			// At Delay=20 and 50 steps, 50 ms leaves the walk short of its target.
			Thread.sleep(50);
			click(600, 100, mods); // on the Julia image
			assertNull(a.JuliaTrace);
			t.join(1000);
			assertFalse(t.isAlive());
			assertNotEquals(-0.75 - 40 * ST, a.trCr, 1e-9);
			assertEquals(0, a.Xmid, 0);
			// For example, trCr = 0 gives (4-1)/430 = 3/430.
			assertEquals((4 - (2 + a.trCr) * 0.5) / 430, a.stJulia, 0); // the frame's own mesh, not zoomed
		}
	}

	@Test
	public void altAndCtrlClicksZoomJuliaAroundClickedPoint() throws Exception {
		start("MaxIt=64");
		click(130, 230, 0);
		settle();
		double st = a.stJulia, zoom = a.Zoom;
		// This is 100 right of and 50 above the Julia centre (555,285), giving Xmid = 100*st and
		// Ymid = 50*st.
		click(340 + 215 + 100, 70 + 215 - 50, InputEvent.ALT_DOWN_MASK);
		assertEquals(100 * st, a.Xmid, 1e-12);
		assertEquals(50 * st, a.Ymid, 1e-12);
		assertEquals(st / zoom, a.stJulia, 1e-15);
		click(340 + 215, 70 + 215, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(100 * st, a.Xmid, 1e-12);
		assertEquals(st * zoom, a.stJulia, 1e-15);
		// a new pick draws a Julia set centred on the origin, where the next zoom starts
		click(120, 240, 0);
		settle();
		click(340 + 215, 70 + 215, InputEvent.ALT_DOWN_MASK);
		assertEquals(0, a.Xmid, 0);
		assertEquals(0, a.Ymid, 0);
	}

	@Test
	public void enterSquaresEscapeBoundForLaterImages() throws Exception {
		start("MaxIt=64");
		settle();
		// The escape bound is expected to go from 4 to 16.
		EventQueue.invokeAndWait(() -> a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		assertEquals(16, a.maxIZI2, 0);
		click(300, 150, InputEvent.ALT_DOWN_MASK);
		int index = new MandlZ2(64, 96, 16).iterate(a.Rmid, a.Imid);
		// The check is only meaningful if the new bound changes the index at this point.
		assertNotEquals(new MandlZ2(64, 96, 4).iterate(a.Rmid, a.Imid), index);
		assertEquals(color(index), pixels(a.imgMandl, 340)[170 * 340 + 170]);
	}

	@Test
	public void animatedFrameShowsOrbitInWhite() throws Exception {
		start("MaxIt=64", "Delay=1", "maxDemo=1", "Demo0=-0.1 0.1 1");
		settle();
		int white = 0;
		for (int p : pixels(a.imgJulia, 430)) if (p == WHITE) white++;
		assertTrue(white > 0);
	}

	@Test
	public void closingWindowStopsAnimation() throws Exception {
		start(REPEATING);
		Thread t = a.JuliaTrace;
		// Closing here makes the @After call skip, because the window is no longer displayable.
		close();
		t.join(1000);
		assertFalse(t.isAlive());
		assertFalse(v.isDisplayable());
	}

	@Test
	public void formulasCountEscapes() {
		// The arguments are MaxIt, maxColor and the escape bound; a point that never escapes
		// returns maxColor, and an escape count is taken modulo maxColor.
		assertEquals(9, new MandlZ2(1000, 9, 4).iterate(0, 0)); // never escapes: maxColor
		assertEquals(30 % 9, new MandlZ2(1000, 9, 4).iterate(0.26, 0)); // escapes at 30
		assertEquals(9, new MandlZ2(20, 9, 4).iterate(0.26, 0)); // MaxIt reached first
		assertEquals(30 % 9, new JuliaZ2(0.26, 0, 1000, 9, 4).iterate(0, 0));
		assertEquals(9, new JuliaZ2(0, 0, 1000, 9, 4).iterate(0.5, 0.5));
		assertEquals(1, new JuliaZ2(0, 0, 1000, 9, 4).iterate(1, 1));
	}

	@Test
	public void boundaryTracingAgreesWithIterate() {
		int w = 80, h = 80;
		double x0 = -0.7435, y0 = 0.1314, step = 2e-5;
		// The buffer has one spare row above and one below, so image row iy is read at buffer row
		// iy+1; the edge columns are not compared.
		int[] buf = new int[w * (h + 2)];
		Formula f = new MandlZ2(300, 96, 4);
		new MandelbrotJulia().BTracing(x0, y0, step, w, h, buf, f);
		int wrong = 0;
		for (int iy = 0; iy < h; iy++)
			for (int ix = 1; ix < w - 1; ix++)
				if (buf[(iy + 1) * w + ix] != f.iterate(x0 + (ix - w / 2) * step, y0 + (h / 2 - iy) * step)) wrong++;
		assertEquals(0, wrong);
	}
}
