/*
 * Stores and reads the review requests a child raises about a video, using the
 * child_review_requests table through Room. Writes go through two statement adapters that init
 * builds once, and they run inside a write transaction. Reads either stream a full list or a count
 * through createFlow, which re-runs the SQL each time Room reports that the table changed.
 * RequestStatus crosses the database as text through one KidsConverters instance, used the same
 * way for binding and for decoding, so stored strings and query filters must agree.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION",
      "REMOVAL_OF_CONDITION_WITH_NO_EFFECT")
public class ChildReviewRequestDao_Impl(
  __db: RoomDatabase,
) : ChildReviewRequestDao {
  private val __db: RoomDatabase

  /**
   * One converter shared by both adapters and both list queries. Its string form of a status is
   * what gets stored, filtered on and decoded.
   */
  private val __kidsConverters: KidsConverters = KidsConverters()

  private val __insertAdapterOfChildReviewRequest: EntityInsertAdapter<ChildReviewRequest>

  private val __updateAdapterOfChildReviewRequest: EntityDeleteOrUpdateAdapter<ChildReviewRequest>


  init {
    this.__db = __db
    this.__insertAdapterOfChildReviewRequest = object : EntityInsertAdapter<ChildReviewRequest>() {
      // VALUES positions follow this column list and the bind calls below, so adding a column
      // means editing all three. nullif(?, 0) sends an id of 0 as NULL, so a request built with id
      // 0 never stores 0 as its id. OR REPLACE deletes and replaces a row that clashes on a unique
      // key instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `child_review_requests` (`id`,`childProfileId`,`childName`,`videoId`,`videoTitle`,`channelName`,`channelId`,`thumbnailUrl`,`reasonForReview`,`status`,`requestedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChildReviewRequest) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.childName)
        statement.bindText(4, entity.videoId)
        statement.bindText(5, entity.videoTitle)
        statement.bindText(6, entity.channelName)
        statement.bindText(7, entity.channelId)
        statement.bindText(8, entity.thumbnailUrl)
        statement.bindText(9, entity.reasonForReview)
        // Status is stored as the converter's text in column 10. Reads reverse this with
        // toRequestStatus.
        val _tmp: String = __kidsConverters.fromRequestStatus(entity.status)
        statement.bindText(10, _tmp)
        statement.bindLong(11, entity.requestedAt)
      }
    }
    this.__updateAdapterOfChildReviewRequest = object :
        EntityDeleteOrUpdateAdapter<ChildReviewRequest>() {
      // There are twelve placeholders. The first eleven overwrite every column, id included, and
      // the twelfth picks the row by id. If no row has that id, nothing changes and no error is
      // raised. OR ABORT undoes only this statement on a constraint clash.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `child_review_requests` SET `id` = ?,`childProfileId` = ?,`childName` = ?,`videoId` = ?,`videoTitle` = ?,`channelName` = ?,`channelId` = ?,`thumbnailUrl` = ?,`reasonForReview` = ?,`status` = ?,`requestedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChildReviewRequest) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.childName)
        statement.bindText(4, entity.videoId)
        statement.bindText(5, entity.videoTitle)
        statement.bindText(6, entity.channelName)
        statement.bindText(7, entity.channelId)
        statement.bindText(8, entity.thumbnailUrl)
        statement.bindText(9, entity.reasonForReview)
        val _tmp: String = __kidsConverters.fromRequestStatus(entity.status)
        statement.bindText(10, _tmp)
        statement.bindLong(11, entity.requestedAt)
        // Binds the same id as position 1, so an update rewrites id with its own value and cannot
        // move a row to another id.
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true) and
   * returns the id Room reports for the inserted row.
   */
  public override suspend fun insert(request: ChildReviewRequest): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfChildReviewRequest.insertAndReturnId(_connection, request)
    _result
  }

  /**
   * Uses the same write-transaction setup as insert. The affected-row count from handle is
   * dropped, so callers cannot tell whether any row matched.
   */
  public override suspend fun update(request: ChildReviewRequest): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfChildReviewRequest.handle(_connection, request)
  }

  /**
   * The Flow runs this query on collection and again whenever Room marks child_review_requests as
   * changed, emitting a whole new list each time with the largest requestedAt first. The status
   * argument is converted to its stored text on each run and matched exactly.
   */
  public override fun getRequestsByStatus(status: RequestStatus):
      Flow<List<ChildReviewRequest>> {
    val _sql: String =
        "SELECT * FROM child_review_requests WHERE status = ? ORDER BY requestedAt DESC"
    return createFlow(__db, false, arrayOf("child_review_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String = this@ChildReviewRequestDao_Impl.__kidsConverters.fromRequestStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        // Column positions are looked up by name in the SELECT * result. A missing column throws
        // here before any row is read, so renaming a column breaks this query at run time.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfChildName: Int = getColumnIndexOrThrow(_stmt, "childName")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfReasonForReview: Int = getColumnIndexOrThrow(_stmt, "reasonForReview")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requestedAt")
        val _result: MutableList<ChildReviewRequest> = mutableListOf()
        // step advances one row per call and returns false after the last, so no matching rows
        // gives an empty list, not null.
        while (_stmt.step()) {
          val _item: ChildReviewRequest
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpChildName: String
          _tmpChildName = _stmt.getText(_columnIndexOfChildName)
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
          val _tmpReasonForReview: String
          _tmpReasonForReview = _stmt.getText(_columnIndexOfReasonForReview)
          val _tmpStatus: RequestStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __kidsConverters.toRequestStatus(_tmp_1)
          val _tmpRequestedAt: Long
          _tmpRequestedAt = _stmt.getLong(_columnIndexOfRequestedAt)
          _item =
              ChildReviewRequest(id = _tmpId,childProfileId = _tmpChildProfileId,childName = _tmpChildName,videoId = _tmpVideoId,videoTitle = _tmpVideoTitle,channelName = _tmpChannelName,channelId = _tmpChannelId,thumbnailUrl = _tmpThumbnailUrl,reasonForReview = _tmpReasonForReview,status = _tmpStatus,requestedAt = _tmpRequestedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // finally closes the statement even when binding, lookup or decoding throws.
        _stmt.close()
      }
    }
  }

  /**
   * Maps rows the same way as getRequestsByStatus but without a filter: every request, largest
   * requestedAt first, re-emitted on each change to the table.
   */
  public override fun getAllRequests(): Flow<List<ChildReviewRequest>> {
    val _sql: String = "SELECT * FROM child_review_requests ORDER BY requestedAt DESC"
    return createFlow(__db, false, arrayOf("child_review_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfChildName: Int = getColumnIndexOrThrow(_stmt, "childName")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfReasonForReview: Int = getColumnIndexOrThrow(_stmt, "reasonForReview")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requestedAt")
        val _result: MutableList<ChildReviewRequest> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChildReviewRequest
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpChildName: String
          _tmpChildName = _stmt.getText(_columnIndexOfChildName)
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
          val _tmpReasonForReview: String
          _tmpReasonForReview = _stmt.getText(_columnIndexOfReasonForReview)
          val _tmpStatus: RequestStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __kidsConverters.toRequestStatus(_tmp)
          val _tmpRequestedAt: Long
          _tmpRequestedAt = _stmt.getLong(_columnIndexOfRequestedAt)
          _item =
              ChildReviewRequest(id = _tmpId,childProfileId = _tmpChildProfileId,childName = _tmpChildName,videoId = _tmpVideoId,videoTitle = _tmpVideoTitle,channelName = _tmpChannelName,channelId = _tmpChannelId,thumbnailUrl = _tmpThumbnailUrl,reasonForReview = _tmpReasonForReview,status = _tmpStatus,requestedAt = _tmpRequestedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPendingCountFlow(): Flow<Int> {
    // Matches the literal text PENDING, so this count agrees with getRequestsByStatus only if the
    // converter stores that status as exactly PENDING.
    val _sql: String = "SELECT COUNT(*) FROM child_review_requests WHERE status = 'PENDING'"
    return createFlow(__db, false, arrayOf("child_review_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns one row, so the else branch is only a fallback. The 64-bit count
        // is narrowed with toInt.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because no converter is requested from the database; KidsConverters is constructed
     * directly in a field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
