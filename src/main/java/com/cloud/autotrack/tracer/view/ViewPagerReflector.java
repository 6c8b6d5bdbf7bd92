/*
 * Lazily created singleton that keeps reflective, accessible handles to ViewPager's private mItems
 * list and to the object and position fields of its ItemInfo entries. The getters return null
 * until init() succeeds. init() looks the fields up and sets initialized only after all three
 * resolve. It swallows any failure, so isInitialized stays false and a later call can try again.
 */
package com.cloud.autotrack.tracer.view;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerReflector {

    private boolean initialized;
    private Field objectField;
    private Field positionField;
    private Field itemsField;

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * loading ensures only one instance is built.
     */
    private static final class SingletonHolder {
        private static ViewPagerReflector instance = new ViewPagerReflector();
    }

    public static ViewPagerReflector getInstance() {
        return SingletonHolder.instance;
    }

    private ViewPagerReflector() {}

    public Field getObjectField() {
        return objectField;
    }

    public Field getPositionField() {
        return positionField;
    }

    public Field getItemsField() {
        return itemsField;
    }

    /**
     * Once initialized is true, later calls return at once, so the reflective lookups run only
     * until the first success.
     */
    public void init() {
        if (initialized) {
            return;
        }
        try {
            Field mItemsField = ViewPager.class.getDeclaredField("mItems");
            mItemsField.setAccessible(true);
            itemsField = mItemsField;

            Class<?> itemInfoClass = Class.forName("androidx.viewpager.widget.ViewPager$ItemInfo");
            Field objectField = itemInfoClass.getDeclaredField("object");
            objectField.setAccessible(true);
            this.objectField = objectField;
            Field positionField = itemInfoClass.getDeclaredField("position");
            positionField.setAccessible(true);
            this.positionField = positionField;
            initialized = true;
        } catch (Exception e) {
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
