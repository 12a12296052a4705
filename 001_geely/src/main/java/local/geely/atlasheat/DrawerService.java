/*
 * Foreground service that overlays a small handle on the left screen edge while the home launcher
 * is in front, and opens AppDrawer from it. A self-rescheduling check runnable on the main thread
 * polls every 350 ms while the handle is shown and every 850 ms otherwise. It stops the service
 * once the homeDrawer preference is off or maintenance is set. Home detection replays UsageStats
 * foreground and background events against the resolved launcher activity; when the vehicle API
 * class exists or the model is G636, the gear reading must also match. Screen broadcasts hide the
 * handle and restart polling, and a boot start may run one trip for the boot driver.
 */
package local.geely.atlasheat;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public final class DrawerService extends Service {
	private static final String CHANNEL = "appDrawer";
	static final String ENABLED = "homeDrawer";
	private final Handler ui = new Handler(Looper.getMainLooper());
	private WindowManager windows;
	private Button handle;
	private AtlasCar car;
	private boolean hasCar;
	/**
	 * A boot start sets pendingDriver, and check consumes it the first time the handle can be
	 * shown. bootDeadline is the elapsedRealtime after which that driver's trip no longer runs.
	 */
	private String pendingDriver;private long bootDeadline;
	/**
	 * cursor is the wall-clock millis up to which usage events have been read, front is the last
	 * activity moved to the foreground and not back, and home is the launcher activity. A zero
	 * cursor or null home forces homeVisible to rebuild them.
	 */
	private long cursor;
	private ComponentName front;
	private ComponentName home;
	/**
	 * All three broadcasts hide the handle and stop polling. Only screen-on and user-present
	 * restart it, so nothing polls while the screen is off.
	 */
	private final BroadcastReceiver wake=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){hide();ui.removeCallbacks(check);if(!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))refresh();}};
	/**
	 * Each pass reschedules itself, even after errors, unless the feature is disabled. The pending
	 * driver is cleared before the checks, so the boot trip runs at most once, and only within the
	 * deadline and only if the stored boot driver is unchanged.
	 */
	private final Runnable check=new Runnable(){@Override public void run(){if(!enabled(DrawerService.this)){stopSelf();return;}try{if(canShow()){show();if(pendingDriver!=null){String driver=pendingDriver;pendingDriver=null;SharedPreferences prefs=getSharedPreferences("atlas",MODE_PRIVATE);if(SystemClock.elapsedRealtime()<bootDeadline&&driver.equals(Trips.bootDriver(prefs)))Trips.run(DrawerService.this,prefs,driver);}}else hide();}catch(RuntimeException ignored){hide();}ui.postDelayed(this,handle==null?850:350);}};

	private static boolean enabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("atlas", MODE_PRIVATE);
		return prefs.getBoolean(ENABLED, false) && !prefs.getBoolean("maintenance", false);
	}

	static boolean restore(Context context) {return restore(context,false);}
	/**
	 * Stops any running instance when disabled. Otherwise it starts the service in the foreground
	 * and reports false if the platform refuses the start.
	 */
	static boolean restore(Context context, boolean boot) {Intent intent=new Intent(context,DrawerService.class).putExtra("boot",boot);if (!enabled(context)) {context.stopService(intent);return false;}try{return context.startForegroundService(intent)!=null;}catch(IllegalStateException|SecurityException ignored){return false;}}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windows = getSystemService(WindowManager.class);
		NotificationManager manager=getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL,"Приложения",NotificationManager.IMPORTANCE_LOW));
		Notification notification=new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.ic_menu_more).setContentTitle("Geely Custom · Приложения").setContentText("Открыть шторку приложений").setOngoing(true).setContentIntent(PendingIntent.getActivity(this,0,AppDrawer.intent(this),PendingIntent.FLAG_IMMUTABLE)).build();
		// restore uses startForegroundService, which requires the service to call startForeground
		// promptly; 48 is the notification id.
		startForeground(48,notification);
		car = new AtlasCar(this);
		try {
			// Loading the class without initializing it only tests for its presence.
			Class.forName("com.ecarx.xui.adaptapi.car.Car",false,getClassLoader());
			hasCar=true;
		} catch(ClassNotFoundException ignored){hasCar="G636".equals(Build.MODEL);}
		IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_OFF);filter.addAction(Intent.ACTION_SCREEN_ON);filter.addAction(Intent.ACTION_USER_PRESENT);registerReceiver(wake,filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A boot start records the boot driver and allows 90,000 ms for the handle to appear and
		// run that driver's trip.
		if(intent!=null&&intent.getBooleanExtra("boot",false)){pendingDriver=Trips.bootDriver(getSharedPreferences("atlas",MODE_PRIVATE));bootDeadline=SystemClock.elapsedRealtime()+90_000;}
		refresh();
		return START_STICKY;
	}

	/**
	 * refresh zeroes the cursor and cached components so homeVisible starts over, then restarts
	 * check. homeVisible re-resolves the launcher and rewinds the cursor by 43,200,000 ms (12
	 * hours) when the cache is empty, the clock went backwards, or more than 3 s passed since the
	 * last read; otherwise it reads only new events. After the replay, front is the current
	 * foreground activity, and home is visible when it equals the launcher's target activity.
	 */
	private void refresh(){ui.removeCallbacks(check);cursor=0;front=null;home=null;ui.post(check);}private boolean homeVisible(){long now=System.currentTimeMillis();if(home==null||cursor==0||now<cursor||now-cursor>3_000){Intent intent=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);ResolveInfo launcher=getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);if(launcher==null||launcher.activityInfo==null)return false;ActivityInfo info=launcher.activityInfo;home=new ComponentName(info.packageName,info.targetActivity==null?info.name:info.targetActivity);front=null;cursor=now-43_200_000L;}UsageEvents events=getSystemService(UsageStatsManager.class).queryEvents(cursor,now+1);if(events==null)return false;cursor=now;UsageEvents.Event event=new UsageEvents.Event();while(events.hasNextEvent()){events.getNextEvent(event);if(event.getPackageName()==null||event.getClassName()==null)continue;ComponentName activity=new ComponentName(event.getPackageName(),event.getClassName());if(event.getEventType()==UsageEvents.Event.MOVE_TO_FOREGROUND)front=activity;if(event.getEventType()==UsageEvents.Event.MOVE_TO_BACKGROUND&&activity.equals(front))front=null;}return home.equals(front);}private boolean canShow() {
		// The screen must be interactive, the keyguard unlocked, overlay permission and usage
		// access granted, and home in front. Without the car API, this is enough.
		if (!getSystemService(PowerManager.class).isInteractive()||getSystemService(KeyguardManager.class).isKeyguardLocked()||!Settings.canDrawOverlays(this)||!MediaPanelService.hasUsage(this)||!homeVisible()) return false;
		if (!hasCar) return true;
		try {
			// Any exception or linkage error while connecting or reading reconnects the car and
			// hides the handle for this pass; the next check tries again.
			car.connect();
			// the handle is shown only for the two accepted gear states
			Number gear=car.readSensor(AtlasCar.GEAR,true);
			return gear!=null&&(gear.intValue()==AtlasCar.PARK||gear.intValue()==2097696);
		}catch(Exception|LinkageError ignored){car.reconnect();return false;}
	}

	private void show() {
		// Adds the overlay at most once, and a non-null handle means it is attached.
		if(handle!=null)return;Button button=new Button(this);
		button.setContentDescription("Открыть приложения Geely Custom");button.setText("›");button.setTextSize(32);button.setTextColor(0xFF91F2DA);button.setPadding(0,0,0,0);GradientDrawable shape=new GradientDrawable();shape.setColor(0xF520363F);float radius=CabinUi.dp(this,18);shape.setCornerRadii(new float[]{0,0,radius,radius,radius,radius,0,0});button.setBackground(shape);
		// The click re-checks enabled and canShow before opening the drawer, and shows a toast
		// pointing to the notification if starting the activity throws. Either way the handle is
		// hidden and comes back on a later check.
		button.setOnClickListener(view->{try{if(enabled(DrawerService.this)&&canShow())startActivity(AppDrawer.intent(DrawerService.this));}catch(RuntimeException ignored){Toast.makeText(DrawerService.this,"Откройте шторку из уведомления Geely Custom",Toast.LENGTH_LONG).show();}hide();});
		// Consumes every touch. A click fires on release only if the finger ended no more than 8
		// dp left of the press point and under 40 dp away vertically, so both taps and rightward
		// swipes open the drawer.
		button.setOnTouchListener(new View.OnTouchListener(){float x,y;@Override public boolean onTouch(View view,MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){x=event.getRawX();y=event.getRawY();}else if(event.getActionMasked()==MotionEvent.ACTION_UP&&event.getRawX()>=x-CabinUi.dp(view.getContext(),8)&&Math.abs(event.getRawY()-y)<CabinUi.dp(view.getContext(),40))view.performClick();return true;}});
		// A 48 by 78 dp window, not focusable and not touch-modal so touches outside it reach the
		// app below, pinned to the left edge and vertically centred.
		WindowManager.LayoutParams params=new WindowManager.LayoutParams(CabinUi.dp(this,48),CabinUi.dp(this,78),WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);params.gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;params.setTitle("Geely Custom · Приложения");windows.addView(button,params);handle=button;
	}

	private void hide() {
		if(handle==null)return;
		// Removal can throw if the view is already detached. handle is cleared regardless, so show
		// can add it again.
		try {windows.removeViewImmediate(handle);}catch(IllegalArgumentException ignored){}
		handle=null;
	}

	@Override
	public void onDestroy() {
		// Stops polling before dropping the receiver and removing the overlay, so no later check
		// pass re-adds the handle.
		ui.removeCallbacks(check);unregisterReceiver(wake);hide();
		super.onDestroy();
	}
}
