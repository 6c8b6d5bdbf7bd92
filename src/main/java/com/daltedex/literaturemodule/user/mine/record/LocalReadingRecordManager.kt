/*
 * Exposes one shared instance, which is created lazily under a lock on first access.
 */
package com.daltedex.literaturemodule.user.mine.record

class LocalReadingRecordManager private constructor() {

    companion object{
        val instance by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
            LocalReadingRecordManager()
        }
    }

}
