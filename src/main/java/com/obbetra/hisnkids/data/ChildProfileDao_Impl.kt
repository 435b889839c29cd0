package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.ChildProfile
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION",
      "REMOVAL_OF_CONDITION_WITH_NO_EFFECT")
/**
 * Implements ChildProfileDao over the child_profiles table. The list columns and the enum columns
 * go through KidsConverters.
 */
public class ChildProfileDao_Impl(
  __db: RoomDatabase,
) : ChildProfileDao {
  private val __db: RoomDatabase

  private val __kidsConverters: KidsConverters = KidsConverters()

  private val __insertAdapterOfChildProfile: EntityInsertAdapter<ChildProfile>

  private val __updateAdapterOfChildProfile: EntityDeleteOrUpdateAdapter<ChildProfile>

  init {
    this.__db = __db
    this.__insertAdapterOfChildProfile = object : EntityInsertAdapter<ChildProfile>() {
      // nullif(?, 0) lets an id of 0 auto-generate; a known id replaces that row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `child_profiles` (`id`,`name`,`avatar`,`birthYear`,`birthMonth`,`birthDay`,`ageGroup`,`interests`,`allowedChannels`,`blockedChannels`,`allowedVideos`,`blockedVideos`,`blockedKeywords`,`maximumVideoDurationMinutes`,`dailyWatchLimitMinutes`,`searchEnabled`,`searchMode`,`allowShorts`,`allowLive`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChildProfile) {
        __bindChildProfile(statement, entity)
      }
    }
    this.__updateAdapterOfChildProfile = object : EntityDeleteOrUpdateAdapter<ChildProfile>() {
      // Parameter 22 is the WHERE id; it repeats parameter 1.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `child_profiles` SET `id` = ?,`name` = ?,`avatar` = ?,`birthYear` = ?,`birthMonth` = ?,`birthDay` = ?,`ageGroup` = ?,`interests` = ?,`allowedChannels` = ?,`blockedChannels` = ?,`allowedVideos` = ?,`blockedVideos` = ?,`blockedKeywords` = ?,`maximumVideoDurationMinutes` = ?,`dailyWatchLimitMinutes` = ?,`searchEnabled` = ?,`searchMode` = ?,`allowShorts` = ?,`allowLive` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChildProfile) {
        __bindChildProfile(statement, entity)
        statement.bindLong(22, entity.id)
      }
    }
  }

  // Bind positions follow the column order of the INSERT and UPDATE lists above.
  private fun __bindChildProfile(statement: SQLiteStatement, entity: ChildProfile) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.avatar)
    statement.bindLong(4, entity.birthYear.toLong())
    statement.bindLong(5, entity.birthMonth.toLong())
    statement.bindLong(6, entity.birthDay.toLong())
    statement.bindText(7, __kidsConverters.fromAgeGroup(entity.ageGroup))
    statement.bindText(8, __kidsConverters.fromStringList(entity.interests))
    statement.bindText(9, __kidsConverters.fromStringList(entity.allowedChannels))
    statement.bindText(10, __kidsConverters.fromStringList(entity.blockedChannels))
    statement.bindText(11, __kidsConverters.fromStringList(entity.allowedVideos))
    statement.bindText(12, __kidsConverters.fromStringList(entity.blockedVideos))
    statement.bindText(13, __kidsConverters.fromStringList(entity.blockedKeywords))
    statement.bindLong(14, entity.maximumVideoDurationMinutes.toLong())
    statement.bindLong(15, entity.dailyWatchLimitMinutes.toLong())
    val _tmp: Int = if (entity.searchEnabled) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    statement.bindText(17, __kidsConverters.fromSearchMode(entity.searchMode))
    val _tmp_1: Int = if (entity.allowShorts) 1 else 0
    statement.bindLong(18, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.allowLive) 1 else 0
    statement.bindLong(19, _tmp_2.toLong())
    statement.bindLong(20, entity.createdAt)
    statement.bindLong(21, entity.updatedAt)
  }

  public override suspend fun insert(profile: ChildProfile): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfChildProfile.insertAndReturnId(_connection, profile)
    _result
  }

  public override suspend fun update(profile: ChildProfile): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfChildProfile.handle(_connection, profile)
  }

  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM child_profiles WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: Long): ChildProfile? {
    val _sql: String = "SELECT * FROM child_profiles WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readChildProfiles(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFirst(): ChildProfile? {
    val _sql: String = "SELECT * FROM child_profiles ORDER BY id ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readChildProfiles(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllFlow(): Flow<List<ChildProfile>> {
    val _sql: String = "SELECT * FROM child_profiles ORDER BY id ASC"
    // Re-emits the whole list whenever child_profiles changes.
    return createFlow(__db, false, arrayOf("child_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readChildProfiles(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM child_profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Steps through every row of a SELECT * and builds one ChildProfile per row.
  private fun __readChildProfiles(_stmt: SQLiteStatement): List<ChildProfile> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
    val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
    val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
    val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
    val _columnIndexOfAgeGroup: Int = getColumnIndexOrThrow(_stmt, "ageGroup")
    val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
    val _columnIndexOfAllowedChannels: Int = getColumnIndexOrThrow(_stmt, "allowedChannels")
    val _columnIndexOfBlockedChannels: Int = getColumnIndexOrThrow(_stmt, "blockedChannels")
    val _columnIndexOfAllowedVideos: Int = getColumnIndexOrThrow(_stmt, "allowedVideos")
    val _columnIndexOfBlockedVideos: Int = getColumnIndexOrThrow(_stmt, "blockedVideos")
    val _columnIndexOfBlockedKeywords: Int = getColumnIndexOrThrow(_stmt, "blockedKeywords")
    val _columnIndexOfMaximumVideoDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
        "maximumVideoDurationMinutes")
    val _columnIndexOfDailyWatchLimitMinutes: Int = getColumnIndexOrThrow(_stmt,
        "dailyWatchLimitMinutes")
    val _columnIndexOfSearchEnabled: Int = getColumnIndexOrThrow(_stmt, "searchEnabled")
    val _columnIndexOfSearchMode: Int = getColumnIndexOrThrow(_stmt, "searchMode")
    val _columnIndexOfAllowShorts: Int = getColumnIndexOrThrow(_stmt, "allowShorts")
    val _columnIndexOfAllowLive: Int = getColumnIndexOrThrow(_stmt, "allowLive")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<ChildProfile> = mutableListOf()
    while (_stmt.step()) {
      val _item: ChildProfile =
          ChildProfile(id = _stmt.getLong(_columnIndexOfId),
          name = _stmt.getText(_columnIndexOfName),
          avatar = _stmt.getText(_columnIndexOfAvatar),
          birthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt(),
          birthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt(),
          birthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt(),
          ageGroup = __kidsConverters.toAgeGroup(_stmt.getText(_columnIndexOfAgeGroup)),
          interests = __kidsConverters.toStringList(_stmt.getText(_columnIndexOfInterests)),
          allowedChannels = __kidsConverters.toStringList(_stmt.getText(_columnIndexOfAllowedChannels)),
          blockedChannels = __kidsConverters.toStringList(_stmt.getText(_columnIndexOfBlockedChannels)),
          allowedVideos = __kidsConverters.toStringList(_stmt.getText(_columnIndexOfAllowedVideos)),
          blockedVideos = __kidsConverters.toStringList(_stmt.getText(_columnIndexOfBlockedVideos)),
          blockedKeywords = __kidsConverters.toStringList(_stmt.getText(_columnIndexOfBlockedKeywords)),
          maximumVideoDurationMinutes = _stmt.getLong(_columnIndexOfMaximumVideoDurationMinutes).toInt(),
          dailyWatchLimitMinutes = _stmt.getLong(_columnIndexOfDailyWatchLimitMinutes).toInt(),
          searchEnabled = _stmt.getLong(_columnIndexOfSearchEnabled).toInt() != 0,
          searchMode = __kidsConverters.toSearchMode(_stmt.getText(_columnIndexOfSearchMode)),
          allowShorts = _stmt.getLong(_columnIndexOfAllowShorts).toInt() != 0,
          allowLive = _stmt.getLong(_columnIndexOfAllowLive).toInt() != 0,
          createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
          updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt))
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because KidsConverters is constructed directly above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
