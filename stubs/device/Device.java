// STAND-IN for the TAPO ignition-advance device, which cannot be had here. It is not the device's firmware:
// it talks the serial frames that com.brividex.UartConnection writes down at its top, on standard input and
// output (run.sh joins them to a pseudo-terminal that the program opens as its serial port). It keeps its
// identity, settings, maps, user text, learnt patterns, a 32 KB EEPROM and a flash image in memory, changes them
// on each command and reports what it holds; its engine is a plain one whose RPM moves up and down.
//
// java Device.java [STATE_DIR] [KEY=value ...]
//   STATE_DIR    the flash image is written there as flash.hex after each verified firmware update
//   KEY=value    starting values of the identity and settings below (FW, EPVE, GND, CAM2TEETH, ...)

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {
    static final int EEPROM_SIZE = 32768, EEPROM_LINE = 64;
    static final String[] MOVES = {"OFF", "ON", "AUTO"};

    final Map<String, Integer> identity = new LinkedHashMap<>();
    final Map<String, Integer> settings = new LinkedHashMap<>();
    final Map<String, String> maps = new LinkedHashMap<>();
    final byte[] eeprom = new byte[EEPROM_SIZE];
    final List<String> flash = new ArrayList<>();
    final long startTime = System.currentTimeMillis();
    final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
    Path stateDir;
    String userText = "";
    boolean bootloader, scanning, eepromReading;
    int scanRpm, cam1Teeth = 2, cam2Teeth = 0, gndStatus = 1;

    Device(String[] args) {
        identity.putAll(Map.of("FW", 2050, "BL", 2, "SN", 4711, "HW", 120, "HWB", 1, "DAT", 2412, "DEV", 1, "EPVE", 5));
        identity.putAll(Map.of("LOCK", 1, "NEG", 1, "FAST", 3));
        setDefaults();
        for (int i = 0; i < EEPROM_SIZE; i++) {
            eeprom[i] = (byte) (i * 31 + 7);
        }
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length == 1) {
                stateDir = Path.of(arg);
            } else if (kv[0].equals("GND")) {
                gndStatus = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("CAM2TEETH")) {
                cam2Teeth = Integer.parseInt(kv[1]);
            } else {
                (identity.containsKey(kv[0]) ? identity : settings).put(kv[0], Integer.parseInt(kv[1]));
            }
        }
    }

    void setDefaults() {
        settings.clear();
        settings.putAll(Map.of("ANG", 600, "MOVE", 2, "CAM1", 0, "CAM2", 0, "PH1", 0, "PH2", 0, "FAST1", 0, "FAST2", 0, "PH1L", 100, "PH2L", 100));
        settings.putAll(Map.of("TPSMIN", 90, "TPSMAX", 780, "GSD", 5000, "GAS", 1, "ASPD", 5, "ADOP", 10, "SAS", 0, "VHAL", 5, "USEMAP", 1, "CRADP", 0));
        settings.putAll(Map.of("CRT", 0, "C1T", 0, "C2T", 0));
        maps.put("RMAP", "500:0,1000:0,1000:6,3000:6,8000:0");
        maps.put("TMAP", "0:100,1000:100");
        maps.put("MMAP", "0:0,350:0,900:100,4000:100");
        userText = "";
    }

    public static void main(String[] args) throws Exception {
        Device device = new Device(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                synchronized (device) {
                    device.command(line);
                }
            }
        }
        System.exit(0);
    }

    synchronized void send(String frame) {
        System.out.print(frame + "\n");
        System.out.flush();
    }

    void after(long millis, Runnable task) {
        later.schedule(() -> {
            synchronized (this) {
                task.run();
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ engine
    int rpm() {
        double phase = ((System.currentTimeMillis() - startTime) % 10000) / 5000.0;
        return 800 + (int) (2200 * (phase < 1 ? phase : 2 - phase));
    }

    int tpsPercent(int rpm) {
        return (rpm - 800) * 100 / 2200;
    }

    // the map's value at x, straight lines between its points
    static double mapAt(String map, double x) {
        String[] points = map.split(",");
        double[] prev = null;
        for (String p : points) {
            String[] xy = p.split(":");
            double[] cur = {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])};
            if (x <= cur[0]) {
                return prev == null || cur[0] == prev[0] ? cur[1] : prev[1] + (cur[1] - prev[1]) * (x - prev[0]) / (cur[0] - prev[0]);
            }
            prev = cur;
        }
        return prev[1];
    }

    String status() {
        int rpm = rpm(), tpsp = tpsPercent(rpm);
        int tps = settings.get("TPSMIN") + (settings.get("TPSMAX") - settings.get("TPSMIN")) * tpsp / 100;
        int map = 30 + tpsp;
        boolean useMap = settings.get("USEMAP") == 1;
        int req = useMap ? (int) (mapAt(maps.get("RMAP"), rpm) * mapAt(maps.get("TMAP"), tpsp * 10) * mapAt(maps.get("MMAP"), map * 10))
                / 100 : settings.get("ANG");
        int move = settings.get("MOVE");
        int adv = move == 0 ? 0 : req;
        return "STA={\"RPM\":" + rpm + ",\"ADV\":" + adv + ",\"REQ\":" + req + ",\"TPS\":" + tps + ",\"TPSP\":" + tpsp
                + ",\"MAP\":" + map + ",\"VB\":1380,\"GAS\":" + (rpm >= 1000 ? 1 : 0) + ",\"REP\":" + (move == 0 ? 1 : 0)
                + ",\"MODE\":" + (move + 1) + ",\"USEMAP\":" + (useMap ? 1 : 0) + ",\"SYNC\":0,\"NOISE\":0,\"ERR\":0"
                + ",\"CAM1\":" + (settings.get("CAM1") == 1 ? adv : 0) + ",\"CAM2\":" + (settings.get("CAM2") == 1 ? adv : 0)
                + ",\"GND\":" + gndStatus + ",\"SCAN\":" + (scanning ? 1 : 0) + "}";
    }

    String info() {
        StringBuilder b = new StringBuilder("INFO={");
        for (Map<String, Integer> m : Arrays.asList(identity, settings)) {
            m.forEach((k, v) -> b.append('"').append(k).append("\":").append(v).append(','));
        }
        return b.append("\"TXT\":\"").append(userText).append("\"}").toString();
    }

    // ------------------------------------------------------------------ patterns
    // edges as [angle step in 0.1 degree, level after the edge]
    static String pattern(int id, int[][] edges, int msg) {
        StringBuilder ang = new StringBuilder(), st = new StringBuilder();
        for (int[] e : edges) {
            ang.append(ang.length() == 0 ? "" : ",").append(e[0]);
            st.append(st.length() == 0 ? "" : ",").append(e[1]);
        }
        return "PAT={\"ID\":" + id + ",\"NUM\":" + edges.length + ",\"ANG\":\"[" + ang + "]\",\"ST\":\"[" + st + "]\",\"MSG\":" + msg + "}";
    }

    static int[][] wheel(int teeth, int missing) {
        int step = 3600 / Math.max(1, teeth + missing);
        int[][] edges = new int[teeth * 2][];
        for (int k = 0; k < teeth; k++) {
            edges[2 * k] = new int[] {step / 2, 0};
            edges[2 * k + 1] = new int[] {step / 2 + (k == teeth - 1 ? missing * step : 0), 1};
        }
        return edges;
    }

    void sendCrank(int msg) {
        int teeth = settings.get("CRT");
        send(pattern(1, wheel(teeth, teeth == 0 ? 0 : 2), msg));
        if (teeth > 0) {
            StringBuilder len = new StringBuilder(), duty = new StringBuilder();
            for (int k = 0; k < teeth; k++) {
                len.append(k == 0 ? "" : ",").append(k == teeth - 1 ? 30 : 10);
                duty.append(k == 0 ? "" : ",").append(k == teeth - 1 ? 17 : 50);
            }
            send("CRK={\"TOT\":" + (teeth + 2) + ",\"NUM\":" + teeth + ",\"LEN\":\"[" + len + "]\",\"DUTY\":\"[" + duty + "]\"}");
        }
    }

    void sendCam(int cam, int msg) {
        int teeth = settings.get("C" + cam + "T") / 2;
        send(pattern(cam == 1 ? 0 : 2, wheel(teeth, 0), msg));
    }

    void finishCrankScan() {
        if (rpm() >= scanRpm) {
            settings.put("CRT", 58);
            scanning = false;
            sendCrank(1);
        } else {
            after(200, this::finishCrankScan);
        }
    }

    static String mapJson(String map) {
        String[] points = map.split(",");
        StringBuilder b = new StringBuilder();
        for (String p : points) {
            b.append(b.length() == 0 ? "[" : ",[").append(p.replace(':', ',')).append(']');
        }
        return "{\"POI\":" + points.length + ",\"AR\":\"[" + b + "]\"}";
    }

    // ------------------------------------------------------------------ Intel HEX
    static boolean checksumOk(String line) {
        if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < line.length(); i += 2) {
            sum += Integer.parseInt(line.substring(i, i + 2), 16);
        }
        return (sum & 0xFF) == 0 && Integer.parseInt(line.substring(1, 3), 16) * 2 + 11 == line.length();
    }

    String eepromRecord(int address) {
        StringBuilder b = new StringBuilder(String.format(":%02X%04X00", EEPROM_LINE, address));
        int sum = EEPROM_LINE + (address >> 8) + (address & 0xFF);
        for (int i = 0; i < EEPROM_LINE; i++) {
            int v = eeprom[address + i] & 0xFF;
            b.append(String.format("%02X", v));
            sum += v;
        }
        return b.append(String.format("%02X", (-sum) & 0xFF)).toString();
    }

    void readEeprom(int address) {
        if (eepromReading) {
            send("EEP=" + eepromRecord(address));
            eepromReading = address + EEPROM_LINE < EEPROM_SIZE;
            after(2, () -> readEeprom(address + EEPROM_LINE));
        }
    }

    void update(String id, String count, String payload) throws Exception {
        switch (id) {
            case "1":
                Arrays.fill(eeprom, (byte) 0xFF);
                bootloader = true;
                return;
            case "5":
                bootloader = true;
                return;
            case "2":
                flash.clear();
                break;
            case "3":
                if (!checksumOk(payload)) {
                    send("UPD={\"CMDID\":" + id + ",\"ACK\":0,\"MCNT\":" + count + "}");
                    return;
                }
                flash.add(payload);
                break;
            case "4":
                if (flash.isEmpty() || !flash.get(flash.size() - 1).substring(7, 9).equals("01")) {
                    send("UPD={\"CMDID\":" + id + ",\"ACK\":0,\"MCNT\":" + count + "}");
                    return;
                }
                if (stateDir != null) {
                    Files.write(stateDir.resolve("flash.hex"), flash);
                }
                bootloader = false;
                break;
            default:
                return;
        }
        send("UPD={\"CMDID\":" + id + ",\"ACK\":1,\"MCNT\":" + count + "}");
    }

    // ------------------------------------------------------------------ commands
    void command(String line) throws Exception {
        String[] kv = line.split("=", 2);
        String key = kv[0], value = kv.length > 1 ? kv[1] : "";
        if (bootloader) {
            if (line.equals("STA=GET")) {
                send("BOOT=" + identity.get("BL"));
            } else if (line.equals("START")) {
                bootloader = false;
            }
        }
        if (key.equals("UPD")) {
            Matcher m = Pattern.compile("ID=(\\d+)CNT=(\\d+)PAY=(.*)").matcher(value);
            if (m.matches()) {
                update(m.group(1), m.group(2), m.group(3));
            }
            return;
        }
        if (bootloader) {
            return;
        }
        switch (key) {
            case "STA": send(status()); break;
            case "INFO":
                if (value.equals("GET")) {
                    send(info());
                } else {
                    userText = value;
                }
                break;
            case "ANG": settings.put("ANG", Integer.parseInt(value) * 100); break;
            case "MOVE": settings.put("MOVE", Arrays.asList(MOVES).indexOf(value)); break;
            case "CAM1": case "CAM2": {
                int cam = key.charAt(3) - '0';
                if (value.equals("ENABLE") || value.equals("DISABLE")) {
                    settings.put(key, value.equals("ENABLE") ? 1 : 0);
                } else if (value.equals("GET")) {
                    sendCam(cam, 0);
                } else if (value.equals("SCAN")) {
                    int teeth = cam == 1 ? cam1Teeth : cam2Teeth;
                    after(1000, () -> {
                        if (teeth == 0) {
                            send("CAMFAIL=" + cam);
                        } else {
                            settings.put("C" + cam + "T", teeth * 2);
                            sendCam(cam, 1);
                        }
                    });
                }
                break;
            }
            case "PH1": case "PH2": case "FAST1": case "FAST2": case "PH1L": case "PH2L": case "SAS": case "ASPD": case "ADOP": case "VHAL": case "GSD":
                settings.put(key, Integer.parseInt(value));
                break;
            case "CRADP": settings.put("CRADP", value.equals("ENABLE") ? 1 : 0); break;
            case "GAS": settings.put("GAS", value.equals("HIGH") ? 1 : 0); break;
            case "TPS": {
                int tps = settings.get("TPSMIN") + (settings.get("TPSMAX") - settings.get("TPSMIN")) * tpsPercent(rpm()) / 100;
                String[] t = value.split("=");
                if (t[0].equals("SET_MIN") || t[0].equals("SET_MAX")) {
                    settings.put(t[0].equals("SET_MIN") ? "TPSMIN" : "TPSMAX", tps);
                } else {
                    settings.put("TPS" + t[0], Integer.parseInt(t[1]));
                }
                break;
            }
            case "RMAP": case "TMAP": case "MMAP":
                if (value.equals("GET")) {
                    send(key + "=" + mapJson(maps.get(key)));
                } else if (value.startsWith("USE=")) {
                    int use = Integer.parseInt(value.substring(4));
                    settings.put("USEMAP", use == 1 ? 1 - settings.get("USEMAP") : use == 2 ? 1 : 0);
                } else if (value.startsWith("MAP=[")) {
                    maps.put(key, value.substring(5, value.length() - 1));
                }
                break;
            case "SCN":
                scanRpm = Integer.parseInt(value);
                scanning = true;
                after(2000, this::finishCrankScan);
                break;
            case "CRANCK": sendCrank(0); break;
            case "SER": identity.put("SN", Integer.parseInt(value)); break;
            case "HWV": identity.put("HW", Integer.parseInt(value)); break;
            case "DAT": identity.put("DAT", Integer.parseInt(value)); break;
            case "DEFAULT":
                setDefaults();
                after(1500, () -> send("DEFAULT=OK"));
                break;
            case "EEPREAD":
                eepromReading = true;
                readEeprom(0);
                break;
            case "EEPABORT": eepromReading = false; break;
            case "EEPWLN":
                if (checksumOk(value) && value.substring(7, 9).equals("00")) {
                    int length = Integer.parseInt(value.substring(1, 3), 16), address = Integer.parseInt(value.substring(3, 7), 16);
                    for (int i = 0; i < length && address + i < EEPROM_SIZE; i++) {
                        eeprom[address + i] = (byte) Integer.parseInt(value.substring(9 + 2 * i, 11 + 2 * i), 16);
                    }
                    send("EEPWLN=OK");
                }
                break;
            default:
                break;
        }
    }
}
