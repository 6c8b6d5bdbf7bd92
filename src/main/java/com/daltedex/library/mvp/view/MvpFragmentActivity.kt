package com.daltedex.library.mvp.view

/** The presenter-driven activity base under the name BaseMvpFragmentActivity uses: the same class as MvpAppCompatActivity. */
typealias MvpFragmentActivity<P> = MvpAppCompatActivity<P>
