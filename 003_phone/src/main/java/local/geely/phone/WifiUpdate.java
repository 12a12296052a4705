/*
 * Process-wide singleton behind the setup screen that runs two Wi-Fi exchanges with the head unit
 * on background threads. One is a short request/reply on FirstOpen.PORT asking it to open the
 * loader. The other is a pairing-code handshake on UpdateWire.PORT followed by upload of the
 * bundled atlas.apk. Activities attach and detach, and every status line goes through message(),
 * which keeps the last text so a reattached activity shows it. The running flag, read and written
 * on the main thread, blocks starting a second exchange. Preferences keep the host, the code and
 * an awaiting flag set while an upload is outstanding.
 */
package local.geely.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import local.geely.wifi.FirstOpen;
import local.geely.wifi.UpdateWire;

/**
 * Обновление загрузчика Geely Custom на ГУ по Wi-Fi и запрос на его открытие.
 */
final class WifiUpdate {
	private static final String PREFIX = "Обновление по Wi-Fi. ";

	/**
	 * Preference keys used in this file are host, key and awaiting.
	 */
	private static final String PREFS = "wifi-loader";
	/**
	 * Holds the application context rather than an activity, so it lives across activity
	 * recreation.
	 */
	private static WifiUpdate instance;

	private final Context app;
	private final SharedPreferences prefs;
	private final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * Null between detach and the next attach; messages sent then only update lastMessage.
	 */
	private SetupActivity attached;
	private String lastMessage;
	/**
	 * True from the dialog confirmation until the worker's result is posted back to the main
	 * thread.
	 */
	private boolean running;

	private WifiUpdate(Context context) {
		app = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A persisted awaiting flag means an earlier process ended after the APK upload started
		// but before its result reached the UI.
		if (prefs.getBoolean("awaiting", false))
			lastMessage = "Связь с ГУ прервалась. Проверьте результат установки на его экране.";
	}

	static WifiUpdate attach(SetupActivity activity) {
		if (instance == null) instance = new WifiUpdate(activity.getApplicationContext());
		instance.attached = activity;
		if (instance.lastMessage != null) activity.showWifiStatus(instance.lastMessage);
		return instance;
	}

	void detach(SetupActivity activity) {
		// Compared by identity so a late detach from an old activity does not unbind a newer one.
		if (attached == activity) attached = null;
	}

	/** Предлагает отправить на ГУ запрос на открытие загрузчика. */
	void invite(String defaultAddress) {
		SetupActivity activity = attached;
		if (activity == null || running) return;
		EditText address = new EditText(activity);
		address.setSingleLine();
		address.setHint("Адрес ГУ в сети машины");
		// Prefilled with the last host that passed the pairing proof, otherwise the caller's
		// default.
		address.setText(prefs.getString("host", defaultAddress));
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Первый запуск по Wi-Fi")
				.setMessage("После обновления ранее запускавшегося Geely Custom до 0.7 " +
						"или новее запрос доступен 10 минут. Укажите адрес ГУ.")
				.setView(address)
				.setNegativeButton("Отмена", null)
				.setPositiveButton("Отправить запрос", null)
				.create();
		dialog.show();
		// The listener is set after show() so a click does not auto-dismiss the dialog; on an
		// address error it stays open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			try {
				Network wifi = activity.wifi();
				// An IOException from here is shown on the address field by the catch below.
				InetAddress target = activity.localAddress(wifi, address.getText().toString().trim());
				dialog.dismiss();
				running = true;
				message("Отправляем запрос на ГУ…");
				new Thread(() -> {
					String result;
					// The socket comes from the Wi-Fi Network's factory, so traffic goes over that
					// network rather than the default one.
					try (Socket socket = wifi.getSocketFactory().createSocket()) {
						socket.connect(new InetSocketAddress(target, FirstOpen.PORT), 4_000);
						socket.setSoTimeout(3_500);
						// Запрос и ответ: метка протокола и случайный идентификатор, который ГУ возвращает.
						long id = new SecureRandom().nextLong();
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						out.writeLong(FirstOpen.REQUEST);
						out.writeLong(id);
						out.flush();
						DataInputStream in = new DataInputStream(socket.getInputStream());
						// The reply must carry the reply tag and echo the same id; a mismatch is
						// handled like no answer.
						if (in.readLong() != FirstOpen.REPLY || in.readLong() != id)
							throw new IOException();
						// The boolean from the head unit chooses which instruction to show.
						result = in.readBoolean()
								? "На ГУ нажмите уведомление «Открыть загрузчик Geely Custom»."
								: "На ГУ выключены уведомления Geely Custom. Разрешите их в настройках.";
					} catch (IOException failed) {
						// Timeouts, refused connections and bad replies all end in this one
						// message.
						result = "ГУ не ответило. Проверьте адрес и уведомление «Открыть загрузчик Geely Custom» на ГУ.";
					}
					String complete = result;
					// running is reset on the main thread, where it is also read.
					ui.post(() -> {
						running = false;
						message(complete);
					});
				}, "Geely first launch").start();
			} catch (IOException failed) {
				address.setError(failed.getMessage());
			}
		});
	}

	/** Показывает форму адреса и кода сопряжения и передаёт APK загрузчику на ГУ. */
	void show(String defaultAddress) {
		SetupActivity activity = attached;
		if (activity == null) return;
		if (running) { Toast.makeText(activity, "Ожидаем ответ ГУ", Toast.LENGTH_SHORT).show(); return; }
		LinearLayout body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels: at density 2.0 this gives 32 px.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		body.setPadding(padding, padding, padding, 0);
		TextView hint = new TextView(activity);
		hint.setText("Откройте «Загрузчик Geely Custom» на ГУ. Введите адрес с его экрана. " +
				"Код нужен при первом подключении.");
		body.addView(hint);
		EditText address = new EditText(activity);
		address.setSingleLine();
		address.setHint("Адрес загрузчика на ГУ");
		address.setText(prefs.getString("host", defaultAddress));
		body.addView(address);
		EditText code = new EditText(activity);
		code.setSingleLine();
		code.setHint("Код сопряжения с экрана ГУ");
		code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		code.setText(prefs.getString("key", ""));
		body.addView(code);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Обновление по Wi-Fi")
				.setView(body)
				.setPositiveButton("Обновить и открыть", null)
				.setNegativeButton("Отмена", null)
				.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			// Whitespace and hyphens are stripped and letters lowercased, so "ABCD-1234 …" typed
			// from the screen is accepted if exactly 24 hex digits remain.
			String secret = code.getText().toString().replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT);
			if (!secret.matches("[0-9a-f]{24}")) {
				code.setError("Введите все 24 знака кода");
				return;
			}
			String host = address.getText().toString().trim();
			try {
				Network wifi = activity.wifi();
				InetAddress target = activity.localAddress(wifi, host);
				dialog.dismiss();
				running = true;
				message("Соединяемся с загрузчиком…");
				new Thread(() -> {
					String result;
					try {
						// Any exception, including a missing SHA-256 provider, becomes a status
						// line prefixed with PREFIX.
						result = send(wifi, target, secret);
					} catch (Exception failure) {
						result = PREFIX + failure.getMessage();
					}
					String complete = result;
					ui.post(() -> {
						running = false;
						// The flag is cleared after any outcome, because the result is now shown.
						prefs.edit().remove("awaiting").apply();
						message(complete);
					});
				}, "Geely Wi-Fi update").start();
			} catch (IOException failure) {
				address.setError(failure.getMessage());
			}
		});
	}

	private void message(String text) {
		// Stored so the next activity to attach can show it.
		lastMessage = text;
		SetupActivity activity = attached;
		if (activity != null) activity.showWifiStatus(text);
	}

	private String send(Network wifi, InetAddress target, String secret)
			throws Exception {
		try (Socket socket = wifi.getSocketFactory().createSocket()) {
			// Six seconds to connect and ten seconds per read during the handshake.
			socket.connect(new InetSocketAddress(target, UpdateWire.PORT), 6_000);
			socket.setSoTimeout(10_000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The head unit speaks first with a UTF marker; anything else means the address is
			// wrong.
			if (!UpdateWire.MAGIC.equals(in.readUTF()))
				throw new IOException("По этому адресу нет загрузчика Geely Custom.");
			byte[] host = UpdateWire.read(in, 32);
			byte[] phone = UpdateWire.random(32);
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The asset is read twice: this pass hashes and counts it, and the second pass at the
			// upload streams it, because the asset stream cannot be rewound.
			int size = 0;
			byte[] block = new byte[16 * 1024];
			try (InputStream bundled = app.getAssets().open("atlas.apk")) {
				int read;
				while ((read = bundled.read(block)) != -1) {
					digest.update(block, 0, read);
					size += read;
				}
			}
			byte[] apk = digest.digest();
			// Обе стороны доказывают знание кода сопряжения для общего набора случайных данных и хэша APK.
			out.write(phone);
			out.write(apk);
			out.write(UpdateWire.proof(secret, "phone", host, phone, apk));
			byte[] answer;
			// EOF here means the head unit closed the connection without a proof, which this code
			// treats as a wrong pairing code.
			try {
				answer = UpdateWire.read(in, 32);
			} catch (EOFException incorrectCode) {
				throw new IOException("ГУ отклонило подключение. Проверьте код сопряжения.");
			}
			// Constant-time comparison against the proof the head unit must produce under the
			// label atlas for the same inputs.
			if (!MessageDigest.isEqual(answer, UpdateWire.proof(secret, "atlas", host, phone, apk)))
				throw new IOException("Не удалось подтвердить код загрузчика.");
			// Saved only after the head unit proves the code, so a wrong code is never stored;
			// awaiting is set before the upload starts.
			prefs.edit().putString("host", target.getHostAddress()).putString("key", secret)
					.putBoolean("awaiting", true).apply();
			// Length prefix, then the raw APK bytes.
			out.writeInt(size);
			try (InputStream bundled = app.getAssets().open("atlas.apk")) {
				int read;
				while ((read = bundled.read(block)) != -1) out.write(block, 0, read);
			}
			out.flush();
			// Allows up to 250 seconds for the user to confirm installation on the head unit.
			socket.setSoTimeout(250_000);
			// Posted because message() touches the activity and must run on the main thread.
			ui.post(() -> message("APK передан. Подтвердите обновление на экране ГУ."));
			String result;
			try {
				result = in.readUTF();
			} catch (IOException silent) {
				throw new IOException("Ответ об установке не получен. Проверьте экран ГУ.");
			}
			// The result text is followed by a 32-byte proof binding it to this session; a
			// mismatch rejects the result.
			if (!MessageDigest.isEqual(UpdateWire.read(in, 32),
					UpdateWire.proof(secret, "result", host, phone, apk,
							result.getBytes(StandardCharsets.UTF_8))))
				throw new IOException("Не удалось подтвердить ответ ГУ.");
			return result;
		}
	}
}
