/*
 * Checks four static methods of d$$ExternalSyntheticApiModelOutline0, one per GNSS listener type,
 * under Robolectric so that the android.location types can be built.
 */
package app.gnss.compat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.OnNmeaMessageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastsTest {
    @Test
    public void listenersPassOtherTypesThrowAndNullPasses() {
        // Empty anonymous callbacks and a no-op lambda are enough, since the test only compares
        // references and never delivers an event.
        GnssMeasurementsEvent.Callback measurements = new GnssMeasurementsEvent.Callback() { };
        GnssNavigationMessage.Callback navigation = new GnssNavigationMessage.Callback() { };
        GnssStatus.Callback status = new GnssStatus.Callback() { };
        OnNmeaMessageListener nmea = (message, timestamp) -> { };
        // Each listener given to its own method must come back as the very same object, which
        // assertSame checks by reference.
        assertSame(measurements, d$$ExternalSyntheticApiModelOutline0.m(measurements));
        assertSame(navigation, d$$ExternalSyntheticApiModelOutline0.m_3(navigation));
        assertSame(status, d$$ExternalSyntheticApiModelOutline0.m_5(status));
        assertSame(nmea, d$$ExternalSyntheticApiModelOutline0.m_6(nmea));

        // Each method given a listener of another type must throw ClassCastException; the pairings
        // rotate so that every method gets one wrong type.
        assertThrows(ClassCastException.class, () -> d$$ExternalSyntheticApiModelOutline0.m(status));
        assertThrows(ClassCastException.class, () -> d$$ExternalSyntheticApiModelOutline0.m_3(nmea));
        assertThrows(ClassCastException.class, () -> d$$ExternalSyntheticApiModelOutline0.m_5(navigation));
        assertThrows(ClassCastException.class, () -> d$$ExternalSyntheticApiModelOutline0.m_6(measurements));
        // Null is checked only on m_6, where it must come back as null instead of throwing.
        assertNull(d$$ExternalSyntheticApiModelOutline0.m_6(null));
    }
}
