/* Stand-in for the DJI Mobile SDK v5: waypoint missions. A pushed KMZ is kept on the aircraft under
   its file name without extension, with the waypoints of its wpmz waylines.wpml. A started mission
   flies (flight mode WAYPOINT) to one waypoint per WAYPOINT_MS, moving the aircraft there, and then
   finishes and hovers; pause, resume and stop change the execution state reported to listeners. A
   flight mode other than WAYPOINT (e.g. a return to home) interrupts the mission. Waypoint actions
   are not run. */
package dji.v5.manager.aircraft.waypoint3;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.value.flightcontroller.FlightMode;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.KeyManager;
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo;
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState;
import dji.v5.manager.interfaces.IWaypointMissionManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState.*;

public class WaypointMissionManager implements IWaypointMissionManager {
    private static final long WAYPOINT_MS = 1000;
    private static final WaypointMissionManager INSTANCE = new WaypointMissionManager();
    private static final EnumSet<WaypointMissionExecuteState> RUNNING = EnumSet.of(ENTER_WAYLINE, EXECUTING, INTERRUPTED, RECOVERING);
    private static final Pattern PLACEMARK = Pattern.compile("<Placemark>(.*?)</Placemark>", Pattern.DOTALL);
    private static final Pattern COORDINATES = Pattern.compile("<coordinates>\\s*([-+.\\dEe]+)\\s*,\\s*([-+.\\dEe]+)");
    private static final Pattern HEIGHT = Pattern.compile("executeHeight>\\s*([-+.\\dEe]+)\\s*<");
    private static final Pattern HEIGHT_MODE = Pattern.compile("executeHeightMode>\\s*(\\w+)\\s*<");

    /** Altitude is absolute (the WPML height mode is not relativeToStartPoint) or NaN when not given. */
    private record Waypoint(double latitude, double longitude, double height, boolean absolute) {
    }

    private final List<WaypointMissionExecuteStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<WaylineExecutingInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<Waypoint>> missions = new HashMap<>();
    private WaypointMissionExecuteState state = DISCONNECTED;
    private String running;
    private int target;
    private ScheduledFuture<?> step;

    private WaypointMissionManager() {
        KeyManager.getInstance().listen(KeyTools.createKey(FlightControllerKey.KeyFlightMode), this, (old, mode) -> {
            synchronized (this) {
                if (state == EXECUTING && mode != FlightMode.WAYPOINT) interrupt();
            }
        });
    }

    public static WaypointMissionManager getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener) {
        stateListeners.add(listener);
        listener.onMissionStateUpdate(state);
    }

    @Override
    public void removeWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public synchronized void addWaylineExecutingInfoListener(WaylineExecutingInfoListener listener) {
        infoListeners.add(listener);
        if (RUNNING.contains(state)) listener.onWaylineExecutingInfoUpdate(new WaylineExecutingInfo(target));
    }

    @Override
    public void removeWaylineExecutingInfoListener(WaylineExecutingInfoListener listener) {
        infoListeners.remove(listener);
    }

    @Override
    public void addWaypointActionListener(WaypointActionListener listener) {
        // Waypoint actions are not run: there is nothing to report.
    }

    @Override
    public void removeWaypointActionListener(WaypointActionListener listener) {
    }

    @Override
    public synchronized void pushKMZFileToAircraft(String kmzPath, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) {
        if (RUNNING.contains(state) || state == DISCONNECTED) {
            callback.onFailure(refused("A mission cannot be uploaded while " + state + "."));
            return;
        }
        WaypointMissionExecuteState before = state;
        setState(UPLOADING);
        List<Waypoint> waypoints;
        try {
            waypoints = readWaypoints(upload(new File(kmzPath), callback));
        } catch (IOException e) {
            setState(before);
            callback.onFailure(new DJICommonError(ErrorType.WAYPOINT, "INVALID_KMZ", "Cannot upload '" + kmzPath + "': " + e.getMessage()));
            return;
        }
        missions.put(new File(kmzPath).getName().replaceFirst("\\.[^.]*$", ""), waypoints);
        setState(READY);
        callback.onSuccess();
    }

    @Override
    public synchronized void startMission(String missionFileName, CommonCallbacks.CompletionCallback callback) {
        List<Waypoint> waypoints = missions.get(missionFileName);
        if (waypoints == null) {
            Completion.answer(callback, new DJICommonError(ErrorType.WAYPOINT, "MISSION_NOT_FOUND", "No mission '" + missionFileName + "' on the aircraft."));
            return;
        }
        if (RUNNING.contains(state) || !ConnectedAircraft.isTrue(FlightControllerKey.KeyConnection)) {
            Completion.answer(callback, refused("A mission cannot start while " + state + "."));
            return;
        }
        running = missionFileName;
        target = 0;
        // This stub marks the motors on and the aircraft flying the moment a mission starts, with
        // no takeoff or climb in between; on a real aircraft these keys change only as it actually
        // takes off to fly the wayline.
        ConnectedAircraft.set(FlightControllerKey.KeyAreMotorsOn, true);
        ConnectedAircraft.set(FlightControllerKey.KeyIsFlying, true);
        setState(ENTER_WAYLINE);
        fly();
        Completion.answer(callback, null);
    }

    @Override
    public synchronized void stopMission(String missionFileName, CommonCallbacks.CompletionCallback callback) {
        if (!RUNNING.contains(state) || !missionFileName.equals(running)) {
            Completion.answer(callback, refused("Mission '" + missionFileName + "' is not running."));
            return;
        }
        finish();
        Completion.answer(callback, null);
    }

    @Override
    public synchronized void pauseMission(CommonCallbacks.CompletionCallback callback) {
        if (state != EXECUTING) {
            Completion.answer(callback, refused("No mission is executing."));
            return;
        }
        interrupt();
        ConnectedAircraft.set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
        Completion.answer(callback, null);
    }

    @Override
    public synchronized void resumeMission(CommonCallbacks.CompletionCallback callback) {
        if (state != INTERRUPTED) {
            Completion.answer(callback, refused("No mission is paused."));
            return;
        }
        setState(RECOVERING);
        fly();
        Completion.answer(callback, null);
    }

    /** Device side: the aircraft connects with no mission on it. */
    public synchronized void reset() {
        cancelStep();
        missions.clear();
        running = null;
        setState(IDLE);
    }

    private void fly() {
        ConnectedAircraft.set(FlightControllerKey.KeyFlightMode, FlightMode.WAYPOINT);
        setState(EXECUTING);
        report();
        step = ConnectedAircraft.later(WAYPOINT_MS, this::reachTarget);
    }

    private synchronized void reachTarget() {
        if (state != EXECUTING) return;
        List<Waypoint> waypoints = missions.get(running);
        if (target < waypoints.size()) {
            Waypoint waypoint = waypoints.get(target);
            double altitude = Double.isNaN(waypoint.height()) ? ConnectedAircraft.value(FlightControllerKey.KeyAircraftLocation3D).getAltitude()
                    : waypoint.absolute() ? waypoint.height() - ConnectedAircraft.value(FlightControllerKey.KeyTakeoffLocationAltitude)
                    : waypoint.height();
            // The aircraft jumps straight to the waypoint once WAYPOINT_MS has passed, whatever
            // the distance. No speed or heading from the wayline is used, whereas a real aircraft
            // flies there at the wayline's speed.
            ConnectedAircraft.moveTo(waypoint.latitude(), waypoint.longitude(), altitude);
        }
        if (target >= waypoints.size() - 1) {
            finish();
        } else {
            target++;
            report();
            step = ConnectedAircraft.later(WAYPOINT_MS, this::reachTarget);
        }
    }

    private void interrupt() {
        cancelStep();
        setState(INTERRUPTED);
    }

    /** The mission ends (finished or stopped): the aircraft hovers where it is. */
    private void finish() {
        cancelStep();
        running = null;
        setState(FINISHED);
        setState(READY);
        ConnectedAircraft.set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
    }

    private void cancelStep() {
        if (step != null) step.cancel(false);
        step = null;
    }

    private void setState(WaypointMissionExecuteState newState) {
        state = newState;
        for (WaypointMissionExecuteStateListener listener : stateListeners) listener.onMissionStateUpdate(newState);
    }

    private void report() {
        WaylineExecutingInfo info = new WaylineExecutingInfo(target);
        for (WaylineExecutingInfoListener listener : infoListeners) listener.onWaylineExecutingInfoUpdate(info);
    }

    /** Copies the file to the aircraft, reporting the progress in percent. */
    private static byte[] upload(File file, CommonCallbacks.CompletionCallbackWithProgress<Double> callback) throws IOException {
        long total = file.length();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            callback.onProgressUpdate(0.0);
            for (int read; (read = input.read(buffer)) > 0; ) {
                copy.write(buffer, 0, read);
                // This progress only measures reading the local file into memory; nothing is sent
                // over a link, unlike the SDK, whose progress follows the transfer to the
                // aircraft.
                callback.onProgressUpdate(100.0 * copy.size() / Math.max(total, 1));
            }
        }
        return copy.toByteArray();
    }

    private static List<Waypoint> readWaypoints(byte[] kmz) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(kmz))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Only the first waylines.wpml entry is read, and only its coordinates and execute
                // heights are taken. Other wayline settings in the file, such as speeds, have no
                // effect in this stub.
                if (!entry.getName().endsWith("waylines.wpml")) continue;
                String wpml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                Matcher mode = HEIGHT_MODE.matcher(wpml);
                boolean absolute = mode.find() && !mode.group(1).equals("relativeToStartPoint");
                List<Waypoint> waypoints = new ArrayList<>();
                for (Matcher placemark = PLACEMARK.matcher(wpml); placemark.find(); ) {
                    Matcher coordinates = COORDINATES.matcher(placemark.group(1));
                    if (!coordinates.find()) throw new IOException("a waypoint without coordinates");
                    Matcher height = HEIGHT.matcher(placemark.group(1));
                    waypoints.add(new Waypoint(Double.parseDouble(coordinates.group(2)), Double.parseDouble(coordinates.group(1)),
                            height.find() ? Double.parseDouble(height.group(1)) : Double.NaN, absolute));
                }
                return waypoints;
            }
        }
        throw new IOException("no wpmz/waylines.wpml in the file");
    }

    private static IDJIError refused(String description) {
        return new DJICommonError(ErrorType.WAYPOINT, "CANT_EXECUTE_IN_CURRENT_STATUS", description);
    }
}
