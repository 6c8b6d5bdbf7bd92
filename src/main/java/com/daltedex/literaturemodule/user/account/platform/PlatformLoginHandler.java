/*
 * Contract for one platform's login. login delivers the platform user info through a callback,
 * onActivityResult receives the activity's results, and cancelLogin, logout and release stop the
 * flow.
 */
package com.daltedex.literaturemodule.user.account.platform;

import android.app.Activity;
import android.content.Intent;

import com.daltedex.literaturemodule.user.account.bean.LoginPlatUserInfo;

public interface PlatformLoginHandler {
    void cancelLogin();

    void login(Activity activity, LoginPlatformCallback<LoginPlatUserInfo> loginPlatformCallback);

    void logout();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void release();
}
