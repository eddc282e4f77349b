package com.pelverex.cn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: the app from its launcher to its first screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Harness.startServer();
		try {
			Harness.newProcess();
			PageChargementActivity loading = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
			Harness.screen(loading, "loading");
			Harness.screen(Harness.open(Harness.next(loading)), "home");
		} finally {
			Harness.stopServer();
		}
	}
}
