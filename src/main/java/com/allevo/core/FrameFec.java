/*
 * Recovers lost data packets of a frame from up to four parity packets per interleaved group,
 * using arithmetic in GF(256). Packets at start, start + width and so on form one group, each with
 * group position index / width. recover treats parity packet p as the sum of coefficient(p,
 * position) times each data packet of the group, then solves that linear system for the missing
 * packets.
 */
package com.allevo.core;

final class FrameFec {
    /**
     * EXP is filled twice over so that LOG[a] + LOG[b], at most 508, indexes it without a modulo.
     */
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];

    static {
        int value = 1;
        for (int exponent = 0; exponent < 255; exponent++) {
            EXP[exponent] = value;
            LOG[value] = exponent;
            value <<= 1;
            // Reduces by the field polynomial 0x11d whenever doubling overflows a byte, so 128 * 2
            // becomes 0x100 ^ 0x11d = 0x1d.
            if ((value & 0x100) != 0) value ^= 0x11d;
        }
        for (int exponent = 255; exponent < 512; exponent++) EXP[exponent] = EXP[exponent - 255];
    }

    private static int mul(int left, int right) {
        return left == 0 || right == 0 ? 0 : EXP[LOG[left] + LOG[right]];
    }

    private static int inv(int value) {
        return value == 0 ? 0 : EXP[255 - LOG[value]];
    }

    /**
     * Parity is 0 to 3 and data + 32 is at least 32, so the XOR is never zero and always has an
     * inverse.
     */
    static int coefficient(int parity, int data) {
        return inv(parity ^ (data + 32));
    }

    static void add(int coefficient, byte[] source, int offset, byte[] destination, int length) {
        for (int i = 0; i < length; i++) {
            destination[i] ^= (byte) mul(coefficient, source[offset + i] & 0xff);
        }
    }

    /**
     * Returns one packetPayload-long array per missing packet of the group, in ascending index
     * order. It returns null when nothing is missing, more than four packets are missing, too few
     * parity packets are present, or the system is singular. The last data packet may be short, so
     * only length - offset of its bytes are folded in.
     */
    static byte[][] recover(byte[] bytes, int length, int packetPayload, int dataCount,
                            int start, int width, boolean[] received, byte[][] parity) {
        int[] missing = new int[4];
        int[] available = new int[4];
        int missingCount = 0;
        for (int index = start; index < dataCount; index += width) {
            if (received[index]) continue;
            if (missingCount == 4) return null;
            missing[missingCount++] = index;
        }
        if (missingCount == 0) return null;
        int availableCount = 0;
        for (int index = 0; index < 4 && availableCount < missingCount; index++) {
            if (parity[index] != null) available[availableCount++] = index;
        }
        if (availableCount < missingCount) return null;

        int columns = missingCount * 2;
        int[][] matrix = new int[missingCount][columns];
        // Each residual starts as a copy of its parity packet, leaving the caller's arrays
        // unchanged. Every received packet's contribution is then XORed out, so only the missing
        // ones remain.
        byte[][] residual = new byte[missingCount][];
        for (int row = 0; row < missingCount; row++) {
            int parityIndex = available[row];
            residual[row] = parity[parityIndex].clone();
            for (int column = 0; column < missingCount; column++) {
                matrix[row][column] = coefficient(parityIndex, missing[column] / width);
            }
            matrix[row][missingCount + row] = 1;
            for (int data = start; data < dataCount; data += width) {
                if (!received[data]) continue;
                int coefficient = coefficient(parityIndex, data / width);
                int dataOffset = data * packetPayload;
                add(coefficient, bytes, dataOffset, residual[row],
                        Math.min(packetPayload, length - dataOffset));
            }
        }

        // Invert the coefficient matrix; the right half ends up holding the inverse.
        for (int column = 0; column < missingCount; column++) {
            // Gauss-Jordan elimination on [A | I]: swap a non-zero pivot up, scale its row to 1,
            // then clear that column from every other row.
            int pivot = column;
            while (pivot < missingCount && matrix[pivot][column] == 0) pivot++;
            if (pivot == missingCount) return null;
            int[] swapped = matrix[column];
            matrix[column] = matrix[pivot];
            matrix[pivot] = swapped;
            int scale = inv(matrix[column][column]);
            for (int item = 0; item < columns; item++) {
                matrix[column][item] = mul(matrix[column][item], scale);
            }
            for (int row = 0; row < missingCount; row++) {
                if (row == column || matrix[row][column] == 0) continue;
                int factor = matrix[row][column];
                for (int item = 0; item < columns; item++) {
                    matrix[row][item] ^= mul(factor, matrix[column][item]);
                }
            }
        }

        byte[][] recovered = new byte[missingCount][];
        // Multiplies the inverse by the residuals, which yields each missing packet.
        for (int row = 0; row < missingCount; row++) {
            recovered[row] = new byte[packetPayload];
            for (int column = 0; column < missingCount; column++) {
                add(matrix[row][missingCount + column], residual[column], 0,
                        recovered[row], packetPayload);
            }
        }
        return recovered;
    }
}
