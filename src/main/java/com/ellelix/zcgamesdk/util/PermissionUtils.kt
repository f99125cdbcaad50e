/*
 * Requests Android runtime permissions through a headless fragment that is found by tag or added
 * to the given fragment manager, so permission results arrive through that fragment. The caller
 * builds the helper from an activity or fragment, calls need with permission names, then
 * subscribes on the returned fragment. When the fragment is already added, need checks each
 * permission and either posts a result straight to the subscriber or asks the system; otherwise
 * the stored request is sent from onAttach. The fragment reports one boolean by rechecking every
 * permission itself rather than reading grant codes.
 */
package com.ellelix.zcgamesdk.util

import android.annotation.TargetApi
import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat

class PermissionUtils {
    private val TAG = PermissionUtils::class.java.simpleName

    private var permissionFragment: PermissionFragment? = null

    constructor(activity: Activity?) {
        getSupportFragment(activity?.fragmentManager)
    }

    constructor(fragment: Fragment?) {
        getSupportFragment(fragment?.childFragmentManager)
    }

    /**
     * Reuses a fragment already registered under TAG so repeated helpers share it; with a null
     * manager the field stays null and need later throws.
     */
    private fun getSupportFragment(fragmentManager: FragmentManager?): PermissionFragment? {
        permissionFragment = findPermissionFragment(fragmentManager) as PermissionFragment?
        if (permissionFragment == null && fragmentManager != null) {
            permissionFragment = PermissionFragment()
            fragmentManager.beginTransaction().add(permissionFragment, TAG).commit()
        }
        return permissionFragment
    }

    private fun findPermissionFragment(fragmentManager: FragmentManager?): Fragment? {
        return fragmentManager?.findFragmentByTag(TAG)
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun need(vararg permissions: String): PermissionFragment {
        val pf = permissionFragment ?: throw IllegalArgumentException("fragment must be not null !!")
        pf.request = true //是否需要请求权限
        pf.permissions = arrayOf(*permissions) //请求权限集合

        // A fragment added by a commit that has not run yet is not added, so the request is left
        // for onAttach to send.
        if (pf.isAdded) {
            var allGranted = true
            for (permission in permissions) {
                // The loop stops at the first denied permission; with no permissions allGranted
                // stays true.
                allGranted = ContextCompat.checkSelfPermission(pf.context, permission) == PackageManager.PERMISSION_GRANTED
                if (!allGranted)
                    break
            }

            if (allGranted) {
                // The subscriber is set on the returned fragment, so the result is posted to reach it.
                Handler(Looper.getMainLooper()).post { pf.onRequestPermissionsResult(10086, pf.permissions, IntArray(0)) }
                return pf
            }

            //请求权限
            pf.requestPermissions(pf.permissions, 10086)
            // Clearing request keeps a later attach from asking again.
            pf.request = false
        }
        return pf
    }

    interface Subscribe {
        fun onResult(allGranted: Boolean)
    }

    class PermissionFragment : Fragment() {
        lateinit var permissions: Array<String>
        var request: Boolean = false
        private var attach = false //加载
        private var subscribe: Subscribe? = null


        /**
         * Grant codes are ignored, which lets need post an empty array when everything is already
         * granted.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            var allGranted = true
            for (permission in permissions) {
                allGranted = ContextCompat.checkSelfPermission(activity.baseContext, permission) == PackageManager.PERMISSION_GRANTED
                if (!allGranted)
                    break
            }
            subscribe?.onResult(allGranted)
        }

        fun subscribe(subscribe: Subscribe) {
            this.subscribe = subscribe
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onAttach(context: Context?) {
            super.onAttach(context)
            attach = true
            // Only a request set by need before attach is sent here; an empty permissions array
            // sends nothing.
            if (request) {
                if (permissions.isNotEmpty()) {
                    requestPermissions(permissions, 10086)
                }
                attach = false
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onAttachFragment(childFragment: Fragment?) {
            super.onAttachFragment(childFragment)
            attach = true
            if (request) {
                if (permissions.isNotEmpty()) {
                    requestPermissions(permissions, 10086)
                    attach = false
                }
            }
        }
    }
}
