/*
 * Uses one list and one adapter for two levels, switching on whether album is null. A tap on a
 * folder row sets album and fills the list with that folder's file names. A tap on a picture row
 * returns that picture's full path. Folders are loaded once in a coroutine in onCreate, and the
 * Back key goes from pictures back to folders before leaving.
 */
package com.selnolix.securityphone.main.device.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.utils.AlbumEntity
import com.selnolix.securityphone.utils.PhotoUtil
import com.selnolix.securityphone.utils.ResourceUtil
import kotlinx.coroutines.launch
import java.io.File

/**
 * 描述：相册. Lists the folders that hold pictures, then the pictures of the chosen folder; the
 * chosen picture goes back as RESULT_OK with its file in the extra "path".
 */
class PhotoAlbumActivity : BaseActivity() {

    private val rvPhoto by lazy { findViewById<RecyclerView>(R.id.rv_photo) }

    /**
     * Filled once by PhotoUtil.getAlbumList; at the folder level, row positions index straight
     * into it.
     */
    private var albums: List<AlbumEntity> = emptyList()

    /**
     * The folder being shown, or null while the folders themselves are listed.
     */
    private var album: AlbumEntity? = null

    private val adapter = PhotoAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_album)
        rvPhoto.layoutManager = LinearLayoutManager(this)
        rvPhoto.adapter = adapter
        // The rows stay empty until the folder list has loaded.
        launch {
            albums = PhotoUtil.getAlbumList(this@PhotoAlbumActivity)
            showAlbums()
        }
    }

    private fun showAlbums() {
        album = null
        adapter.show(albums.map { it.name })
    }

    /**
     * position is the row index at the level shown: into albums while no folder is open, otherwise
     * into the sorted picture list.
     */
    private fun onItemClick(position: Int) {
        val folder = album
        if (folder == null) {
            album = albums[position]
            // Rows show only file names, and the second tap rebuilds the path by calling pictures
            // again, which relies on the same sorted order.
            adapter.show(pictures(albums[position]).map { File(it).name })
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra("path", pictures(folder)[position]))
            finish()
        }
    }

    /**
     * Lists only the folder's direct entries and keeps paths ending in .png, .jpg or .jpeg,
     * case-sensitive, so a file named A.JPG is dropped. The paths are sorted alphabetically, and a
     * folder that can't be listed gives an empty list.
     */
    private fun pictures(album: AlbumEntity): List<String> =
        File(album.path).listFiles()?.map { it.absolutePath }
            ?.filter { it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") }
            ?.sorted() ?: emptyList()

    override fun onBackPressed() {
        // Back while pictures are listed returns to the folder rows instead of closing.
        if (album != null) showAlbums() else super.onBackPressed()
    }

    private inner class PhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Display text only; onItemClick maps positions back to the data.
         */
        private var names: List<String> = emptyList()

        fun show(names: List<String>) {
            this.names = names
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val padding = ResourceUtil.dp2px(16f)
            val text = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
                setTextColor(ResourceUtil.getColor(R.color.black))
            }
            return object : RecyclerView.ViewHolder(text) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = names[position]
            // The position is read when the row is clicked, not when it is bound.
            holder.itemView.setOnClickListener { onItemClick(holder.adapterPosition) }
        }

        override fun getItemCount() = names.size
    }
}
