// Stand-in for the PC-side telemetry sender, the program that reads the racing game's telemetry
// and sends it to the dashboard; neither that program nor the game can be had here, so this one
// reads frames of values from a text file instead and sends them as the app's records.
//
//   java stubs/TelemetrySender.java FILE udp HOST [NAME]   datagrams to HOST, UDP port 48672
//   java stubs/TelemetrySender.java FILE tcp               listens on TCP 48682, one record a "1"
//   java stubs/TelemetrySender.java FILE usb HOST          connects to HOST, TCP port 48692
//
// FILE: a header line naming the fields, comma-separated, then one frame a line, or a line
// DataError for a moment when the game is not running. Each frame is shown for a second, sent as
// its three records again and again; the file loops until the sender is stopped.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TelemetrySender {

    static final int RECORD_LENGTH = 96;
    static final long FRAME_MILLIS = 1000;
    static final long RECORD_MILLIS = 20;

    /** Each field's name, layout (0 in every record), offset and width, as the app reads them. */
    static final Object[][] FIELDS = {
            {"speedMetric", 0, 19, 3}, {"speedImperial", 0, 22, 3}, {"gear", 0, 25, 1},
            {"rpm", 0, 26, 5}, {"currentLapTime", 0, 31, 10},
            {"fuelLevelMetric", 1, 41, 6}, {"fuelLevelImperial", 1, 47, 6}, {"lap", 1, 53, 4},
            {"bestLapTime", 1, 57, 12}, {"lastLapTime", 1, 69, 12},
            {"oilTempMetric", 1, 81, 6}, {"oilTempImperial", 1, 87, 6},
            {"waterTempMetric", 2, 41, 6}, {"waterTempImperial", 2, 47, 6},
            {"lapDistPct", 2, 53, 6}, {"fuelLapsRemaining", 2, 59, 5}, {"position", 2, 64, 5},
            {"bestLap", 2, 69, 4}, {"firstRpm", 2, 73, 5}, {"lastRpm", 2, 78, 5},
            {"blinkRpm", 2, 83, 5}, {"shiftRpm", 2, 88, 5},
            {"currentLapDelta", 3, 41, 8}, {"lastLapDelta", 3, 49, 8}, {"fuelLevelPct", 3, 57, 6},
            {"lastLapFuelMetric", 3, 63, 5}, {"lastLapFuelImperial", 3, 68, 5},
            {"oilPressMetric", 3, 73, 6}, {"oilPressImperial", 3, 79, 6}, {"onPitRoad", 3, 85, 1},
            {"pitSpeedLimitMetric", 3, 86, 3}, {"pitSpeedLimitImperial", 3, 89, 3},
            {"approachingPits", 3, 92, 1},
    };

    /** Each frame's three records, or one DataError record. */
    final List<String[]> frames = new ArrayList<>();
    final long startTime = System.currentTimeMillis();
    int layout = 0;

    TelemetrySender(Path file, String computerName) throws IOException {
        String prefix = "SIT" + String.format("%15s", computerName.trim().toUpperCase());
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String> header = Arrays.asList(lines.get(0).split(",", -1));
        for (String name : header) {
            if (field(name.trim()) == null) {
                throw new IllegalArgumentException("Unknown field " + name);
            }
        }
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().equals("DataError")) {
                frames.add(new String[] {pad(prefix + "DataError")});
            } else if (!line.trim().isEmpty()) {
                frames.add(records(prefix, header, line.split(",", -1)));
            }
        }
        if (frames.isEmpty()) {
            throw new IllegalArgumentException(file + " holds no frame");
        }
    }

    static Object[] field(String name) {
        for (Object[] field : FIELDS) {
            if (field[0].equals(name)) {
                return field;
            }
        }
        return null;
    }

    static String[] records(String prefix, List<String> header, String[] values) {
        String[] records = new String[3];
        for (int layout = 1; layout <= 3; layout++) {
            char[] record = pad(prefix + layout).toCharArray();
            for (int i = 0; i < header.size() && i < values.length; i++) {
                Object[] field = field(header.get(i).trim());
                int fieldLayout = (Integer) field[1];
                int offset = (Integer) field[2];
                int width = (Integer) field[3];
                String value = values[i].trim();
                if (value.length() > width) {
                    throw new IllegalArgumentException(field[0] + " " + value + " is wider than " + width);
                }
                if (fieldLayout == 0 || fieldLayout == layout) {
                    String.format("%" + width + "s", value).getChars(0, width, record, offset);
                }
            }
            records[layout - 1] = new String(record);
        }
        return records;
    }

    /** Spaces up to the record's length, less the END that closes it. */
    static String pad(String start) {
        return String.format("%-" + (RECORD_LENGTH - 3) + "s", start) + "END";
    }

    /** The next record of the frame that is shown now, one a RECORD_MILLIS. */
    synchronized String nextRecord() throws InterruptedException {
        Thread.sleep(RECORD_MILLIS);
        String[] frame = frames.get((int) ((System.currentTimeMillis() - startTime) / FRAME_MILLIS % frames.size()));
        layout = (layout + 1) % 3;
        return frame[layout % frame.length];
    }

    void sendUdp(String host) throws Exception {
        InetAddress address = InetAddress.getByName(host);
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                byte[] data = nextRecord().getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, address, 48672));
            }
        }
    }

    void serveTcp() throws Exception {
        try (ServerSocket server = new ServerSocket(48682)) {
            while (true) {
                try (Socket app = server.accept()) {
                    app.setTcpNoDelay(true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.US_ASCII));
                    PrintStream out = new PrintStream(app.getOutputStream(), true, "US-ASCII");
                    while (in.readLine() != null) {
                        out.print(nextRecord() + "\n");
                    }
                } catch (IOException e) {
                    System.err.println("The app went away: " + e.getMessage());
                }
            }
        }
    }

    void sendUsb(String host) throws Exception {
        while (true) {
            try (Socket app = new Socket(host, 48692)) {
                app.setTcpNoDelay(true);
                BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.US_ASCII));
                PrintStream out = new PrintStream(app.getOutputStream(), true, "US-ASCII");
                do {
                    out.print(nextRecord() + "\n");
                    out.flush();
                } while (in.readLine() != null);
            } catch (IOException e) {
                System.err.println("Waiting for the app: " + e.getMessage());
                Thread.sleep(1000);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || (!args[1].equals("tcp") && args.length < 3)) {
            System.err.println("Usage: java stubs/TelemetrySender.java FILE udp HOST [NAME] | tcp | usb HOST");
            System.exit(2);
        }
        String name = args[1].equals("udp") && args.length > 3 ? args[3] : "";
        TelemetrySender sender = new TelemetrySender(Path.of(args[0]), name);
        switch (args[1]) {
            case "udp":
                sender.sendUdp(args[2]);
                break;
            case "tcp":
                sender.serveTcp();
                break;
            case "usb":
                sender.sendUsb(args[2]);
                break;
            default:
                System.err.println("Unknown transport " + args[1]);
                System.exit(2);
        }
    }
}
