/*
 * Checks two rules under Robolectric: how Periode values sort, and that the Tracker writes its
 * events to tracking_queue.json and keeps them there while no server answers, then sends them once
 * one does. The tracker test first runs with no server, then starts one through Harness and stops
 * it in finally.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlador.commons.GPSPoint;
import com.fenlador.tracking.Tracker;
import com.fenlador.tracking.TrackerDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Rules of the classes the first commit lacked, that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonsTest {
	@Test
	public void periodesSortByStartThenEnd() {
		// a and b share a start, so b's earlier end puts it before a; c starts earliest, which
		// gives the expected order c, b, a.
		Periode a = new Periode(new Date(1000), new Date(5000));
		Periode b = new Periode(new Date(1000), new Date(3000));
		Periode c = new Periode(new Date(500), new Date(9000));
		List<Periode> list = new ArrayList<Periode>(Arrays.asList(a, b, c));
		Collections.sort(list);
		assertEquals(Arrays.asList(c, b, a), list);
	}

	@Test
	public void trackerKeepsItsQueueUntilTheServerAnswers() throws Exception {
		File dir = Files.createTempDirectory("tracker").toFile();
		TrackerDataSource ds = new TrackerDataSource() {
			public boolean isTrackedUserGeolocalised() { return true; }
			public boolean isTrackedUserConnected() { return true; }
			public GPSPoint getTrackedUserCurrentLocation() { return new GPSPoint(47.08, 2.39); }
			public HashMap<String, String> getAppIdentification() { return new HashMap<String, String>(); }
		};
		// The URL points at the server's port before Harness.startServer is called, so the first
		// send cannot get through and the START event stays queued.
		Tracker t = Tracker.getInstance(dir.getPath(), new URL("http://127.0.0.1:" + replacement.ReplacementServer.PORT + "/track"), ds);
		t.start();
		t.start(); // a second start of an open session does nothing
		File queue = new File(dir, "tracking_queue.json");
		Harness.idleUntil(() -> { try { return Files.readString(queue.toPath()).contains("START"); } catch (IOException e) { return false; } }, 10000);
		Thread.sleep(500); // the refused send has ended
		assertTrue(Files.readString(queue.toPath()).contains("START"));
		Harness.startServer();
		try {
			Tracker.track("AFF", "CHRG", "PUB-1");
			Harness.idleUntil(() -> Harness.server.tracked.size() > 0, 10000);
			String body = String.join("", Harness.server.tracked);
			// split with limit -1 keeps trailing pieces, so the piece count minus one is the
			// number of occurrences; one START means the two start calls queued a single session
			// start.
			assertEquals(1, body.split("\"START\"", -1).length - 1);
			assertTrue(body.contains("\"AFF\"") && body.contains("\"lat\":47.08"));
			// Waits until the queue file holds only an empty JSON array, that is until the sent
			// events have left the queue.
			Harness.idleUntil(() -> { try { return Files.readString(queue.toPath()).equals("[]"); } catch (IOException e) { return false; } }, 10000);
		} finally {
			Harness.stopServer();
		}
	}
}
