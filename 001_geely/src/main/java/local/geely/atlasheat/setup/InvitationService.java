/*
 * Runs a temporary foreground service that, for ten minutes, listens on TCP port FirstOpen.PORT
 * for requests from a phone on the local network. Each valid request is answered with whether this
 * device can show notifications, and, at most every 15 seconds, raises a notification that opens
 * FirstOpenActivity. When the window ends, the foreground notice is replaced by a plain shortcut
 * notification and the service stops. The accept loop runs on its own thread; onDestroy and
 * receive share the listener and closed under one monitor, so the loop ends whichever of them runs
 * first.
 */
package local.geely.atlasheat.setup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import local.geely.wifi.FirstOpen;

/**
 * @brief Временная foreground-служба ожидания phone-side запроса.
 */
public final class InvitationService extends Service {
    /**
     * NOTICE is the foreground and request notification and SHORTCUT the one left behind; dismiss
     * cancels both.
     */
    private static final int NOTICE = 1742;
    private static final int SHORTCUT = 1743;
    private static final String CHANNEL = "loader_setup";
    /**
     * 10 × 60 × 1000 = 600 000 ms.
     */
    private static final long WINDOW_MS = 10L * 60L * 1000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private ServerSocket listener;
    /**
     * Written on the main thread in onDestroy and read by the accept thread.
     */
    private volatile boolean closed;

    /**
     * The channel is created on every call so that it exists even when postShortcut runs without
     * the service.
     */
    private static Notification notice(Context context, String text) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Первый запуск загрузчика", NotificationManager.IMPORTANCE_HIGH));

        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, FirstOpenActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Открыть загрузчик Geely Custom")
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(false)
                .build();
    }

    /**
     * @brief Показывает уведомление-ярлык для открытия загрузчика без работающей службы.
     * @param context контекст запуска
     */
    static void postShortcut(Context context) {
        context.getSystemService(NotificationManager.class).notify(SHORTCUT, notice(
                context, "Нажмите, чтобы открыть загрузчик."));
    }

    /**
     * @brief Убирает все notification загрузки после успешного первого запуска.
     * @param context контекст приложения
     */
    static void dismiss(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(SHORTCUT);
        manager.cancel(NOTICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTICE, notice(this, "Можно открыть сейчас или отправить запрос с телефона."));
        // The foreground notice takes the place of any shortcut left by an earlier run.
        getSystemService(NotificationManager.class).cancel(SHORTCUT);
        // When the window expires, a shortcut is left so the loader can still be opened later;
        // stopSelf then leads to onDestroy, which closes the socket.
        ui.postDelayed(() -> {
            postShortcut(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }, WINDOW_MS);
        // accept blocks, so it must not run on the main looper.
        new Thread(this::receive, "Geely invitation").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void receive() {
        try (ServerSocket server = new ServerSocket()) {
            // If onDestroy already ran, the method returns before binding; otherwise onDestroy
            // will find listener and close it, which unblocks accept.
            synchronized (this) {
                if (closed) {
                    return;
                }

                listener = server;
            }

            // Set before bind so that a new run soon after a stop can rebind a port still held in
            // TIME_WAIT.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(FirstOpen.PORT));
            long lastNotice = 0L;

            while (true) {
                if (closed) {
                    return;
                }

                try (Socket client = server.accept()) {
                    // Connections are served only when both ends have private addresses (10/8,
                    // 172.16/12, 192.168/16); any other connection is closed unanswered.
                    if (!client.getInetAddress().isSiteLocalAddress()
                            || !client.getLocalAddress().isSiteLocalAddress()) {
                        continue;
                    }

                    // A 1.2 s read timeout stops a silent client from stalling this
                    // single-threaded loop; the timeout arrives as an IOException.
                    client.setSoTimeout(1_200);
                    DataInputStream input = new DataInputStream(client.getInputStream());

                    // Request format: two longs, the REQUEST value and then a session id. The
                    // reply is REPLY, the same session id and a ready boolean, 17 bytes in all.
                    if (input.readLong() != FirstOpen.REQUEST) {
                        continue;
                    }

                    long session = input.readLong();
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
                    // ready tells the phone whether a notification prompt can actually appear: app
                    // notifications must be on and the channel must exist and not be blocked.
                    boolean ready = manager.areNotificationsEnabled()
                            && channel != null
                            && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;

                    // Не чаще одного уведомления о запросе за 15 секунд.
                    if (ready && !closed && (lastNotice == 0L
                            || SystemClock.elapsedRealtime() - lastNotice > 15_000L)) {
                        manager.notify(NOTICE, notice(this,
                                "Запрос с телефона. Нажмите, чтобы открыть."));
                        lastNotice = SystemClock.elapsedRealtime();
                    }

                    DataOutputStream output = new DataOutputStream(client.getOutputStream());
                    output.writeLong(FirstOpen.REPLY);
                    output.writeLong(session);
                    output.writeBoolean(ready);
                    output.flush();
                } catch (IOException ignored) {
                    // Errors from a single client are skipped, but once onDestroy has closed the
                    // server the loop ends.
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        } catch (IOException ignored) {
            // Остановка службы переводит server socket в закрытое состояние.
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            closed = true;

            if (listener != null) {
                try {
                    // Closing the socket makes the blocked accept throw, which ends receive.
                    listener.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Drops the pending timeout so that a stop from FirstOpenActivity does not post a shortcut
        // later.
        ui.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
