/*
 * Keeps a home-screen widget filled with weather readings fetched over HTTP from one of two fixed
 * hosts. The provider keeps a two-minute repeating alarm while any widget instance exists, and the
 * alarm broadcast, the reload button and the system update request all start UpdateService. Each
 * start of the service builds fresh RemoteViews, resets every reading field to "-", runs
 * ReadMeteoTask on a background thread and spins until that task sets ok to 3. It then copies the
 * fields into the layout and pushes it to every instance of the widget. The task tries the first
 * host and falls back to the second only when the first attempt throws.
 */
package com.example.arduinometeo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MeteoWidget extends AppWidgetProvider {
	
	/**
	 * Action of the alarm broadcast; onReceive compares it ignoring case.
	 */
	final String UPDATE_ALL_WIDGETS = "update_all_widgets";
	public String strresp = "";
	/**
	 * Set on the reload button's broadcast in buildUpdate1; receiving it starts UpdateService.
	 */
	public static String ACTION_WIDGET_RELOAD = "reload";
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	 
		// Создаем intent, который каждые 2 минуты будет слать
		// широковещательное намерение UPDATE_ALL_WIDGETS
		Intent intent = new Intent(context, MeteoWidget.class);
		intent.setAction(UPDATE_ALL_WIDGETS);
		// Request code 0 and flags 0; onDisabled builds the same intent so it gets a matching
		// PendingIntent to cancel.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE);
		// RTC alarm fired at once and then every 120 * 1000 = 120000 ms, that is every two
		// minutes.
		alarmManager.setRepeating( AlarmManager.RTC, System.currentTimeMillis(), 120 * 1000, pIntent);
	}
	@Override
	public void onDisabled(Context context) {
	 super.onDisabled(context);
	 
	// Удаляем intent у будильника
	 Intent intent = new Intent(context,
	 MeteoWidget.class);
	 intent.setAction(UPDATE_ALL_WIDGETS);
	 // Same component, action and request code as in onEnabled, so this PendingIntent matches the
	 // alarm's and cancel removes it.
	 PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
	 intent, 0);
	 AlarmManager alarmManager = (AlarmManager) context
	 .getSystemService(Context.ALARM_SERVICE);
	 alarmManager.cancel(pIntent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// The ids are not used: the service updates all instances through the provider's
		// ComponentName.
		context.startService(new Intent(context, UpdateService.class));
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		  
		  // Both checks run on every broadcast; an intent matching either one starts the service.
		  if ( ACTION_WIDGET_RELOAD.equals(action) ) 
		  {
              Intent activateIntent = new Intent(context, UpdateService.class);
              context.startService(activateIntent);    
		  }
		    if ( intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS)) {
				context.startService(new Intent(context, UpdateService.class));
		     }
			
		// Passed on so the base class still dispatches the standard widget broadcasts to onUpdate,
		// onEnabled and onDisabled.
		super.onReceive(context, intent);
	}
	//--------------------------------------------------------------------------
    public static class UpdateService extends Service {
    	/**
    	 * Polled first; the second host is tried only when the request to this one or the parsing
    	 * of its reply throws.
    	 */
    	public static String IP_METEO_EXT = "203.0.113.10";
		public static String IP_METEO_INT = "192.168.0.111";
    	String strresp = "";
    	/**
    	 * Display strings written by ReadMeteoTask on its thread and read back by buildUpdate1
    	 * once the wait loop ends.
    	 */
    	String temp1 = "-";
    	String temp2 = "-";
    	String temp3 = "-";
    	String temp4 = "-";
    	String temp5 = "-";
    	String humidity1 = "-";
    	String humidity2 = "-";
    	String humidity3 = "-";
    	String humidity4 = "-";
    	String humidity5 = "-";
    	String pressure1 = "-";
    	String pressure2 = "-";
    	String pressure3 = "-";
    	String pressure4 = "-";
    	String pressure5 = "-";
    	String ip_meteo = "";
    	/**
    	 * 1 while the poll is pending or after the first host failed, 3 once the task is done;
    	 * volatile so the wait loop sees the task's write.
    	 */
    	volatile Integer ok = 1; 
    	
        public IBinder onBind(Intent intent) {
            // Привязка к сервису не поддерживается
            return null;
        }
      
        /**
         * Runs on each startService call; builds the views synchronously, then pushes them to
         * every instance of the widget.
         */
        public void onStart(Intent intent, int startId) {
    		// собираем обновление виджета
        	RemoteViews updateViews = buildUpdate1(this);
            
            // Push update for this widget to the home screen
            ComponentName thisWidget = new ComponentName(this, MeteoWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(thisWidget, updateViews);
        }
        
        public RemoteViews buildUpdate1(Context context) {
        	        
            // Build an update that holds the updated widget contents
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout1);
           
            Intent pressIntent = new Intent(context, MeteoWidget.class);
            pressIntent.setAction(ACTION_WIDGET_RELOAD);
            // Tapping the reload view sends ACTION_WIDGET_RELOAD back to the provider, which
            // starts this service again.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, pressIntent, 0);
            
            updateViews.setOnClickPendingIntent( R.id.reload, pendingIntent );
            //---Загрузка данных----
            temp1 = "-";
            temp2 = "-";
            temp3 = "-";
            temp4 = "-";
            temp5 = "-";
            humidity1 = "-";
            humidity2 = "-";
            humidity3 = "-";
            humidity4 = "-";
            humidity5 = "-";
            pressure1 = "-";
            pressure2 = "-";
            pressure3 = "-";
            pressure4 = "-";
            pressure5 = "-";
            ip_meteo = "not connect";
            ok = 1;
            strresp = "";
            
            ReadMeteoTask task = new ReadMeteoTask();
			// doInBackground runs on another thread; the loop below blocks this call until ok
			// reaches 3, which the task sets after a first-host success and on both outcomes of
			// the second attempt.
			task.execute();
			// ждем, пока фоновая задача закончит опрос
			while (ok < 3)
		{
		}
			
			// Shows the last response text received, or an empty string when no request returned.
			Toast toast = Toast.makeText(this, "="+strresp,
					Toast.LENGTH_SHORT);
			toast.show();
            
            //------------------
            
    		updateViews.setTextViewText(R.id.temp1, temp1);
    		updateViews.setTextViewText(R.id.temp2, temp2);
    		updateViews.setTextViewText(R.id.temp3, temp3);
    		updateViews.setTextViewText(R.id.temp4, temp4);
    		updateViews.setTextViewText(R.id.temp5, temp5);
    		
    		updateViews.setTextViewText(R.id.humidity1, humidity1);
    		updateViews.setTextViewText(R.id.humidity2, humidity2);
    		updateViews.setTextViewText(R.id.humidity3, humidity3);
    		updateViews.setTextViewText(R.id.humidity4, humidity4);
    		updateViews.setTextViewText(R.id.humidity5, humidity5);
    		
    		updateViews.setTextViewText(R.id.pressure1, pressure1);
    		updateViews.setTextViewText(R.id.pressure2, pressure2);
    		updateViews.setTextViewText(R.id.pressure3, pressure3);
    		updateViews.setTextViewText(R.id.pressure4, pressure4);
    		updateViews.setTextViewText(R.id.pressure5, pressure5);
    		
    		updateViews.setTextViewText(R.id.ip_meteo, ip_meteo);
    		
    		// 24-hour time of this build, shown as the moment of the last refresh.
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			updateViews.setTextViewText(R.id.time, " "+sdf.format(new Date()));
			if (ok == 2)
			{
				
			}
            return updateViews;
		}
        //===Считываем данные с сервера=====
        class ReadMeteoTask extends AsyncTask<Void, Void, Void> 
        {

            @Override
            protected void onPreExecute(){
                  super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... unused) {
            	try 
        	{
            	
    			// The reply is parsed as a JSON object whose "meteo" object holds each reading as
    			// a string.
    			strresp = Http.Request("http://"+IP_METEO_EXT+":10001");
    			JSONObject json_ex = new JSONObject(strresp);
    			
    			// A temp1 to temp3 value equal to the string "0.-6" is skipped and "-" stays
    			// shown; temp4, temp5, humidity4 and pressure5 are taken without that check.
    			if (!json_ex.getJSONObject("meteo").getString("temp1").equals("0.-6"))
    			{
    			temp1 = json_ex.getJSONObject("meteo")
    					.getString("temp1") + " C";
    			}
    			if (!json_ex.getJSONObject("meteo").getString("temp2").equals("0.-6"))
    			{
    			temp2 = json_ex.getJSONObject("meteo")
    					.getString("temp2") + " C";
    			}
    			if (!json_ex.getJSONObject("meteo").getString("temp3").equals("0.-6"))
    			{
    			temp3 = json_ex.getJSONObject("meteo")
    					.getString("temp3") + " C";
    			}
    			
    			temp4 = json_ex.getJSONObject("meteo")
    					.getString("temp4") + " C";
    			temp5 = json_ex.getJSONObject("meteo")
    					.getString("temp5") + " C";
    			
    			humidity4 = json_ex.getJSONObject("meteo")
    					.getString("humidity4") + " %";
    			
    			// Pressure is labelled in millimetres of mercury.
    			pressure5 = json_ex.getJSONObject("meteo")
    					.getString("pressure5") + " мм.рт.ст.";
    			ip_meteo = IP_METEO_EXT;
    			// Marks success, so the second host is skipped and the wait loop ends.
    			ok = 3;
    			
    		} catch (Exception e) 
    		{
    			// Any failure, network or a missing JSON key, leads to the second host; fields set
    			// before the throw keep their values.
    			e.printStackTrace(System.err);
    			ip_meteo = "not_connect";
    			ok = 1;
    		}
            if (ok == 1)
            {
            ip_meteo = "not connect";
            try 
        	{
            	
    			// Same parsing and checks as for the first host, applied to the second host's
    			// reply.
    			strresp = Http.Request("http://"+IP_METEO_INT+":10001");
    			JSONObject json_int = new JSONObject(strresp);
    			
    			if (!json_int.getJSONObject("meteo").getString("temp1").equals("0.-6"))
    			{
    			temp1 = json_int.getJSONObject("meteo")
    					.getString("temp1") + " C";
    			}
    			if (!json_int.getJSONObject("meteo").getString("temp2").equals("0.-6"))
    			{
    			temp2 = json_int.getJSONObject("meteo")
    					.getString("temp2") + " C";
    			}
    			if (!json_int.getJSONObject("meteo").getString("temp3").equals("0.-6"))
    			{
    			temp3 = json_int.getJSONObject("meteo")
    					.getString("temp3") + " C";
    			}
    			
    			temp4 = json_int.getJSONObject("meteo")
    					.getString("temp4") + " C";
    			temp5 = json_int.getJSONObject("meteo")
    					.getString("temp5") + " C";
    			
    			humidity4 = json_int.getJSONObject("meteo")
    					.getString("humidity4") + " %";
    			
    			pressure5 = json_int.getJSONObject("meteo")
    					.getString("pressure5") + " мм.рт.ст.";
    			ip_meteo = IP_METEO_INT;
    			ok = 3;
    		} catch (Exception e) 
    		{
    			e.printStackTrace(System.err);
    			ip_meteo = "not_connect";
    			// Set to 3 even on failure so the wait loop in buildUpdate1 ends; ip_meteo then
    			// shows "not_connect".
    			ok = 3;
    		}
            }
            return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                  super.onPostExecute(unused);
                  
            }
      }

       
  }
}
