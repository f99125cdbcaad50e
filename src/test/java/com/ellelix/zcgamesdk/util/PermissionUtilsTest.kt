/*
 * Exercises PermissionUtils under Robolectric against a freshly built activity. Each test calls
 * need(), drains the main looper, then inspects the permission request the activity started for a
 * result, or delivers a result back to it. The results test grants permissions through the
 * application shadow before each delivery. The last test checks that a second need() on the same
 * host shares one tagged fragment.
 */
package com.ellelix.zcgamesdk.util

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionUtilsTest {
    /**
     * JUnit makes a new test instance per method, so every test gets its own activity with no
     * leftover fragments or requests.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Robolectric removes the entry it returns, so a second call yields null unless another
     * request was started.
     */
    private fun request() = shadowOf(activity).nextStartedActivityForResult

    /**
     * Runs queued main-looper tasks so work posted by need() has happened before anything is
     * inspected.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun needFromActivityRequestsThePermissions() {
        PermissionUtils(activity).need(CAMERA, RECORD_AUDIO)
        idle()
        val request = request()
        assertEquals(10086, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO),
            request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
    }

    @Test
    fun needFromFragmentUsesItsChildFragmentManager() {
        val fragment = Fragment()
        activity.fragmentManager.beginTransaction().add(fragment, "host").commitNow()
        PermissionUtils(fragment).need(CAMERA)
        idle()
        assertTrue(fragment.childFragmentManager.findFragmentByTag("PermissionUtils") is PermissionUtils.PermissionFragment)
        assertEquals(10086, request().requestCode)
    }

    @Test
    fun resultReachesTheSubscriber() {
        val results = mutableListOf<Boolean>()
        PermissionUtils(activity).need(CAMERA, RECORD_AUDIO).subscribe(object : PermissionUtils.Subscribe {
            override fun onResult(allGranted: Boolean) {
                results.add(allGranted)
            }
        })
        idle()
        val request = request()
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA, RECORD_AUDIO))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        shadowOf(activity.application).grantPermissions(CAMERA)
        // Only CAMERA is granted here, so the subscriber reports false even though the data intent
        // is identical on both deliveries.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        // Same data, now with both permissions granted: the second report is true, so the outcome
        // follows actual grant state rather than the results array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun needWithNoPermissionsSendsNoRequest() {
        PermissionUtils(activity).need()
        idle()
        assertNull(request())
    }

    @Test(expected = IllegalArgumentException::class)
    fun needWithoutFragmentManagerThrows() {
        // A null activity gives no fragment manager to attach to.
        PermissionUtils(null as Activity?).need(CAMERA)
    }

    @Test
    fun secondNeedReusesTheAttachedFragment() {
        val first = PermissionUtils(activity).need(CAMERA)
        idle()
        // Consumes the first request so the null check later applies only to the second need().
        request()
        shadowOf(activity.application).grantPermissions(CAMERA)
        val results = mutableListOf<Boolean>()
        val second = PermissionUtils(activity).need(CAMERA)
        second.subscribe(object : PermissionUtils.Subscribe {
            override fun onResult(allGranted: Boolean) {
                results.add(allGranted)
            }
        })
        idle()
        assertTrue(second === first)
        // CAMERA is already granted, so no new request is started, yet the subscriber still
        // receives true.
        assertNull(request())
        assertEquals(listOf(true), results)
        assertEquals(1, activity.fragmentManager.fragments.count { it.tag == "PermissionUtils" })
    }
}
