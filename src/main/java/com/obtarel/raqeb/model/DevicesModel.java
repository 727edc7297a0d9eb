/*
 * Describes one tank device both as a table row, through ActiveAndroid's @Column fields, and as
 * JSON, through Gson's @SerializedName keys, and offers static queries that load and delete rows.
 * Many setters report each change to one optional PropertyChangeListener and name the property by
 * its JSON key, so a caller can tell which settings were edited. Equality and hashing use only
 * deviceId. Fields without a column, such as isChecked, secret and the chart data, live only in
 * memory or in JSON and are not kept when a row is saved and reloaded.
 */
package com.obtarel.raqeb.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.annotations.SerializedName;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model class for the devices
 */
@Table(name = "DevicesModel")
public class DevicesModel extends Model implements Serializable {


    public static final String DEFAULT_TANK_HEIGHT = "300";
    public static final String DEFAULT_TANK_DENSITY = "1.0";
    /**
     * Resolves to "0", the value of Roles.Administrator, because userRole holds a role's value
     * rather than its name.
     */
    public static final String DEFAULT_USER_ROLE = Roles.Administrator.value;
    public static final int DEFAULT_TANK_STATUS = 1;
    public static final int DEFAULT_ALERT_FREQUENCY = 4;
    public static final int DEFAULT_ALERT_WHEN = 0;
    public static final int DEFAULT_ALERT_THRESHOLD = 25;
    public static final int DEFAULT_ALERT_REPEAT = 1;

    /**
     * This is the single listener for the change-reporting setters. While it is null, those
     * setters only assign the field.
     */
    private PropertyChangeListener listener;


    @Column(name = "puk")
    @SerializedName("puk")
    private String puk;
    /**
     * Because of unique with REPLACE, saving a device whose device_id is already stored replaces
     * that row instead of failing, so each id has at most one row.
     */
    @Column(name = "device_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @SerializedName("device_id")
    private String deviceId;

    /**
     * A new tank starts with a height of "300", while width and length start as null.
     */
    @Column(name = "tank_height")
    @SerializedName("height")
    private String tankHeight = DEFAULT_TANK_HEIGHT;

    @Column(name = "tank_width")
    @SerializedName("width")
    private String tankWidth = null;

    @Column(name = "tank_length")
    @SerializedName("length")
    private String tankLength = null;

    //e.g rectangle, h_cylinder, v_cylinder, h_capsule, v_capsule
    @Column(name = "tank_type")
    @SerializedName("shape")
    private String tankType = "";

    @Column(name = "tank_title")
    @SerializedName("title")
    private String tankTitle = "";

    @Column(name = "tank_latitude")
    @SerializedName("latitude")
    private String tankLatitude = "";

    @Column(name = "tank_longitude")
    @SerializedName("longitude")
    private String tankLongitude = "";

    @Column(name = "tank_density")
    @SerializedName("density")
    private String tankDensity = DEFAULT_TANK_DENSITY;

    @Column(name = "tank_liquid_type")
    @SerializedName("liquid_type")
    private String tankLiquidType = "";

    @Column(name = "last_measurement")
    @SerializedName("last_measure")
    private String lastMeasurement = "";

    /**
     * Unlike lastMeasurement, which starts as "", this field stays null until it is set or parsed.
     */
    @Column(name = "last_measurement_time")
    @SerializedName("last_measure_timestamp")
    private String lastMeasurementTime;

    @Column(name = "device_status")
    @SerializedName("device_status")
    private int deviceStatus = 0;

    @Column(name = "signal_strength")
    @SerializedName("signal_strength")
    private String signalStrength = "";

    @Column(name = "conn_type")
    @SerializedName("type")
    private String connType = "";

    @Column(name = "alert_status")
    @SerializedName("alert")
    private int alertStatus = DEFAULT_TANK_STATUS;

    @Column(name = "alert_frequency")
    @SerializedName("alert_repeat_period")
    private int alertFrequency = DEFAULT_ALERT_FREQUENCY;

    @Column(name = "alert_threshold")
    @SerializedName("threshold")
    private int alertThreshold = DEFAULT_ALERT_THRESHOLD;

    @Column(name = "user_role")
    @SerializedName("role")
    private String userRole = DEFAULT_USER_ROLE;

    @Column(name = "alert_repeat")
    @SerializedName("alert_repeat")
    private int alertRepeat = DEFAULT_ALERT_REPEAT;

    @Column(name = "alert_when")
    @SerializedName("alert_type")
    private int alertWhen = DEFAULT_ALERT_WHEN;

    @Column(name = "account_id")
    private String deviceAccountId = null;

    @Column(name = "user_id")
    private String deviceUserId = null;

    /**
     * This field has no column, so the checked state is never saved, and every new or loaded
     * instance starts checked.
     */
    private boolean isChecked = true;

    /**
     * Stored in the table but given no JSON key name, so it is filled locally through
     * setLocationForUi.
     */
    @Column(name = "location_address_ui")
    private String locationForUi = "";

    @Column(name = "unit")
    @SerializedName("unit")
    private String tankUnit = "";


    @Column(name = "device_measures")
    @SerializedName("measure")
    private MeasureModel measureModel;

    /**
     * JSON only. With no column, the secret is not written to the table.
     */
    @SerializedName("secret")
    private String secret;

    /**
     * listChartModel comes from the JSON "chart" key, while allChartsModel has neither annotation.
     * Neither field has a column, so both are empty on a row read back from the table.
     */
    @SerializedName("chart")
    private ChartModel[] listChartModel;

    private AllChartsModel allChartsModel;

    public String getDeviceId() {
        return deviceId;
    }

    public String getPuk() {
        return puk;
    }

    public String getTankTitle() {
        return tankTitle;
    }

    public String getTankLatitude() {
        return tankLatitude;
    }

    public String getTankLongitude() {
        return tankLongitude;
    }

    public String getTankDensity() {
        return tankDensity;
    }

    public String getTankLiquidType() {
        return tankLiquidType;
    }

    public String getLastMeasurementTime() {
        return lastMeasurementTime;
    }

    public int getAlertStatus() {
        return alertStatus;
    }

    public int getAlertFrequency() {
        return alertFrequency;
    }

    public int getAlertThreshold() {
        return alertThreshold;
    }

    public Roles getUserRole() {
        // The stored text is the role's value, e.g. "0" for Administrator.
        for (Roles role : Roles.values())
            if (role.value.equals(userRole)) return role;
        // Any stored text other than "0", "1" or "2", including null, reaches this throw.
        throw new IllegalArgumentException("Unknown role " + userRole);
    }

    public int getAlertRepeat() {
        return alertRepeat;
    }

    public int getAlertWhen() {
        return alertWhen;
    }

    public String getTankHeight() {
        return tankHeight;
    }

    public String getTankWidth() {
        return tankWidth;
    }

    public String getTankLength() {
        return tankLength;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public String getSignalStrength() {
        return signalStrength;
    }

    public String getLastMeasurement() {
        return lastMeasurement;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getDeviceAccountId() {
        return deviceAccountId;
    }

    public String getTankType() {
        return tankType;
    }

    public MeasureModel getMeasureModel() {
        return measureModel;
    }


    public String getSecret() {
        return secret;
    }

    public String getDeviceUserId() {
        return deviceUserId;
    }

    public String getTankUnit() {
        return tankUnit;
    }

    public ChartModel[] getListChartModel() {
        return listChartModel;
    }

    public AllChartsModel getAllChartsModel() {
        return allChartsModel;
    }


    public String getConnType() {
        return connType;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }

    /**
     * The field is assigned before notifying, so a listener that reads the getter sees the new
     * value. The event fires even when the old and new values are equal, because propertyChange is
     * called directly with no comparison.
     */
    public void setTankHeight(String tankHeight) {
        if (listener != null) {
            String oldTankHeight = String.valueOf(this.tankHeight);
            this.tankHeight = tankHeight;
            notifyListeners(this, "height", oldTankHeight, tankHeight);
        } else {
            this.tankHeight = tankHeight;
        }
    }

    public void setTankTitle(String tankTitle) {
        if (listener != null) {
            String oldValue = this.tankTitle;
            this.tankTitle = tankTitle;
            notifyListeners(this, "title", oldValue, tankTitle);
        } else {
            this.tankTitle = tankTitle;
        }
    }

    public void setTankLatitude(String tankLatitude) {
        if (listener != null) {
            String oldValue = this.tankLatitude;
            this.tankLatitude = tankLatitude;
            notifyListeners(this, "latitude", oldValue, tankLatitude);
        } else {
            this.tankLatitude = tankLatitude;
        }
    }

    public void setTankLongitude(String tankLongitude) {
        if (listener != null) {
            String oldValue = this.tankLongitude;
            this.tankLongitude = tankLongitude;
            notifyListeners(this, "longitude", oldValue, tankLongitude);
        } else {
            this.tankLongitude = tankLongitude;
        }
    }

    public void setTankDensity(String tankDensity) {
        if (listener != null) {
            String oldValue = this.tankDensity;
            this.tankDensity = tankDensity;
            notifyListeners(this, "density", oldValue, tankDensity);
        } else {
            this.tankDensity = tankDensity;
        }
    }

    public void setTankLiquidType(String tankLiquidType) {
        if (listener != null) {
            String oldValue = this.tankLiquidType;
            this.tankLiquidType = tankLiquidType;
            notifyListeners(this, "liquid_type", oldValue, tankLiquidType);
        } else {
            this.tankLiquidType = tankLiquidType;
        }
    }

    public void setLastMeasurement(String lastMeasurement) {
        if (listener != null) {
            String oldValue = this.lastMeasurement;
            this.lastMeasurement = lastMeasurement;
            notifyListeners(this, "last_measure", oldValue, lastMeasurement);
        } else {
            this.lastMeasurement = lastMeasurement;
        }
    }

    public void setLastMeasurementTime(String lastMeasurementTime) {
        if (listener != null) {
            String oldValue = this.lastMeasurementTime;
            this.lastMeasurementTime = lastMeasurementTime;
            notifyListeners(this, "last_measure_timestamp", oldValue, lastMeasurementTime);
        } else {
            this.lastMeasurementTime = lastMeasurementTime;
        }
    }


    /**
     * The int values are boxed so the event can carry them as objects.
     */
    public void setAlertStatus(int alertStatus) {
        if (listener != null) {
            Integer oldValue = this.alertStatus;
            this.alertStatus = alertStatus;
            notifyListeners(this, "alert", oldValue, alertStatus);
        } else {
            this.alertStatus = alertStatus;
        }
    }

    public void setAlertFrequency(int alertFrequency) {
        if (listener != null) {
            Integer oldValue = this.alertFrequency;
            this.alertFrequency = alertFrequency;
            notifyListeners(this, "alert_repeat_period", oldValue, alertFrequency);
        } else {
            this.alertFrequency = alertFrequency;
        }
    }

    public void setAlertThreshold(int alertThreshold) {
        if (listener != null) {
            Integer oldValue = this.alertThreshold;
            this.alertThreshold = alertThreshold;
            notifyListeners(this, "threshold", oldValue, alertThreshold);
        } else {
            this.alertThreshold = alertThreshold;
        }
    }

    public void setTankWidth(String tankWidth) {
        if (listener != null) {
            String oldValue = this.tankWidth;
            this.tankWidth = tankWidth;
            notifyListeners(this, "width", oldValue, tankWidth);
        } else {
            this.tankWidth = tankWidth;
        }
    }

    public void setTankLength(String tankLength) {
        if (listener != null) {
            String oldValue = this.tankLength;
            this.tankLength = tankLength;
            notifyListeners(this, "length", oldValue, tankLength);
        } else {
            this.tankLength = tankLength;
        }
    }

    public void setTankUnit(String tankUnit) {
        if (listener != null) {
            String oldValue = this.tankUnit;
            this.tankUnit = tankUnit;
            notifyListeners(this, "unit", oldValue, tankUnit);
        } else {
            this.tankUnit = tankUnit;
        }
    }

    public void setTankType(String tankType) {
        if (listener != null) {
            String oldValue = this.tankType;
            this.tankType = tankType;
            notifyListeners(this, "shape", oldValue, tankType);
        } else {
            this.tankType = tankType;
        }
    }

    /**
     * Stores the role's value, not its name, and does not notify the listener. A null role throws
     * when value is read.
     */
    public void setUserRole(Roles userRole) {
        this.userRole = userRole.value;
    }

    /**
     * This alert setting is assigned without any listener event, unlike setAlertWhen and
     * setAlertThreshold.
     */
    public void setAlertRepeat(int alertRepeat) {
        this.alertRepeat = alertRepeat;
    }

    public void setAlertWhen(int alertWhen) {

        if (listener != null) {
            Integer oldValue = this.alertWhen;
            this.alertWhen = alertWhen;
            notifyListeners(this, "alert_type", oldValue, alertWhen);
        } else {
            this.alertWhen = alertWhen;
        }
    }


    /**
     * The value is held in memory only, since isChecked has no column.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDeviceAccountId(String deviceAccountId) {
        this.deviceAccountId = deviceAccountId;
    }

    public void setDeviceUserId(String deviceUserId) {
        this.deviceUserId = deviceUserId;
    }

    /**
     * Only the column is written here; no event is sent.
     */
    public void setLocationForUi(String locationForUi) {
        this.locationForUi = locationForUi;
    }


    public void setMeasureModel(MeasureModel measureModel) {
        this.measureModel = measureModel;
    }

    /**
     * The array is stored as given, so later changes through the caller's reference show here too.
     */
    public void setListChartModel(ChartModel[] listChartModel) {
        this.listChartModel = listChartModel;
    }


    public void setAllChartsModel(AllChartsModel allChartsModel) {
        this.allChartsModel = allChartsModel;
    }

    /**
     * The object argument is not used, and the event's source is always this model. Callers check
     * that the listener is non-null before calling; this method does not.
     */
    private void notifyListeners(Object object, String property, Object oldValue, Object newValue) {
        listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    /**
     * Replaces any listener set earlier, because only one is held.
     */
    public void setPropertyChangeListener(PropertyChangeListener listener) {
        this.listener = listener;

    }

    /**
     * After this call, every setter only assigns its field.
     */
    public void removeListener() {

        listener = null;
    }

    /**
     * Two instances with the same device id are equal even when all other fields differ, such as a
     * freshly parsed device and its stored row.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;

        if (!(o instanceof DevicesModel))
            return false;

        DevicesModel that = (DevicesModel) o;
        return deviceId.equals(that.deviceId);
    }

    @Override
    public int hashCode() {

        // From the device id alone, as equals: a fresh copy and a stored row hash alike.
        int result = 17;
        final int prime = 31;
        result = result * prime + deviceId.hashCode();
        return result;
    }

    /**
     * The id is bound as a parameter. executeSingle gives null when no row matches.
     */
    public static DevicesModel getTank(String deviceId) {
        return new Select().from(DevicesModel.class).where("device_id = ?", deviceId).executeSingle();
    }

    /**
     * Returns every row, whatever its user or account.
     */
    public static List<DevicesModel> getAllTanks() {
        return new Select().from(DevicesModel.class).execute();
    }

    public static List<DevicesModel> getAllUserDevices(String userId) {
        return new Select().from(DevicesModel.class).where("user_id = ?", userId).execute();
    }


    public static List<DevicesModel> getAllAccountDevices(String accountId) {
        return new Select().from(DevicesModel.class).where("account_id = ?", accountId).execute();
    }


    /**
     * deviceIds is a comma-separated list whose items may be wrapped in single or double quotes.
     * Each item is trimmed and unquoted, empty items are skipped, and each remaining id gets its
     * own ? placeholder, with its value bound after userId. For userId "7" and deviceIds "'a',
     * \"b\",,c", the query ends with NOT IN (?, ?, ?) and the arguments are "7", "a", "b", "c".
     */
    public static List<DevicesModel> getUnMigratedUserDevices(String userId, String deviceIds) {

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(userId));
        StringBuilder placeholders = new StringBuilder();
        if (deviceIds != null) {
            for (String id : deviceIds.split(",")) {
                String value = unquote(id.trim());
                if (value.isEmpty()) {
                    continue;
                }
                if (placeholders.length() > 0) {
                    placeholders.append(", ");
                }
                placeholders.append('?');
                args.add(value);
            }
        }

        // The user_id placeholder comes first in the SQL, matching userId's place at the head of
        // args.
        return SQLiteUtils.rawQuery(DevicesModel.class, String.format("SELECT * FROM DevicesModel WHERE user_id = ? AND device_id NOT IN (%s)", placeholders), args.toArray(new String[0]));

    }

    /**
     * Strips one pair of matching outer quotes and collapses doubled inner quotes, as in SQL
     * string literals: 'it''s' becomes it's. A mismatched pair such as 'a" and any text shorter
     * than two characters are returned unchanged.
     */
    private static String unquote(String value) {
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '\'' || first == '"') && first == last) {
                String quote = String.valueOf(first);
                return value.substring(1, value.length() - 1).replace(quote + quote, quote);
            }
        }
        return value;
    }


    /**
     * Loads every row into a list only to count them.
     */
    public static int getTanksCount() {
        return new Select().from(DevicesModel.class).execute().size();
    }

    /**
     * Removes every row, whatever its user or account.
     */
    public static void deleteAllDevices() {
        new Delete().from(DevicesModel.class).execute();
    }


    /**
     * Deletes by device_id; if no row has that id, nothing is removed.
     */
    public static void deleteTank(String deviceId) {
        new Delete().from(DevicesModel.class).where("device_id = ?", deviceId).execute();
    }


    /**
     * Reads the charts from the row that getTank finds for this id.
     */
    public static AllChartsModel getAllCharts(String deviceId) {

        return getTank(deviceId).getAllChartsModel();
    }

    /**
     * Each role's value is the text stored in user_role and compared in getUserRole; the enum name
     * itself is never stored.
     */
    public enum Roles {

        Administrator("0"), SubAdministrator("1"), User("2");

        private final String value;

        private Roles(String value) {
            this.value = value;
        }
    }

}
