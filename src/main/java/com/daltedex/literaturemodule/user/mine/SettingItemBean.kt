/*
 * Holds one settings row: an id, a drawable resource, a label and an optional action run on tap.
 * equals and hashCode cover all four fields, including the Runnable by its own equals. Two rows
 * with the same text are therefore equal only if they share an equal action.
 */
package com.daltedex.literaturemodule.user.mine

class SettingItemBean(
        val mId: Int? = 0,
        val mImage: Int = 0,
        val mText: String = "",
        private val mAction: Runnable? = null
) {

    /**
     * Does nothing when the bean was built without an action.
     */
    fun performAction() {
        mAction?.run()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SettingItemBean) return false

        return mId == other.mId &&
                mImage == other.mImage &&
                mText == other.mText &&
                mAction == other.mAction
    }

    override fun hashCode(): Int {
        var result = mId?.hashCode() ?: 0
        result = 31 * result + mImage
        result = 31 * result + mText.hashCode()
        result = 31 * result + (mAction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SettingItemBean(mId=$mId, mImage=$mImage, mText=$mText, mAction=$mAction)"
    }
}
