/*
 * Runs a loader screen that receives an APK for the target package over a local network and hands
 * it to the Android installer. onCreate restores the install state, clears leftover files and
 * loads or creates the pairing key kept in the "pair" preferences. While the screen is visible,
 * listen() starts an UpdateServer on a site-local IPv4 address. Files arrive through the server's
 * Screen callback and go to install() on the UI thread. install() checks the package, signer and
 * version, moves the file to incoming.apk, which UpdateFile serves to the system installer, and
 * onActivityResult confirms the result and completes the phone's reply future.
 */
package local.geely.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import local.geely.wifi.UpdateWire;

public final class LoaderActivity extends Activity {
	private static final int INSTALL = 27;
	/**
	 * Static so that a reply still waiting after the installer screen returns can be completed,
	 * even if this activity instance was recreated in the meantime.
	 */
	private static CompletableFuture<String> pendingReply;
	private LinearLayout panel;
	private TextView status;
	private Button choose;
	private UpdateServer server;
	private String key;
	private ArrayList<Inet4Address> addressChoices;
	/**
	 * installing is saved and restored with the instance state and blocks new listening, key
	 * changes and address changes until the installer result arrives.
	 */
	private boolean visible, installing;
	/**
	 * Version code of the candidate package; onActivityResult compares it with what is actually
	 * installed.
	 */
	private long version;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		installing = state != null && state.getBoolean("installing");
		// A reply is still pending but the restored state does not show an install in progress, so
		// the phone is answered now instead of being left waiting.
		if (!installing && pendingReply != null) {
			pendingReply.complete("Экран установки закрыт. Проверьте версию на ГУ и при необходимости повторите.");
			pendingReply = null;
		}
		version = state == null ? 0L : state.getLong("version");
		// Leftover files are deleted only outside an install, because during one the installer may
		// still be reading incoming.apk through UpdateFile.
		if (!installing) {
			File[] leftovers = getFilesDir().listFiles((dir, name) -> name.startsWith("update-") || name.equals("incoming.apk"));
			if (leftovers != null)
				for (File old : leftovers)
					old.delete();
		}
		SharedPreferences prefs = getSharedPreferences("pair", MODE_PRIVATE);
		key = prefs.getString("key", null);
		if (key == null) {
			key = UpdateWire.hex(UpdateWire.random(12));
			prefs.edit().putString("key", key).apply();
		}
		ScrollView scroll = new ScrollView(this);
		panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		// 20 dp in pixels, for example 40 px at density 2.0.
		int pad = (int) (20 * getResources().getDisplayMetrics().density);
		panel.setPadding(pad, pad, pad, pad);
		scroll.addView(panel);
		setContentView(scroll);
		label("Обновление Geely Custom", 28);
		status = label("", 21);
		// The regex puts a space after every four characters except at the end, so "abcdefgh" is
		// shown as "abcd efgh".
		button("Показать код для телефона", () -> new AlertDialog.Builder(this)
			.setTitle("Код сопряжения").setMessage(key.replaceAll("(.{4})(?!$)", "$1 "))
			.setPositiveButton("Закрыть", null).show());
		button("Сменить код", () -> new AlertDialog.Builder(this)
			.setMessage("Отключить ранее привязанные телефоны?")
			.setNegativeButton("Отмена", null)
			.setPositiveButton("Сменить", (d, w) -> {
				// Ignored during an install so the stopped server and its pending reply are left
				// alone.
				if (installing) return;
				stop();
				key = UpdateWire.hex(UpdateWire.random(12));
				prefs.edit().putString("key", key).apply();
				listen();
			}).show());
		button("Разрешить установку обновлений", () -> {
			try {
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				status.setText("В прошивке отсутствует экран разрешения установки.");
			}
		});
		button("Открыть Geely Custom", () -> status.setText(openAtlas()));
	}

	private TextView label(String text, int size) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(size);
		panel.addView(view);
		return view;
	}

	private void button(String text, Runnable action) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setOnClickListener(view -> action.run());
		panel.addView(button);
	}

	@Override
	public void onStart() {
		super.onStart();
		visible = true;
		if (!installing)
			listen();
	}

	@Override
	public void onStop() {
		visible = false;
		stop();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putBoolean("installing", installing);
		out.putLong("version", version);
	}

	/**
	 * During an install the server is only told to stop listening instead of being closed, the
	 * same treatment install() gives to the source whose reply is still pending.
	 */
	private void stop() {
		if (server != null) {
			if (installing)
				server.stopListening();
			else
				server.close();
			server = null;
		}
	}

	private void listen() {
		// Listens only while visible, with no server already running and no install in progress.
		if (!visible || server != null || installing)
			return;
		// Without permission to request installs, nothing received could be installed, so no
		// server is started.
		if (!getPackageManager().canRequestPackageInstalls()) {
			status.setText("Нажмите «Разрешить установку обновлений» и включите разрешение для загрузчика.");
			return;
		}
		try {
			ArrayList<Inet4Address> found = new ArrayList<>();
			for (NetworkInterface link : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = link.getName();
				// Down, loopback, tunnel and mobile-data interfaces are skipped.
				if (!link.isUp() || link.isLoopback() || name.matches("^(tun|rmnet|wwan|ppp).*"))
					continue;
				for (InetAddress address : Collections.list(link.getInetAddresses()))
					if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
						if (name.matches("^(wlan|ap|swlan|softap).*"))
							found.add(0, (Inet4Address) address);
						else
							found.add((Inet4Address) address);
					}
			}
			if (found.isEmpty()) {
				status.setText("Включите точку доступа ГУ и снова откройте загрузчик.");
				return;
			}
			startOn(found.get(0));
			if (found.size() > 1) {
				addressChoices = found;
				// The button is added only once. Later calls just replace the address list it
				// offers.
				if (choose == null) {
					choose = new Button(this);
					choose.setText("Другой сетевой адрес");
					panel.addView(choose);
					choose.setOnClickListener(view -> selectAddress());
				}
			}
		} catch (IOException exception) {
			status.setText("Не удалось открыть соединение. " + exception.getMessage());
		}
	}

	private void selectAddress() {
		if (installing || addressChoices == null) return;
		String[] labels = new String[addressChoices.size()];
		for (int index = 0; index < labels.length; index++)
			labels[index] = addressChoices.get(index).getHostAddress();
		new AlertDialog.Builder(this).setTitle("Адрес для телефона")
			.setItems(labels, (dialog, index) -> {
				// The current server is closed before a new one starts on the chosen address.
				stop();
				try {
					startOn(addressChoices.get(index));
				} catch (IOException exception) {
					status.setText(exception.getMessage());
				}
			}).show();
	}

	private void startOn(Inet4Address address) throws IOException {
		UpdateServer.Screen screen = new UpdateServer.Screen() {
			@Override
			public void status(String text) {
				// The server calls back from its own thread, so the view is updated on the UI
				// thread. Status updates are dropped while hidden or installing.
				runOnUiThread(() -> {
					if (visible && !installing)
						status.setText(text + "\nАдрес ГУ " + address.getHostAddress());
				});
			}

			@Override
			public void received(UpdateServer source, File file, CompletableFuture<String> reply) {
				runOnUiThread(() -> install(source, file, reply));
			}
		};
		server = new UpdateServer(address, key, getFilesDir(), screen);
		status.setText("Адрес ГУ " + address.getHostAddress()
			+ "\nНа телефоне нажмите «Обновить и открыть». Оставьте загрузчик на экране.");
		// serve runs on a separate thread so that it does not block the UI.
		new Thread(server::serve, "Geely Wi-Fi").start();
	}

	/**
	 * Returns the text for the status line instead of setting it, so that onActivityResult can
	 * append it to its own message.
	 */
	private String openAtlas() {
		try {
			Intent launch = getPackageManager().getLaunchIntentForPackage(UpdateWire.TARGET);
			if (launch == null)
				return "Geely Custom отсутствует или скрыт системой.";
			startActivity(launch);
			return "Geely Custom открыт на ГУ.";
		} catch (RuntimeException exception) {
			return "Android отклонил запуск Geely Custom.";
		}
	}

	private void install(UpdateServer source, File apk, CompletableFuture<String> reply) {
		// Rejects files from a server that has since been replaced, or arriving while hidden or
		// already installing.
		if (!visible || server != source || installing) {
			reply.complete("Откройте загрузчик на ГУ.");
			return;
		}
		try {
			PackageManager manager = getPackageManager();
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES;
			PackageInfo candidate = manager.getPackageArchiveInfo(apk.getPath(), flags);
			PackageInfo self = manager.getPackageInfo(getPackageName(), flags);
			// The update must be the app package, signed by exactly the loader's own single signer.
			if (candidate == null || !UpdateWire.TARGET.equals(candidate.packageName)
				|| signers(self).length != 1 || !Arrays.equals(signers(candidate), signers(self)))
				throw new IOException("Отклонён пакет или подпись APK.");
			version = versionOf(candidate);
			// Only a downgrade is refused; an equal version passes. If the target is not
			// installed, the lookup throws NameNotFoundException, which skips the check.
			try {
				if (version < versionOf(manager.getPackageInfo(UpdateWire.TARGET, 0)))
					throw new IOException("На ГУ уже более новая версия.");
			} catch (PackageManager.NameNotFoundException ignored) {}
			// incoming.apk is the only file UpdateFile serves, so the installer can read the
			// package only after this rename.
			if (!apk.renameTo(new File(getFilesDir(), "incoming.apk")))
				throw new IOException("Не удалось подготовить файл.");
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, UpdateFile.URI);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			// installing is set before the server stops listening, so a stop() from onStop during
			// the installer screen does not close the source server.
			installing = true;
			pendingReply = reply;
			source.stopListening();
			server = null;
			status.setText("Подтвердите установку Geely Custom на ГУ.");
			startActivityForResult(intent, INSTALL);
		} catch (Exception exception) {
			// Every failure answers the phone, shows the reason and resumes listening if the
			// server had already been dropped.
			installing = false;
			pendingReply = null;
			String text = "Установка остановлена. " + exception.getMessage();
			reply.complete(text);
			status.setText(text);
			if (server == null)
				listen();
		}
	}

	private Signature[] signers(PackageInfo info) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return info.signatures;
		// A missing signingInfo yields an empty array, which fails install()'s single-signer
		// check.
		return info.signingInfo == null ? new Signature[0] : info.signingInfo.getApkContentsSigners();
	}

	private long versionOf(PackageInfo info) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Ignores results that do not belong to an install started by install().
		if (request != INSTALL || !installing)
			return;
		String text = result == RESULT_OK
			? "После установки пакет не найден."
			: "Установка отменена или отклонена Android.";
		if (result == RESULT_OK) try {
			PackageInfo installed = getPackageManager().getPackageInfo(UpdateWire.TARGET, 0);
			// RESULT_OK alone is not trusted. Success requires the installed version to equal the
			// saved candidate version and the signatures to match the loader's. If the package is
			// missing, the "not found" text stands.
			if (versionOf(installed) == version && getPackageManager().checkSignatures(getPackageName(),
				UpdateWire.TARGET) == PackageManager.SIGNATURE_MATCH)
				text = "Установлена версия " + installed.versionName + ". " + openAtlas();
			else
				text = "Не удалось подтвердить установленную версию.";
		} catch (PackageManager.NameNotFoundException ignored) {}
		if (pendingReply != null)
			pendingReply.complete(text);
		pendingReply = null;
		installing = false;
		// Cleanup runs for both success and failure. It revokes the installer's read grant and
		// deletes the served file.
		revokeUriPermission(UpdateFile.URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		new File(getFilesDir(), "incoming.apk").delete();
		status.setText(text);
		if (visible && server == null)
			listen();
	}
}
