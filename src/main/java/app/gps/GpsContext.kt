/*
 * Holds one mutable GPS fix record with position, times, motion, author, source and address; unset
 * integer IDs default to -1 and other unset fields to null.
 */
package app.gps

import java.util.Date

/**
 * Generated equals and hashCode use these var properties, so changing one alters the hash.
 */
data class GpsContext(

    var BUSINESS_UNIT_ID: Int = -1,
    var TRIP_INSTANCE_ID: Int = -1,
    var LATITUDE: String? = null,
    var LONGITUDE: String? = null,
    var LOCALIZED_DATETIME: Date? = null,
    var UTC_DATETIME: Date? = null,
    var ALTITUDE: String? = null,
    var DIRECTION: String? = null,
    var SPEED: String? = null,
    var AUTHOR: String? = null,
    var SOURCE_TYPE_ID: Int = -1,
    var ADDRESS: String? = null,
    var CITY: String? = null,
    var STATE: String? = null,
    var COUNTRY: String? = null,
    var POSTAL_CODE: String? = null


) {
    /**
     * Prints under the MBLGPSContext name, listing every property in declaration order.
     */
    override fun toString(): String =
        "MBLGPSContext(BUSINESS_UNIT_ID=$BUSINESS_UNIT_ID, TRIP_INSTANCE_ID=$TRIP_INSTANCE_ID" +
            ", LATITUDE=$LATITUDE, LONGITUDE=$LONGITUDE, LOCALIZED_DATETIME=$LOCALIZED_DATETIME" +
            ", UTC_DATETIME=$UTC_DATETIME, ALTITUDE=$ALTITUDE, DIRECTION=$DIRECTION, SPEED=" +
            "$SPEED, AUTHOR=$AUTHOR, SOURCE_TYPE_ID=$SOURCE_TYPE_ID, ADDRESS=$ADDRESS" +
            ", CITY=$CITY, STATE=$STATE, COUNTRY=$COUNTRY, POSTAL_CODE=$POSTAL_CODE)"
}
