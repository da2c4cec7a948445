// Stand-in for the vendor's cloud API: smart home sensors. A device's temperature and humidity
// probes report their readings; the app's charts list them one by one or summed up by the day.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Smart {
    /** What a reading measures (record_list's flag, DeviceItem.SensorReading's type). */
    static final int TEMPERATURE = 1;
    static final int HUMIDITY = 2;
    /** record_list type 2: each reading; any other type: the readings of each day. */
    static final int EACH_READING = 2;
    static final long DAY = 24 * 3600;

    private Smart() {
    }

    static void register(CloudServer s) {
        State st = s.state;

        // the device side: a reading (flag 1 temperature in °C, 2 humidity in %), taken at "time"
        // (seconds; now when not given). The newest one is the device's current reading.
        s.onOpen("/device/sensor_report", r -> {
            JsonObject d = st.device(r.need("physical_id"));
            if (d == null || !d.has("owner_id")) {
                throw new CloudServer.Fail(CloudServer.DEVICE_NOT_EXIST);
            }
            int flag = r.getInt("flag", 0);
            if (flag != TEMPERATURE && flag != HUMIDITY) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            double value;
            try {
                value = Double.parseDouble(r.need("value"));
            } catch (NumberFormatException e) {
                throw new CloudServer.Fail(CloudServer.PARAMS);
            }
            JsonObject x = new JsonObject();
            x.addProperty("physical_id", d.get("physical_id").getAsString());
            x.addProperty("channel_id", r.getInt("channel_id", 0));
            x.addProperty("flag", flag);
            x.addProperty("time", r.getLong("time", System.currentTimeMillis() / 1000));
            x.addProperty("value", value);
            st.list("sensor_readings").add(x);
            if (x.get("time").getAsLong() >= latest(st, x)) {
                current(d, flag, value);
            }
            return CloudServer.ok(x.deepCopy());
        });
    }

    /** A sensor's readings between start_time and end_time, as record_list answers for flag 1 or 2. */
    static JsonObject sensorRecords(State st, CloudServer.Req r, String id) {
        int flag = r.getInt("flag", 0);
        int type = r.getInt("type", 0);
        long from = r.getLong("start_time", 0);
        long to = r.getLong("end_time", Long.MAX_VALUE);
        int channel = r.getInt("channel_id", 0);
        List<JsonObject> readings = new ArrayList<>();
        for (JsonObject x : st.list("sensor_readings")) {
            long t = x.get("time").getAsLong();
            if (x.get("physical_id").getAsString().equals(id) && x.get("flag").getAsInt() == flag
                    && x.get("channel_id").getAsInt() == channel && t >= from && t <= to) {
                readings.add(x);
            }
        }
        readings.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
        List<JsonObject> out = new ArrayList<>();
        if (type == EACH_READING) {
            for (JsonObject x : readings) {
                out.add(record(id, channel, x.get("time").getAsLong(), type, x.get("value").getAsDouble()));
            }
        } else {
            // the highest, lowest and mean reading of each day (UTC)
            Map<Long, List<Double>> days = new TreeMap<>();
            for (JsonObject x : readings) {
                days.computeIfAbsent(x.get("time").getAsLong() / DAY * DAY, k -> new ArrayList<>())
                        .add(x.get("value").getAsDouble());
            }
            for (Map.Entry<Long, List<Double>> e : days.entrySet()) {
                double max = e.getValue().get(0);
                double min = max;
                double sum = 0;
                for (double v : e.getValue()) {
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                    sum += v;
                }
                JsonObject o = record(id, channel, e.getKey(), type, Math.round(sum / e.getValue().size() * 10) / 10.0);
                o.addProperty("max_value", max);
                o.addProperty("min_value", min);
                out.add(o);
            }
        }
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, r.getInt("start", 0)); i < out.size() && a.size() < r.getInt("count", 50); i++) {
            a.add(out.get(i));
        }
        return CloudServer.ok(a);
    }

    private static JsonObject record(String id, int channel, long time, int type, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("physical_id", id);
        o.addProperty("channel_id", channel);
        o.addProperty("time", time);
        o.addProperty("type", type);
        o.addProperty("value", value);
        return o;
    }

    /** The time of the newest reading of the same device and kind. */
    private static long latest(State st, JsonObject reading) {
        long t = Long.MIN_VALUE;
        for (JsonObject x : st.list("sensor_readings")) {
            if (x.get("physical_id").equals(reading.get("physical_id")) && x.get("flag").equals(reading.get("flag"))) {
                t = Math.max(t, x.get("time").getAsLong());
            }
        }
        return t;
    }

    /** Sets the device's current reading of a kind (its temperature_humidity_list). */
    private static void current(JsonObject d, int flag, double value) {
        JsonArray now = Devices.array(d, "temperature_humidity_list");
        for (JsonElement e : now) {
            if (e.getAsJsonObject().get("type").getAsInt() == flag) {
                e.getAsJsonObject().addProperty("value", value);
                return;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", flag);
        o.addProperty("value", value);
        now.add(o);
    }
}
