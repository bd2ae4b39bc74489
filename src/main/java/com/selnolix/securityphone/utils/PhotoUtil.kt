/*
 * Builds a list of image folders from the device's media store on the IO dispatcher. getAlbumList
 * queries jpeg, bmp and png images, oldest first. It turns each file path into a folder path and
 * name through the two private helpers and adds one entry per distinct folder.
 */
package com.selnolix.securityphone.utils

import android.content.Context
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoUtil {
    /**
     * Keeps only folders whose direct listing holds a file ending .png, .jpg or .jpeg; a folder
     * that can't be listed counts as empty. The final sort, newest folder modification time first,
     * sets the order, and the earlier name sort only breaks ties.
     */
    suspend fun getAlbumList(context: Context): List<AlbumEntity> {
        return withContext(Dispatchers.IO) {
            val albumList = mutableListOf<AlbumEntity>()
            val imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            context.contentResolver.query(
                imgUri,
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME
                ),
                "${MediaStore.Images.Media.MIME_TYPE}=? or ${MediaStore.Images.Media.MIME_TYPE}=? or ${MediaStore.Images.Media.MIME_TYPE}=?",
                arrayOf("image/jpeg", "image/bmp", "image/png"),
                "${MediaStore.Images.Media.DATE_ADDED} asc"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                    val folderPath = getFolderPath(imagePath)
                    // A linear search over the list built so far, so each folder is added once.
                    val exist = albumList.any {
                        it.path == folderPath
                    }
                    if (!exist) {
                        albumList.add(AlbumEntity(getFolderName(imagePath), folderPath))
                    }
                }
            }
            //按名字排序
            return@withContext albumList.sortedBy { it.name }.filter { File(it.path).listFiles()?.filter { it.absolutePath.endsWith(".png") || it.absolutePath.endsWith(".jpg") || it.absolutePath.endsWith(".jpeg") }?.size ?: 0 > 0 }.sortedByDescending { File(it.path).lastModified() }
        }
    }

    private fun getFolderPath(path: String): String {
        // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera"; a path with no separator comes
        // back whole.
        return path.substringBeforeLast(File.separator)
    }

    private fun getFolderName(path: String): String {
        // The same example gives "Camera".
        return path.substringBeforeLast(File.separator).substringAfterLast(File.separator)
    }
}
