/*
 * Shows a user's reading records in a vertical RecyclerView and reports each book record as shown
 * to ReadingRecorder. Records come in through create or showResults, are kept in items and are
 * submitted to ReadingRecordAdapter once the view exists. Visible rows are reported through
 * ExposureHelper with itemCallback after the first layout, whenever scrolling goes idle, and on
 * resume. shownSids keeps one record from being reported twice until it is cleared on resume. The
 * fragment also listens to BookShelfManager from view creation until onDestroy, so rows can be
 * marked shelved.
 */
package com.daltedex.literaturemodule.user.mine.record

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.app.AppMaster
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.view.MvpFragment
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.user.mine.record.diff.RecordListener
import com.daltedex.literaturemodule.utils.ExposureHelper

class ReadingRecordFragment : MvpFragment<ModelBoundPresenter>() , IBookShelfListener {
    
    /**
     * Taken from the host context in onAttach and handed to the adapter in onViewCreated, so it is
     * null when the host does not implement RecordListener.
     */
    private var listener : RecordListener? = null
    
    /**
     * Set in onCreate and checked in onResume to decide whether visible rows are reported again.
     */
    private var needsRefresh = false
    
    private lateinit var adapter : ReadingRecordAdapter
    
    private var layoutManager : LinearLayoutManager? = null
    
    /**
     * The list last submitted to the adapter; onBookAdded maps its indices straight to adapter
     * positions.
     */
    private var items : ArrayList< DataWrapper >? = null
    
    /**
     * Sids of records already reported; onItemExposed skips any sid found here, and onResume
     * empties it.
     */
    private val shownSids = arrayListOf< String >()
    
    /**
     * Allows exactly one report, in the first onLayoutChildren call that sees it true.
     */
    private var needsInitialScroll = true
    
    private val itemCallback = ItemCallback()
    
    companion object {
        
        // Stores the data before any view exists; it reaches the adapter only in onViewCreated.
        fun create(data : ArrayList< DataWrapper >) : ReadingRecordFragment {
            return ReadingRecordFragment()
                .apply {
                    items = data
                    needsInitialScroll = true
                }
        }
        
    }

    /**
     * adapter is lateinit, so calling this before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    fun clearRecords() {
        
        adapter.clear()
        
    }

    override fun getPresenterClass(): Class< out ModelBoundPresenter > {

        return ModelBoundPresenter::class.java

    }

    override fun onAttach( context : Context ) {
        
        super.onAttach( context )

        // The safe cast leaves listener null rather than throwing when the host is not a
        // RecordListener.
        this.listener = context as? RecordListener

    }

    override fun onCreate( savedInstanceState : Bundle? ) {

        super.onCreate( savedInstanceState )

        EventReporter.reportValue( "path_reading_record" , "key_record_show" , "show" )

        this.needsRefresh = true

    }

    override fun onCreateView(
        inflater : LayoutInflater,
        container : ViewGroup?,
        savedInstanceState : Bundle?
    ): View? {
        
        return inflater.inflate( R.layout.frag_reading_record , container , false )
        
    }

    override fun onDestroy() {
        
        super.onDestroy()
        
        // Undoes the addListener call made in onViewCreated.
        BookShelfManager.removeListener( this )
        
    }

    override fun onResume() {
        
        super.onResume()

        if( this.needsRefresh ) {

            // Emptying the set lets every record still on screen be reported again in this resumed
            // session.
            this.shownSids.clear()

            val rv = requireView().findViewById< RecyclerView >( R.id.rv_reading_record )

            // layoutManager is null until onViewCreated has run, and then nothing is reported.
            this.layoutManager?.let {
                
                ExposureHelper.reportVisibleItems( rv , it , itemCallback )
                
            }

        }

    }

    /**
     * Tells ExposureHelper that the list has no header or tail rows and that no row is ever cut
     * off by a boundary, so positions map one to one onto adapter items.
     */
    inner class ItemCallback : ExposureHelper.ExposureCallback< DataWrapper > {

        override fun getHeaderCount() = 0
        
        override fun getTailCount() = 0
        
        override fun getItem( index : Int ): DataWrapper? {

            return this@ReadingRecordFragment.adapter.getItem( index )

        }

        override fun onViewAttached( viewItem : View ) { }

        override fun isBelowBoundary( viewItem : View ) = false

        override fun isAboveBoundary( viewItem : View ) = false

        override fun getBottomPadding(): Int {

            // The bottom padding is the px_100 dimension resolved against the application context,
            // not this fragment's context.
            return ResUtils.getDimensionPixelSizeFromContext(

                AppMaster.getInstance().mainAppContext ,
                R.dimen.px_100
                
            )

        }

        override fun onError( error : Exception ) { }

        override fun onItemExposed( item : DataWrapper ) {
            
            // Entries whose value is not a Book are never reported.
            if( item.value is Book ){
                
                val book = item.value as Book

                // Each record is reported only once per visible session
                if( !shownSids.contains( book.ntuModel.sid )){
                    
                    // A record flagged for audio is reported as a listen show and any other record
                    // as a read show; both use the book's id and ntuModel.
                    if( book.showAudioRecord ){
                        
                        ReadingRecorder.recordListenAction(
                            NtuAction.LISTEN_SHOW ,
                            book.bookId ,
                            book.ntuModel
                        )
                        
                    }else{

                        ReadingRecorder.recordReadAction(
                            NtuAction.SHOW ,
                            book.bookId ,
                            book.ntuModel
                        )

                    }
                    
                    // The sid is added only after a report, so a Book that fails this path is not
                    // marked.
                    shownSids += book.ntuModel.sid

                }
                
            }

        }

        override fun onFinished() { }
        
    }

    override fun onViewCreated( view : View , savedInstanceState : Bundle? ) {
        
        super.onViewCreated( view , savedInstanceState )

        val rv = requireView().findViewById< RecyclerView >( R.id.rv_reading_record )
        
        rv.setHasFixedSize( true )
        
        rv.isNestedScrollingEnabled = false

        // The subclass adds a hook after layout, because the first visible rows are known only
        // once children are laid out.
        this.layoutManager = object : LinearLayoutManager( rv.context ) {

            override fun onLayoutChildren(
                recycler: RecyclerView.Recycler?,
                state: RecyclerView.State
            ) {

                super.onLayoutChildren( recycler, state )

                // Report the initially visible items once, after the first layout
                if( !needsInitialScroll ){

                    return

                }

                // The flag is cleared before reporting, so any later layout pass returns early.
                needsInitialScroll = false

                ExposureHelper.reportVisibleItems(
                    
                    this@ReadingRecordFragment.requireView()
                        .findViewById< RecyclerView >( R.id.rv_reading_record ),
                    
                    this ,
                    itemCallback
                    
                )

            }

        }

        this.layoutManager?.let {

            with( it ) {

                orientation = RecyclerView.VERTICAL

            }

            rv.layoutManager = it

        }
        
        this.adapter = ReadingRecordAdapter()
        
        // If the fragment was built without create, items is null and the adapter starts empty.
        this.items?.let { this.adapter.submitData( it ) }

        // Relies on onAttach having run first, which the fragment lifecycle guarantees before
        // onViewCreated.
        this.adapter.setListener( this.listener )
        
        rv.adapter = this.adapter
        
        rv.addOnScrollListener( object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged( recyclerView : RecyclerView , newState : Int ) {

                super.onScrollStateChanged( recyclerView , newState )

                // Reports only when a scroll settles, not on every pixel moved; a RuntimeException
                // from reporting is caught and ignored.
                if( newState == RecyclerView.SCROLL_STATE_IDLE ){
                    
                    try{

                        this@ReadingRecordFragment.layoutManager?.let {

                            ExposureHelper.reportVisibleItems( recyclerView, it ,
                                itemCallback
                            )

                        }

                    }catch( e : RuntimeException ){
                        
                    }

                }
                
            }


        })

        // The listener is registered for this fragment's lifetime and is paired with
        // removeListener in onDestroy.
        BookShelfManager.addListener( this , this )
        
    }

    fun showResults( result : ArrayList< DataWrapper > , removal : Int ) {
        
        // items is replaced as well, so onBookAdded indexes the same list the adapter now shows.
        this.items = result
        this.adapter.submitData( result )
        // view is null before onCreateView or after the view is destroyed; then the scroll to the
        // top is skipped.
        this.view
            ?.findViewById< RecyclerView >( R.id.rv_reading_record )
            ?.smoothScrollToPosition( 0 )
        
    }
     
    /**
     * Every matching entry is marked as shelved, not just the first, and only those rows are
     * redrawn. Row positions are taken from items, the list last submitted to the adapter.
     */
    override fun onBookAdded( bookId : Long , firstChapterId : Long ){
        
        items?.let {
            
            for( i in 0 until it.size ){
                
                val book = it[ i ].value as? Book
                
                if( book != null && bookId == book.bookId ){
                    
                    // The Book object is changed in place, so the adapter sees the new state when
                    // the row is rebound.
                    book.shelfed = true

                    adapter.notifyItemChanged( i )

                }
                
            }
            
        }

    }
    
    /**
     * An index of -1 is treated as no match and ignored, while any other value goes straight to
     * the adapter.
     */
    fun removeItemAt( index : Int ){
        
        if( index != -1 ){
            
            this.adapter.removeItem( index )
            
        }
        
    }
    
}
