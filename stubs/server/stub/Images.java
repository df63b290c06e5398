// Stand-in for the app's server: the files it generates in code (PNG pictures with a tiny digit font,
// the app-update APK as a deterministic zip, and episode clips); nothing binary is kept in git.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Images {
    private final int w, h;
    private final int[] px;

    private Images(int w, int h, int background) {
        this.w = w;
        this.h = h;
        this.px = new int[w * h];
        java.util.Arrays.fill(px, background);
    }

    /** 5x7 glyphs for the digits and '%', one row of five bits per entry. */
    private static final String GLYPHS = "0123456789%";
    private static final int[][] FONT = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {30, 1, 1, 14, 1, 1, 30},
            {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
            {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12}, {25, 26, 2, 4, 8, 11, 19}};

    private void fill(int x, int y, int fw, int fh, int rgb) {
        for (int j = Math.max(0, y); j < Math.min(h, y + fh); j++)
            for (int i = Math.max(0, x); i < Math.min(w, x + fw); i++) px[j * w + i] = rgb;
    }

    private void text(String s, int x, int y, int scale, int rgb) {
        for (char c : s.toCharArray()) {
            int g = GLYPHS.indexOf(c);
            if (g >= 0) for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++)
                    if ((FONT[g][row] >> (4 - col) & 1) != 0) fill(x + col * scale, y + row * scale, scale, scale, rgb);
            x += 6 * scale;
        }
    }

    /** Encodes the pixels as an 8-bit RGB PNG. */
    private byte[] png() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int p = px[y * w + x];
                        z.write(p >> 16 & 255);
                        z.write(p >> 8 & 255);
                        z.write(p & 255);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int4(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /** A solid picture whose colour follows from its name, so each named image keeps its look. */
    static byte[] solid(String name, int w, int h) {
        int hash = name.hashCode();
        int rgb = (90 + (hash & 127)) << 16 | (90 + (hash >> 8 & 127)) << 8 | (90 + (hash >> 16 & 127));
        Images img = new Images(w, h, rgb);
        img.fill(0, h - Math.max(2, h / 12), w, Math.max(2, h / 12), 0xDF5D53);
        return img.png();
    }

    /** The captcha picture: the issued digits on a light ground with a few noise dots. */
    static byte[] captcha(String code) {
        Images img = new Images(120, 44, 0xF2F2F2);
        Random r = new Random(code.hashCode());
        for (int i = 0; i < 60; i++) img.fill(r.nextInt(120), r.nextInt(44), 2, 2, 0xBBBBBB);
        for (int i = 0; i < code.length(); i++)
            img.text(code.substring(i, i + 1), 10 + i * 27, 6 + r.nextInt(8), 4, 0x2A4B8D);
        return img.png();
    }

    /** The share picture: the day's correct rate as big digits over a bar filled to that rate. */
    static byte[] share(int percentage) {
        int p = Math.max(0, Math.min(100, percentage));
        Images img = new Images(300, 400, 0xDF5D53);
        img.fill(20, 20, 260, 360, 0xFFFFFF);
        String s = p + "%";
        img.text(s, (300 - s.length() * 6 * 8) / 2, 110, 8, 0xDF5D53);
        img.fill(40, 260, 220, 24, 0xEEEEEE);
        img.fill(40, 260, 220 * p / 100, 24, 0xDF5D53);
        return img.png();
    }

    /** The app-update package: a zip of about 200 KB whose bytes never change. */
    static byte[] apk(String versionName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.setLevel(9);
                put(zip, "AndroidManifest.xml", ("<manifest package=\"com.talnetor.examinationtreasure\" android:versionName=\""
                        + versionName + "\"/>\n").getBytes(StandardCharsets.UTF_8));
                byte[] dex = new byte[200 * 1024];
                new Random(versionName.hashCode()).nextBytes(dex);
                System.arraycopy("dex\n035\0".getBytes(StandardCharsets.US_ASCII), 0, dex, 0, 8);
                put(zip, "classes.dex", dex);
                put(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: exam stand-in server\n".getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTimeLocal(LocalDateTime.of(2020, 1, 1, 0, 0));
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    /** Stand-in episode: a silent 10-second WAV clip the player can load (no picture); SD at a lower rate than HD. */
    static byte[] video(String path) {
        int rate = path.contains("-sd") ? 8000 : 16000, data = rate * 2 * 10;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return b.array();
    }
}
