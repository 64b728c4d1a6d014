package com.dalrevo.spatial;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of vertical datum offsets, in metres, for a given latitude and longitude.
 */

public interface ElevationDatum {

    double resolveOffset(double lat, double lon);

    final class EGM96 {

        private EGM96() {}

        public static ElevationDatum load() throws IOException {
            // The stream is closed only after Egm96.load has read it to the end.
            try (InputStream inputStream = ElevationDatum.class.getResourceAsStream("/datum/Egm96.dat")) {
                return Egm96.load(inputStream);
            }
        }
    }

}
