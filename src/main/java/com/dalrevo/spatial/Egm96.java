package com.dalrevo.spatial;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 *   Assumes that the data is sampled on a regular grid in latitude and longitude, with the
 *   first row having a latitude of +90.0 degrees, and with the interval in
 *   degrees specified by {@link #INTERVAL_DEG}.  The first column should have a
 *   longitude of 0.0 (or equivalently 360) degrees.
 *
 *   Then the interpolated value at an arbitrary point (lat, lon) is computed as the weighted average of the
 *   four nearest data points. Each data point is assigned a weight `w_i' with
 *   0.0 <= w_i <= 1.0, and the sum of the weights is always unity.
 *   Write
 *   `w_1 = (1 - x) * (1 - y)'
 *   `w_2 = x * (1 - y)'
 *   `w_3 = x * y'
 *   `w_4 = (1 - x) * y'
 *   where x and y are the fractional positions of the point inside its grid cell
 *   along longitude and latitude. The cell is given by row `r' and
 *   column `c' (using zero-based indexing), where the terms are interpreted
 *   as integers:
 *   `r = (90 - lat) / interval'
 *   `c = lon / interval'
 */
@Singleton
final class Egm96 implements ElevationDatum {


    /**
     * 721 rows cover latitudes +90 down to -90 inclusive at 0.25 degrees; 1440 columns cover 0 to
     * 359.75, so 360 is not stored twice.
     */
    private static final int NUM_ROWS = 721;
    private static final int NUM_COLS = 1440;
    private static final double INTERVAL_DEG = 0.25d;

    // Sequence of short integers representing the EGM96 offsets in
    // units of 0.01 m.
    @Nonnull
    private ShortBuffer offsetData;

    private Egm96() {
    }

    /**
     * Read Egm96 data from stream.
     */
    public static Egm96 load(@Nonnull InputStream inputStream) throws IOException {
        Egm96 egm96 = new Egm96();
        egm96.loadOffsetFile(inputStream);
        return egm96;
    }

    private void loadOffsetFile(InputStream inputStream) throws IOException {
        ByteBuffer buf = readChannelToBuffer(Channels.newChannel(inputStream));
        // The byte order must be set before asShortBuffer, because the view keeps the order in
        // effect when it is created.
        buf.order(ByteOrder.BIG_ENDIAN);
        offsetData = buf.asShortBuffer();
    }

    /**
     * 65536 bytes; the read buffer grows by this much each time it fills.
     */
    private static final int PAGE_SIZE = (int) Math.round(Math.pow(2, 16));

    public static ByteBuffer readChannelToBuffer(ReadableByteChannel channel) throws IOException {
        int bytesRead = 0;
        ByteBuffer buffer = newDirectByteBuffer(PAGE_SIZE);
        // read returns -1 only at end of stream, which ends the loop.
        while (bytesRead >= 0) {
            bytesRead = channel.read(buffer);
            if (bytesRead > 0 && !buffer.hasRemaining()) {
                // grow the buffer by one page and keep what was read so far
                ByteBuffer copied = ByteBuffer.allocateDirect(buffer.limit() + PAGE_SIZE);
                copied.put((ByteBuffer) ((Buffer) buffer).rewind());
                buffer = copied;
            }
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    private static ByteBuffer newDirectByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }


    @Override
    public double resolveOffset(double lat, double lon) {
        // Longitudes west of 0 are moved into 0..360, e.g. -10 becomes 350.
        if (lon < 0.0) {
            lon += 360.0;
        }
        // E.g. lat 45 gives row (90 - 45) / 0.25 = 180.
        int firstRow = (int) ((90 - lat) / INTERVAL_DEG);
        // At the south pole the row would be 720, and the row after it would fall past the grid.
        if (lat <= -90) {
            firstRow = 719;
        }
        int secondRow = firstRow + 1;
        int firstCol = (int) (lon / INTERVAL_DEG);
        int secondCol = firstCol + 1;
        // Past the last column, the cell wraps around to column 0 at 360 degrees.
        if (lon >= 359.75) {
            firstCol = 1439;
            secondCol = 0;
        }
        // rowLat is the latitude of the southern row, so y grows northward from it.
        double rowLat = 90 - secondRow * INTERVAL_DEG;
        double colLon = firstCol * INTERVAL_DEG;

        double leftLowerOffset = getPostOffset(firstRow, firstCol);
        double rightLowerOffset = getPostOffset(secondRow, firstCol);
        double rightUpperOffset = getPostOffset(secondRow, secondCol);
        double leftUpperOffset = getPostOffset(firstRow, secondCol);

        double x = (lon - colLon) / INTERVAL_DEG;
        double y = (lat - rowLat) / INTERVAL_DEG;
        double sum = (1 - x) * (1 - y) * rightLowerOffset + x * (1 - y) * rightUpperOffset + x * y * leftUpperOffset + (1 - x) * y * leftLowerOffset;
        // Convert from units of 0.01 m to metres
        return sum / 100;
    }

    /**
     * Samples are stored row by row, so the index is row * 1440 + col.
     */
    private short getPostOffset(int row, int col) {
        return offsetData.get(row * NUM_COLS + col);
    }

}
