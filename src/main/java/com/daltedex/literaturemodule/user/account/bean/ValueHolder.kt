/*
 * Wraps one nullable string value, and its companion object declares no members.
 */
package com.daltedex.literaturemodule.user.account.bean

class ValueHolder(val value: String?) {

    companion object

}
