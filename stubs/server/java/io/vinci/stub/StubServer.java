/*
 * Stand-in for the app's filter server (not available here), for tests and the start command.
 * It serves the catalogue it holds as data (catalogue.json), keeps uploads by token, and computes
 * each filtered picture from the uploaded one with an image operation chosen by the filter id.
 * Photos travel as JPEG; a boomerang travels as a .bmg container whose every frame it filters.
 */
package io.vinci.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StubServer {
    private final HttpServer server;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Requests served, by path prefix such as "/init" or "/process". */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** The segmentation model served at the catalogue's model URL, when one is set. */
    public volatile byte[] model;
    /** Whether the catalogue enables boomerangs. */
    public volatile boolean boomerangEnabled = true;
    /** While set, every request is answered 503, as by a server that is down. */
    public volatile boolean down;

    public StubServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        hits.computeIfAbsent(parts.length > 1 ? "/" + parts[1] : "/", k -> new AtomicInteger()).incrementAndGet();
        try {
            if (down) {
                send(exchange, 503, "application/json", "{\"error\":\"down\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/init")) {
                send(exchange, 200, "application/json", catalogue().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/list")) {
                String json = catalogue();
                int start = json.indexOf('[');
                send(exchange, 200, "application/json", json.substring(start, json.indexOf(']', start) + 1).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/thumb/")) {
                int id = Integer.parseInt(parts[2].replace(".png", ""));
                send(exchange, 200, "image/png", encode(filter(sample(160, 160), id), "png"));
            } else if (path.equals("/staticmap")) {
                send(exchange, 200, "image/png", encode(map(), "png"));
            } else if (path.startsWith("/model/") && model != null) {
                send(exchange, 200, "application/octet-stream", model);
            } else if (path.equals("/preload") && exchange.getRequestMethod().equals("POST")) {
                byte[] photo = multipartPart(exchange, "photo");
                String token = UUID.randomUUID().toString().replace("-", "");
                uploads.put(token, photo);
                send(exchange, 200, "application/json", ("{\"preload\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/process/") && parts.length == 4 && uploads.containsKey(parts[2])) {
                byte[] upload = uploads.get(parts[2]);
                int id = Integer.parseInt(parts[3]);
                boolean bmg = upload.length > 4 && upload[0] == 0 && upload[4] == '{';
                send(exchange, 200, bmg ? "application/octet-stream" : "image/jpeg", bmg ? filterBmg(upload, id) : filterJpeg(upload, id));
            } else {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private String catalogue() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("catalogue.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", url())
                    .replace("\"enabled\": 1", "\"enabled\": " + (boomerangEnabled ? 1 : 0));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = new String(boundary, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("name=\"" + name + "\"");
        int start = text.indexOf("\r\n\r\n", header) + 4;
        int end = text.indexOf("\r\n" + delimiter, start);
        byte[] part = new byte[end - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private static byte[] filterJpeg(byte[] jpeg, int id) throws IOException {
        return encode(filter(ImageIO.read(new ByteArrayInputStream(jpeg)), id), "jpg");
    }

    // .bmg: int header length, JSON header, then int length and JPEG bytes for each frame
    private static byte[] filterBmg(byte[] bmg, int id) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bmg));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] header = new byte[in.readInt()];
        in.readFully(header);
        out.writeInt(header.length);
        out.write(header);
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException end) {
                break;
            }
            byte[] frame = new byte[length];
            in.readFully(frame);
            byte[] filtered = filterJpeg(frame, id);
            out.writeInt(filtered.length);
            out.write(filtered);
        }
        return bytes.toByteArray();
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The image operation of a filter: grey, sepia, negative or poster, by the id's remainder. */
    public static BufferedImage filter(BufferedImage source, int id) {
        int w = source.getWidth(), h = source.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = source.getRGB(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                int grey = (r * 30 + g * 59 + b * 11) / 100;
                switch (id % 4) {
                    case 1: r = g = b = grey; break;
                    case 2: r = Math.min(255, grey + 40); g = Math.min(255, grey + 20); b = Math.max(0, grey - 20); break;
                    case 3: r = 255 - r; g = 255 - g; b = 255 - b; break;
                    default: r = r & 0xc0; g = g & 0xc0; b = b & 0xc0; break;
                }
                result.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return result;
    }

    private static BufferedImage sample(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x2a7fd4), w, h, new Color(0xf2c14e)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xd64545));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        return image;
    }

    // A plain map placeholder: land, a road and a marker in the middle
    private static BufferedImage map() {
        BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xe8e4d8));
        g.fillRect(0, 0, 600, 300);
        g.setColor(Color.WHITE);
        g.fillRect(0, 140, 600, 20);
        g.setColor(new Color(0xd64545));
        g.fillOval(288, 128, 24, 24);
        g.dispose();
        return image;
    }
}
