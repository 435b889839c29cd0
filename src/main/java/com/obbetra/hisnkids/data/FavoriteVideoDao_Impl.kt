/*
 * Implements the favorite-video queries on the favorite_videos table through Room. One insert
 * adapter, built in init, writes whole rows. The other methods prepare their SQL per call, bind
 * the child id and, where needed, the video id, then step through the results and close the
 * statement in finally. The favorites list is a Flow that re-runs whenever Room reports the table
 * changed. The existence check and the id list are one-shot reads on a read-only connection
 * outside a transaction, while insert and delete run in a write transaction.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION",
      "REMOVAL_OF_CONDITION_WITH_NO_EFFECT")
public class FavoriteVideoDao_Impl(
  __db: RoomDatabase,
) : FavoriteVideoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteVideo: EntityInsertAdapter<FavoriteVideo>


  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteVideo = object : EntityInsertAdapter<FavoriteVideo>() {
      // nullif(?, 0) turns an id of 0 into NULL, so the row never takes 0 as its id. OR IGNORE
      // drops the new row without error if it breaks a unique or other constraint, leaving any
      // existing favorite unchanged.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `favorite_videos` (`id`,`childProfileId`,`videoId`,`videoTitle`,`channelName`,`channelId`,`thumbnailUrl`,`durationSeconds`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteVideo) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.videoId)
        statement.bindText(4, entity.videoTitle)
        statement.bindText(5, entity.channelName)
        statement.bindText(6, entity.channelId)
        statement.bindText(7, entity.thumbnailUrl)
        statement.bindLong(8, entity.durationSeconds)
        statement.bindLong(9, entity.addedAt)
      }
    }
  }

  /**
   * Runs in a write transaction on a writable connection and returns the id Room reports for the
   * insert.
   */
  public override suspend fun insert(fav: FavoriteVideo): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfFavoriteVideo.insertAndReturnId(_connection, fav)
    _result
  }

  public override fun getFavoritesForChild(childId: Long): Flow<List<FavoriteVideo>> {
    val _sql: String =
        "SELECT * FROM favorite_videos WHERE childProfileId = ? ORDER BY addedAt DESC"
    // Emits the child's favorites, largest addedAt first, on collection and again after each
    // change Room reports for favorite_videos, including changes made for other children.
    return createFlow(__db, false, arrayOf("favorite_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the child id, so other profiles' favorites are never mapped.
        _stmt.bindLong(_argIndex, childId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<FavoriteVideo> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteVideo
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpVideoTitle: String
          _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item =
              FavoriteVideo(id = _tmpId,childProfileId = _tmpChildProfileId,videoId = _tmpVideoId,videoTitle = _tmpVideoTitle,channelName = _tmpChannelName,channelId = _tmpChannelId,thumbnailUrl = _tmpThumbnailUrl,durationSeconds = _tmpDurationSeconds,addedAt = _tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isFavorite(childId: Long, videoId: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM favorite_videos WHERE childProfileId = ? AND videoId = ?)"
    // Uses a read-only connection with no transaction, so this is a one-shot lookup, not an
    // observed one.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, videoId)
        val _result: Boolean
        // EXISTS yields exactly one row holding 0 or 1, so _tmp != 0 is true when at least one
        // matching row exists. The false branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFavoriteVideoIds(childId: Long): List<String> {
    // There is no ORDER BY, so the ids come back in whatever order SQLite scans them.
    val _sql: String = "SELECT videoId FROM favorite_videos WHERE childProfileId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Reads column 0 directly because the SELECT names only videoId.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row matching both the child id and the video id. If none matches, the statement
   * succeeds and nothing changes.
   */
  public override suspend fun delete(childId: Long, videoId: String) {
    val _sql: String = "DELETE FROM favorite_videos WHERE childProfileId = ? AND videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, videoId)
        // A single step executes the DELETE, which returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because this class uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
