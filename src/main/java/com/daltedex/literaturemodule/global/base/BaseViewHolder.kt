package com.daltedex.literaturemodule.global.base

/**
 * The holders written against BaseViewHolder use the same class as BaseViewHolder2.
 */
typealias BaseViewHolder<T> = BaseViewHolder2<T>
