import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Runs LBrain in MicroEmulator's Headless host, the way the program is started, and reaches the
 * game's objects by reflection: the host loads them through its own MIDlet class loader. Calls
 * the host gets (platform requests, destroy notices) are recorded.
 */
final class Emu
{
	static final String JAD = "LBrain.jad";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Emu last;
	final MIDlet midlet;
	final List<String> platformRequests = new ArrayList<String>();
	final List<String> propertiesAsked = new ArrayList<String>();
	boolean destroyed;
	Object canvas;

	private Emu(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/** Starts the MIDlet in a new host; it stops at the purchase check. */
	static Emu launch(String jad) throws Exception
	{
		return launch(jad, null);
	}

	/** As launch, with the record stores of an earlier run, so this run reads what that one saved. */
	static Emu launch(String jad, RecordStoreManager stores) throws Exception
	{
		final String[] args = { "--rms", "memory", "--resizableDevice", "240", "320", "LBrain", "--propertiesjad", jad };
		// The game of the last host must stop: every host paints whichever MIDlet is current, so
		// a second running game would have the new canvas painted twice.
		if (last != null && last.canvas != null) last.set("running", false);
		// A new host destroys the current MIDlet, whose notice would then end the new one.
		Field current = MIDletBridge.class.getDeclaredField("currentMIDlet");
		current.setAccessible(true);
		current.set(null, null);
		Thread host = new Thread()
		{
			public void run()
			{
				Headless.main(args);
			}
		};
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		MIDlet m = null;
		// Display.getDisplay is asked only once the MIDlet has its own display, or the two would race.
		while ((m == null || !m.getClass().getName().equals("LBrain") || MIDletBridge.getMIDletAccess(m) == null
						|| MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null || Display.getDisplay(m).getCurrent() == null)
						&& System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			m = MIDletBridge.getCurrentMIDlet();
		}
		if (System.currentTimeMillis() >= end) throw new IllegalStateException("the host started no LBrain");
		last = new Emu(m);
		last.watchHost(stores);
		return last;
	}

	/** Wraps the host so its platform requests and destroy notices are recorded. */
	private void watchHost(final RecordStoreManager stores) throws Exception
	{
		Field f = MIDletBridge.class.getDeclaredField("emulator");
		f.setAccessible(true);
		final MicroEmulator real = (MicroEmulator) f.get(null);
		f.set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] a) throws Throwable
			{
				if (m.getName().equals("platformRequest"))
				{
					platformRequests.add((String) a[0]);
					return Boolean.FALSE;
				}
				if (m.getName().equals("notifyDestroyed"))
				{
					destroyed = true;
					return null;
				}
				if (m.getName().equals("getRecordStoreManager") && stores != null) return stores;
				if (m.getName().equals("getAppProperty")) propertiesAsked.add((String) a[0]);
				return m.invoke(real, a);
			}
		}));
	}

	static RecordStoreManager stores()
	{
		return MIDletBridge.getRecordStoreManager();
	}

	Object current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the game behind the purchase check and waits for the canvas's first paint. */
	Emu begin() throws Exception
	{
		call(midlet, "startApp_123456");
		waitFor("the first paint", new Check()
		{
			public boolean ok() throws Exception
			{
				return current().getClass().getName().equals("GameCanvas") && (Boolean) get(midlet, "started");
			}
		});
		canvas = current();
		return this;
	}

	/** From the start behind the purchase check to the main menu: logo, sound question (select), intro. */
	Emu toMenu() throws Exception
	{
		begin();
		waitScene(31);
		key(FIRE);
		waitScene(0);
		waitFrame(18);
		key(FIRE);
		return menuReady();
	}

	/** Waits until the main menu takes keys. */
	Emu menuReady() throws Exception
	{
		waitFor("the main menu", new Check()
		{
			public boolean ok() throws Exception
			{
				return (Integer) get("screenMode") == 0 && scene() == 1 && (Integer) get("frameCounter") > 3;
			}
		});
		return this;
	}

	/** Opens a main-menu tile (0 modes .. 8 exit) and waits for its header to settle. */
	void open(int tile) throws Exception
	{
		set(menu(), "tileIndex", tile);
		key(FIRE);
		waitFor("tile " + tile, new Check()
		{
			public boolean ok() throws Exception
			{
				return scene() != 1 && (Integer) get("frameCounter") > 6;
			}
		});
	}

	Object menu() throws Exception
	{
		return get("menuScreen");
	}

	/** From the main menu, starts a round of a mode and waits until it takes answers. */
	void round(int mode) throws Exception
	{
		open(0);
		for (int i = 0; i < mode; i++)
			key(RIGHT);
		key(FIRE);
		waitFor("the game screen", new Check()
		{
			public boolean ok() throws Exception
			{
				return (Integer) get("screenMode") == 1;
			}
		});
		waitScene(2);
	}

	Object scene2() throws Exception
	{
		return get(get("gameScreen"), "state");
	}

	/** Types the shown sequence, as the answer-key table gives each entry. */
	void answer() throws Exception
	{
		Object state = scene2();
		int[] keys = (int[]) get(state, "keys");
		for (int o : (int[]) get(state, "order"))
			key(keys[o]);
	}

	/** A key of the answer keypad that is not the first answer. */
	int wrongKey() throws Exception
	{
		Object state = scene2();
		int first = ((int[]) get(state, "keys"))[((int[]) get(state, "order"))[0]];
		return first == 'u' ? 'j' : 'u';
	}

	String text(int id) throws Exception
	{
		return (String) call(canvas, "getText", id);
	}

	/** The last text the font wrapped for drawing. */
	String lastText() throws Exception
	{
		return (String) stat("BitmapFont", "lastText");
	}

	/** Waits until the font has drawn this text last. */
	void waitShows(final String text) throws Exception
	{
		if (text == null) throw new AssertionError("no text");
		waitFor(text, new Check()
		{
			public boolean ok() throws Exception
			{
				return text.equals(lastText());
			}
		});
	}

	void waitDestroyed() throws Exception
	{
		waitFor("the MIDlet destroyed", new Check()
		{
			public boolean ok()
			{
				return destroyed;
			}
		});
	}

	int id(String cls, String name) throws Exception
	{
		return (Integer) stat(cls, name);
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check c) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Waits until the canvas shows scene (subState) n. */
	void waitScene(final int n) throws Exception
	{
		waitFor("scene " + n, new Check()
		{
			public boolean ok() throws Exception
			{
				return scene() == n;
			}
		});
	}

	int scene() throws Exception
	{
		return (Integer) get("subState");
	}

	/** Waits until the frame counter passes n. */
	void waitFrame(final int n) throws Exception
	{
		waitFor("frame " + n, new Check()
		{
			public boolean ok() throws Exception
			{
				return (Integer) get("frameCounter") > n;
			}
		});
	}

	/** Presses a key as the platform does and waits until the frame loop has handled it. */
	void key(int code) throws Exception
	{
		call(canvas, "keyPressed", code);
		waitFor("key " + code, new Check()
		{
			public boolean ok() throws Exception
			{
				return ((Integer) stat("GameCanvas", "pendingKey")) == 0;
			}
		});
		Thread.sleep(60);
	}

	Object get(String field) throws Exception
	{
		return get(canvas, field);
	}

	void set(String field, Object value) throws Exception
	{
		set(canvas, field, value);
	}

	static Object get(Object o, String field) throws Exception
	{
		return field(o.getClass(), field).get(o);
	}

	static void set(Object o, String field, Object value) throws Exception
	{
		field(o.getClass(), field).set(o, value);
	}

	Object stat(String cls, String field) throws Exception
	{
		return field(type(cls), field).get(null);
	}

	void setStat(String cls, String field, Object value) throws Exception
	{
		field(type(cls), field).set(null, value);
	}

	Class<?> type(String cls) throws Exception
	{
		return Class.forName(cls, true, midlet.getClass().getClassLoader());
	}

	int[] ints(String field) throws Exception
	{
		return (int[]) get(field);
	}

	static Object call(Object o, String name, Object... args) throws Exception
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					try
					{
						return m.invoke(o, args);
					} catch (java.lang.reflect.InvocationTargetException e)
					{
						if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
						throw (Error) e.getCause();
					}
				}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}
}
