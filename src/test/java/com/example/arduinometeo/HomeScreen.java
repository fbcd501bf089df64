/*
 * Drives the widget through the home screen's part under Robolectric and prints what it shows
 * after each step. It places one widget, taps its reload button, fires its repeating alarm, then
 * sends the broadcast for the last widget being removed and reports whether the alarm is still
 * set. After each step, show drains the main looper, runs each service start the widget queued,
 * and prints the texts of all TextViews in tree order.
 */
package com.example.arduinometeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: does the home screen's and Android's part for the widget, with Robolectric as the host.
 * Run with the stand-in going: mvn -q test -Dtest=HomeScreen [-Dmeteo.ext=..] [-Dmeteo.int=..]
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void run() throws Exception {
		MeteoWidget.UpdateService.IP_METEO_EXT = System.getProperty("meteo.ext", "127.0.0.1");
		MeteoWidget.UpdateService.IP_METEO_INT = System.getProperty("meteo.int", "127.0.0.1");
		int id = widgets.createWidget(MeteoWidget.class, R.layout.widget_layout1);
		show("placed", id);
		widgets.getViewFor(id).findViewById(R.id.reload).performClick();
		show("reload tapped", id);
		// Sending the alarm's PendingIntent fires it at once, without waiting the two minutes.
		alarms.peekNextScheduledAlarm().operation.send();
		show("2-minute alarm fired", id);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, MeteoWidget.class));
		// The broadcast is delivered on the main looper, so it has to idle before the alarm is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("last widget removed: alarm " + (alarms.peekNextScheduledAlarm() == null ? "gone" : "still set"));
	}

	// Runs each service start that the widget asked for, then prints the texts that the widget shows.
	void show(String step, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the whole queue, since one step may start the service more than once; each start
		// runs on a freshly built service.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			Robolectric.buildService(MeteoWidget.UpdateService.class, intent).create().startCommand(0, 1);
		StringBuilder texts = new StringBuilder(step + ":");
		texts(widgets.getViewFor(id), texts);
		System.out.println(texts);
	}

	/**
	 * Depth-first walk, so texts appear in the layout's child order; views that are neither kind
	 * add nothing.
	 */
	void texts(View view, StringBuilder texts) {
		if (view instanceof TextView)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
