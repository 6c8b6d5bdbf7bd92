/*
 * Runs Google sign-in and then Firebase authentication, and reports a LoginPlatUserInfo carrying
 * an OAuth2 token to a LoginPlatformCallback. The sign-in intent is started with RC_SIGN_IN, and
 * onActivityResult extracts the GoogleSignInAccount and passes its id token to FirebaseAuth. When
 * Firebase succeeds, a blocking token request runs on the io scheduler and its result is delivered
 * on the main thread. The login method clears the detached flag, and release sets it again and
 * disposes the token request. This stops stale Firebase or token results from reaching a released
 * callback. Each failure stage reports its own ValueHolder tag.
 */
package com.daltedex.literaturemodule.user.account.platform

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.user.account.bean.LoginPlatUserInfo
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.ValueHolder
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class GoogleLoginImpl : PlatformLoginHandler {

    companion object {
        /**
         * onActivityResult ignores every request code except this one.
         */
        const val RC_SIGN_IN = 9001
    }

    private val auth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }
    private var callback: LoginPlatformCallback<LoginPlatUserInfo>? = null
    private var activity: Activity? = null
    /**
     * Starts as true, so a Firebase completion that arrives before login or after release is
     * ignored.
     */
    private var detached = true
    private var disposable: Disposable? = null

    /**
     * Built on first use with the application context; the requested id token is what
     * firebaseSignIn turns into a Firebase credential.
     */
    private val signInClient: GoogleSignInClient by lazy {
        val options =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(
                wwkk.app().getString(R.string.google_client_id)
            ).requestEmail().build()
        GoogleSignIn.getClient(wwkk.app(), options)
    }

    fun getPlatform(): LoginPlatform {
        return LoginPlatform.GOOGLE
    }

    override fun login(ctx: Activity, callback: LoginPlatformCallback<LoginPlatUserInfo>) {
        this.callback = callback
        this.activity = ctx
        this.detached = false
    }

    override fun logout() {
        val signInIntent = signInClient.signInIntent
        activity?.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun cancelLogin() {
        auth.signOut()
        val signOutTask = signInClient.signOut()
        activity?.let {
            signOutTask.addOnCompleteListener(it,
                SignOutCallback
            )
        }
        callback?.onLogout(getPlatform(), true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the sign-in failed, so success and failure
                // are separated here rather than by checking the task.
                val account = task.getResult(ApiException::class.java)
                firebaseSignIn(account!!)
            } catch (e: ApiException) {
                // A user cancel is reported through onCancel; any other status code becomes an
                // error tagged "getGoogleAccount".
                if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    notifyCancelled()
                } else {
                    notifyFailure(ValueHolder("getGoogleAccount"))
                }
            }
        }
    }

    override fun release() {
        activity = null
        callback = null
        detached = true
        // Disposing drops a pending token result, so neither consumer runs after release.
        disposable?.dispose()
        disposable = null
    }


    private fun getContext(): Context? {
        return activity
    }

    private fun notifyCancelled() {
        callback?.onCancel(getPlatform())
    }

    private fun firebaseSignIn(account: GoogleSignInAccount) {
        // After release, activity is null and the Google account is dropped without any
        // notification.
        val activity = activity ?: return
        // Only the id token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        auth.signInWithCredential(credential).addOnCompleteListener(activity,
            object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (detached) {
                        return
                    }
                    if (task.isSuccessful) {
                        requestTokenAsync(account)
                    } else {
                        notifyFailure(ValueHolder("firebaseAuth"))
                    }
                }
            })
    }

    private fun requestTokenAsync(account: GoogleSignInAccount) {
        // The emitter produces one item and never completes. GoogleAuthException or IOException
        // thrown by getOAuthToken is routed by create to the error consumer.
        disposable = Observable.create<LoginPlatUserInfo> {
            val oAuth2Token = getOAuthToken(account)
            val loginPlatUserInfo = LoginPlatUserInfo(account)
            loginPlatUserInfo.apply {
                this.trdToken = oAuth2Token
                this.userEmail = account.email
            }
            // The item is emitted even when the token is null; its validity is checked on the main
            // thread.
            it.onNext(loginPlatUserInfo)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    if (it == null || !it.isValid()) {
                        notifyFailure(ValueHolder("fetchGoogleToken"))
                    } else {
                        notifySuccess(it)
                    }
                },
                Consumer {
                    // Any error in the token chain, including exceptions from getOAuthToken, is
                    // reported as "fetchGoogleToken".
                    notifyFailure(ValueHolder("fetchGoogleToken"))
                }
            )
    }

    @Throws(GoogleAuthException::class, IOException::class)
    private fun getOAuthToken(account: GoogleSignInAccount): String? {
        val acc: Account? = account.account
        val context = getContext()
        // Returns null when the handler was released (context is null) or the account has no
        // Android Account, and skips the network call in both cases.
        return if (context == null || acc == null)
            null
        else
            GoogleAuthUtil.getToken(context,
                acc, wwkk.app().getString(R.string.google_oauth2_scope))
    }

    private fun notifySuccess(info: LoginPlatUserInfo) {
        callback?.onSuccess(getPlatform(), info)
    }

    private fun notifyFailure(error: ValueHolder) {
        callback?.onError(getPlatform(), error)
    }

    /**
     * The body is empty, so the result of the Google sign-out task is never inspected.
     */
    private object SignOutCallback : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
        }
    }
}
