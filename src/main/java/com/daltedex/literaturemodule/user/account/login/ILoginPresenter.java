/*
 * Presenter contract for logging in through an external platform from an activity. It also
 * receives that activity's results and is released through destroy.
 */
package com.daltedex.literaturemodule.user.account.login;

import android.app.Activity;
import android.content.Intent;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform;

public interface ILoginPresenter extends MvpLifecycle {
    void login(Activity activity, LoginPlatform loginPlatform);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void destroy();
}
