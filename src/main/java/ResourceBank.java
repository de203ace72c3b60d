/*
 * Reads a packed resource file made of a count byte, that many int offsets, and then the entries
 * back to back. A bank built with index 0 keeps the stream open and is read entry by entry through
 * getStream and readImage, whose cursor must follow the file order. A bank with a positive index
 * loads offsets[index] bytes into memory and decodes images by id on demand. It can use a small
 * least-recently-used cache, and it keeps the last result in currentImage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceBank {
    public int count;
    private int index;
    private byte[] imageData;
    private int[] offsets;
    public Image currentImage;
    private DataInputStream stream;
    private int cursor;
    private short cacheSize;
    private Image[] cacheImages;
    private short[] cacheKeys;
    private short[] cacheUsage;

    public ResourceBank(char name, int index, int size) throws Exception {
        this.index = index;
        this.cacheSize = (short) size;
        this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readOffsets();
    }

    private void readOffsets() throws Exception {
        cursor = 0;
        count = stream.readUnsignedByte();
        offsets = new int[count];
        for (int k = 0; k < count; k++) {
            offsets[k] = stream.readInt();
        }
        // With index 0, no image data is preloaded and the cursor starts at entry 0.
        if (index <= 0) {
            return;
        }
        imageData = new byte[offsets[index]];
        stream.readFully(imageData);
        if (cacheSize > 0) {
            cacheImages = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheUsage = new short[cacheSize];
            resetCache();
        }
        cursor = index;
    }

    public final void close() {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
        stream = null;
    }

    public final DataInputStream getStream() {
        // Counts the entry the caller is about to read from the stream, which keeps readImage's
        // offsets aligned.
        cursor++;
        return stream;
    }

    public final Image readImage() throws Exception {
        // The entry size is the gap between consecutive offsets, so the cursor must point at the
        // entry the stream is positioned on.
        byte[] data = new byte[offsets[cursor + 1] - offsets[cursor]];
        stream.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        cursor++;
        return image;
    }

    // Returns the cache slot holding the image, loading it into the least recently used slot if absent.
    private short findCacheSlot(int id) {
        for (short k = 0; k < cacheSize; k++) {
            if (cacheKeys[k] == id) {
                return k;
            }
        }
        short slot = 0;
        for (short m = 0; m < cacheSize; m++) {
            // Rank 0 marks the least recently used slot; the ranks always stay a permutation of
            // 0..cacheSize-1.
            if (cacheUsage[m] == 0) {
                slot = m;
                break;
            }
        }
        cacheImages[slot] = createRawImage(id);
        cacheKeys[slot] = (short) id;
        return slot;
    }

    private void resetCache() {
        currentImage = null;
        for (short k = 0; k < cacheSize; k++) {
            cacheKeys[k] = -1;
            // Starting ranks of 0..cacheSize-1 make slot 0 the first to be filled.
            cacheUsage[k] = k;
            cacheImages[k] = null;
        }
    }

    public final Image getImage(int id) {
        return getImageCached(id, null, -1);
    }

    private Image getImageCached(int id, byte[] data, int length) {
        currentImage = null;
        if (cacheSize > 0) {
            short slot = findCacheSlot(id);
            short old = cacheUsage[slot];
            // Moves the slot to the top rank and shifts the ranks above its old one down by one.
            // Example with three slots ranked [0,1,2]: using slot 0 gives [3,1,2], then [2,0,1],
            // so slot 1 is evicted next.
            cacheUsage[slot] = cacheSize;
            for (short k = 0; k < cacheSize; k++) {
                if (cacheUsage[k] > old) {
                    cacheUsage[k]--;
                }
            }
            currentImage = cacheImages[slot];
        } else {
            currentImage = createRawImage(id);
        }
        return currentImage;
    }

    private Image createRawImage(int id) {
        Image image = null;
        try {
            int start = offsets[id];
            int size;
            // An empty entry yields null, and a decode error also leaves null.
            if ((size = offsets[id + 1] - offsets[id]) == 0) {
                return null;
            }
            image = Image.createImage(imageData, start, size);
        } catch (Exception e) {
        }
        return image;
    }
}
