/*
 * Requests several runtime permissions through an activity-result contract and returns each
 * permission mapped to whether it was granted. getSynchronousResult answers without launching
 * anything when nothing needs asking. Otherwise createIntent builds the request intent that
 * carries the permission array, and parseResult pairs the returned names with their grant codes.
 */
package permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

/**
 * [ActivityResultContract] to request multiple permissions.
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    /**
     * This version needs only the array, so it works without a Context; the override delegates to
     * it.
     */
    companion object {
        /**
         * Intent that requests the given [permissions][input].
         *
         * @return an intent that requests the given permissions.
         */
        fun createIntent(input: Array<String>): Intent = Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>,
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request answers at once with an empty map. If every permission is already
        // granted, each one maps to true and no intent is launched. A single missing permission
        // returns null, so the whole set is requested.
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        for (permission in input) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
        }
        return SynchronousResult(input.associate { it to true })
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A non-OK result, a missing intent or missing arrays all give an empty map rather than a
        // map of denials.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return emptyMap()
        // zip stops at the shorter list, so names without grant codes are dropped, and a duplicate
        // name keeps its last pairing. For example, ["a","b"] with [GRANTED, DENIED] gives
        // {a=true, b=false}.
        val resultList = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        return permissions.toList().zip(resultList).toMap()
    }

    override fun createIntent(context: Context, input: Array<String>) = createIntent(input)
}
