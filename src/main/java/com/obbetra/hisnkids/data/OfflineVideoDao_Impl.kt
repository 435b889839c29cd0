package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.OfflineVideo
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION",
      "REMOVAL_OF_CONDITION_WITH_NO_EFFECT")
/**
 * Implements OfflineVideoDao over the offline_videos table, keyed by videoId.
 */
public class OfflineVideoDao_Impl(
  __db: RoomDatabase,
) : OfflineVideoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfOfflineVideo: EntityInsertAdapter<OfflineVideo>

  init {
    this.__db = __db
    this.__insertAdapterOfOfflineVideo = object : EntityInsertAdapter<OfflineVideo>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `offline_videos` (`videoId`,`title`,`channelName`,`channelId`,`thumbnailUrl`,`durationSeconds`,`localFilePath`,`fileSizeBytes`,`downloadedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OfflineVideo) {
        statement.bindText(1, entity.videoId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.channelId)
        statement.bindText(5, entity.thumbnailUrl)
        statement.bindLong(6, entity.durationSeconds)
        statement.bindText(7, entity.localFilePath)
        statement.bindLong(8, entity.fileSizeBytes)
        statement.bindLong(9, entity.downloadedAt)
      }
    }
  }

  public override suspend fun insert(video: OfflineVideo): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfOfflineVideo.insert(_connection, video)
  }

  public override fun getAll(): Flow<List<OfflineVideo>> {
    val _sql: String = "SELECT * FROM offline_videos ORDER BY downloadedAt DESC"
    return createFlow(__db, false, arrayOf("offline_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readOfflineVideos(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(videoId: String): OfflineVideo? {
    val _sql: String = "SELECT * FROM offline_videos WHERE videoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, videoId)
        __readOfflineVideos(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getTotalSize(): Flow<Long?> {
    val _sql: String = "SELECT SUM(fileSizeBytes) FROM offline_videos"
    return createFlow(__db, false, arrayOf("offline_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SUM over no rows yields one row holding NULL.
        val _result: Long?
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(videoId: String) {
    val _sql: String = "DELETE FROM offline_videos WHERE videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, videoId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readOfflineVideos(_stmt: SQLiteStatement): List<OfflineVideo> {
    val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
    val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
    val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
    val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
    val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
    val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
    val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloadedAt")
    val _result: MutableList<OfflineVideo> = mutableListOf()
    while (_stmt.step()) {
      val _item: OfflineVideo =
          OfflineVideo(videoId = _stmt.getText(_columnIndexOfVideoId),title = _stmt.getText(_columnIndexOfTitle),channelName = _stmt.getText(_columnIndexOfChannelName),channelId = _stmt.getText(_columnIndexOfChannelId),thumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl),durationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds),localFilePath = _stmt.getText(_columnIndexOfLocalFilePath),fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes),downloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt))
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
