/*
 * Turns an in-app link URL into a screen launch. `dispatch` asks `WebViewActionRouter` for the
 * action kind and, for kinds that carry parameters, parses the URL into a bean with
 * `WebUrlParser`. It then builds the entrance object the target screen expects and hands it to
 * `ActivityLauncher`. Both callback methods share `dispatch` and differ only in the `ignoreTime`
 * flag, which reaches just the reader and book-detail launches. The read, detail and audio
 * branches build an `NtuModel` from the link's ntu query and then add route, crs, nid, sid, src
 * and cpkg. Several branches set flags on app-wide singletons before parsing, so those flags
 * change even when parsing fails and nothing opens.
 */
package com.daltedex.literaturemodule.webview;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.noveltracer.NtuModel;
import com.cloud.noveltracer.NtuModelBuilder;
import com.cloud.noveltracer.NtuRoute;
import com.daltedex.dialer.base.account.AccountUtil;
import com.daltedex.dialer.base.account.user.UserInfoManager;
import com.daltedex.library.analytics.EventReporter;
import com.daltedex.library.bean.BookListIDBean;
import com.daltedex.library.bean.H5Bean;
import com.daltedex.library.bean.H5BookStoreCategory;
import com.daltedex.library.bean.H5BookStoreRank;
import com.daltedex.library.bean.SearchBean;
import com.daltedex.library.bean.StoreTabBean;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.library.ezalter.EzUtil;
import com.daltedex.library.utils.AppStateCache;
import com.daltedex.library.utils.PrefsManager;
import com.daltedex.library.utils.StringUtil;
import com.daltedex.library.utils.StringUtils;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.store.booklist.BookListEntrance;
import com.daltedex.literaturemodule.global.ActivityLauncher;
import com.daltedex.literaturemodule.search.bean.CategoryEntrance;
import com.daltedex.literaturemodule.shorts.ShortTrailerManager;
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance;
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper;
import com.daltedex.literaturemodule.utils.RemindScheduler;
import com.daltedex.literaturemodule.webview.bean.ToCategoryPageBean;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkHandler implements WebViewActionCallback {

    @Override
    public boolean interceptAction(Context context, String url, WebViewParams params) {
        // Intercepting passes `ignoreTime` as false, so the reader and detail launches are not
        // told to skip their time handling.
        return dispatch(context, url, params, false);
    }

    @Override
    public boolean handleAction(Context context, String url, WebViewParams params) {
        // Explicit handling passes `ignoreTime` as true; apart from that flag it follows exactly
        // the same path as `interceptAction`.
        return dispatch(context, url, params, true);
    }

    /**
     * Returns false only for a null context, a blank URL or an action kind with no case here.
     * Every matched case returns true, even when its bean parsed to null and nothing was launched.
     */
    private boolean dispatch(Context context, String url, WebViewParams params, boolean ignoreTime) {
        if (context == null || StringUtil.isBlank(url)) return false;
        switch (WebViewActionRouter.parseAction(url)) {
            case ENTRANCE_BOOK_READ:
                BookEntranceTransferBean readBean = WebUrlParser.parseBookEntranceTransfer(url);
                if (null != readBean) {
                    //Ntu
                    String ntu = "";
                    // Each nullable bean field is swapped for an empty string or zero first, so
                    // later code never sees null. This matters most for the switch on ntu below,
                    // because a String switch on null throws `NullPointerException`.
                    if (null != readBean.getNtu()) {
                        ntu = readBean.getNtu();
                    }
                    //小说id
                    String nid = "";
                    if (null != readBean.getNid()) {
                        nid = readBean.getNid();
                    }
                    //crs
                    int crs = 0;
                    if (null != readBean.isCrs()) {
                        crs = readBean.isCrs();
                    }
                    //cpkg
                    String cpkg = "";
                    if (null != readBean.getCpkg()) {
                        cpkg = readBean.getCpkg();
                    }

                    NtuModel ntuModel;
                    // A positive index is put into the builder before `build()`, e.g. index 3 goes
                    // through `withIndex(3)`. Only the other branch also writes ntu back onto the
                    // built model explicitly. In the index branch the model's ntu is whatever
                    // `createFromQuery` derived.
                    if (readBean.getIndex() > 0) {
                        NtuModelBuilder builder = NtuModelBuilder.Factory.createFromQuery(ntu);
                        builder.withIndex(readBean.getIndex());
                        ntuModel = builder.build();
                    } else {
                        ntuModel = NtuModelBuilder.Factory.createFromQuery(ntu)
                                .build();
                        ntuModel.setNtu(ntu);
                    }
                    ntuModel.setCrs(crs);
                    ntuModel.setRoute(NtuRoute.READER.getValue());
                    // Nid is attached only when crs is 1 and nid is non-empty. For example, crs 0
                    // with nid "42" leaves the model's nid unset, and so does crs 1 with no nid in
                    // the link.
                    if (crs == 1 && !nid.isEmpty()) {
                        ntuModel.setNid(nid);
                    }
                    //Sid
                    String sid = readBean.getSid();
                    // `TextUtils.isEmpty` covers both null and "" here, so only a real sid
                    // overwrites whatever the builder set.
                    if (!TextUtils.isEmpty(sid)) {
                        ntuModel.setSid(sid);
                    }
                    // Just the two listed ntu values get a src, made of a fixed prefix plus the
                    // model's current ntu. For example, ntu "6108503001" yields src "001_"
                    // followed by `getNtu()`. Any other ntu, including the empty default, leaves
                    // src as the builder left it.
                    switch (ntu) {
                        case "6100100000":
                            ntuModel.setSrc("003_" + ntuModel.getNtu());
                            break;
                        case "6108503001":
                            ntuModel.setSrc("001_" + ntuModel.getNtu());
                            break;
                    }
                    ntuModel.setCpkg(cpkg);
                    // The fifth argument is true exactly when crs is 1, and the chapter comes
                    // straight from the bean. The literal false and zero arguments are fixed for
                    // every deep-linked read.
                    BookReadEntrance data = new BookReadEntrance(readBean.getBookId(), readBean.getChapter(),
                            false, false, (crs == 1),
                            false, ntuModel, 0);
                    // A null Boolean is read as false; auto-add-shelf is applied through the
                    // setter rather than the constructor on this path.
                    data.setAutoAddShelf(readBean.isAutoAddShelf() != null && Boolean.TRUE.equals((readBean.isAutoAddShelf())));
                    String from = readBean.getFrom() != null ? readBean.getFrom() : "";
                    // `ignoreTime` is forwarded as a launcher argument here, and a missing "from"
                    // becomes an empty string.
                    ActivityLauncher.INSTANCE.startReader(context, data, from, ignoreTime);
                }
                break;
            case ENTRANCE_BOOK_DETAIL:
                // Follows the read branch step for step but routes to DETAIL. It sets crs after
                // src and cpkg, and it never reaches the reader launcher.
                BookEntranceTransferBean bookDetailBean = WebUrlParser.parseBookEntranceTransfer(url);
                if (null != bookDetailBean) {
                    NtuModel ntuModel;
                    //Ntu
                    String ntu = "";
                    if (null != bookDetailBean.getNtu()) {
                        ntu = bookDetailBean.getNtu();
                    }
                    //小说id
                    String nid = "";
                    if (null != bookDetailBean.getNid()) {
                        nid = bookDetailBean.getNid();
                    }
                    //crs
                    int crs = 0;
                    if (null != bookDetailBean.isCrs()) {
                        crs = bookDetailBean.isCrs();
                    }
                    //cpkg
                    String cpkg = "";
                    if (null != bookDetailBean.getCpkg()) {
                        cpkg = bookDetailBean.getCpkg();
                    }
                    if (bookDetailBean.getIndex() > 0) {
                        NtuModelBuilder builder = NtuModelBuilder.Factory.createFromQuery(ntu);
                        builder.withIndex(bookDetailBean.getIndex());
                        ntuModel = builder.build();
                    } else {
                        ntuModel = NtuModelBuilder.Factory.createFromQuery(ntu).build();
                        ntuModel.setNtu(ntu);
                    }
                    if (crs == 1 && !nid.isEmpty()) {
                        ntuModel.setNid(nid);
                    }
                    ntuModel.setRoute(NtuRoute.DETAIL.getValue());

                    switch (ntu) {
                        case "6100100000":
                            ntuModel.setSrc("003_" + ntuModel.getNtu());
                            break;
                        case "6108503001":
                            ntuModel.setSrc("001_" + ntuModel.getNtu());
                            break;
                    }
                    ntuModel.setCpkg(cpkg);
                    ntuModel.setCrs(crs);
                    String sid = bookDetailBean.getSid();
                    if (!TextUtils.isEmpty(sid)) {
                        ntuModel.setSid(sid);
                    }
                    // The null check comes first so that unboxing the Boolean cannot throw.
                    boolean isAutoAddShelf = bookDetailBean.isAutoAddShelf() != null && bookDetailBean.isAutoAddShelf();
                    String from = bookDetailBean.getFrom() == null ? "" : bookDetailBean.getFrom();
                    // A missing book name becomes an empty string. Unlike the read path,
                    // `ignoreTime` travels inside the entrance object instead of as a launcher
                    // argument.
                    BookDetailEntrance data = new BookDetailEntrance(bookDetailBean.getBookId(),
                            (bookDetailBean.getBookName() != null ? bookDetailBean.getBookName() : ""), ntuModel, from,
                            false, isAutoAddShelf, ignoreTime);
                    ActivityLauncher.INSTANCE.startBookDetail(context, data, from);
                }
                break;
            case ENTRANCE_AUDIO_PLAY:
                // Both flags are set before the URL is parsed, so they stay set even when the bean
                // turns out null and no audio screen opens.
                EzUtil.INSTANCE.setOpenAudioByDeeplink(true);
                AppStateCache.INSTANCE.setAudioTrailerIconClose(false);
                BookEntranceTransferBean bookEntranceTransferBean = WebUrlParser.parseBookEntranceTransfer(url);
                if (null != bookEntranceTransferBean) {
                    //Ntu
                    String ntu = "";
                    if (null != bookEntranceTransferBean.getNtu()) {
                        ntu = bookEntranceTransferBean.getNtu();
                    }
                    //小说id
                    String nid = "";
                    if (null != bookEntranceTransferBean.getNid()) {
                        nid = bookEntranceTransferBean.getNid();
                    }
                    //crs
                    int crs = 0;
                    if (null != bookEntranceTransferBean.isCrs()) {
                        crs = bookEntranceTransferBean.isCrs();
                    }
                    //cpkg
                    String cpkg = "";
                    if (null != bookEntranceTransferBean.getCpkg()) {
                        cpkg = bookEntranceTransferBean.getCpkg();
                    }

                    NtuModel ntuModel;

                    if (bookEntranceTransferBean.getIndex() > 0) {
                        NtuModelBuilder builder = NtuModelBuilder.Factory.createFromQuery(ntu);
                        builder.withIndex(bookEntranceTransferBean.getIndex());
                        ntuModel = builder.build();
                    } else {
                        ntuModel = NtuModelBuilder.Factory.createFromQuery(ntu)
                                .build();
                        ntuModel.setNtu(ntu);
                    }

                    ntuModel.setCrs(crs);
                    // Audio links are tagged with the READER route, the same as text reading;
                    // there is no separate audio route in this method.
                    ntuModel.setRoute(NtuRoute.READER.getValue());

                    if (crs == 1 && !nid.isEmpty()) {
                        ntuModel.setNid(nid);
                    }

                    //Sid
                    String sid = bookEntranceTransferBean.getSid();
                    if (!TextUtils.isEmpty(sid)) {
                        ntuModel.setSid(sid);
                    }
                    switch (ntu) {
                        case "6100100000":
                            ntuModel.setSrc("003_" + ntuModel.getNtu());
                            break;
                        case "6108503001":
                            ntuModel.setSrc("001_" + ntuModel.getNtu());
                            break;
                    }
                    ntuModel.setCpkg(cpkg);

                    boolean isAutoAddShelf = bookEntranceTransferBean.isAutoAddShelf() != null && Boolean.TRUE.equals((bookEntranceTransferBean.isAutoAddShelf()));
                    // Here auto-add-shelf goes in as the third constructor argument, the slot that
                    // the read branch fills with false.
                    BookReadEntrance data = new BookReadEntrance(bookEntranceTransferBean.getBookId()
                            , bookEntranceTransferBean.getChapter(), isAutoAddShelf
                            , false, (crs == 1), false, ntuModel, 0);
                    // Every audio launch from this handler is labelled with the fixed source
                    // "deeplink", whatever the link's "from" field says.
                    ActivityLauncher.INSTANCE.startAudio(context, "deeplink", data);
                }
                break;
            case ENTRANCE_SHORTS_PLAY:
                // The opened-by-deeplink flag is set before parsing and stays set even when the
                // bean is null.
                ShortsHelper.INSTANCE.setOpenByDeeplink(true);
                BookEntranceTransferBean shortsPlayBean = WebUrlParser.parseBookEntranceTransfer(url);
                if (null != shortsPlayBean) {
                    boolean isAutoAddShelf = shortsPlayBean.isAutoAddShelf() != null && Boolean.TRUE.equals((shortsPlayBean.isAutoAddShelf()));
                    String ntu = "";
                    if (null != shortsPlayBean.getNtu()) {
                        ntu = shortsPlayBean.getNtu();
                    }
                    // The source is "deeplink" only for that single ntu. Every other value,
                    // including a missing ntu that became "", is reported as "other".
                    String source = ntu.equals("6108503001") ? "deeplink" : "other";
                    ShortsPlayEntrance shortsPlayEntrance = new ShortsPlayEntrance(shortsPlayBean.getBookId()
                            , (int) shortsPlayBean.getChapter(), isAutoAddShelf, source);
                    ActivityLauncher.INSTANCE.startShorts(context, shortsPlayEntrance);
                }
                break;
            case ENTRANCE_SHORT_TRAILER:
                // As with audio, the trailer flag and icon state change before parsing, whichever
                // launch follows.
                ShortTrailerManager.INSTANCE.setOpenTrailerByDeeplink(true);
                AppStateCache.INSTANCE.setShortTrailerIconClose(false);
                BookEntranceTransferBean shortTrailerBean = WebUrlParser.parseBookEntranceTransfer(url);
                if (null != shortTrailerBean) {
                    // A parsed bean plays the given episode with the source "trailer" and
                    // auto-add-shelf always false.
                    ShortsPlayEntrance shortsPlayEntrance = new ShortsPlayEntrance(shortTrailerBean.getBookId()
                            , (int) shortTrailerBean.getChapter(), false, "trailer");
                    ActivityLauncher.INSTANCE.startShorts(context, shortsPlayEntrance);
                } else {
                    // If the link carries no parsable book, the generic trailer screen opens
                    // instead, so this case always launches something.
                    ActivityLauncher.INSTANCE.startShortTrailer(context, "deeplink");
                }
                break;
            case ENTRANCE_SHELF:
                // Home tabs are chosen by fixed slide positions: 0 here, 3 for mine, 5 for welfare
                // and 4 for shorts.
                ActivityLauncher.INSTANCE.openHomeTabSlide(0);
                break;
            case ENTRANCE_MINE:
                ActivityLauncher.INSTANCE.openHomeTabSlide(3);
                break;
            case ENTRANCE_STORE:
                StoreTabBean storeTabBean = WebUrlParser.parseStoreTab(url);
                // A tab of -1 counts as "not given", the same as a null bean. Both fall back to a
                // tab chosen by the user's gender: 0 gives 102 and any other value gives 103.
                if (storeTabBean != null && storeTabBean.getTab() != -1) {
                    ActivityLauncher.INSTANCE.openMainTabInCity(storeTabBean.getTab());
                } else {
                    if (UserInfoManager.INSTANCE.getGender() == 0) {
                        ActivityLauncher.INSTANCE.openMainTabInCity(102);
                    } else {
                        ActivityLauncher.INSTANCE.openMainTabInCity(103);
                    }

                }
                break;
            case ENTRANCE_WELFARE:
                ActivityLauncher.INSTANCE.openHomeTabSlide(5);
                break;
            case ENTRANCE_PURCHASE_ACT:
                ActivityLauncher.INSTANCE.startPurchaseAct(context, "launch");
                break;
            case ENTRANCE_SHORTS:
                ActivityLauncher.INSTANCE.openHomeTabSlide(4);
                break;
            case ENTRANCE_H5WEB:
                H5Bean h5Bean = WebUrlParser.parseEntranceH5(url);
                if (null != h5Bean) {
                    //这里增加一个上报
                    if (!TextUtils.isEmpty(h5Bean.getFrom()) && "notification".equalsIgnoreCase(h5Bean.getFrom())) {
                        Map<String, Object> map = new HashMap<>();
                        // Login state is sent as the string "true" or "false", and `cash_status`
                        // is always the fixed value "1".
                        String login = AccountUtil.isLoggedIn() ? "true" : "false";
                        map.put("login", login);
                        String openType = "1";
                        map.put("cash_status", openType);
                        EventReporter.INSTANCE.reportPath("path_set_notification_click", map);
                    }
                    String h5Url = h5Bean.getH5Url();
                    // The immersive mode is on only when the field is exactly "1"; null or any
                    // other value opens a normal web view.
                    boolean isImmersive = "1".equals(h5Bean.getmImmersive());
                    ActivityLauncher.INSTANCE.startWebView(context, h5Url, null, isImmersive, null);
                }
                break;
            case ENTRANCE_ACT_FESTIVAL:
                ActivityLauncher.INSTANCE.startActFestival(context, "launch");
                break;
            case ENTRANCE_AUTHOR_PAGE:
                AuthorEntranceBean authorEntranceBean = WebUrlParser.parseAuthorEntrance(url);
                if (null != authorEntranceBean) {
                    Long authorId = authorEntranceBean.getAuthorid();
                    // `String.valueOf` on a null `Long` yields the text "null", so the author page
                    // always receives a non-null id string.
                    ActivityLauncher.INSTANCE.startAuthorPage(context, "", String.valueOf(authorId), null);
                }
                break;
            case ENTRANCE_BOOK_LIST_DETAIL:
                BookListIDBean bookListIDBean = WebUrlParser.parseBookListId(url);
                if (bookListIDBean != null) {
                    // The list id string is parsed to long and then cast to int. A value above the
                    // int range wraps silently rather than failing.
                    ActivityLauncher.INSTANCE.startBookList(context,
                            new BookListEntrance((int) StringUtils.parseLong(bookListIDBean.getBookListId()), 0L, bookListIDBean.nid, bookListIDBean.isCrs, bookListIDBean.from));
                }
                break;
            case ENTRANCE_BOOK_LIST:
                ActivityLauncher.INSTANCE.startChoice(context);
                break;
            case ENTRANCE_RANK_LIST:
                H5BookStoreRank h5BookStoreRank = WebUrlParser.parseRankingList(url);
                // Unlike the store-rank and category cases just below, the parsed rank is passed
                // on without a null check.
                ActivityLauncher.INSTANCE.startBookStoreRanking(context, h5BookStoreRank);
                break;
            case ENTRANCE_STORE_RANK:
                H5BookStoreRank rank = WebUrlParser.parseCityRankingList(url);
                if (rank != null)
                    ActivityLauncher.INSTANCE.startStoreSecondary(context, rank);
                break;
            case ENTRANCE_STORE_CATEGORY:
                H5BookStoreCategory category = WebUrlParser.parseCityCategory(url);
                if (category != null)
                    ActivityLauncher.INSTANCE.startStoreCategory(context, category);
                break;
            case GO_USER_PRIVACY:
                String title = context.getString(R.string.about_me_user_privacy_txt);
                ActivityLauncher.INSTANCE.startNativeWebView(context, title);
                break;
            // The raw link is saved under a fixed preference key before the reminder is scheduled
            // from the parsed bean. This case returns directly instead of breaking, with the same
            // true result.
            case CALENDAR_DAILY_REMIND: {
                PrefsManager.Companion.getInstance().putString("KEY_REMIND_JSON", url);
                RemindScheduler.INSTANCE.schedule(context, WebUrlParser.parseCalendarReminder(url));
                // the reminder link is reported as handled
                return true;
            }
            case GO_NEW_SEARCH:
                SearchBean searchBean = WebUrlParser.parseSearchBean(url);
                if (searchBean != null && searchBean.getDefaltTag() != null) {
                    // Search opens from the context held by `DeviceInfoHolder`, not the context
                    // passed in. The default tag is used only when the bean and its tag are both
                    // present; otherwise every search argument after the source is null.
                    ActivityLauncher.INSTANCE.startSearch(DeviceInfoHolder.getInstance().getContext(), "deeplink"
                            , searchBean.getDefaltTag(), null, null, null);
                } else {
                    ActivityLauncher.INSTANCE.startSearch(DeviceInfoHolder.getInstance().getContext(), "deeplink"
                            , null, null, null, null);
                }
                break;
            case ENTRANCE_CATEGORY_PAGE:
                ToCategoryPageBean categoryPageBean = WebUrlParser.parseResult(url, ToCategoryPageBean.class);
                // Without a parsable bean the category screen still opens, with null tag fields,
                // gender 0 and no entrance. The early break then skips the bean-based launch.
                if (categoryPageBean == null) {
                    ActivityLauncher.INSTANCE.startSearchCategory(context, null, null, 0, null);
                    break;
                }
                // Sort title and finished state travel together in `CategoryEntrance`, while tag
                // id, tag name and gender go as separate arguments.
                CategoryEntrance categoryEntrance = new CategoryEntrance(categoryPageBean.getSortTitle(), categoryPageBean.getBookFinished());
                ActivityLauncher.INSTANCE.startSearchCategory(context, categoryPageBean.getTagId(), categoryPageBean.getTagName(), categoryPageBean.getGender(), categoryEntrance);
                break;
            default:
                // Unrecognized actions report false, so the caller can treat the URL as an
                // ordinary page load or hand it elsewhere.
                return false;
        }

        // All matched cases that break out of the switch end here, reporting the link as handled
        // whether or not a screen opened.
        return true;
    }

}
