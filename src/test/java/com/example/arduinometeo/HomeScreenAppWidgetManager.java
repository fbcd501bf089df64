package com.example.arduinometeo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part, for tests and HomeScreen alike: Robolectric applies updateAppWidget(int[], views)
 * to placed widgets, but not updateAppWidget(ComponentName, views), the call UpdateService.onStart makes.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenAppWidgetManager extends ShadowAppWidgetManager {
	/**
	 * Forwards to the int[] overload with the ids placed for this provider, so each placed widget
	 * gets the same views.
	 */
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
