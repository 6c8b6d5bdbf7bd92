/*
 * Calls the store and search endpoints on the local AppServer through a small Retrofit interface
 * and checks that the app's beans parse the replies. The store reply is taken as a raw JsonObject,
 * and its data member is parsed with Gson into StoreFlowResponse. The search reply is a typed
 * HttpResult that HttpResultFunc unwraps. A new server and client are built before each test, and
 * the server is stopped after it.
 */
package com.daltedex.literaturemodule.book.store.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.library.net.model.HttpResultFunc;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowRequest;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowResponse;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.search.bean.SearchResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import server.AppServer;

/** The store page's modules and a keyword search, as the app's beans read them from the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class StoreAndSearchDataTest {

    // the store and search endpoints as StoreFlowService / SearchServiceNew declare them
    interface Api {
        /**
         * Returns the raw envelope, since the page bean is read from its data member rather than
         * from the whole body.
         */
        @POST("a/api/go/joylit/bookcity")
        Observable<JsonObject> bookCity(@Body StoreFlowRequest request);

        /**
         * The token and the title are both sent as query parameters.
         */
        @GET("hiReader/book/joylit_search")
        Observable<HttpResult<SearchResult>> search(@Query("_token") String token, @Query("title") String title);
    }

    private final AppServer server = new AppServer();
    private Api api;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        // The Gson converter turns bodies into beans, and the RxJava2 adapter lets the methods
        // return Observable, which the tests read with blockingFirst.
        api = new Retrofit.Builder().baseUrl(server.baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(Api.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storePageLoadsItsModules() {
        JsonObject envelope = api.bookCity(new StoreFlowRequest()).blockingFirst();
        StoreFlowResponse page = new Gson().fromJson(envelope.get("data"), StoreFlowResponse.class);

        List<String> names = new ArrayList<>();
        for (FlowModule m : page.getFlows()) names.add(m.getModuleName());
        // The module order fixes the indexes used below: 0 is popular_picks and 1 is ranking.
        assertEquals("[popular_picks, ranking, new_arrivals, you_might_like]", names.toString());
        FlowModule ranking = page.getFlows().get(1);
        assertFalse(ranking.getRankItems().isEmpty());
        assertFalse(ranking.getRankItems().get(0).getBooks().isEmpty());
        // A positive id shows that the first module's first book was parsed with its id.
        assertTrue(page.getFlows().get(0).getBooks().get(0).getBookId() > 0);
        assertFalse(page.getLikeTags().getBannerTags().isEmpty());
    }

    @Test
    public void keywordSearchFindsBooksAndANoResultSearchGetsRecommendations() throws Exception {
        // HttpResultFunc unwraps the HttpResult to its SearchResult payload.
        SearchResult hit = new HttpResultFunc<SearchResult>().apply(api.search("t", "lighthouse").blockingFirst());
        List<String> titles = new ArrayList<>();
        for (Book b : hit.getBooks()) titles.add(b.getBookTitle());
        // The titles list is the failure message, so a miss shows what was found.
        assertTrue(titles.toString(), titles.contains("The Lighthouse Letters"));

        // A keyword that matches nothing is expected to give an empty book list together with
        // non-empty recommendations in emptyRecs.
        SearchResult none = new HttpResultFunc<SearchResult>().apply(api.search("t", "zzqx").blockingFirst());
        assertTrue(none.getBooks().isEmpty());
        assertFalse(none.getEmptyRecs().getBooks().isEmpty());
    }
}
