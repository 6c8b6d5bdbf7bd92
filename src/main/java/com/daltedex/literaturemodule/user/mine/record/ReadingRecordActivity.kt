/*
 * Shows the reading record list and handles the deletion of records through a presenter. initData
 * shows loading, subscribes to the "upload_reading_record" bus event on the main thread, and calls
 * onDeleteStart. The presenter replies through view callbacks: appendRecords shows a new
 * ReadingRecordFragment, hideLoading shows the empty page, and showToast shows the error page.
 * Item callbacks from the list are forwarded to the presenter. A single deletion happens in two
 * steps: onItemDeleted stores the index, and the next upload event removes that item.
 */
package com.daltedex.literaturemodule.user.mine.record

import android.view.View
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpAppCompatActivity
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.base.page.EmptyFragment
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.user.mine.record.diff.RecordListener
import com.daltedex.literaturemodule.user.mine.record.contract.RecordEditView
import com.daltedex.literaturemodule.user.mine.record.contract.RecordListView
import com.daltedex.literaturemodule.user.mine.record.presenter.ReadingRecordPresenter
import com.daltedex.literaturemodule.utils.FragmentUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_reading_record.*

class ReadingRecordActivity : BaseMvpAppCompatActivity<RecordEditView>(), RecordListView, PageListener, RecordListener {

    // This field is assigned only in appendRecords, so calls to showRecords, clearRecords and
    // removeItemAt are skipped until the first list is shown.
    private var fragment: ReadingRecordFragment? = null

    override fun getLayoutId()= R.layout.activity_reading_record

    // Collects the event bus subscription so that onDestroy can end it.
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    override fun initData() {
        showLoading()
        // Once the upload event arrives, remove the record that is pending removal
        RxEventBus.getInstance().toObservable("upload_reading_record", String::class.java)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onComplete() {
                }

                // Adding the subscription here lets onDestroy dispose it together with any others.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // The string payload is ignored. Removal happens only if onItemDeleted stored an
                // index, and the index is then reset to -1. For example, onItemDeleted(3) followed
                // by an event calls onItemRemoved(3), and a second event does nothing.
                override fun onNext(t: String) {
                    if(selectedIndex != -1){
                        presenter?.onItemRemoved(selectedIndex)
                    }
                    selectedIndex = -1
                }

                override fun onError(e: Throwable) {
                }

            })
        presenter?.onDeleteStart()
    }
    override fun onItemChecked(position: Int, isChecked: Boolean) {
        presenter?.onItemChecked(position,isChecked)
    }

    // The value -1 means no removal is pending.
    private var selectedIndex = -1

    override fun onItemDeleted(position: Int) {
        selectedIndex = position
    }

    override fun showEmptyView() {
        ToastUtils.showToast(getString(R.string.joy_shelf_016))
    }

    override fun showRecords(result: ArrayList<DataWrapper>,type: Int) {
        fragment?.showResults(result,type)
    }

    // When result is true, the rows are cleared and the empty page is shown. When it is false, the
    // row at index page is removed.
    override fun setLoadMoreState(result: Boolean, page: Int) {
        if (result){
            fragment?.clearRecords()
            hideLoading()
        }else{
            fragment?.removeItemAt(page)
        }
    }

    override fun hideLoading() {
        // Skips any fragment replacement once the activity is finishing.
        if (isFinishing){
            return
        }
        FragmentUtils.replaceFragment(supportFragmentManager,R.id.reading_record_container,EmptyFragment.newInstance(R.drawable.ic_no_reading_record,getString(R.string.joy_shelf_006)))
        title_bar.setRightTextOnClickListener(ClearRecordClickListener)
        dismissLoading()
    }

    override fun appendRecords(result: ArrayList<DataWrapper>) {
        if (isFinishing){
            return
        }
        // Each call builds a new fragment that replaces the container content, so the field always
        // points at the list that is shown.
        fragment = ReadingRecordFragment.create(result)
        fragment?.let {
            FragmentUtils.replaceFragment(supportFragmentManager,R.id.reading_record_container,it)
        }
        dismissLoading()
    }

    // The errMes text is not shown; instead the container switches to the error page.
    override fun showToast(errMes: String) {
        dismissLoading()
        FragmentUtils.replaceFragment(supportFragmentManager,R.id.reading_record_container,ErrorFragment.FACTORY.newInstance(this))
    }

    override fun getPresenterClass(): Class<out RecordEditView> {
        return ReadingRecordPresenter::class.java
    }

    override fun onItemSelected(position: Int) {
        presenter?.onSelectionChanged(position)
    }

    override fun onDataChanged() {
        hideLoading()
    }

    // Passes position 0 and true, whereas onItemUpdated passes the item's position and false, with
    // the title formatted into the message.
    private fun showRemoveRecordDialog(){
        RemoveRecordDialog.newInstance(0, true, getString(R.string.joy_shelf_013)).show(supportFragmentManager,"remove_record")
    }

    override fun onItemUpdated(position: Int, title: String) {
        RemoveRecordDialog.newInstance(position,false,String.format(getString(R.string.joy_shelf_015),title)).show(supportFragmentManager,"remove_record_item")
    }
    object ClearRecordClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
        }

    }

    override fun initTitleBar() {
        title_bar?.apply {
            setTitle(getString(R.string.joy_shelf_003))
            setRightText(getString(R.string.joy_shelf_005))
            setUpLeftImage(object : TitleBar.OnLeftImageClickListener {
                override fun onLeftImageClick(): Boolean {
                    finish()
                    return false
                }
            })
            setRightTextOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    EventReporter.reportValue("path_reading_record", "key_record_clear", "click")
                    showRemoveRecordDialog()
                }
            })
        }
    }

    // Disposing here stops the bus subscription from calling the presenter after the activity is
    // destroyed.
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    // Starts loading again the same way initData does, but without subscribing a second time.
    override fun onPageResumed() {
        showLoading()
        presenter?.onDeleteStart()
    }
}
