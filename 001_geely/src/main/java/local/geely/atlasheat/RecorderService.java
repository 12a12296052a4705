/*
 * Records video from one camera as one-minute MP4 clips inside a foreground service, and only
 * while a connected vehicle reports a permitted gear. onStartCommand picks an output size and
 * waits for the requested camera to become available. The opened device then drives segment(),
 * which feeds a MediaRecorder surface through a repeating capture session, and rotate swaps clips
 * every 60 seconds. Gear is checked both by a change listener and by a 250 ms poll, and every
 * callback runs on the one main-looper handler. end() tears everything down once, guarded by the
 * ending flag, then writes a status string to preferences and stops the service.
 */
package local.geely.atlasheat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public final class RecorderService extends Service {

    static final String START = "record";
    static final String STOP = "stop";

    private CameraManager manager;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private AtlasCar vehicle;
    private Runnable removeGearListener;
    private MediaRecorder recorder;
    private Handler handler;
    private File partial;
    private String source;
    private Size size;
    private boolean running;
    private boolean ending;

    /**
     * Accepts AtlasCar.PARK, two exact values and the inclusive range 2097665 to 2097674; any
     * other gear code makes the listener or the poll end recording.
     */
    private static boolean permittedGear(int gear) {
        return gear == AtlasCar.PARK || gear == 2097680 || gear == 2097696
                || (gear >= 2097665 && gear <= 2097674);
    }

    /**
     * Must run before any camera work. If parkedWithIgnition is false, the exception reaches
     * onStartCommand's catch and ends the service. The returned Runnable unregisters the listener
     * in end(). The listener posts end() onto the handler so teardown runs on the main looper like
     * every other callback.
     */
    private void monitorVehicle() throws ReflectiveOperationException {
        vehicle = new AtlasCar(this);
        vehicle.connect();
        if (!vehicle.parkedWithIgnition()) {
            throw new IllegalStateException("Начните запись на стоянке в P");
        }
        removeGearListener = vehicle.onGearChange(gear -> {
            if (!permittedGear(gear))
                handler.post(() -> end("Камера освобождена при смене передачи"));
        });
        // Polling runs alongside the listener, so a missed change event or a dropped connection
        // still stops recording within about 250 ms.
        handler.post(watchGear);
    }

    /**
     * A null reading counts as not permitted, and any exception or LinkageError from the vehicle
     * is treated as a lost connection. The poll reschedules itself only after a good reading, and
     * end() removes pending runs, so the loop stops once ending is set.
     */
    private final Runnable watchGear = new Runnable() {
        @Override public void run() {
            if (ending || vehicle == null) return;
            try {
                Number gear = vehicle.readSensor(AtlasCar.GEAR, true);
                if (gear == null || !permittedGear(gear.intValue())) {
                    end("Запись остановлена: задняя передача или нет данных о передаче");
                    return;
                }
            } catch (Exception | LinkageError e) {
                end("Запись остановлена: потеряна связь с ГУ");
                return;
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Scans every entry of getRunningServices (Integer.MAX_VALUE is the limit) for this class
     * name.
     */
    static boolean active(Context context) {
        for (ActivityManager.RunningServiceInfo service : context
                .getSystemService(ActivityManager.class)
                .getRunningServices(Integer.MAX_VALUE)) {
            if (RecorderService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * apply() writes asynchronously, so a reader may briefly see the previous status.
     */
    private void state(String value) {
        getSharedPreferences("atlas", MODE_PRIVATE).edit().putString(
                "videoStatus", value).apply();
    }

    /**
     * Enters the foreground at once with notification id 23. Its action sends STOP back to this
     * service, and onStartCommand ends on any action other than START.
     */
    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        manager = getSystemService(CameraManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("recorder", "Видеозапись",
                        NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, RecorderService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        startForeground(23, new Notification.Builder(this, "recorder")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Geely Custom · Видеозапись")
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Остановить", stop)
                .build());
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A null intent, a non-START action or the "maintenance" flag ends the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !START.equals(intent.getAction())
                || getSharedPreferences("atlas", MODE_PRIVATE).getBoolean("maintenance", false)) {
            end("Запись остановлена");
            return START_NOT_STICKY;
        }
        // A second START after source is set, or after ending, is ignored, so one instance records
        // one camera and the size search below runs once.
        if (source != null || ending) return START_NOT_STICKY;
        Clips.recover(this);
        source = intent.getStringExtra("camera");
        try {
            monitorVehicle();
            StreamConfigurationMap map = manager.getCameraCharacteristics(source)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
            if (sizes != null) {
                for (Size candidate : sizes) {
                    // Keeps the largest area that fits within 1280 by 720. For example, given
                    // 1920x1080, 1280x720 and 640x480, the first is skipped and 1280x720 (921600
                    // pixels) beats 640x480 (307200).
                    if (candidate.getWidth() <= 1280 && candidate.getHeight() <= 720
                            && (size == null || candidate.getWidth() * candidate.getHeight()
                                    > size.getWidth() * size.getHeight()))
                        size = candidate;
                }
            }
            if (size == null) throw new IOException("Нет поддерживаемого размера видео");
            state("Ожидание камеры " + source);
            // The availability callback is invoked for cameras already free at registration, so an
            // idle camera opens at once. If the camera is not reported within 5 seconds,
            // openTimeout ends the service.
            manager.registerAvailabilityCallback(available, handler);
            handler.postDelayed(openTimeout, 5000);
        } catch (Exception | LinkageError e) {
            end("Камера недоступна: " + AtlasCar.reason(e));
        }
        return START_NOT_STICKY;
    }

    private final Runnable openTimeout = () -> end("Камера занята или недоступна");

    /**
     * Unregisters on the first matching id so openCamera is called once; other ids and calls after
     * ending are ignored.
     */
    private final CameraManager.AvailabilityCallback available =
            new CameraManager.AvailabilityCallback() {
        @Override public void onCameraAvailable(String id) {
            if (ending || !id.equals(source)) return;
            manager.unregisterAvailabilityCallback(this);
            try {
                manager.openCamera(id, deviceCallback, handler);
            } catch (Exception e) {
                end("Не удалось открыть камеру: " + message(e));
            }
        }
    };

    private final CameraDevice.StateCallback deviceCallback =
            new CameraDevice.StateCallback() {
        // A device that opens after end() has run is closed here, because end() has already
        // cleared camera and would never see it.
        @Override public void onOpened(CameraDevice opened) {
            if (ending) {
                opened.close();
                return;
            }
            handler.removeCallbacks(openTimeout);
            camera = opened;
            segment();
        }
        @Override public void onDisconnected(CameraDevice disconnected) {
            disconnected.close();
            end("Камеру отключили или заняло другое приложение");
        }
        @Override public void onError(CameraDevice errored, int code) {
            errored.close();
            end("Камера недоступна, код " + code);
        }
    };

    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Builds one clip: it frees space, creates a unique .part file and prepares an H.264 recorder
     * at 24 fps and 1.8 Mbit/s, capped at Clips.FILE_LIMIT. The MediaRecorder setters must follow
     * this order (source, then format, then encoder and size) before prepare(), and getSurface()
     * is valid only after prepare(). Recording starts in onConfigured, not here.
     */
    private void segment() {
        if (ending) return;
        try {
            Clips.makeRoom(this);
            partial = File.createTempFile("atlas-" + System.currentTimeMillis() + "-",
                    ".part", Clips.folder(this));
            recorder = new MediaRecorder();
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(size.getWidth(), size.getHeight());
            recorder.setVideoFrameRate(24);
            recorder.setVideoEncodingBitRate(1_800_000);
            recorder.setMaxFileSize(Clips.FILE_LIMIT);
            recorder.setOutputFile(partial.getAbsolutePath());
            recorder.prepare();
            // The mr == recorder check ignores events from a recorder that a later segment has
            // already replaced. Reaching the size cap ends the whole service rather than rotating.
            recorder.setOnErrorListener((mr, what, extra) -> {
                if (mr == recorder) end("Ошибка видеозаписи");
            });
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (mr == recorder && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                    end("Достигнут предел размера клипа");
            });
            Surface surface = recorder.getSurface();
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(surface);
            camera.createCaptureSession(Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession created) {
                    // A session configured after end() is closed because nothing else will close
                    // it.
                    if (ending) {
                        created.close();
                        return;
                    }
                    session = created;
                    try {
                        created.setRepeatingRequest(request.build(), null, handler);
                        recorder.start();
                        // running records that start() succeeded, which finishSegment needs before
                        // it may call stop().
                        running = true;
                        state("Идёт запись · камера " + source);
                        handler.postDelayed(rotate, 60_000);
                    } catch (Exception e) {
                        end("Не удалось начать запись: " + message(e));
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close();
                    end("Камера отклонила формат записи");
                }
            }, handler);
        } catch (Exception e) {
            end("Ошибка записи: " + message(e));
        }
    }

    /**
     * If the finished clip cannot be saved, recording ends instead of starting another segment.
     */
    private final Runnable rotate = () -> {
        if (finishSegment()) segment(); else end("Не удалось сохранить клип");
    };

    /**
     * Stops the capture before the recorder so no frames are sent to a released surface. Returns
     * true only when the recorder had started, stop() succeeded, the file is non-empty and the
     * rename to .mp4 worked; otherwise the .part file is deleted. With nothing in progress it
     * returns false.
     */
    private boolean finishSegment() {
        handler.removeCallbacks(rotate);
        boolean finished = running;
        running = false;
        if (session != null) {
            try { session.stopRepeating(); } catch (Exception ignored) {}
            session.close();
            session = null;
        }
        if (recorder != null) {
            if (finished) {
                // stop() throws when no valid data was recorded, which marks the clip unsaved.
                try { recorder.stop(); } catch (RuntimeException invalid) { finished = false; }
            }
            recorder.release();
            recorder = null;
        }
        boolean saved = finished;
        if (partial != null) {
            // For example, atlas-<millis>-<n>.part becomes atlas-<millis>-<n>.mp4 in the same
            // folder.
            File destination = new File(partial.getParentFile(),
                    partial.getName().replace(".part", ".mp4"));
            saved = finished && partial.length() > 0 && partial.renameTo(destination);
            if (!saved) partial.delete();
            partial = null;
        }
        return saved;
    }

    /**
     * Any late callback that sees ending closes what it receives. hadRecording is read before
     * finishSegment clears running, so the unsaved-clip suffix is added only when a live segment
     * was lost.
     */
    private void end(String status) {
        if (ending) return;
        ending = true;
        handler.removeCallbacks(openTimeout);
        handler.removeCallbacks(watchGear);
        if (manager != null) manager.unregisterAvailabilityCallback(available);
        boolean hadRecording = running;
        boolean saved = finishSegment();
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (removeGearListener != null) {
            removeGearListener.run();
            removeGearListener = null;
        }
        state(hadRecording && !saved ? status + " · последний клип не сохранён" : status);
        stopForeground(true);
        stopSelf();
    }

    /**
     * After stopSelf this call returns at once; if the system destroys the service otherwise, it
     * performs the full teardown.
     */
    @Override public void onDestroy() {
        end("Запись завершена");
        super.onDestroy();
    }
}
