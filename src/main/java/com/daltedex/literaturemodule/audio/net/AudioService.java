/*
 * Retrofit definition of one POST call that sends an AudioRequest as the body to the
 * audio_book_page path, relative to the base URL, and emits an AudioTrailerResponse wrapped in
 * JLHttpBaseResBean through an RxJava Observable.
 */
package com.daltedex.literaturemodule.audio.net;

import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.literaturemodule.audio.bean.AudioRequest;
import com.daltedex.literaturemodule.audio.bean.AudioTrailerResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AudioService  {
    @POST("a/api/go/joylit/audio_book_page")
    Observable<JLHttpBaseResBean<AudioTrailerResponse>> fetchAudioTrailer(@Body AudioRequest request);
}
