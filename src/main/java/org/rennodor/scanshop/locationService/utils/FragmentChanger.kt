/*
 * Activity extensions that commit fragment transactions into a container view: one adds a
 * fragment, and the other replaces the container's content with a fade and records the change on
 * the back stack.
 */
package org.rennodor.scanshop.locationService.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import org.rennodor.scanshop.my.R

inline fun AppCompatActivity.addFragment(containerId: Int, fragment: Fragment) {
    supportFragmentManager.beginTransaction().apply {
        add(containerId, fragment)
    }.commit()
}

inline fun AppCompatActivity.replaceFragmentWithFade(containerId: Int, fragment: Fragment)
{
    supportFragmentManager.beginTransaction().apply {
        addToBackStack(null)
        // setCustomAnimations applies only to operations added after it, so it has to come before
        // replace for the fade to run.
        setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        replace(containerId, fragment)
    }.commit()
}
