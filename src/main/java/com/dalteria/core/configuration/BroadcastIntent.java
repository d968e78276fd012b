/*
 * Names broadcast actions as string constants, so that senders and receivers of location,
 * notification and insertion updates match exactly.
 */
package com.dalteria.core.configuration;

public interface BroadcastIntent {

    String INSERTION_DETAIL_RESULT                  = "INSETION_DETAIL_RESULT";
    String NOTIFICATION_CURRENT_RESULT              = "REGION_NOTIFICATION_CURRENT_RESULT";
    String LOCATION_CURRENT_POSITION_UPDATE         = "LOCATION_CURRENT_POSITION_UPDATE";
    String LOCATION_ON_GPS_DISABLED                 = "LOCATION_ON_GPS_DISABLED";

}
