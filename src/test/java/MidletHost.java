import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MicroEmulator;

import org.microemu.MIDletBridge;
import org.microemu.app.Main;

/**
 * Starts the MIDlet in MicroEmulator as the README's start command does (its class, with the JAD's
 * attributes and a record store in memory), then presses keys and taps on its canvas the way the
 * host delivers them. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class MidletHost {
	public static MainClass midlet;
	public static GameHost host;
	public static GameMenu menu;

	public static void start() throws Exception {
		Main.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainClass",
				"--propertiesjad", "target/bowling.jad" });
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() instanceof MainClass
						&& ((MainClass) MIDletBridge.getCurrentMIDlet()).gameHost.screen != null;
			}
		});
		midlet = (MainClass) MIDletBridge.getCurrentMIDlet();
		host = midlet.gameHost;
		menu = host.menu;
		frames(10);
	}

	/** Links the MIDlet asks the host to open, and its exits, kept here instead of done. */
	public static final List<String> links = new ArrayList<String>();
	public static int exits;

	public static void keepLinks() {
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MidletHost.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							links.add((String) args[0]);
							return Boolean.TRUE;
						}
						if (method.getName().equals("notifyDestroyed")) {
							exits++;
							return null;
						}
						return method.invoke(emulator, args);
					}
				}));
	}

	/** The first-run gate as a new user passes it: first country, an adult's birth date, sound on. */
	public static void passGate() throws Exception {
		state(61);
		key(FIRE);
		state(54);
		keys("01011990");
		key('5');
		state(53);
		key(LEFT_SOFT);
		state(0);
	}

	/** Play, `players` players, the first style where it is offered, the first lane: the game starts. */
	public static void play(int players) throws Exception {
		menuItem(0);
		state(57);
		if (players == 2) {
			key(DOWN);
		}
		key(FIRE);
		if (players == 1) {
			state(58);
			key(FIRE);
		}
		state(52);
		key(FIRE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !host.screen.active && host.state == 1;
			}
		});
	}

	/** Picks main-menu row `row` (Play, High scores, Help, Website, More games, Sound, About, Exit). */
	public static void menuItem(int row) throws Exception {
		while (menu.selectedItem != row) {
			key(menu.selectedItem < row ? DOWN : UP);
		}
		// A press in the frames that start the menu music can be missed; it is pressed again then.
		int state = host.screen.state, item = menu.menuItems[row];
		for (int tries = 0; tries < 3 && menu.selectDelay == 0 && host.screen.state == state
				&& menu.menuItems[row] == item; tries++) {
			key(FIRE);
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	public static void state(final int state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return host.screen.state == state;
			}
		});
		frames(10);
	}

	public static void frames(int count) throws InterruptedException {
		Thread.sleep(count * 60L);
	}

	/** A key press held for two frames, then released. */
	public static void key(int code) throws InterruptedException {
		midlet.gameView.keyPressed(code);
		frames(2);
		midlet.gameView.keyReleased(code);
		frames(2);
	}

	public static void keys(String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); i++) {
			key(digits.charAt(i));
		}
	}

	public static void tap(int x, int y) throws InterruptedException {
		midlet.gameView.pointerPressed(x, y);
		frames(2);
		midlet.gameView.pointerReleased(x, y);
		frames(2);
	}

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;
}
