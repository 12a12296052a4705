/*
 * Shows a dialog-style launcher drawer for the current driver profile, gated by the "atlas"
 * preferences. Each resume rebuilds the whole view: it closes in maintenance mode, offers a
 * one-time binding of this Android user's apps to a driver while no media owner is stored, refuses
 * when the owner differs from the current driver, and otherwise lists launchable apps with
 * favorites first. Favorites are stored per driver as comma-joined component strings. Edits
 * rewrite that string and call recreate() so onResume rebuilds the list. Every action rechecks the
 * preferences before acting, and the drawer finishes whenever it stops.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppDrawer extends Activity {
	private SharedPreferences prefs;

	/**
	 * NEW_TASK lets callers that are not an activity, such as an application context, start the
	 * drawer.
	 */
	static Intent intent(Context context) {
		return new Intent(context, AppDrawer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		prefs = getSharedPreferences("atlas", MODE_PRIVATE);
		setFinishOnTouchOutside(true);
		getWindow().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		getWindow().setDimAmount(0.28f);
	}

	/**
	 * True only when both a media owner and a current driver are stored and equal; a missing owner
	 * always denies.
	 */
	private boolean allowed() {
		String owner = prefs.getString("mediaOwner", null);
		return owner != null && owner.equals(prefs.getString("driver", null));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so maintenance switched on while the drawer was hidden closes
		// it on return.
		if (prefs.getBoolean("maintenance", false)) {
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(CabinUi.background(this));
		int pad = CabinUi.dp(this, 16);
		root.setPadding(pad, pad, pad, pad);
		setContentView(root);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Width is 420dp capped at 94% of the screen width. For example, at density 3 on a
		// 1000px-wide screen, 420dp is 1260px, so the width becomes 940px; the height is 78% of
		// the screen height.
		getWindow().setLayout(Math.min(CabinUi.dp(this, 420), (int) (metrics.widthPixels * 0.94f)), (int) (metrics.heightPixels * 0.78f));

		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(header);
		CabinUi.label(header, "Приложения", 23).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button close = CabinUi.action(header, "Закрыть", this::finish);
		close.setTextSize(16);
		close.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Shown before any owner check; launch() lets this app's own package past allowed().
		CabinUi.action(root, "Geely Custom", () -> launch(new ComponentName(this, AtlasActivity.class)))
			.setTextColor(CabinUi.accent(this));

		if (!prefs.contains("mediaOwner")) {
			CabinUi.label(root, "Чьи приложения на этом устройстве?", 21);
			CabinUi.label(root, "Привяжите приложения текущего пользователя Android к одному водителю. Для отдельных аккаунтов нужен другой пользователь Android.", 17);
			String driver = prefs.getString("driver", null);
			// With a driver stored, only that driver's button appears; with none stored, both do.
			for (String name : new String[]{"А", "Б"}) {
				if (driver == null || driver.equals(name)) {
					CabinUi.action(root, "Привязать к водителю " + name, () -> bindDriver(name));
				}
			}
			return;
		}
		if (!allowed()) {
			CabinUi.label(root, "Приложения привязаны к другому водителю. Смените профиль в Geely Custom или пользователя Android.", 18);
			return;
		}

		PackageManager manager = getPackageManager();
		List<ResolveInfo> apps = new ArrayList<>(manager.queryIntentActivities(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
		apps.sort(new ResolveInfo.DisplayNameComparator(manager));
		ScrollView scroll = new ScrollView(this);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout parent = new LinearLayout(this);
		parent.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(parent);

		if (manager.getLaunchIntentForPackage("ru.yandex.yandexnavi") != null && manager.getLaunchIntentForPackage("ru.yandex.music") != null) {
			CabinUi.icon(CabinUi.action(parent, "Навигатор + Музыка", () -> {
				Trips.openPair(this, prefs);
				finish();
			}), android.R.drawable.ic_menu_agenda);
		}
		if (manager.getLaunchIntentForPackage("ru.yandex.yandexnavi") != null && manager.getLaunchIntentForPackage("ru.kinopoisk") != null) {
			CabinUi.icon(CabinUi.action(parent, "Навигатор + Кинопоиск", () -> Trips.cinema(this, prefs)),
				Dashboard.iconFor(this, "Кинопоиск", android.R.drawable.ic_media_play));
		}

		CabinUi.label(parent, "Удерживайте приложение, чтобы изменить избранное", 16);
		// With no driver stored the key is just "favorites". Splitting an empty string gives [""],
		// which the next line drops.
		String favoritesKey = prefs.getString("driver", "") + "favorites";
		List<String> favorites = new ArrayList<>(Arrays.asList(prefs.getString(favoritesKey, "").split(",")));
		favorites.remove("");
		Map<String, ResolveInfo> choices = new LinkedHashMap<>();
		for (ResolveInfo info : apps) {
			ActivityInfo item = info.activityInfo;
			if (item.exported && item.enabled && !getPackageName().equals(item.packageName)
				&& (item.permission == null || checkSelfPermission(item.permission) == PackageManager.PERMISSION_GRANTED)) {
				// putIfAbsent keeps the first entry for a duplicated component, and the
				// LinkedHashMap keeps the label-sorted order.
				choices.putIfAbsent(new ComponentName(item.packageName, item.name).flattenToString(), info);
			}
		}
		// Installed favorites first, in saved order, then the remaining apps.
		List<String> order = new ArrayList<>(choices.keySet());
		// Favorites whose component is no longer listed are left out of pinned but stay in
		// favorites, so they survive later saves.
		List<String> pinned = new ArrayList<>(favorites);
		pinned.retainAll(order);
		order.removeAll(pinned);
		order.addAll(0, pinned);
		for (int index = 0; index < order.size(); index++) {
			String key = order.get(index);
			// Headers go before the first entry and at the pinned/unpinned boundary. With 2 pinned
			// of 5, "Избранное" goes at index 0 and "Все приложения" at index 2; with none pinned,
			// index 0 equals pinned.size() and gets only "Все приложения".
			if (index == 0 || index == pinned.size()) {
				CabinUi.label(parent, index < pinned.size() ? "Избранное" : "Все приложения", 19);
			}
			ResolveInfo info = choices.get(key);
			ActivityInfo activity = info.activityInfo;
			ComponentName target = new ComponentName(activity.packageName, activity.name);
			String title = info.loadLabel(manager).toString().trim();
			if (title.isEmpty()) {
				title = activity.packageName;
			}
			Button button = CabinUi.action(parent, title, () -> launch(target));
			button.setOnLongClickListener(view -> {
				editFavorite(favoritesKey, favorites, pinned, key, button.getText());
				return true;
			});
			// A failed icon load leaves the button text-only.
			try {
				Drawable icon = info.loadIcon(manager);
				int size = CabinUi.dp(this, 34);
				icon.setBounds(0, 0, size, size);
				button.setCompoundDrawablesRelative(icon, null, null, null);
				button.setCompoundDrawablePadding(pad);
			} catch (RuntimeException ignored) {}
		}
		if (choices.isEmpty()) {
			CabinUi.label(parent, "Других приложений с ярлыком нет.", 18);
		}
	}

	/**
	 * Items are add/remove, plus "Выше" unless first and "Ниже" unless last among pinned; for
	 * pinned [a,b,c] and value b that gives remove, up, down.
	 */
	private void editFavorite(String key, List<String> favorites, List<String> pinned, String value, CharSequence title) {
		int index = pinned.indexOf(value);
		List<String> actions = new ArrayList<>();
		actions.add(index < 0 ? "Добавить в избранное" : "Убрать из избранного");
		if (index > 0) {
			actions.add("Выше");
		}
		if (index >= 0 && index + 1 < pinned.size()) {
			actions.add("Ниже");
		}
		new AlertDialog.Builder(this).setTitle(title).setItems(actions.toArray(new String[0]), (dialog, which) -> {
			// Rechecked at click time because the dialog can outlive a profile or driver change; a
			// changed key means another driver is now current.
			if (!allowed() || prefs.getBoolean("maintenance", false) || !key.equals(prefs.getString("driver", "") + "favorites")) {
				finish();
				return;
			}
			if (which == 0) {
				if (index < 0) {
					favorites.add(value);
				} else {
					favorites.remove(value);
				}
			} else {
				// Swaps positions inside favorites, which may hold uninstalled entries between the
				// two. With favorites [a,x,b] and pinned [a,b], moving b up gives [b,x,a].
				String other = pinned.get(index + ("Выше".equals(actions.get(which)) ? -1 : 1));
				Collections.swap(favorites, favorites.indexOf(value), favorites.indexOf(other));
			}
			prefs.edit().putString(key, String.join(",", favorites)).apply();
			recreate();
		}).setNegativeButton("Закрыть", null).show();
	}

	private void bindDriver(String name) {
		// The getString default of name lets the bind pass when no driver is stored. It refuses
		// once any owner exists.
		if (prefs.getBoolean("maintenance", false) || prefs.contains("mediaOwner") || !name.equals(prefs.getString("driver", name))) {
			finish();
			return;
		}
		prefs.edit().putString("driver", name).putString("mediaOwner", name).apply();
		recreate();
	}

	private void launch(ComponentName target) {
		// Everything except this app's own components needs the owner check.
		if (prefs.getBoolean("maintenance", false) || (!getPackageName().equals(target.getPackageName()) && !allowed())) {
			finish();
			return;
		}
		// Kinopoisk goes through Trips.movie and does not finish the drawer here.
		if ("ru.kinopoisk".equals(target.getPackageName())) {
			Trips.movie(this, prefs, Intent.makeMainActivity(target));
			return;
		}
		try {
			startActivity(Intent.makeMainActivity(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
			finish();
		} catch (RuntimeException error) {
			Toast.makeText(this, "Не удалось открыть приложение. Обновите список, открыв шторку заново.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Configuration changes keep the activity; any other stop closes it, so the next open
		// rebuilds from current preferences.
		if (!isChangingConfigurations()) {
			finish();
		}
	}
}
