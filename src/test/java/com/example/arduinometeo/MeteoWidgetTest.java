package com.example.arduinometeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeteoWidgetTest {
	// The stand-in from stubs/ answers on 127.0.0.1 (readings the tests rewrite) and on 127.0.0.3;
	// nothing listens on 127.0.0.2.
	static final Path READINGS = Path.of("target/readings1.txt"), READINGS3 = Path.of("target/readings3.txt");
	/**
	 * Only temp1 is filled in per test; the fixed values include temp2=0.-6 and humidity1=40, both
	 * of which the first test expects shown as "-".
	 */
	static final String FULL = "temp1=%s\ntemp2=0.-6\ntemp3=-3.2\ntemp4=18.0\ntemp5=24.7\nhumidity1=40\nhumidity4=56\npressure5=748\n";
	/**
	 * Static, so the servers outlive the per-test instances JUnit creates; stopStations destroys
	 * both.
	 */
	static Process station1, station3;

	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@BeforeClass
	public static void startStations() throws Exception {
		// temp1=3 here is what the fallback test expects as "3 C" whenever the internal address
		// answers.
		Files.writeString(READINGS3, String.format(FULL, "3"));
		station1 = station("127.0.0.1", READINGS);
		station3 = station("127.0.0.3", READINGS3);
	}

	static Process station(String address, Path readings) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MeteoStation.java",
				address, readings.toString()).redirectErrorStream(true).start();
		// The server prints this line only after server.start(), so blocking on it keeps tests
		// from running before the port is bound; with stderr merged, a startup error also ends the
		// wait.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine(); // "listening on ..."
		return p;
	}

	@AfterClass
	public static void stopStations() {
		station1.destroy();
		station3.destroy();
	}

	/**
	 * The addresses are set before createWidget so the service start it queues, run right after,
	 * uses them.
	 */
	int place(String ext, String in) {
		MeteoWidget.UpdateService.IP_METEO_EXT = ext;
		MeteoWidget.UpdateService.IP_METEO_INT = in;
		int id = widgets.createWidget(MeteoWidget.class, R.layout.widget_layout1);
		runStartedService();
		return id;
	}

	void runStartedService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("the widget asked for no service", intent);
		// Only the next queued start is run; startId 1 is passed to startCommand.
		Robolectric.buildService(MeteoWidget.UpdateService.class, intent).create().startCommand(0, 1);
	}

	String text(int widget, int view) {
		return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
	}

	@Test
	public void showsTheStationsReadings() throws Exception {
		Files.writeString(READINGS, String.format(FULL, "21.5"));
		int id = place("127.0.0.1", "127.0.0.2");
		assertEquals("21.5 C", text(id, R.id.temp1));
		assertEquals("-", text(id, R.id.temp2));
		assertEquals("-3.2 C", text(id, R.id.temp3));
		assertEquals("18.0 C", text(id, R.id.temp4));
		assertEquals("24.7 C", text(id, R.id.temp5));
		assertEquals("-", text(id, R.id.humidity1));
		assertEquals("56 %", text(id, R.id.humidity4));
		assertEquals("748 мм.рт.ст.", text(id, R.id.pressure5));
		assertEquals("127.0.0.1", text(id, R.id.ip_meteo));
		assertTrue(text(id, R.id.time).matches(" \\d\\d:\\d\\d"));
		// The server keeps the file's order, so the body starts with temp1; the toast is expected
		// to show "=" followed by that body.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("={\"meteo\":{\"temp1\":\"21.5\""));
	}

	@Test
	public void fallsBackToTheInternalAddressThenSaysNotConnected() throws Exception {
		int refused = place("127.0.0.2", "127.0.0.3");
		assertEquals("127.0.0.3", text(refused, R.id.ip_meteo));
		assertEquals("3 C", text(refused, R.id.temp1));

		// With only temp1 in the body the external answer counts as unusable, and the internal
		// address is expected again.
		Files.writeString(READINGS, "temp1=1\n");
		int keyMissing = place("127.0.0.1", "127.0.0.3");
		assertEquals("127.0.0.3", text(keyMissing, R.id.ip_meteo));
		assertEquals("3 C", text(keyMissing, R.id.temp1));

		// Nothing accepts on 127.0.0.4, so a request there is never answered; the refresh has to give
		// it up within the 20 s Android allows the service. The listener goes away after 25 s.
		ServerSocket silent = new ServerSocket(10001, 5, InetAddress.getByName("127.0.0.4"));
		new Thread(() -> { try { Thread.sleep(25000); silent.close(); } catch (Exception e) { } }).start();
		long start = System.currentTimeMillis();
		int unanswered = place("127.0.0.4", "127.0.0.3");
		// The backlog completes the TCP connect though nothing accepts, so Http.Request's 6 s read
		// timeout, not its 3 s connect timeout, ends the wait before the fallback.
		assertTrue("the unanswered station held the refresh", System.currentTimeMillis() - start < 20000);
		assertEquals("127.0.0.3", text(unanswered, R.id.ip_meteo));

		// Both addresses refused: ip_meteo shows not_connect and readings show "-".
		int none = place("127.0.0.2", "127.0.0.2");
		assertEquals("not_connect", text(none, R.id.ip_meteo));
		assertEquals("-", text(none, R.id.temp1));
		assertEquals("-", text(none, R.id.pressure5));
	}

	@Test
	public void reloadTapRunsTheServiceAgain() throws Exception {
		Files.writeString(READINGS, String.format(FULL, "1"));
		int id = place("127.0.0.1", "127.0.0.2");
		// Changing temp1 from 1 to 2 between placing and tapping proves the tap fetched afresh.
		Files.writeString(READINGS, String.format(FULL, "2"));
		widgets.getViewFor(id).findViewById(R.id.reload).performClick();
		runStartedService();
		assertEquals("2 C", text(id, R.id.temp1));
	}

	@Test
	public void alarmRefreshesEveryTwoMinutesUntilTheLastWidgetIsRemoved() throws Exception {
		Files.writeString(READINGS, String.format(FULL, "1"));
		int id = place("127.0.0.1", "127.0.0.2");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// 120000 ms is the two-minute repeat; the RTC type does not wake the device.
		assertEquals(120000, alarm.getIntervalMs());

		Files.writeString(READINGS, String.format(FULL, "2"));
		// Sends the PendingIntent directly instead of advancing the clock.
		alarm.operation.send();
		runStartedService();
		assertEquals("2 C", text(id, R.id.temp1));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, MeteoWidget.class));
		// The disabled broadcast is handled on the main looper; only after idling is the alarm
		// expected to be cancelled.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
