/*
 * Tracks live ImageTargets so that each ImageView shows only the latest URL registered for it.
 * Both register methods scan the whole set and release any target bound to the same view with a
 * different URL. They start a new load through ImageCacheManager only if no target already binds
 * that view to that URL. removeForAd releases every target of one NativeMaterial.
 */
package com.gardavio.android.armada.cache

import android.widget.ImageView
import com.gardavio.android.armada.core.NativeMaterial

internal object ImageTargetRegistry {
    private val targets: HashSet<ImageTarget> = HashSet()

    fun register(ad: NativeMaterial, imageView: ImageView, url: String, imageType: MaterialImageType) {
        // Removals are collected first because removing from the set while forEach walks it would
        // throw ConcurrentModificationException.
        val removeList = ArrayList<ImageTarget>()
        var sameExists = false
        targets.forEach {
            when {
                // Views are compared by identity. A target whose view was collected reads null and
                // matches no view, so only removeForAd can drop it.
                it.imageView === imageView && url == it.url -> {
                    //同一个View需要绑定同一个url的图
                    sameExists = true
                }
                it.imageView === imageView && url != it.url -> {
                    //同一个View，url变化，释放之前的
                    if (it.release()) {
                        // A target whose release returns false stays in the set.
                        removeList.add(it)
                    }
                }
            }
        }
        targets.removeAll(removeList)
        // Example: registering a view with URL A and then with URL B releases the A target and
        // loads B. Registering B again while it is present starts no new load.
        if (!sameExists) {
            ImageTarget(
                ad, imageView, url, imageType
            ).also {
                targets.add(it)
                ImageCacheManager.getInstance().load(url, it)
            }
        }
    }

    /**
     * Same rules as register, but always creates an AdImageTarget with MaterialImageType.Bn.
     */
    fun registerDefault(
        ad: NativeMaterial,
        imageView: ImageView,
        url: String
    ) {
        val removeList = ArrayList<ImageTarget>()
        var sameExists = false
        targets.forEach {
            when {
                it.imageView === imageView && url == it.url -> {
                    //同一个View需要绑定同一个url的图
                    sameExists = true
                }
                it.imageView === imageView && url != it.url -> {
                    //同一个View，url变化，释放之前的
                    if (it.release()) {
                        removeList.add(it)
                    }
                }
            }
        }
        targets.removeAll(removeList)
        if (!sameExists) {
            AdImageTarget(
                ad, imageView, url,
                MaterialImageType.Bn
            ).also {
                targets.add(it)
                ImageCacheManager.getInstance().load(url, it)
            }
        }
    }

    /**
     * Matches by NativeMaterial identity, not by equality.
     */
    fun removeForAd(ad: NativeMaterial) {
        val removeList = ArrayList<ImageTarget>()
        targets.forEach {
            when {
                ad === it.ad -> {
                    if (it.release()) {
                        removeList.add(it)
                    }
                }
            }
        }
        targets.removeAll(removeList)
    }
}
