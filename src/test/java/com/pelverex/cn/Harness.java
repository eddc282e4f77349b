package com.pelverex.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import replacement.ReplacementServer;

/** Runs the app as a user does: the replacement server, the launcher, the screens it opens. */
public class Harness {
	public static ReplacementServer server;
	public static File content;

	static {
		// CNLOG=1 in the environment prints the app's log.
		if (System.getenv("CNLOG") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Starts the replacement server on the settings' port, with a copy of stubs/content. */
	public static ReplacementServer startServer() throws Exception {
		content = Files.createTempDirectory("content").toFile();
		try (Stream<java.nio.file.Path> files = Files.walk(new File("stubs/content").toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
				java.nio.file.Path to = content.toPath().resolve(new File("stubs/content").toPath().relativize(p));
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = new ReplacementServer(content, new File("src/main/sql")).start(ReplacementServer.PORT);
		return server;
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Runs the main looper (and its clock) until cond holds. */
	public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				if (System.getenv("CNLOG") != null)
					Thread.getAllStackTraces().forEach((t, st) -> System.out.println(t + "\n  " + java.util.Arrays.toString(st).replace(", ", "\n  ")));
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that a started, waiting for it. */
	public static Intent next(Activity a) {
		Intent[] i = new Intent[1];
		idleUntil(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null, 30000);
		return i[0];
	}

	/** Opens the intent as the system would: the activity that the manifest resolves it to. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : ri.activityInfo.name;
		T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** A new start of the app's process: the state it keeps in static fields is gone. */
	public static void newProcess() throws Exception {
		// the last process's background tasks (a test's last steps may leave some) end in that process
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 10000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end;)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		setStatic(CnCore.class, "cnCore", null);
		setStatic(UpdateManager.class, "sharedUpdateManager", null);
		setStatic(ConnectivityWatcher.class, "instance", null);
		setStatic(UserManager.class, "instance", null);
		setStatic(GeolocalisationManager.class, "instance", null);
		setStatic(OffreSpeciale.class, "statusOffreSpeciale", null);
		setStatic(UpdateDownloader.class, "lastCheckedUpdateCodeWithIDDates", null);
		setStatic(UpdateDownloader.class, "lastCheckedUpdateCodeResults", null);
		setStatic(com.fenlador.tracking.Tracker.class, "instance", null);
		setStatic(com.fenlador.commons.util.DTrigger.class, "mainInstance", null);
		// the database locks and paths of the process (a crashed activity may have kept a lock)
		for (String f : new String[] { "dbOpen", "dbMainOpen", "dbPubOpen", "dbUserOpen" })
			setStatic(BDAccess.class, f, false);
		for (String f : new String[] { "externalDir", "dbPath", "dbPubPath", "dbUserPath", "majFilePath", "cnInfoFilePath" })
			setStatic(BDAccess.class, f, null);
		Field locks = BDAccess.class.getDeclaredField("aquiredLocks");
		locks.setAccessible(true);
		((java.util.Map<?, ?>) locks.get(null)).clear();
		// and what they still left for its UI thread goes with it
		((org.robolectric.shadows.ShadowPausedMessageQueue) org.robolectric.shadow.api.Shadow.extract(Looper.getMainLooper().getQueue())).reset();
	}

	/** Runs the app from its launcher to its first screen, as a new process. */
	public static CnHomeActivity start() throws Exception {
		newProcess();
		PageChargementActivity loading = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		return open(next(loading));
	}

	/** Prints the texts that the screen shows and saves a picture of it under target/screens/. */
	public static String screen(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		texts(v, text);
		System.out.println("== " + name + " (" + a.getClass().getSimpleName() + "): " + text);
		if (v.getWidth() > 0 && v.getHeight() > 0) {
			Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bm));
			new File("target/screens").mkdirs();
			try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
		}
		return text.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append('[').append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Sets the static field name of cls (a singleton, a cached state) to value. */
	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		if (!Modifier.isStatic(f.getModifiers()))
			throw new IllegalArgumentException(name);
		f.set(null, value);
	}
}
