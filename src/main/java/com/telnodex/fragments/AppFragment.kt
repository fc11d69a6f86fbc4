/*
 * Shared base for fragments. In onCreate it builds a transparent progress dialog and a
 * FeedsModule. It wires the inner header's marquee title, drawer button and close button to its
 * own onClick, and it starts or pauses playback through the host MainActivity's player. The
 * markList methods clear the first row flagged as playing, set the given item's flag, and refresh
 * only the changed rows with the "play_pause" payload. curDialog is created in onCreate, shown and
 * hidden by showLoader and hideLoader, and dismissed on destroy and on the first resume after a
 * pause, so subclasses must call super.onCreate before using the loader.
 */
package com.telnodex.fragments

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.HomeSectionItemAdaptor
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.db.FeedsModule
import com.telnodex.models.Feed
import com.telnodex.models.Item

import java.util.ArrayList

open class AppFragment : Fragment(), View.OnClickListener {

    var curDialog: Dialog? = null;
    var feedsModule: FeedsModule? = null;
    var DrawerMenu: Button? = null;

    /**
     * Null unless a subclass assigns it, and then each visibility change below is skipped; it is
     * shown when a home-section item starts playing and hidden by onPlayerStop.
     */
    var bottomMargin: TextView? = null
    var is_loading = false;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        curDialog = initProgressDialog(requireContext())
        feedsModule = FeedsModule(requireContext())
    }

    fun bindSettingsButton(view: View){
        view.findViewById<ImageButton>(R.id.btnSettings).setOnClickListener(this)
    }

    fun bindInnerHeader(view: View, title:String?){
        bindInnerHeader(view,title,true)
    }
    /**
     * The marquee only scrolls with single line, horizontal scrolling and the selected state all
     * set. The close button is shown or hidden only when the layout has a drawer_menu button,
     * because that lookup guards the whole block.
     */
    fun bindInnerHeader(view: View, title:String?,showCloseButton: Boolean){

        val title_tv:TextView = view.findViewById(R.id.header_text)
        title_tv.text = title
        title_tv.setHorizontallyScrolling(true)
        title_tv.ellipsize = TextUtils.TruncateAt.MARQUEE
        title_tv.setSingleLine()
        title_tv.isSelected = true


        view.findViewById<Button>(R.id.drawer_menu)?.let { it ->
            it.setOnClickListener(this)

            if(showCloseButton){
                view.findViewById<ImageButton>(R.id.button_close).setOnClickListener(this)
                view.findViewById<ImageButton>(R.id.button_close).visibility = View.VISIBLE
            }else{
                view.findViewById<ImageButton>(R.id.button_close).visibility = View.GONE
            }


        }
    }

    /**
     * Close acts as back, while settings and drawer_menu both open the left drawer; the cast
     * throws if the host activity is not a MainActivity.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id != null && id == R.id.button_close) {
            activity?.onBackPressed()
        }else if(id != null && id == R.id.btnSettings || id != null && id == R.id.drawer_menu){
            var drawer: DrawerLayout? = (activity as MainActivity).getDrawerLayout()
            if (drawer != null)
                drawer.openDrawer(Gravity.LEFT)
        }
    }

    fun playItem(items:ArrayList<Item>,idx:Int,feed:Feed?){
        // Tapping the item that is active and playing pauses it and returns; an active item that
        // is paused falls through, and startAudio is called again from idx.
        if((activity as MainActivity).getPlayer()?.getActiveAudio() != null && (activity as MainActivity).getPlayer()?.getActiveAudio()?.id.equals(items[idx].id) && (activity as MainActivity).getPlayer()?.mediaPlayer?.isPlaying == true){
            (activity as MainActivity).getPlayer()?.pauseMedia()
            return
        }
        // The feed, where the row has one, is marked expanded and read (status 1), and that is
        // saved before playback starts.
        feed?.setIsExpand(true)
        feed?.setReadStatus(1)
        feed?.let { feedsModule?.updateNewsFeedStatus(it) }
        // Runnable.run() executes the block at once on the calling thread, so startAudio runs
        // before playItem returns.
        Runnable{
            (activity as MainActivity).getPlayer()?.startAudio(items, idx)
        }.run()
    }

    override fun onDestroy() {
        if (curDialog != null) {
            curDialog?.dismiss()
        }
        super.onDestroy()

    }

    fun markListItemPlay(item: Item, itemsAdaptor: ItemAdaptor) {
        Runnable{
            val items = itemsAdaptor.items
            // The old flag is cleared before the new one is set. If old and new are the same item,
            // it ends up flagged as playing. Either index may be -1, and then gets no notification.
            var oldIdx = items.indexOfFirst {
                it.getItemPlaying()
            }

            if(oldIdx != -1){
                items[oldIdx].setItemPlaying(false)
            }

            var newIdx = items.indexOfFirst {
                it.id == item.id
            }

            if(newIdx != -1){
                items[newIdx].setItemPlaying(true)
            }

            itemsAdaptor.items = items
            if(oldIdx != -1) itemsAdaptor.notifyItemChanged(oldIdx,"play_pause")
            if(newIdx != -1) itemsAdaptor.notifyItemChanged(newIdx,"play_pause")


        }.run()
    }

    /**
     * Unlike the ItemAdaptor overload, this one shows bottomMargin, finds both indices before
     * changing any flag, and skips notifying when they are equal. For example, old 2 and new 2
     * leaves row 2 flagged with no redraw, while old 2 and new 5 notifies rows 2 and 5.
     */
    fun markListItemPlay(item: Item, itemsAdaptor: HomeSectionItemAdaptor) {
        bottomMargin?.visibility = View.VISIBLE
        Runnable{
            val items = itemsAdaptor.items
            var oldIdx = items.indexOfFirst {
                it.getItemPlaying()
            }

            var newIdx = items.indexOfFirst{
                it.id == item.id
            }

            if(oldIdx != -1){
                items[oldIdx].setItemPlaying(false)
            }

            if(newIdx != -1){
                items[newIdx].setItemPlaying(true)
            }

            itemsAdaptor.items = items
            if(oldIdx != newIdx){
                if(oldIdx != -1) itemsAdaptor.notifyItemChanged(oldIdx,"play_pause")
                if(newIdx != -1) itemsAdaptor.notifyItemChanged(newIdx,"play_pause")
            }

        }.run()
    }

    fun onPlayerStop(){
        bottomMargin?.visibility = View.GONE
    }
    /**
     * Clears both the first playing row and the given item's row, so neither stays flagged; when
     * they are the same row it is notified twice.
     */
    fun markListItemPause(item: Item, itemsAdaptor: HomeSectionItemAdaptor){
        Runnable{
            val items = itemsAdaptor.items
            var oldIdx = items.indexOfFirst {
                it.getItemPlaying()
            }

            var newIdx = items.indexOfFirst{
                it.id == item.id
            }

            if(oldIdx != -1){
                items[oldIdx].setItemPlaying(false)
            }

            if(newIdx != -1){
                items[newIdx].setItemPlaying(false)
            }

            itemsAdaptor.items = items
            if(oldIdx != -1){
                itemsAdaptor.notifyItemChanged(oldIdx,"play_pause")
            }
            if(newIdx != -1){
                itemsAdaptor.notifyItemChanged(newIdx,"play_pause")
            }


        }.run()
    }
    /**
     * Only the last setCancelable call holds, so back presses and outside taps do not close the
     * dialog. onCreate assigns the returned dialog to curDialog as well, so curDialog is set even
     * when window is null.
     */
    fun initProgressDialog(context: Context): Dialog {
        var customView =
            LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        var dialog: Dialog = Dialog(context)
        dialog.setCancelable(true)
        dialog.setContentView(customView)
        dialog.setCancelable(false)
        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            curDialog = dialog
        }

        return dialog
    }

    var onpaused = false
    /**
     * Any exception from show() is dropped, and the loader simply stays hidden.
     */
    fun showLoader(){
        curDialog?.let {
            try {
                it.show()
            }catch (e:Exception){
            }
        }
    }

    fun hideLoader(){
        curDialog?.let {
            try {
                // hide() keeps the dialog for later showLoader calls, whereas dismiss() in
                // onResume and onDestroy removes it.
                it.hide()
            }catch (e:Exception){
            }
        }
    }

    override fun onPause() {
        super.onPause()
        onpaused = true
    }

    override fun onResume() {
        super.onResume()
        // A loader left showing from before the pause is dismissed on return, and then the flag
        // resets so later resumes skip this.
        if(onpaused){

            curDialog?.dismiss()

        }
        onpaused = false
    }
}
