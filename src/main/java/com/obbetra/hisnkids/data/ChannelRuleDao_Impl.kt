package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.ChannelRule
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION",
      "REMOVAL_OF_CONDITION_WITH_NO_EFFECT")
/**
 * Implements ChannelRuleDao over the channel_rules table, keyed by channelId.
 */
public class ChannelRuleDao_Impl(
  __db: RoomDatabase,
) : ChannelRuleDao {
  private val __db: RoomDatabase

  private val __kidsConverters: KidsConverters = KidsConverters()

  private val __insertAdapterOfChannelRule: EntityInsertAdapter<ChannelRule>

  init {
    this.__db = __db
    this.__insertAdapterOfChannelRule = object : EntityInsertAdapter<ChannelRule>() {
      // REPLACE deletes an existing rule for the same channelId before writing this one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `channel_rules` (`channelId`,`channelName`,`thumbnailUrl`,`status`,`note`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelRule) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.channelName)
        statement.bindText(3, entity.thumbnailUrl)
        val _tmp: String = __kidsConverters.fromChannelStatus(entity.status)
        statement.bindText(4, _tmp)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNote)
        }
        statement.bindLong(6, entity.updatedAt)
      }
    }
  }

  public override suspend fun insertOrUpdate(rule: ChannelRule): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfChannelRule.insert(_connection, rule)
  }

  public override fun getAllRules(): Flow<List<ChannelRule>> {
    val _sql: String = "SELECT * FROM channel_rules ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("channel_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ChannelRule> = mutableListOf()
        while (_stmt.step()) {
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _item: ChannelRule =
              ChannelRule(channelId = _stmt.getText(_columnIndexOfChannelId),channelName = _stmt.getText(_columnIndexOfChannelName),thumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl),status = __kidsConverters.toChannelStatus(_stmt.getText(_columnIndexOfStatus)),note = _tmpNote,updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt))
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
