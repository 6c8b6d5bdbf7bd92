package com.dalmeria.readerlib.anim

import android.view.View

/**
 * The paper turn with a straight fold only: the whole right edge is lifted wherever the finger
 * goes down, like a book page turned by its edge.
 */
class SimulationPageAnimExp(screenWidth: Int, screenHeight: Int, view: View, listener: OnPageChangeListener) :
    SimulationPageAnim(screenWidth, screenHeight, view, listener) {

    override val cornerTurn: Boolean
        get() = false
}
