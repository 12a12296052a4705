/*
 * Answers the pair player's parking queries: a session counts only while Trips reports it active,
 * and parked also needs the car to report parked with ignition on.
 */
package local.geely.atlasheat;

import android.app.Application;

import local.geely.pair.PlayerWindow;

public final class AtlasApp extends Application implements PlayerWindow.Parking {
	@Override
	public boolean currentDriver(String session) {
		return Trips.active(getSharedPreferences("atlas", MODE_PRIVATE), session);
	}

	@Override
	public boolean parked(String session) {
		if (!currentDriver(session)) {
			return false;
		}
		try {
			AtlasCar car = new AtlasCar(this);
			car.connect();
			// Rechecked after connecting, since the driver may change meanwhile.
			return car.parkedWithIgnition() && currentDriver(session);
		} catch (Exception | LinkageError error) {
			return false;
		}
	}
}
