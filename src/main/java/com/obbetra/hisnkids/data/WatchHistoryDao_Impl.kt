/*
 * Implements WatchHistoryDao with Room's SQLite driver API: each method prepares a statement on a
 * connection supplied by performSuspending or createFlow, binds parameters by 1-based index, steps
 * through the rows and closes the statement in a finally block. The only shared state is the
 * database and an insert adapter built once in init, which turns an entry into a bound INSERT OR
 * REPLACE. Row reads look up every column by name and rebuild WatchHistoryEntry in constructor
 * order, so the column set, the constructor and the adapter's bind order must stay in step.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obbetra.hisnkids.kids.model.WatchHistoryEntry

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "LocalVariableName",
    "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class WatchHistoryDao_Impl(
  __db: RoomDatabase,
) : WatchHistoryDao {
  private val __db: RoomDatabase
  /**
   * Built once in init and reused by every insert; it holds the SQL text and the mapping from
   * entity fields to placeholders.
   */
  private val __insertAdapterOfWatchHistoryEntry: EntityInsertAdapter<WatchHistoryEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfWatchHistoryEntry = object : EntityInsertAdapter<WatchHistoryEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh row id: id 0 inserts a
      // new row, while id 5 replaces any existing row 5 because of OR REPLACE.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `watch_history` (`id`,`childProfileId`,`videoId`,`videoTitle`,`channelName`,`channelId`,`thumbnailUrl`,`watchedDurationSeconds`,`totalDurationSeconds`,`completed`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers are 1-based and follow the column list in createQuery; moving one
      // field here without the other misaligns every later column.
      protected override fun bind(statement: SQLiteStatement, entity: WatchHistoryEntry) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.videoId)
        statement.bindText(4, entity.videoTitle)
        statement.bindText(5, entity.channelName)
        statement.bindText(6, entity.channelId)
        statement.bindText(7, entity.thumbnailUrl)
        statement.bindLong(8, entity.watchedDurationSeconds)
        statement.bindLong(9, entity.totalDurationSeconds)
        // SQLite has no boolean type, so completed is stored as 1 or 0.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.timestamp)
      }
    }
  }

  /**
   * Runs as a writable call inside a transaction; insertAndReturnId yields the row id SQLite used,
   * e.g. the newly assigned id when entry.id was 0.
   */
  public override suspend fun insert(entry: WatchHistoryEntry): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWatchHistoryEntry.insertAndReturnId(_connection, entry)
    _result
  }

  public override fun getHistoryForChild(childId: Long): Flow<List<WatchHistoryEntry>> {
    val _sql: String = "SELECT * FROM watch_history WHERE childProfileId = ? ORDER BY timestamp DESC"
    // The flow re-runs this block and emits a fresh list whenever Room reports a change to
    // watch_history, so a call to insert pushes an update to collectors.
    return createFlow(__db, false, arrayOf("watch_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, childId)
        // Columns are found by name, not position, so the column order of SELECT * does not
        // matter; a missing column throws instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfWatchedDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "watchedDurationSeconds")
        val _columnIndexOfTotalDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "totalDurationSeconds")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<WatchHistoryEntry> = mutableListOf()
        // step() returns false after the last row, so a child with no entries yields an empty
        // list.
        while (_stmt.step()) {
          val _item: WatchHistoryEntry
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
          val _tmpWatchedDurationSeconds: Long
          _tmpWatchedDurationSeconds = _stmt.getLong(_columnIndexOfWatchedDurationSeconds)
          val _tmpTotalDurationSeconds: Long
          _tmpTotalDurationSeconds = _stmt.getLong(_columnIndexOfTotalDurationSeconds)
          val _tmpCompleted: Boolean
          val _tmp: Int
          // Any non-zero stored value counts as completed: 1 or 2 give true, 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              WatchHistoryEntry(_tmpId,_tmpChildProfileId,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpWatchedDurationSeconds,_tmpTotalDurationSeconds,_tmpCompleted,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecentForChild(childId: Long, limit: Int): List<WatchHistoryEntry> {
    val _sql: String = "SELECT * FROM watch_history WHERE childProfileId = ? ORDER BY timestamp DESC LIMIT ?"
    // Read-only and outside a transaction; limit arrives already resolved, its default of 20
    // coming from the interface declaration.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, childId)
        // LIMIT is the second placeholder, bound as a long; a limit of 0 returns no rows, and in
        // SQLite a negative limit means no upper bound.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfWatchedDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "watchedDurationSeconds")
        val _columnIndexOfTotalDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "totalDurationSeconds")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<WatchHistoryEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchHistoryEntry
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
          val _tmpWatchedDurationSeconds: Long
          _tmpWatchedDurationSeconds = _stmt.getLong(_columnIndexOfWatchedDurationSeconds)
          val _tmpTotalDurationSeconds: Long
          _tmpTotalDurationSeconds = _stmt.getLong(_columnIndexOfTotalDurationSeconds)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              WatchHistoryEntry(_tmpId,_tmpChildProfileId,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpWatchedDurationSeconds,_tmpTotalDurationSeconds,_tmpCompleted,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getWatchedSecondsToday(childId: Long, startOfDayTimestamp: Long): Long? {
    val _sql: String = "SELECT SUM(watchedDurationSeconds) FROM watch_history WHERE childProfileId = ? AND timestamp >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, startOfDayTimestamp)
        val _result: Long?
        if (_stmt.step()) {
          // SUM over zero matching rows still returns one row whose value is NULL, so a child with
          // no entries since startOfDayTimestamp gets null, not 0.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          // An aggregate without GROUP BY yields exactly one row, so this branch only keeps
          // _result assigned on every path.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getWatchedVideoIds(childId: Long): List<String> {
    val _sql: String = "SELECT videoId FROM watch_history WHERE childProfileId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only videoId is selected, so it sits at index 0; without DISTINCT, a video watched
          // twice appears twice.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every entity field maps directly to a SQLite integer or text column, so no
     * type converters have to be registered.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
