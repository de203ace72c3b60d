/*
 * Builds the game's resource files in the output folder from text sources in the source folder.
 * main first turns images.txt into flat-colour PNGs grouped by bank name. It then packs each bank
 * with bank, putting the number tables from numbers and the text lists from text into bank r
 * around its images. Last it writes the MIDI bytes to each of a0, a4 and a5, and the WAV bytes to
 * each of a101, a102 and a103.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the readable sources beside it: the banks l, r, d, s and b
 * (a count byte, that many int offsets from the end of the table, then the entries, one offset
 * past the last) and the silent sounds a0, a4, a5 (MIDI) and a101..a103 (WAV). The build runs
 * it as: java MakeResources.java SOURCE-FOLDER OUTPUT-FOLDER
 */
public class MakeResources {
    /**
     * Set by main from its two arguments; every helper resolves its paths against these, so they
     * must be assigned before any helper runs.
     */
    static Path source, output;

    public static void main(String[] args) throws Exception {
        source = Paths.get(args[0]);
        output = Paths.get(args[1]);
        Files.createDirectories(output);
        // images.txt is read once for all banks; each name looked up below must appear in it,
        // since a missing name gives null and bank then fails on its size.
        Map<String, List<byte[]>> images = images();
        bank("l", images.get("l"));
        // The order of GameScreen.loadResources.
        List<byte[]> r = new ArrayList<>();
        // In bank r the three number tables are entries 0 to 2, the images follow from entry 3,
        // and the two text lists come last.
        r.add(numbers("frames.txt"));
        r.add(numbers("trig.txt"));
        r.add(numbers("levels.txt"));
        r.addAll(images.get("r"));
        r.add(text("lines.txt"));
        r.add(text("help.txt"));
        bank("r", r);
        bank("d", images.get("d"));
        bank("s", images.get("s"));
        bank("b", images.get("b"));
        for (int id : new int[] {0, 4, 5}) {
            Files.write(output.resolve("a" + id), midi());
        }
        for (int id : new int[] {101, 102, 103}) {
            Files.write(output.resolve("a" + id), wav());
        }
    }

    /**
     * For entries of 3 and 5 bytes this writes count 3, offsets 0, 3 and 8, then the 8 entry
     * bytes; entry k spans offset k up to offset k+1.
     */
    static void bank(String name, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is of offsets, one more than the entries; writeByte keeps only the low 8 bits,
        // so 255 offsets is the most it can state.
        out.writeByte(entries.size() + 1);
        int offset = 0;
        out.writeInt(offset);
        for (byte[] entry : entries) {
            offset += entry.length;
            out.writeInt(offset);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        Files.write(output.resolve(name), bytes.toByteArray());
    }

    // Lines of "byte|short|int value..."; '#' starts a comment.
    static byte[] numbers(String file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : Files.readAllLines(source.resolve(file), StandardCharsets.UTF_8)) {
            // "short 1 2 # note" becomes the words short, 1 and 2, giving bytes 00 01 00 02; a
            // blank or comment-only line splits to one empty word, so the loop from 1 writes
            // nothing.
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int k = 1; k < words.length; k++) {
                int value = Integer.parseInt(words[k]);
                if (words[0].equals("byte")) {
                    out.writeByte(value);
                } else if (words[0].equals("short")) {
                    out.writeShort(value);
                } else {
                    out.writeInt(value);
                }
            }
        }
        return bytes.toByteArray();
    }

    // TextList: line count, each line's length in characters, byte count, UTF-8 text.
    static byte[] text(String file) throws Exception {
        List<String> lines = Files.readAllLines(source.resolve(file), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.size());
        for (String line : lines) {
            // Lengths count UTF-16 chars, not bytes, and keep only their low 8 bits; lines "ab"
            // and "é" give 2 and 1, then byte count 4, and the text has no separators.
            out.writeByte(line.length());
        }
        byte[] utf8 = String.join("", lines).getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
        return bytes.toByteArray();
    }

    // Lines of "bank count width height colour"; each image is one flat colour.
    static Map<String, List<byte[]>> images() throws Exception {
        Map<String, List<byte[]>> banks = new HashMap<>();
        for (String line : Files.readAllLines(source.resolve("images.txt"), StandardCharsets.UTF_8)) {
            // Only a # in the first column skips a line; any other line, blank ones included,
            // needs five words or parsing throws.
            if (line.startsWith("#")) {
                continue;
            }
            String[] words = line.trim().split("\\s+");
            int width = Integer.parseInt(words[2]), height = Integer.parseInt(words[3]);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, Integer.parseInt(words[4], 16));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // Adds count copies of one PNG, each a separate array; a count of zero or less adds
            // none and does not create the bank.
            for (int k = Integer.parseInt(words[1]); k > 0; k--) {
                banks.computeIfAbsent(words[0], b -> new ArrayList<>()).add(png.toByteArray());
            }
        }
        return banks;
    }

    // One track of one bar's rest.
    static byte[] midi() {
        // Six-byte header: format 0, one track, 96 ticks per quarter; delta 0x83 0x00 is 3 × 128 =
        // 384 ticks, four quarters, before end-of-track FF 2F 00.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }

    // A tenth of a second of 8 kHz, 8-bit mono silence.
    static byte[] wav() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int samples = 800;
        out.writeBytes("RIFF");
        // reverseBytes turns DataOutputStream's big-endian output into WAV's little-endian fields;
        // 36 + 800 counts "WAVE", the 24-byte fmt chunk, the 8-byte data header and the samples.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int k = 0; k < samples; k++) {
            // Unsigned 8-bit PCM centres on 0x80, so this is the silent level.
            out.writeByte(0x80);
        }
        return bytes.toByteArray();
    }
}
