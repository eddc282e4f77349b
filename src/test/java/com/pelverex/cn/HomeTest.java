package com.pelverex.cn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlador.commons.gui.AnimatedDrawablesView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** The home screen: grid and button layouts, location consent, shake, snow. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Before
	public void server() throws Exception {
		Harness.startServer();
	}

	@After
	public void stop() {
		Harness.stopServer();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The grid home once its pages are built (they wait for the pager's layout). */
	static CnHomeActivity built(CnHomeActivity home) {
		Harness.idleUntil(() -> ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter() != null, 10000);
		return home;
	}

	/** The grid of page p of the grid home. */
	static GridView grid(CnHomeActivity home, int p) {
		ViewPager vp = home.findViewById(R.id.viewPager);
		PageCases page = (PageCases) ((android.support.v4.app.FragmentPagerAdapter) vp.getAdapter()).getItem(p);
		return page.getView().findViewById(R.id.gridView);
	}

	/** Clicks cell pos of page p and returns the intent it starts (null if none). */
	static Intent click(CnHomeActivity home, int p, int pos) {
		GridView g = grid(home, p);
		g.performItemClick(g.getChildAt(pos), pos, 0);
		idle();
		return shadowOf(home).getNextStartedActivity();
	}

	static String text(GridView g, int pos) {
		return ((TextView) g.getChildAt(pos).findViewById(R.id.tvNom)).getText().toString();
	}

	static void opens(Intent i, String action, Class<? extends Activity> target) throws Exception {
		assertEquals("com.pelverex.cn.action." + action, i.getAction());
		Activity a = Harness.open(i);
		assertTrue(a.getClass().getName(), target.isInstance(a));
		assertFalse(a.isFinishing());
	}

	@Test
	public void gridHome() throws Exception {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		CnHomeActivity home = Harness.start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d == null || d instanceof android.app.ProgressDialog); // no location provider: not asked
		assertEquals(GeolocalisationAutorisationState.DISABLED, CnCore.getInstance(home).getGeolocalisationAutorisationState());
		built(home);
		assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
		Harness.screen(home, "home-grid");
		GridView g = grid(home, 0);
		assertEquals(6, g.getChildCount());
		assertEquals("Lieux à visiter", text(g, 0));
		assertEquals("Mes favoris", text(g, 4));

		Intent i = click(home, 0, 0); // R-1 has sub-rubriques
		assertEquals(1, i.getIntExtra("idRubrique", -1));
		assertEquals("Accueil", i.getStringExtra("backButtonText"));
		opens(i, "SHOW_CATEGORY_LIST", ListesRubriquesActivity.class);
		i = click(home, 0, 1); // R-2 has none
		assertEquals(2, i.getIntExtra("idRubrique", -1));
		opens(i, "SHOW_OBJECT_LIST", ListesActivity2.class);
		assertEquals(3, click(home, 0, 2).getIntExtra("idRubrique", -1));
		i = click(home, 0, 3); // NMAGIK
		assertEquals(0, i.getIntExtra("idRubrique", -1));
		opens(i, "SHOW_OBJECT_LIST", ListesActivity2.class);
		opens(click(home, 0, 4), "SHOW_FAVORITES_LIST", ListeFavorisActivity.class);
		i = click(home, 0, 5);
		assertEquals("Infos", i.getStringExtra("titleText"));
		opens(i, "SHOW_APP_INFO", ListeCreditsActivity.class);
		opens(click(home, 1, 0), "SHOW_ACCOUNT_LIST", ListeCompteActivity.class);
		assertNull(click(home, 1, 1)); // PROG without a logged user
		assertNull(click(home, 1, 2)); // no case
		// a logged user (as a login leaves it) holding one programme: the PROG case opens its objects
		UserManager um = UserManager.getInstance(home);
		java.lang.reflect.Field in = UserManager.class.getDeclaredField("loggedIn");
		in.setAccessible(true);
		in.set(um, true);
		UtilisateurValue v = new UtilisateurValue();
		v.setIdUtilisateur(5);
		um.loggedUser = new Utilisateur("a@b.fr", new java.util.ArrayList<>(java.util.List.of(v)));
		SQLiteDatabase u = SQLiteDatabase.openDatabase(BDAccess.getDbUserPath().getPath(), null, 0);
		u.execSQL("INSERT INTO lien_Programmes_Utilisateur (id_programme, id_utilisateur) VALUES (9, 5)");
		u.close();
		i = click(home, 1, 1);
		assertEquals("9", i.getStringExtra("idProgramme"));
		opens(i, "SHOW_OBJECT_LIST", ListesActivity2.class);
	}

	/** The bundled homebuttons with meta cols 0 (the meta is only ever read from the raw resource). */
	@Implements(Resources.class)
	public static class ButtonHome extends ShadowResources {
		@RealObject Resources res;

		@Implementation
		protected InputStream openRawResource(int id) throws Exception {
			InputStream in = Reflector.reflector(Raw.class, res).openRawResource(id);
			if (id != R.raw.homebuttons)
				return in;
			String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return new ByteArrayInputStream(s.replaceFirst("(<key>cols</key>\\s*<integer>)\\d+", "$1" + "0").getBytes(StandardCharsets.UTF_8));
		}

		@ForType(Resources.class)
		interface Raw {
			@Direct
			InputStream openRawResource(int id);
		}
	}

	static Intent press(CnHomeActivity home, View v) {
		assertTrue(v.performClick());
		return Harness.next(home);
	}

	@Test
	@Config(shadows = ButtonHome.class)
	public void buttonHome() throws Exception {
		CnHomeActivity home = Harness.start();
		Harness.screen(home, "buttons");
		assertNull(home.findViewById(R.id.viewPager));
		ViewGroup wrapper = home.findViewById(R.id.layGlobalWrapper);
		assertEquals("Lieux à visiter", wrapper.getChildAt(0).getContentDescription());
		Intent i = press(home, wrapper.getChildAt(0)); // it has sub-rubriques
		assertEquals(1, i.getIntExtra("idRubrique", -1));
		assertEquals("Accueil", i.getStringExtra("backButtonText"));
		opens(i, "SHOW_CATEGORY_LIST", ListesRubriquesActivity.class);
		i = press(home, wrapper.getChildAt(1)); // Agenda has none
		assertEquals(2, i.getIntExtra("idRubrique", -1));
		opens(i, "SHOW_OBJECT_LIST", ListesActivity2.class);
		assertEquals(3, press(home, wrapper.getChildAt(2)).getIntExtra("idRubrique", -1));
		// two tagged buttons fewer than root rubriques: the first root (N° Magik) is btnNMagik's
		assertTrue(CnCore.getInstance(home).isNmagikFirst());
		i = press(home, home.findViewById(R.id.btnNMagik));
		assertEquals(5, i.getIntExtra("idRubrique", -1));
		assertEquals("com.pelverex.cn.action.SHOW_OBJECT_LIST", i.getAction());
		ListesActivity2 nmagik = Harness.open(i);
		Harness.idleUntil(() -> nmagik.getIdsObjetList().size() == 5, 10000); // the main places
		assertEquals(4, press(home, home.findViewById(R.id.btnAdrUt)).getIntExtra("idRubrique", -1));
		assertEquals("Centre historique", ((TextView) home.findViewById(R.id.txtAdrUt)).getText().toString());
		opens(press(home, home.findViewById(R.id.btnFavoris)), "SHOW_FAVORITES_LIST", ListeFavorisActivity.class);
		opens(press(home, home.findViewById(R.id.btnMAJ)), "SHOW_UPDATE", MiseAJourActivity.class);
		i = press(home, home.findViewById(R.id.btnClickN));
		assertEquals("Infos", i.getStringExtra("titleText"));
		opens(i, "SHOW_APP_INFO", ListeCreditsActivity.class);
	}

	static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static ShadowLocationManager gps() {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(47.08, 2.39));
		return lm;
	}

	/** The distance shown on the first row of the garden list (rubrique 13). */
	static String distance() throws Exception {
		Intent i = new Intent("com.pelverex.cn.action.SHOW_OBJECT_LIST").addCategory("com.pelverex.cn.category.APP");
		ListView lv = Harness.<Activity>open(i.putExtra("idRubrique", 13).putExtra("backButtonText", "Accueil")).findViewById(android.R.id.list);
		TextView[] d = new TextView[1];
		Harness.idleUntil(() -> {
			for (int k = 0; k < lv.getChildCount(); k++)
				if (lv.getChildAt(k).findViewById(R.id.titre) instanceof TextView && ((TextView) lv.getChildAt(k).findViewById(R.id.titre)).length() > 0)
					return (d[0] = lv.getChildAt(k).findViewById(R.id.distance)) != null;
			return false;
		}, 10000);
		return d[0].getText().toString();
	}

	@Test
	public void locationConsent() throws Exception {
		ShadowLocationManager lm = gps();
		CnHomeActivity home = Harness.start();
		CnCore core = CnCore.getInstance(home);
		assertFalse(core.isGeolocalised());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(core.isGeolocalised());
		assertEquals(47.08, core.getCurrentLocation().getLatitude(), 1e-5);
		assertEquals(2.39, core.getCurrentLocation().getLongitude(), 1e-5);
		lm.simulateLocation(at(47.09, 2.40)); // kept up to date
		idle();
		assertEquals(47.09, core.getCurrentLocation().getLatitude(), 1e-5);
		// the position reaches the lists and the tracking (the ad display of rubrique 1's list)
		assertTrue(distance(), distance().endsWith("m"));
		Harness.open(click(built(home), 0, 0));
		Harness.idleUntil(() -> Harness.server.tracked.toString().contains("\"lat\":47.09"), 10000);
	}

	@Test
	public void locationRefused() throws Exception {
		ShadowLocationManager lm = gps();
		CnHomeActivity home = Harness.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		lm.simulateLocation(at(47.09, 2.40));
		idle();
		CnCore core = CnCore.getInstance(home);
		assertEquals(GeolocalisationAutorisationState.REFUSED, core.getGeolocalisationAutorisationState());
		assertFalse(core.isGeolocalised());
		assertNull(core.getCurrentLocation());
		assertEquals("", distance());
	}

	@Test
	public void shake() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		CnHomeActivity home = Harness.start();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 9, 0, 0 }).build());
		assertNull(shadowOf(home).getNextStartedActivity());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { -12, 0, 0 }).build());
		Intent i = Harness.next(home);
		assertEquals(0, i.getIntExtra("idRubrique", -1));
		opens(i, "SHOW_OBJECT_LIST", ListesActivity2.class);
		// the same shake goes on: its case is not opened a second time
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 12, 0, 0 }).build());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	static final String CONFIG = "<plist><dict><key>meta</key><dict><key>dayHour</key><date>2000-01-01T07:00:00Z</date>"
			+ "<key>nightHour</key><date>2000-01-01T19:00:00Z</date></dict><key>animations</key><array><dict>"
			+ "<key>type</key><string>snow</string><key>images</key><dict><key>day</key><array><string>flocon.png</string></array>"
			+ "<key>night</key><array><string>flocon_nuit.png</string></array></dict><key>periods</key><array>"
			+ "<dict><key>start</key><date>%s</date><key>end</key><date>%s</date></dict></array></dict></array></dict></plist>";

	/** Starts the home with a downloaded homeconfig whose one snow period runs from start to end. */
	static AnimatedDrawablesView snow(String start, String end) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new JSONFileGetter(ctx).WriteHomeConfigPLIST(ctx, String.format(CONFIG, start, end));
		CnHomeActivity home = Harness.start();
		AnimatedDrawablesView v = home.findViewById(R.id.vwSnow);
		Harness.idleUntil(() -> v.getWidth() > 0, 5000);
		return v;
	}

	/** Pixels drawn by the snow view 2.5 s after a first frame (Robolectric draws frames only on demand). */
	static int flakePixels(AnimatedDrawablesView v) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		bm.eraseColor(0);
		v.draw(new Canvas(bm));
		int n = 0;
		for (int x = 0; x < bm.getWidth(); x++)
			for (int y = 0; y < bm.getHeight(); y++)
				if (bm.getPixel(x, y) != 0)
					n++;
		return n;
	}

	@Test
	public void snowInPeriod() throws Exception {
		AnimatedDrawablesView v = snow("2000-01-01T00:00:00Z", "2100-01-01T00:00:00Z");
		assertEquals(1, v.getDrawables().size());
		assertEquals(25, v.getObjectsCount());
		assertTrue(flakePixels(v) > 0);
	}

	@Test
	public void noSnowOutsidePeriod() throws Exception {
		AnimatedDrawablesView v = snow("2001-01-01T00:00:00Z", "2002-01-01T00:00:00Z");
		assertNull(v.getDrawables());
		assertEquals(0, flakePixels(v));
	}

	@Test
	public void downloadedButtons() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new JSONFileGetter(ctx).WriteHomeButtonsPLIST(ctx, "<plist><dict><key>buttons</key><dict><key>0,1</key><dict>"
				+ "<key>id</key><string>FAV</string><key>color</key><string>red</string></dict></dict></dict></plist>");
		CnHomeActivity home = built(Harness.start());
		GridView g = grid(home, 0);
		assertEquals(6, g.getChildCount()); // meta still from the bundled file
		assertEquals("", text(g, 0));
		assertEquals("Mes favoris", text(g, 1));
		assertNull(click(home, 0, 0));
		opens(click(home, 0, 1), "SHOW_FAVORITES_LIST", ListeFavorisActivity.class);
	}
}
