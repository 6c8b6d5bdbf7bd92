package com.dorvitec.business.material;

import android.app.Activity;

import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial;
import com.dorvitec.business.func.material.exit.ExitMaterial;
import com.dorvitec.business.func.material.resume.ResumeMaterial;
import com.dorvitec.business.popup.fluyt.FluytPopupController;

/** The app's ad materials (splash, resume, exit, popup) and whether they are ready to show. */
public interface MaterialManager {
    boolean isReady();

    void setReady(boolean isReady);

    void init();

    SplashCounterMaterial getSplashCounterMaterial();

    ResumeMaterial getResumeMaterial();

    FluytPopupController getPopupMaterial();

    ExitMaterial getExitMaterial();

    /** True for the ad SDK's own screens (the app shows no material over them). */
    boolean isFluytActivity(Activity activity);
}
