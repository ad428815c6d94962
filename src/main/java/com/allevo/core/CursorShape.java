/*
 * Rebuilds cursor images sent in numbered chunks and turns each finished image into an ARGB pixel
 * array with its hotspot. Assembler keeps one shape in progress and starts over when a message
 * carries a newer shape id. It ignores older ids and any chunk whose size or hotspot disagrees
 * with the shape in progress, and accept returns a CursorShape only on the call that completes it.
 */
package com.allevo.core;

import static com.allevo.core.Wire.wrap;

import java.nio.ByteBuffer;
import java.util.BitSet;

public final class CursorShape {
    public final int id;
    public final int width;
    public final int height;
    public final int hotX;
    public final int hotY;
    public final int[] argb;

    /**
     * Incoming pixels are premultiplied BGRA, so each colour is divided back by alpha and capped
     * at 255. Alpha 128 with blue 64 gives 64 * 255 / 128 = 127, and alpha 0 gives transparent
     * black.
     */
    private CursorShape(int id, int width, int height, int hotX, int hotY, byte[] bgra) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.hotX = hotX;
        this.hotY = hotY;
        argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int source = i * 4;
            int alpha = bgra[source + 3] & 0xff;
            int blue = alpha == 0 ? 0 : Math.min(255, (bgra[source] & 0xff) * 255 / alpha);
            int green = alpha == 0 ? 0 : Math.min(255, (bgra[source + 1] & 0xff) * 255 / alpha);
            int red = alpha == 0 ? 0 : Math.min(255, (bgra[source + 2] & 0xff) * 255 / alpha);
            argb[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
    }

    public static final class Assembler {
        private int id;
        private int width;
        private int height;
        private int hotX;
        private int hotY;
        private int chunkCount;
        private BitSet received = new BitSet();
        private byte[] image;
        private boolean complete;

        /**
         * Returns null for anything malformed, for another session, or for a chunk that doesn't
         * complete the image. Each chunk carries up to 1100 image bytes after a 52-byte header. A
         * 32 by 32 cursor has 4096 bytes, so 4 chunks, and the last holds 4096 - 3300 = 796.
         */
        public CursorShape accept(byte[] message, int sessionId) {
            if (message.length < 52) return null;
            ByteBuffer cursor = wrap(message);
            if (cursor.getInt(0) != 0x43524350 || cursor.getShort(4) != 2
                    || cursor.getShort(6) != 2 || cursor.getInt(8) != sessionId) {
                return null;
            }
            int shapeId = cursor.getInt(16);
            int chunkIndex = Short.toUnsignedInt(cursor.getShort(20));
            int total = Short.toUnsignedInt(cursor.getShort(22));
            int shapeWidth = Short.toUnsignedInt(cursor.getShort(40));
            int shapeHeight = Short.toUnsignedInt(cursor.getShort(42));
            int shapeHotX = Short.toUnsignedInt(cursor.getShort(44));
            int shapeHotY = Short.toUnsignedInt(cursor.getShort(46));
            int valueLength = Short.toUnsignedInt(cursor.getShort(50));
            int byteCount = shapeWidth * shapeHeight * 4;
            if (shapeId == 0 || shapeWidth < 1 || shapeHeight < 1 || shapeWidth > 128
                    || shapeHeight > 128 || shapeHotX >= shapeWidth || shapeHotY >= shapeHeight
                    || total != (byteCount + 1099) / 1100
                    || chunkIndex >= total
                    || valueLength != Math.min(1100,
                    byteCount - chunkIndex * 1100)
                    || message.length != 52 + valueLength) {
                return null;
            }
            // Ids compare as unsigned values, so an id smaller than the current one is stale and
            // dropped.
            if (image != null && shapeId != id
                    && Integer.compareUnsigned(shapeId, id) < 0) return null;
            if (image == null || shapeId != id) {
                complete = false;
                id = shapeId;
                width = shapeWidth;
                height = shapeHeight;
                hotX = shapeHotX;
                hotY = shapeHotY;
                chunkCount = total;
                image = new byte[byteCount];
                received.clear();
            }
            // Once the shape is complete, repeat chunks of it return null. A duplicate chunk
            // before then only rewrites the same bytes and leaves the count unchanged.
            if (complete || width != shapeWidth || height != shapeHeight || hotX != shapeHotX
                    || hotY != shapeHotY || chunkCount != total) return null;
            System.arraycopy(message, 52, image, chunkIndex * 1100, valueLength);
            received.set(chunkIndex);
            complete = received.cardinality() == chunkCount;
            return complete ? new CursorShape(id, width, height, hotX, hotY, image) : null;
        }
    }
}
