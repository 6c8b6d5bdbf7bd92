package com.daltedex.library.adapter;

/**
 * 泛型 {@code <T>} 代表某一类型的数据，目前使用java的反射（Class）来决定应该交给哪个视图委派去进行处理
 * return 的Class即为需要委派去处理的那个视图委派类型
 */
public interface ItemClassResolver<T> {

    /**
     * Resolution is by exact class.
     */
    Class<? extends ItemDelegate<T, ?>> resolveItemClass(int position, T value);
}
