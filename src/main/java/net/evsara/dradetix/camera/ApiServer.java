/*
 * Serves a PIN-protected JSON HTTP API on port 8080 that reports camera and battery status, queues
 * recording and camera-switch actions, and lists, streams or deletes stored mp4 recordings. Each
 * request in serve first passes the PIN check, then is matched on method and path. Control routes
 * cast the holder to CameraService and post a task to its main handler. Recording routes resolve
 * files under recordingsDirectory, and all JSON replies go through jsonResponse.
 */
package net.evsara.dradetix.camera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.dradetix.service.CameraServiceTask;
import app.dradetix.service.FileTimeKey;
import app.ui.listeners.AppPreferences;
import tasks.CameraSwitchTask;

public final class ApiServer extends NanoHTTPD {

    /**
     * Declares no methods of its own; every route that reads service casts it to CameraService, so
     * a holder of any other type throws ClassCastException on those routes.
     */
    public interface ServiceHolder {
    }

    public final Context appContext;
    public final AppPreferences security;

    public final ServiceHolder service;

    /**
     * Keeps the application context, not the passed one, so the server holds a context that lives
     * as long as the app; the listening port is fixed at 8080.
     */
    public ApiServer(Context context, AppPreferences security, ServiceHolder service) {
        super(8080);
        this.appContext = context.getApplicationContext();
        this.security = security;
        this.service = service;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD lowercases header names, so the lowercase key matches however the client
        // capitalises it. A missing header fails the check below and every route, including
        // unknown ones, then answers 401.
        String pin = session.getHeaders().get("x-dradetix-pin");
        // Constant-time comparison of the stored hash against the hash of the supplied PIN
        boolean pinMatches = pin != null && MessageDigest.isEqual(
                security.prefs.getString("pin_hash", "").getBytes(StandardCharsets.US_ASCII),
                AppPreferences.sha256Hex(pin).getBytes(StandardCharsets.US_ASCII)
        );
        if (!pinMatches) {
            return jsonResponse(Response.Status.UNAUTHORIZED, "{\"error\":\"invalid_pin\"}");
        }
        String uri = session.getUri();
        // Streamer fields fall back to false or 0 when no streamer exists, so the status reply
        // still returns while streaming is off.
        if (Method.GET.equals(session.getMethod()) && "/api/v1/status".equals(uri)) {
            CameraService controller = (CameraService) service;
            String error = controller.errorMessage;
            BatteryStatus battery = currentBattery();
            return jsonResponse(Response.Status.OK, new StringBuilder("{\"apiVersion\":1,\"deviceId\":\"")
                    .append(escapeJson(security.getDeviceId())).append("\",\"recordingEnabled\":")
                    .append(controller.preferences.isRecording())
                    .append(",\"activelyRecording\":").append(controller.recording)
                    .append(",\"rtspStreaming\":")
                    .append(controller.cameraController.streamer != null && controller.cameraController.streamer.isStreaming())
                    .append(",\"rtspPort\":").append(8554)
                    .append(",\"rtspPath\":\"/").append("\",\"rtspUsername\":\"").append(CameraRecorder.RTSP_USER)
                    .append("\",\"rtspPasswordScheme\":\"pin_sha256\",\"rtspClients\":")
                    .append(controller.cameraController.streamer != null ? controller.cameraController.streamer.getStreamClient().getNumClients() : 0)
                    .append(",\"rtspSentVideoFrames\":")
                    .append(controller.cameraController.streamer == null ? 0L : controller.cameraController.streamer.getStreamClient().getSentVideoFrames())
                    .append(",\"rtspDroppedVideoFrames\":")
                    .append(controller.cameraController.streamer != null ? controller.cameraController.streamer.getStreamClient().getDroppedVideoFrames() : 0L)
                    .append(",\"frontCamera\":")
                    .append(controller.preferences.isFrontCamera())
                    .append(",\"batteryLevel\":").append(battery.batteryLevel)
                    .append(",\"batteryCharging\":").append(battery.batteryCharging)
                    .append(",\"error\":").append(error == null ? "null" : "\"" + escapeJson(error) + "\"")
                    .append("}").toString());
        }
        if (Method.POST.equals(session.getMethod()) && "/api/v1/recording/pause".equals(uri)) {
            CameraService controller = (CameraService) service;
            // The task only runs later on the main handler, so this reply states the requested
            // value rather than a confirmed one.
            controller.mainHandler.post(new CameraServiceTask(controller, 2));
            return jsonResponse(Response.Status.OK, "{\"recordingEnabled\":false}");
        }
        if (Method.POST.equals(session.getMethod()) && "/api/v1/recording/resume".equals(uri)) {
            CameraService controller = (CameraService) service;
            controller.mainHandler.post(new CameraServiceTask(controller, 1));
            return jsonResponse(Response.Status.OK, "{\"recordingEnabled\":true}");
        }
        if (Method.POST.equals(session.getMethod()) && "/api/v1/camera/front".equals(uri)) {
            CameraService controller = (CameraService) service;
            // As with the recording routes, the camera switch is queued and the reply does not
            // wait for it to finish.
            controller.mainHandler.post(new CameraSwitchTask(controller, true, 1));
            return jsonResponse(Response.Status.OK, "{\"frontCamera\":true}");
        }
        if (Method.POST.equals(session.getMethod()) && "/api/v1/camera/rear".equals(uri)) {
            CameraService controller = (CameraService) service;
            controller.mainHandler.post(new CameraSwitchTask(controller, false, 1));
            return jsonResponse(Response.Status.OK, "{\"frontCamera\":false}");
        }
        if (Method.GET.equals(session.getMethod()) && "/api/v1/recordings".equals(uri)) {
            File root = recordingsDirectory();
            List<File> videos = new ArrayList<>();
            collectRecordings(root, videos);
            // reversed() sorts by FileTimeKey.FILE_TIME from the largest key to the smallest.
            videos.sort(Comparator.comparingLong(FileTimeKey.FILE_TIME).reversed());
            StringBuilder json = new StringBuilder("{\"recordings\":[");
            for (int i = 0; i < videos.size(); i++) {
                File video = videos.get(i);
                if (i > 0) {
                    json.append(',');
                }
                json.append('{')
                        .append("\"path\":\"")
                        .append(escapeJson(root.toURI().relativize(video.toURI()).getPath().replace("\\", "/")))
                        .append("\",\"size\":")
                        .append(video.length())
                        .append(",\"modifiedAt\":")
                        .append(video.lastModified())
                        .append('}');
            }
            json.append("]}");
            return jsonResponse(Response.Status.OK, json.toString());
        }
        if ((Method.GET.equals(session.getMethod()) || Method.DELETE.equals(session.getMethod())) && "/api/v1/recordings/file".equals(uri)) {
            // Only the first "path" value is used when the query repeats the parameter.
            List<String> relativePaths = session.getParameters().get("path");
            if (relativePaths == null || relativePaths.isEmpty()) {
                return jsonResponse(Response.Status.BAD_REQUEST, "{\"error\":\"missing_path\"}");
            }
            File root = recordingsDirectory();
            try {
                // Canonicalising resolves ".." and symbolic links before the prefix check, so
                // "../other/a.mp4" lands outside the root and gets 404.
                File video = new File(root, relativePaths.get(0)).getCanonicalFile();
                // The trailing separator stops a sibling such as "recordings2" from matching the
                // root's prefix.
                String rootPath = root.getCanonicalPath() + File.separator;
                // Reject paths escaping the recordings directory and anything that is not an mp4 file
                if (!video.getPath().startsWith(rootPath) || !video.isFile() || !video.getName().endsWith(".mp4")) {
                    return jsonResponse(Response.Status.NOT_FOUND, "{\"error\":\"recording_not_found\"}");
                }
                if (Method.DELETE.equals(session.getMethod())) {
                    // File.delete reports failure only as false, which is mapped to a 500 reply.
                    boolean deleted = video.delete();
                    return jsonResponse(deleted ? Response.Status.OK : Response.Status.INTERNAL_ERROR,
                            deleted ? "{\"deleted\":true}" : "{\"error\":\"delete_failed\"}");
                }
                return serveVideo(session, video);
            } catch (IOException e) {
                return jsonResponse(Response.Status.INTERNAL_ERROR, "{\"error\":\"file_error\"}");
            }
        }
        return jsonResponse(Response.Status.NOT_FOUND, "{\"error\":\"not_found\"}");
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, so nothing stays
     * registered. A level of 3 on a scale of 4 gives round(75.0) = 75; a missing level or scale
     * gives -1. A full battery counts as charging.
     */
    private BatteryStatus currentBattery() {
        Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return new BatteryStatus(-1, false);
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int percentage = level >= 0 && scale > 0
                ? Math.round(level * 100f / scale) : -1;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return new BatteryStatus(percentage, charging);
    }

    /**
     * Holds a percentage, or -1 when unknown, and a charging flag for the status reply.
     */
    public static final class BatteryStatus {
        public final int batteryLevel;
        public final boolean batteryCharging;

        public BatteryStatus(int batteryLevel, boolean batteryCharging) {
            this.batteryLevel = batteryLevel;
            this.batteryCharging = batteryCharging;
        }
    }

    /**
     * Falls back to an internal "movies" folder when getExternalFilesDir returns null because
     * shared storage is unavailable; both cases use a "recordings" subfolder.
     */
    public File recordingsDirectory() {
        File movies = appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (movies == null) {
            movies = new File(appContext.getFilesDir(), "movies");
        }
        return new File(movies, "recordings");
    }

    /**
     * Walks subdirectories depth first and appends matches to output. listFiles returns null for
     * an unreadable path or a non-directory, which ends that branch quietly.
     */
    public void collectRecordings(File directory, List<File> output) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectRecordings(child, output);
            } else if (child.getName().endsWith(".mp4")
                    && !child.getName().contains(".pending")
                    && child.length() >= 131072L) {
                output.add(child);
            }
        }
    }

    /**
     * Streams the whole file or one byte range. The FileNotFoundException from opening the file
     * reaches serve, which maps it to a file_error reply.
     */
    public Response serveVideo(IHTTPSession session, File video) throws FileNotFoundException {
        long length = video.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        String range = session.getHeaders().get("range");
        // Supports a single "bytes=start-[end]" range
        if (range != null && range.startsWith("bytes=")) {
            // For "bytes=100-199" on a 1000-byte file this gives start 100 and end 199.
            // "bytes=500-" keeps end at 999, and an end past the file is clamped to 999. A suffix
            // form like "bytes=-500" leaves values[0] empty and fails parsing with 400.
            String[] values = range.substring(6).split("-", 2);
            try {
                start = Long.parseLong(values[0]);
                if (values.length > 1 && !values[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(values[1]));
                }
                partial = true;
                // start >= length also rejects any range on an empty file, where end is -1.
                if (start < 0 || start > end || start >= length) {
                    return jsonResponse(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_range\"}");
                }
            } catch (NumberFormatException e) {
                return jsonResponse(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_range\"}");
            }
        }

        FileInputStream input = new FileInputStream(video);
        long skipped = 0;
        // skip may move fewer bytes than asked, so it loops until start is reached. A zero or
        // negative count is treated as a failure so the loop cannot spin forever, and the stream
        // is closed on every error path.
        while (skipped < start) {
            try {
                long count = input.skip(start - skipped);
                if (count <= 0) {
                    input.close();
                    return jsonResponse(Response.Status.INTERNAL_ERROR, "{\"error\":\"file_error\"}");
                }
                skipped += count;
            } catch (IOException e) {
                try { input.close(); } catch (IOException ignored) { }
                return jsonResponse(Response.Status.INTERNAL_ERROR, "{\"error\":\"file_error\"}");
            }
        }

        // The open stream now belongs to the response, which reads end - start + 1 bytes; for
        // 100-199 that is 100 bytes.
        Response response = newFixedLengthResponse(
                partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                "video/mp4",
                input,
                end - start + 1
        );
        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("Content-Disposition", "inline; filename=\"" + video.getName() + "\"");
        if (partial) {
            // For the example range this sends "bytes 100-199/1000".
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }

    public String escapeJson(String value) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    public Response jsonResponse(Response.Status status, String body) {
        Response response = newFixedLengthResponse(status, "application/json", body);
        // no-store keeps clients and proxies from caching PIN-gated replies.
        response.addHeader("Cache-Control", "no-store");
        return response;
    }
}
