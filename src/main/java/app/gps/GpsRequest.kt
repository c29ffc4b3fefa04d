/*
 * A BaseRequest carrying a list of GpsContext records, empty by default.
 */
package app.gps

import app.request.BaseRequest

data class GpsRequest(
    val MBLGPSContext: ArrayList<GpsContext> = ArrayList()
) : BaseRequest() {
    override fun toString(): String = "MBLGPSRequest(MBLGPSContext=$MBLGPSContext)"
}
