/*
 * Maps VideoDecision rows in the video_decisions table to and from SQLite statements on the Room
 * database passed to the constructor. Writes go through two adapters: one binds all eight columns
 * for an insert-or-replace, the other binds only the id for a delete. Reads get a connection from
 * performSuspending or createFlow, prepare a statement, bind parameters, find column positions by
 * name, step through rows into VideoDecision objects, and close the statement. The decision column
 * is stored as text, converted both ways by one KidsConverters instance that every method shares,
 * so stored values and query filters must use the same spelling.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.VideoDecision
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ANNOTATION_TARGETS_NON_EXISTENT_ACCESSOR", "UNCHECKED_CAST", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL")
/**
 * Keeps the database it is given for every call and holds no per-call state, so each method
 * prepares and closes its own statement.
 */
public class VideoDecisionDao_Impl(
  __db: RoomDatabase,
) : VideoDecisionDao {
  /**
   * One converter instance serves the insert binding, the type filters and every reader, so a row
   * read back yields the DecisionType it was written with only if fromDecisionType and
   * toDecisionType are inverses.
   */
  private val __kidsConverters: KidsConverters = KidsConverters()

  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. For example, an
   * entity with id 0 becomes a new row, while an entity with id 5 overwrites an existing row 5
   * because of OR REPLACE, or is stored as row 5 if none exists.
   */
  private val __insertAdapterOfVideoDecision: EntityInsertAdapter<VideoDecision> = object :
      EntityInsertAdapter<VideoDecision>() {
    public override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_decisions` (`id`,`videoId`,`childProfileId`,`decision`,`channelId`,`videoTitle`,`channelTitle`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    public override fun bind(statement: SQLiteStatement, entity: VideoDecision) {
      // Parameter indices are 1-based and follow the column list in createQuery, so reordering one
      // without the other puts values into the wrong columns.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.videoId)
      statement.bindLong(3, entity.childProfileId)
      // decision is stored in the converter's text form, the same form the read paths pass back to
      // toDecisionType.
      val _tmp: String = __kidsConverters.fromDecisionType(entity.decision)
      statement.bindText(4, _tmp)
      val _tmpChannelId: String? = entity.channelId
      // Nullable text columns get an explicit NULL. The readers check isNull before getText, so
      // these columns come back as null rather than as text.
      if (_tmpChannelId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpChannelId)
      }
      val _tmpVideoTitle: String? = entity.videoTitle
      if (_tmpVideoTitle == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpVideoTitle)
      }
      val _tmpChannelTitle: String? = entity.channelTitle
      if (_tmpChannelTitle == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpChannelTitle)
      }
      statement.bindLong(8, entity.timestamp)
    }
  }

  /**
   * Matches on id alone and ignores every other field of the entity passed in. Because the insert
   * adapter never stores id 0, deleting an entity whose id is still 0 removes nothing.
   */
  private val __deleteAdapterOfVideoDecision: EntityDeleteOrUpdateAdapter<VideoDecision> = object :
      EntityDeleteOrUpdateAdapter<VideoDecision>() {
    public override fun createQuery(): String = "DELETE FROM `video_decisions` WHERE `id` = ?"

    public override fun bind(statement: SQLiteStatement, entity: VideoDecision) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * Runs as a write inside a transaction. Returns the rowid of the inserted or replacing row,
   * which is the id SQLite assigned when the entity's id was 0.
   */
  public override suspend fun insert(decision: VideoDecision): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfVideoDecision.insertAndReturnId(_connection, decision)
  }

  /**
   * Runs as a write inside a transaction. The affected-row count from handle is dropped, so
   * deleting a row that does not exist is silent.
   */
  public override suspend fun delete(decision: VideoDecision): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfVideoDecision.handle(_connection, decision)
  }

  /**
   * Read-only and outside a transaction. Returns null when no row matches. With LIMIT 1 and no
   * ORDER BY, if several rows share videoId and childProfileId, the one returned is whichever
   * SQLite yields first.
   */
  public override suspend fun getDecision(videoId: String, childProfileId: Long): VideoDecision? {
    val _sql: String =
        "SELECT * FROM video_decisions WHERE videoId = ? AND childProfileId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Tracks the 1-based parameter slot: videoId fills slot 1 and childProfileId fills slot 2,
      // in the order the placeholders appear in _sql.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, videoId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, childProfileId)
        // Positions are looked up by name because the query uses SELECT *. If a column is missing
        // from the table, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: VideoDecision?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          // videoId, childProfileId, decision and timestamp are read without a null check, so the
          // code treats these columns as never NULL.
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          // The stored text is turned back into a DecisionType here; whatever the converter does
          // with an unknown string decides what this method does with such a row.
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are positional and follow the VideoDecision constructor order, the same
          // order the insert adapter binds.
          _result = VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Not suspending: returns a Flow that runs the query when collected and again whenever a write
   * invalidates video_decisions, emitting a fresh list each time. It emits an empty list when
   * nothing matches.
   */
  public override fun getDecisionsByTypeFlow(childProfileId: Long, decision: DecisionType):
      Flow<List<VideoDecision>> {
    val _sql: String = "SELECT * FROM video_decisions WHERE childProfileId = ? AND decision = ?"
    // The table name array is what ties re-emission to changes; a write to any other table does
    // not trigger a new query.
    return createFlow(__db, false, arrayOf("video_decisions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, childProfileId)
        _argIndex = 2
        // The filter is converted with the same fromDecisionType used by the insert adapter, so it
        // compares against the exact stored text.
        val _tmp: String = __kidsConverters.fromDecisionType(decision)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // A fresh list is built on every run, so each emission is a separate list.
        val _result: MutableList<VideoDecision> = mutableListOf()
        // Each step yields one row. The list keeps SQLite's row order, which the query leaves
        // unspecified.
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDecision)
          _tmpDecision = __kidsConverters.toDecisionType(_tmp_1)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot, read-only counterpart of getDecisionsByTypeFlow with the same query. Returns an
   * empty list, never null, when no rows match.
   */
  public override suspend fun getDecisionsByType(childProfileId: Long, decision: DecisionType):
      List<VideoDecision> {
    val _sql: String = "SELECT * FROM video_decisions WHERE childProfileId = ? AND decision = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // childProfileId fills slot 1 and the converted decision fills slot 2, matching the
        // placeholder order in _sql.
        _stmt.bindLong(_argIndex, childProfileId)
        _argIndex = 2
        val _tmp: String = __kidsConverters.fromDecisionType(decision)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<VideoDecision> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDecision)
          _tmpDecision = __kidsConverters.toDecisionType(_tmp_1)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Covers every child profile, not just one. The filter is the literal text 'BLOCK' rather than a
   * converted parameter, so it finds the same rows as getDecisionsByType only while
   * fromDecisionType writes exactly that text.
   */
  public override suspend fun getAllBlocked(): List<VideoDecision> {
    val _sql: String = "SELECT * FROM video_decisions WHERE decision = 'BLOCK'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // No parameters to bind, so the statement is used as prepared.
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<VideoDecision> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like getAllBlocked, it spans all profiles and compares against the literal text 'ALLOW', which
   * must match what fromDecisionType stores for these rows to be found.
   */
  public override suspend fun getAllAllowed(): List<VideoDecision> {
    val _sql: String = "SELECT * FROM video_decisions WHERE decision = 'ALLOW'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<VideoDecision> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item =
              VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction and removes every row for the videoId and profile pair,
   * not just one. Matching nothing is not an error.
   */
  public override suspend fun deleteByVideoAndProfile(videoId: String, childProfileId: Long): Unit {
    val _sql: String = "DELETE FROM video_decisions WHERE videoId = ? AND childProfileId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, videoId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, childProfileId)
        // A DELETE returns no rows, so a single step runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no classes, consistent with __kidsConverters being created by this class rather than
     * supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
