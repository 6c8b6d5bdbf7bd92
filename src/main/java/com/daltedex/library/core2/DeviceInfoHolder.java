/*
 * Forwards every DeviceInfoProvider call to a replaceable provider held by one shared instance. It
 * starts with a DefaultDeviceInfoProvider, and after setProvider every later call on the holder
 * goes to the new provider.
 */
package com.daltedex.library.core2;

import android.content.Context;

import androidx.annotation.NonNull;

public class DeviceInfoHolder implements DeviceInfoProvider {

    private DeviceInfoProvider provider;

    private static class InstanceHolder {

        /**
         * Built when InstanceHolder is first touched, which is the first getInstance call; the
         * JVM's class initialization makes exactly one instance.
         */
        private static DeviceInfoHolder instance = new DeviceInfoHolder();
    }

    public static DeviceInfoHolder getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 构造函数私有，替换掉默认的provider进行使用
     */
    private DeviceInfoHolder() {
        provider = new DefaultDeviceInfoProvider();
    }

    public void setProvider(@NonNull DeviceInfoProvider provider) {
        this.provider = provider;
    }

    @NonNull
    public DeviceInfoProvider getProvider() {
        return provider;
    }

    @Override
    public Context getContext() {
        // Of the getters, only this one checks the provider for null, returning null in that case.
        if (provider == null) {
            return null;
        }
        return provider.getContext();
    }

    @Override
    public String getTime() {
        return provider.getTime();
    }

    @Override
    public String getCode() {
        return provider.getCode();
    }

    @Override
    public String getName() {
        return provider.getName();
    }
}
