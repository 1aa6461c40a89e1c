/*
 * Wraps common fragment transactions on an activity's or a parent fragment's manager. The
 * activity-level helpers tag each fragment with its class name, and the stacked variants also use
 * that name for the back stack entry. getCurrentVisibleFragment relies on this naming: it reads
 * the name of the top back stack entry and looks it up as a tag. The child-fragment helpers push
 * unnamed entries, so their fragments cannot be found that way.
 */
package com.selbevan.belnovel_package.utils

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The purpose of this class is to add, replace a fragment.
 */
object FragmentUtils {
    fun addFragment(activity: FragmentActivity, fragment: Fragment, @IdRes containerId: Int) {
        // The class name serves as both the fragment tag and the back stack entry name, which lets
        // getCurrentVisibleFragment map the entry back to the fragment.
        val name = fragment.javaClass.name
        activity.supportFragmentManager
            .beginTransaction()
            .add(containerId, fragment, name)
            .addToBackStack(name)
            .commit()
    }

    @JvmStatic
    fun addFragmentWithOutStack(
        activity: FragmentActivity, fragment: Fragment,
        @IdRes containerId: Int
    ) {
        val name = fragment.javaClass.name
        // With no back stack entry, pressing Back does not undo this add.
        activity.supportFragmentManager.beginTransaction().add(containerId, fragment, name).commit()
    }

    @JvmStatic
    fun addFragmentWithOutStackAllowingStateLoss(
        activity: FragmentActivity,
        fragment: Fragment,
        @IdRes containerId: Int
    ) {
        val name = fragment.javaClass.name
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // transaction can be lost if the activity is restored.
        activity.supportFragmentManager.beginTransaction().add(containerId, fragment, name)
            .commitAllowingStateLoss()
    }

    /**
     * replace removes every fragment currently in the container before adding the new one. The
     * back stack entry lets Back restore them.
     */
    fun replaceFragment(activity: FragmentActivity, fragment: Fragment, @IdRes containerId: Int) {
        val name = fragment.javaClass.name
        activity.supportFragmentManager
            .beginTransaction()
            .replace(containerId, fragment, name)
            .addToBackStack(name)
            .commit()
    }

    fun replaceFragmentWithoutStack(
        activity: FragmentActivity,
        fragment: Fragment,
        @IdRes containerId: Int
    ) {
        val name = fragment.javaClass.name
        activity.supportFragmentManager
            .beginTransaction()
            .replace(containerId, fragment, name)
            .commit()
    }

    fun replaceFragmentWithoutStackAllowingStateLoss(
        activity: FragmentActivity,
        fragment: Fragment,
        @IdRes containerId: Int
    ) {
        val name = fragment.javaClass.name
        activity.supportFragmentManager
            .beginTransaction()
            .replace(containerId, fragment, name)
            .commitAllowingStateLoss()
    }

    /**
     * gives the currently visible fragment. You need to just add addToBackStack("Name").
     *
     * @param activity
     * @return
     */
    fun getCurrentVisibleFragment(activity: AppCompatActivity): Fragment? {
        val manager = activity.supportFragmentManager
        // Requires at least one back stack entry, because an empty stack gives index -1. The top
        // entry's name is only a usable tag if it was pushed by addFragment or replaceFragment.
        val name = manager.getBackStackEntryAt(manager.backStackEntryCount - 1).name
        return activity.supportFragmentManager.findFragmentByTag(name)
    }

    fun replaceChildFragment(
        parentFragment: Fragment,
        fragment: Fragment?,
        @IdRes containerId: Int
    ) {
        // fragment!! throws on null. The entry has a null name, so it can only be popped by
        // position and not looked up by name.
        parentFragment.childFragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .replace(containerId, fragment!!)
            .commit()
    }

    fun replaceChildFragment(
        parentFragment: Fragment,
        fragment: Fragment?,
        @IdRes containerId: Int,
        tag: String?
    ) {
        // Same as the three-argument variant, but it sets a caller-given tag and commits even
        // after state is saved.
        parentFragment.childFragmentManager
            .beginTransaction()
            .addToBackStack(null)
            .replace(containerId, fragment!!, tag)
            .commitAllowingStateLoss()
    }

    fun replaceChildFragmentWithoutStack(
        parentFragment: Fragment,
        fragment: Fragment?,
        @IdRes containerId: Int
    ) {
        parentFragment.childFragmentManager
            .beginTransaction()
            .replace(containerId, fragment!!)
            .commit()
    }
}
