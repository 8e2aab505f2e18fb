/*
 * Callbacks for battery state changes, plus two enums that turn BatteryManager integer codes into
 * named values for those callbacks.
 */
package com.quatelin.mobile.listeners;

import android.os.BatteryManager;

public interface BatteryInfoListener {

	enum ChargerType {
		NONE, AC, USB;

		/**
		 * Overloads the enum's String valueOf; any code other than AC or USB, such as 0 when
		 * running on battery, gives NONE.
		 */
		public static ChargerType valueOf(int plugType) {

			ChargerType type = ChargerType.NONE;
			switch (plugType) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				type = AC;
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				type = USB;
				break;
			}
			return type;
		}
	}

	enum Health {
		COLD, DEAD, GOOD, OVERHEAT, OVER_VOLTAGE, UNKNOWN, UNSPECIFIED_FAILURE;

		/**
		 * Codes not matched here, including BatteryManager's own unknown code, fall back to
		 * UNKNOWN.
		 */
		public static Health valueOf(int health) {

			Health h = UNKNOWN;
			switch (health) {
			case BatteryManager.BATTERY_HEALTH_COLD:
				h = COLD;
				break;

			case BatteryManager.BATTERY_HEALTH_DEAD:
				h = DEAD;
				break;

			case BatteryManager.BATTERY_HEALTH_GOOD:
				h = GOOD;
				break;

			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				h = OVERHEAT;
				break;

			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				h = OVER_VOLTAGE;
				break;

			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				h = UNSPECIFIED_FAILURE;
				break;
			}

			return h;
		}
	}

	public void onBatteryLevelChanged(int level, int scale);

	public void onTemperatureChange(double degree);

	public void onVoltageChange(int voltage);

	public void onHealthChange(Health health);

	public void onTechnologyChange(String technology);

	public void onChargerConnected(ChargerType type);

	public void onChargerDisconnected(ChargerType type);
}
