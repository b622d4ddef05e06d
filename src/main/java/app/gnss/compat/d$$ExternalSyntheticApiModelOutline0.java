/*
 * Casts an untyped object to one of four android.location GNSS or NMEA listener types. Each helper
 * is a single cast, so a null passes through and an object of another type throws
 * ClassCastException.
 */
package app.gnss.compat;

import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.OnNmeaMessageListener;

public final /* synthetic */ class d$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ GnssMeasurementsEvent.Callback m(Object obj) {
        return (GnssMeasurementsEvent.Callback) obj;
    }

    public static /* synthetic */ GnssNavigationMessage.Callback m_3(Object obj) {
        return (GnssNavigationMessage.Callback) obj;
    }

    public static /* synthetic */ GnssStatus.Callback m_5(Object obj) {
        return (GnssStatus.Callback) obj;
    }

    public static /* synthetic */ OnNmeaMessageListener m_6(Object obj) {
        return (OnNmeaMessageListener) obj;
    }
}
