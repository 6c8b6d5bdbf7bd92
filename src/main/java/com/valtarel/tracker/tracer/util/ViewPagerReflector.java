/*
 * Lazily resolves reflective access to ViewPager's private item list and to each item's object and
 * position, which ViewPathResolver uses to find a view's page. Callers run initReflection first
 * and use the Field getters only while isInitialized is true.
 */
package com.valtarel.tracker.tracer.util;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * viewpager reflection invoke
 */
public class ViewPagerReflector 
{
	/**
	 * static holder
	 */
	private static final class InstanceHolder {
        /**
         * Created during holder class initialisation, which the JVM runs once, on the first
         * getInstance call.
         */
        private static ViewPagerReflector instance;
        static {
            instance = new ViewPagerReflector();
        }
	}
	
	private boolean initialized;
    private Field positionField;
    private Field itemsField;
    private Field objectField;
	
    private ViewPagerReflector() 
    {
    }

    public static ViewPagerReflector getInstance() {
        return InstanceHolder.instance;
    }

    public Field getObjectField() {
        return objectField;
    }

    public Field getPositionField() {
        return positionField;
    }

    public Field getItemsField() {
        return itemsField;
    }

    public void initReflection() 
    {
        if (!initialized) {
            try {
                Field field = ViewPager.class.getDeclaredField("mItems");
                field.setAccessible(true);
                itemsField = field;
                // ItemInfo is a nested class of ViewPager, so it is loaded by its binary name with
                // '$'.
                Class clazz = Class.forName("androidx.viewpager.widget.ViewPager$ItemInfo");
                field = clazz.getDeclaredField("object");
                field.setAccessible(true);
                objectField = field;
                field = clazz.getDeclaredField("position");
                field.setAccessible(true);
                positionField = field;
                
                // Set only after all three fields resolve. If any lookup throws, initialized stays
                // false and a later call tries again.
                initialized = true;
            } catch (Exception e) {
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}
