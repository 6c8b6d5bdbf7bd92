/*
 * Turns a Facebook Graph request's response into a LoginPlatUserInfo and passes it to the listener
 * given at construction. The callback field is what a GraphRequest is given. It reports null when
 * there is no JSON body or when parsing throws JSONException. Otherwise it reports the parsed
 * user, which buildUserInfo completes with the platform name and the current token.
 */
package com.daltedex.literaturemodule.user.account.platform

import com.daltedex.literaturemodule.user.account.bean.LoginPlatUserInfo
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.facebook.AccessToken
import com.facebook.GraphRequest
import org.json.JSONException
import org.json.JSONObject

class FacebookUserInfoCallback(private val mGetUserResponse: UserInfoListener) {

  /**
   * A null userInfo means the response had no JSON object or a required field could not be read.
   */
  interface UserInfoListener {
    fun onUserInfo(userInfo: LoginPlatUserInfo?)
  }

  val callback = GraphRequest.Callback {
    var info: LoginPlatUserInfo?
    try {
      // With no JSON object the listener gets null and the lambda returns at once, so onUserInfo
      // is not called a second time at the end.
      info = when (it.jsonObject == null) {
        true -> {
          mGetUserResponse.onUserInfo(null)
          return@Callback
        }
        else -> parseUserInfo(it.jsonObject
            ?: return@Callback)
      }
    } catch (e: JSONException) {
      // 此处解析有异常风险，捕获异常避免上层收不到回调
      info = null
    }
    mGetUserResponse.onUserInfo(info)
  }

  /**
   * "picture.data.url" and "name" are required, since getJSONObject and getString throw
   * JSONException when they are missing. "id" and "email" are optional:
   * {"name":"n","picture":{"data":{"url":"u"}}} gives uid "" and email null.
   */
  private fun parseUserInfo(user: JSONObject): LoginPlatUserInfo {
    val mAvatarUrl = user.getJSONObject("picture").getJSONObject("data").getString("url")
    val mName = user.getString("name")
    val mUid = when (user.has("id")) {
      true -> user.getString("id")
      else -> ""
    }
    val mEmail: String? = when (user.has("email")) {
      true -> user.getString("email")
      else -> null
    }
    return buildUserInfo(
        (mName), mAvatarUrl, mUid, mEmail
    )
  }

  private fun buildUserInfo(
      pName: String,
      pAvatarUrl: String,
      pUid: String,
      pEmail: String?
  ): LoginPlatUserInfo {
    // The token is read from the current Facebook AccessToken when the response is parsed, so one
    // must be set by then for the !! to pass.
    return LoginPlatUserInfo(
        LoginPlatform.FACEBOOK.platformName,
        pUid, AccessToken.getCurrentAccessToken()!!.token,
        pName, pAvatarUrl,
        pEmail
    )
  }
}
