/*
 * Builds a now-playing card inside the given layout, with cover art, title and artist text, three
 * transport buttons, a progress bar and a button that asks for notification-listener access. All
 * live data comes from refresh. It looks up an active media session of ru.yandex.music through the
 * NaviHints listener component, but only while the per-driver "nowPlaying" opt-in is set,
 * Trips.active holds and listener access is granted. clear resets the card to its placeholder, and
 * the blank flag lets repeated clears return early. Any RuntimeException from the session APIs
 * falls back to clear, and updates happen only when a caller invokes refresh.
 */
package local.geely.atlasheat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DashboardMusic {
	private final AtlasActivity host;
	private final String driver;
	private final SharedPreferences prefs;
	private final Runnable open;
	private final ComponentName listener;
	private final int color;
	private final ImageView cover;
	private final TextView track;
	private final TextView artist;
	private final LinearLayout controls;
	private final Timeline progress;
	private final ImageButton prev;
	private final ImageButton toggle;
	private final ImageButton next;
	private final Button enable;
	/**
	 * True while the placeholder is shown. clear returns early when it is set, so code that wants
	 * the placeholder redrawn must first reset it to false.
	 */
	private boolean blank;

	DashboardMusic(AtlasActivity host, LinearLayout target, String driver, SharedPreferences prefs, int windowHeightDp, int controlColor, int textColor, Runnable open) {
		this.host = host;
		this.driver = driver;
		this.prefs = prefs;
		this.open = open;
		color = controlColor;
		listener=new ComponentName(host,NaviHints.class);
		LinearLayout content=new LinearLayout(host);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setMinimumHeight(dp(windowHeightDp - 55));
		content.setPadding(dp(15), dp(9), dp(15), dp(6));
		target.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout main=new LinearLayout(host);
		main.setGravity(Gravity.CENTER_VERTICAL);
		main.setOnClickListener(v->this.open.run());
		content.addView(main);
		cover=new ImageView(host);
		// The cover edge in dp is the smallest of 150, the window height minus 162, and a fifth of
		// the screen width. For example, a 300 dp window on a 1280 dp wide screen gives min(150,
		// 138, 256) = 138.
		int size=dp(Math.min(150,Math.min(windowHeightDp-162,host.getResources().getConfiguration().screenWidthDp/5)));
		main.addView(cover,size,size);
		cover.setClipToOutline(true);
		LinearLayout text=new LinearLayout(host);
		text.setOrientation(LinearLayout.VERTICAL);
		text.setPadding(dp(13),0,0,0);
		main.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
		// Screens narrower than 640 dp get a 20 sp title and wider ones get 24 sp.
		int mainSize=host.getResources().getConfiguration().screenWidthDp<640?20:24;
		track=CabinUi.label(text,"Музыка",mainSize);
		artist=CabinUi.label(text,"Открыть плеер",17);
		for(TextView item:new TextView[]{track,artist}){item.setMaxLines(2);item.setEllipsize(TextUtils.TruncateAt.END);item.setPadding(0,dp(2),0,dp(2));}
		track.setTextColor(color);artist.setTextColor(textColor);
		controls=new LinearLayout(host);
		controls.setGravity(Gravity.CENTER);
		content.addView(controls);
		prev=control("Предыдущий трек",PlaybackState.ACTION_SKIP_TO_PREVIOUS);
		toggle=control("Воспроизвести",PlaybackState.ACTION_PLAY_PAUSE);
		next=control("Следующий трек",PlaybackState.ACTION_SKIP_TO_NEXT);
		progress=new Timeline(host);
		content.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(18)));
		enable=CabinUi.action(content,"Подключить плеер",this::permission);
		enable.setTextSize(16);
		// clear runs last because blank starts false, so this first call lays out the placeholder
		// with the controls hidden and the enable button visible.
		enable.setMinHeight(dp(48));enable.setGravity(Gravity.CENTER);enable.setTextColor(CabinUi.accent(host));enable.setBackgroundColor(0x16628FEC);enable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));clear();
	}

	private int dp(int value) {
		return CabinUi.dp(host, value);
	}

	/**
	 * Each button takes an equal share of the row width at 72 dp high. The action constant picks
	 * its icon and is handed back to command on click.
	 */
	private ImageButton control(String label, long action) {
		ImageButton button = new ImageButton(host);
		button.setContentDescription(label);
		button.setBackgroundResource(android.R.drawable.list_selector_background);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(dp(2),dp(2),dp(2),dp(2));
		button.setImageDrawable(new PlayerIcon(action,false,color));
		button.setOnClickListener(v->command(action));
		controls.addView(button,new LinearLayout.LayoutParams(0,dp(72),1));
		return button;
	}

	/**
	 * Both an active trip for this driver and a system grant of notification-listener access to
	 * NaviHints are required. getActiveSessions relies on that grant.
	 */
	private boolean access() {
		return Trips.active(prefs,driver)&&host.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(listener);
	}

	/**
	 * Does nothing without an active trip. On confirm, it stores the nowPlaying opt-in first,
	 * opens system access settings only if the grant is still missing, then refreshes the card.
	 * The trip check repeats on confirm because state may change while the dialog is open.
	 */
	private void permission() {if (!Trips.active(prefs,driver)) return;
		new AlertDialog.Builder(host)
				.setTitle("Управление Музыкой")
				.setMessage("Android предоставит доступ ко всем уведомлениям. Для этой карточки Geely Custom получает трек и обложку из сеанса Яндекс Музыки. Данные остаются на ГУ. Отключить карточку можно в разделе «Настройки».")
				.setPositiveButton("Продолжить",(dialog,which)->{ if (!Trips.active(prefs,driver)) return;
					prefs.edit().putBoolean(driver+"nowPlaying",true).apply();if(!access())host.notificationAccess();refresh();})
				.setNegativeButton("Отмена",null)
				.show();
	}

	/**
	 * Returns the first active session owned by ru.yandex.music, skipping other players. It
	 * returns null when the opt-in is off, access is missing or no such session exists.
	 */
	private MediaController session() {
		if(!prefs.getBoolean(driver+"nowPlaying",false)||!access())return null;
		MediaSessionManager manager=host.getSystemService(MediaSessionManager.class);
		for(MediaController item:manager.getActiveSessions(listener))if("ru.yandex.music".equals(item.getPackageName()))return item;
		return null;
	}

	/**
	 * A command is dropped when there is no session or no playback state. Play/pause decides from
	 * the current state: STATE_PLAYING pauses and every other state plays. A RuntimeException
	 * resets the card.
	 */
	private void command(long action) {
		try {MediaController controller=session();if(controller==null||controller.getPlaybackState()==null)return;MediaController.TransportControls controls=controller.getTransportControls();
			if(action==PlaybackState.ACTION_SKIP_TO_PREVIOUS)controls.skipToPrevious();else if(action==PlaybackState.ACTION_SKIP_TO_NEXT)controls.skipToNext();else if(controller.getPlaybackState().getState()==PlaybackState.STATE_PLAYING)controls.pause();else controls.play();
		} catch(RuntimeException ignored){clear();}
	}

	/**
	 * Restores the placeholder texts and a gradient cover with the gc_music drawable tinted white.
	 * It also hides the controls and progress bar and shows the enable button.
	 */
	void clear() {
		if(blank)return;blank=true;
		controls.setVisibility(View.GONE);progress.setVisibility(View.GONE);track.setText("Музыка");artist.setText("Открыть плеер");
		GradientDrawable placeholder=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFFFA573,0xFFED7566,0xFF604378,0xFF23345A});
		placeholder.setCornerRadius(dp(14));cover.setBackground(placeholder);cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);cover.setImageResource(host.getResources().getIdentifier("gc_music","drawable",host.getPackageName()));cover.setColorFilter(0xFFFFFFFF);enable.setVisibility(View.VISIBLE);
	}

	void refresh() {
		try {
			MediaController controller=session();
			// When there is no session but the user has opted in and access is granted, the player
			// is simply idle. The first time this happens (enable still visible), a hint replaces
			// the artist line, and enable is hidden. Otherwise, if enable had been hidden by an
			// earlier state, blank is reset so clear redraws the placeholder and shows enable
			// again.
			if(controller==null){clear();if(prefs.getBoolean(driver+"nowPlaying",false)&&access()){if(enable.getVisibility()!=View.GONE)artist.setText("Включите трек в Яндекс Музыке");enable.setVisibility(View.GONE);}else if(enable.getVisibility()!=View.VISIBLE){blank=false;clear();}return;}
			// clear followed by blank=false wipes the previous track's texts and cover before new
			// ones are applied. It also leaves blank false so a later clear redraws the
			// placeholder.
			MediaMetadata metadata=controller.getMetadata();PlaybackState playback=controller.getPlaybackState();clear();blank=false;enable.setVisibility(View.GONE);
			// Null title or artist falls back to fixed labels. Album art is preferred over general
			// art, and a bitmap is shown only if it is not recycled and is under 16,000,000 bytes;
			// otherwise the placeholder cover from clear stays.
			if(metadata!=null){String title=metadata.getString(MediaMetadata.METADATA_KEY_TITLE);String author=metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);track.setText(title==null?"Музыка":title);artist.setText(author==null?"Яндекс Музыка":author);Bitmap art=metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);if(art==null)art=metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);if(art!=null&&!art.isRecycled()&&art.getByteCount()<16_000_000){cover.clearColorFilter();cover.setScaleType(ImageView.ScaleType.CENTER_CROP);cover.setImageBitmap(art);}}
			if(playback==null)return;
			controls.setVisibility(View.VISIBLE);boolean playing=playback.getState()==PlaybackState.STATE_PLAYING;toggle.setImageDrawable(new PlayerIcon(PlaybackState.ACTION_PLAY_PAUSE,playing,color));toggle.setContentDescription(playing?"Пауза":"Воспроизвести");
			// Each button follows the session's advertised action bitmask and is dimmed to 35%
			// alpha when disabled. The toggle counts as enabled if ACTION_PLAY_PAUSE or the single
			// action it would trigger is offered: pause while playing, play otherwise.
			long actions=playback.getActions();prev.setEnabled((actions&PlaybackState.ACTION_SKIP_TO_PREVIOUS)!=0);next.setEnabled((actions&PlaybackState.ACTION_SKIP_TO_NEXT)!=0);toggle.setEnabled((actions&(PlaybackState.ACTION_PLAY_PAUSE|(playing?PlaybackState.ACTION_PAUSE:PlaybackState.ACTION_PLAY)))!=0);for(View item:new View[]{prev,next,toggle})item.setAlpha(item.isEnabled()?1f:0.35f);
			// While playing, the position is extrapolated by adding the time since the last update
			// multiplied by the speed. Progress is in thousandths and capped at 1000, so 90,000 ms
			// of a 180,000 ms track gives 500. With no duration or a negative position, the bar
			// stays hidden.
			long duration=metadata==null?0:metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);if(duration>0&&playback.getPosition()>=0){double position=playback.getPosition();if(playing&&playback.getLastPositionUpdateTime()>0)position+=(SystemClock.elapsedRealtime()-playback.getLastPositionUpdateTime())*playback.getPlaybackSpeed();progress.setProgress((int)Math.min(1000,position*1000/duration));progress.setVisibility(View.VISIBLE);}
		} catch(RuntimeException ignored){clear();}
	}

	/**
	 * Draws a grey track across the width plus an accent-coloured fill and knob up to fraction,
	 * which only setProgress changes. Half the height is used as the radius, so the round caps and
	 * the knob stay inside the view.
	 */
	private static class Timeline extends View {
		final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);float fraction;
		Timeline(AtlasActivity activity){super(activity);}void setProgress(int thousandths){fraction=thousandths/1000f;invalidate();}
		/**
		 * x runs from radius to width minus radius. For example, width 400 and height 18 give
		 * radius 9 and right 391, so fraction 0.5 puts the knob at x 200.
		 */
		@Override protected void onDraw(Canvas canvas){float radius=getHeight()/2f;float right=getWidth()-radius;float x=radius+(right-radius)*fraction;paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeWidth(radius*0.61f);paint.setColor(CabinUi.light(getContext())?0xFFCED7E6:0xFF475972);canvas.drawLine(radius,radius,right,radius,paint);paint.setColor(CabinUi.accent(getContext()));canvas.drawLine(radius,radius,x,radius,paint);canvas.drawCircle(x,radius,radius*0.89f,paint);paint.setColor(0xFFFFFFFF);canvas.drawCircle(x,radius,radius*0.65f,paint);}  }

}
