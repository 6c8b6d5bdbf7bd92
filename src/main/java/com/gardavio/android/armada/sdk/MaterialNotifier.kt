/*
 * Fans each ad material out to registered listeners, with an ArmadaInfo from Factory.create whose
 * tag is the material's placement ID and whose level is its source index.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseAdMaterial
import java.util.ArrayList

internal object MaterialNotifier {

  interface MaterialListener {
    fun onMaterial(
      material: BaseAdMaterial,
      info: ArmadaInfo
    )
  }

  /**
   * Listeners are called in list order, on the caller's thread.
   */
  private val listeners = ArrayList<MaterialListener>()

  /**
   * One ArmadaInfo is built per material. Each listener gets info.cloneInfo() rather than the shared
   * instance.
   */
  fun dispatch(material: BaseAdMaterial) {
    val info = Factory.create(material)
    listeners.forEach {
      it.onMaterial(material, info.cloneInfo())
    }
  }

  object Factory {
    fun create(material: BaseAdMaterial): ArmadaInfo {
      val info = ArmadaInfo()
      info.setTag(material.placementId)
      info.setLevel(material.sourceInfo.index)
      return info
    }
  }
}
