/*
 * Maps ParentSettings objects to and from rows of the parent_settings table through Room. The two
 * statement adapters built in init hold the SQL text and the bind logic for writes, and insert and
 * update run them on a connection that performSuspending lends in a write transaction. Reads take
 * two routes with the same row mapping: getSettings runs the query once, and getSettingsFlow makes
 * a Flow that runs the query again each time Room reports a change to parent_settings. Every write
 * goes through these adapters, so any row written here wakes up open flows that watch that table.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.ParentSettings
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The suppressed warnings cover the leading-underscore local names and the casts and nullable
 * types this class uses; they do not change how it behaves.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
class ParentSettingsDao_Impl(
  __db: RoomDatabase,
) : ParentSettingsDao {
  /**
   * The database whose connections every method borrows; the adapters prepare their statements on
   * those connections and do not hold a database of their own.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call; the adapter supplies the SQL text and
   * binds one entity for each statement it runs.
   */
  private val __insertAdapterOfParentSettings: EntityInsertAdapter<ParentSettings>

  /**
   * Shared by every update call; unlike the insert adapter, its bind also fills the WHERE key, so
   * it needs one more parameter.
   */
  private val __updateAdapterOfParentSettings: EntityDeleteOrUpdateAdapter<ParentSettings>
  init {
    this.__db = __db
    // The column list and bind order below must match each other one for one: placeholder n takes
    // the value bound at index n, and indices start at 1, not 0.
    this.__insertAdapterOfParentSettings = object : EntityInsertAdapter<ParentSettings>() {
      // With OR REPLACE, a new row that clashes with a unique constraint on an existing row
      // deletes that row and then writes the new one, so insert also serves as an upsert instead
      // of throwing.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `parent_settings` (`id`,`parentPinEnabled`,`parentPinHash`,`parentPinSalt`,`parentPinIterations`,`activeChildProfileId`,`allowUnknownChannels`,`failedPinAttempts`,`lockoutUntilTimestamp`,`audioProcessingRequired`,`eyeWarmFilterEnabled`,`eyeWarmFilterStrength`,`maxBrightnessPercent`,`eyeBreaksEnabled`,`nightModeEnabled`,`nightStartHour`,`nightEndHour`,`requireMadeForKids`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite has no boolean or float column type, so booleans are bound as 1 or 0 and floats are
      // widened to double; the read code in both queries undoes these conversions.
      override fun bind(statement: SQLiteStatement, entity: ParentSettings) {
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.parentPinEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // The nullable fields need an explicit bindNull, because bindText and bindLong take
        // non-null values; a null PIN hash is stored as SQL NULL, not as empty text.
        val _tmpParentPinHash: String? = entity.parentPinHash
        if (_tmpParentPinHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpParentPinHash)
        }
        val _tmpParentPinSalt: String? = entity.parentPinSalt
        if (_tmpParentPinSalt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpParentPinSalt)
        }
        // Int fields are widened to Long for bindLong; the readers narrow them back with toInt.
        statement.bindLong(5, entity.parentPinIterations.toLong())
        val _tmpActiveChildProfileId: Long? = entity.activeChildProfileId
        if (_tmpActiveChildProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpActiveChildProfileId)
        }
        val _tmp_1: Int = if (entity.allowUnknownChannels) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.failedPinAttempts.toLong())
        // Bound as a Long with no conversion, so the stored number is exactly the field's value.
        statement.bindLong(9, entity.lockoutUntilTimestamp)
        val _tmp_2: Int = if (entity.audioProcessingRequired) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.eyeWarmFilterEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        // The widening keeps the float's exact binary value, so 0.3f is stored as
        // 0.30000001192092896, and reading it back with toFloat gives 0.3f again.
        statement.bindDouble(12, entity.eyeWarmFilterStrength.toDouble())
        statement.bindLong(13, entity.maxBrightnessPercent.toLong())
        val _tmp_4: Int = if (entity.eyeBreaksEnabled) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.nightModeEnabled) 1 else 0
        statement.bindLong(15, _tmp_5.toLong())
        statement.bindLong(16, entity.nightStartHour.toLong())
        statement.bindLong(17, entity.nightEndHour.toLong())
        val _tmp_6: Int = if (entity.requireMadeForKids) 1 else 0
        statement.bindLong(18, _tmp_6.toLong())
        statement.bindLong(19, entity.updatedAt)
      }
    }
    // The update adapter binds the same 19 columns as the insert adapter in the same order, then
    // binds the id once more for the WHERE clause.
    this.__updateAdapterOfParentSettings = object : EntityDeleteOrUpdateAdapter<ParentSettings>() {
      // OR ABORT makes a constraint clash fail this statement and throw instead of replacing rows.
      // If no row has the given id, nothing is changed and no error is raised.
      override fun createQuery(): String = "UPDATE OR ABORT `parent_settings` SET `id` = ?,`parentPinEnabled` = ?,`parentPinHash` = ?,`parentPinSalt` = ?,`parentPinIterations` = ?,`activeChildProfileId` = ?,`allowUnknownChannels` = ?,`failedPinAttempts` = ?,`lockoutUntilTimestamp` = ?,`audioProcessingRequired` = ?,`eyeWarmFilterEnabled` = ?,`eyeWarmFilterStrength` = ?,`maxBrightnessPercent` = ?,`eyeBreaksEnabled` = ?,`nightModeEnabled` = ?,`nightStartHour` = ?,`nightEndHour` = ?,`requireMadeForKids` = ?,`updatedAt` = ? WHERE `id` = ?"

      // Indices 1 to 19 mirror the insert binding; if a column is added here, it must also be
      // added to the SET list and to the insert adapter, or the rows will hold mismatched values.
      override fun bind(statement: SQLiteStatement, entity: ParentSettings) {
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.parentPinEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpParentPinHash: String? = entity.parentPinHash
        if (_tmpParentPinHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpParentPinHash)
        }
        val _tmpParentPinSalt: String? = entity.parentPinSalt
        if (_tmpParentPinSalt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpParentPinSalt)
        }
        statement.bindLong(5, entity.parentPinIterations.toLong())
        val _tmpActiveChildProfileId: Long? = entity.activeChildProfileId
        if (_tmpActiveChildProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpActiveChildProfileId)
        }
        val _tmp_1: Int = if (entity.allowUnknownChannels) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.failedPinAttempts.toLong())
        statement.bindLong(9, entity.lockoutUntilTimestamp)
        val _tmp_2: Int = if (entity.audioProcessingRequired) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.eyeWarmFilterEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        statement.bindDouble(12, entity.eyeWarmFilterStrength.toDouble())
        statement.bindLong(13, entity.maxBrightnessPercent.toLong())
        val _tmp_4: Int = if (entity.eyeBreaksEnabled) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.nightModeEnabled) 1 else 0
        statement.bindLong(15, _tmp_5.toLong())
        statement.bindLong(16, entity.nightStartHour.toLong())
        statement.bindLong(17, entity.nightEndHour.toLong())
        val _tmp_6: Int = if (entity.requireMadeForKids) 1 else 0
        statement.bindLong(18, _tmp_6.toLong())
        statement.bindLong(19, entity.updatedAt)
        // The second binding of the id fills the WHERE placeholder, so the row is chosen by the
        // entity's own id. Because SET also writes that same id, the key stays as it was.
        statement.bindLong(20, entity.id)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, so the statement commits as one
   * unit, or rolls back if binding or running it throws.
   */
  public override suspend fun insert(settings: ParentSettings): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfParentSettings.insert(_connection, settings)
  }

  /**
   * handle gives back how many rows changed, but that count is dropped here, so a caller cannot
   * tell a missing row from a successful update.
   */
  public override suspend fun `update`(settings: ParentSettings): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfParentSettings.handle(_connection, settings)
  }

  /**
   * Returns a cold Flow: nothing runs until it is collected, and then the query runs once right
   * away and once more after each invalidation of parent_settings.
   */
  public override fun getSettingsFlow(id: Long): Flow<ParentSettings?> {
    val _sql: String = "SELECT * FROM parent_settings WHERE id = ? LIMIT 1"
    // The table array tells Room which invalidations should trigger a new run; writes made through
    // insert and update above mark parent_settings as changed. The false means the query does not
    // run inside a transaction.
    return createFlow(__db, false, arrayOf("parent_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try and finally close the prepared statement on every path, including a throw from
      // getColumnIndexOrThrow or from a read.
      try {
        var _argIndex: Int = 1
        // The id is the only argument and fills the single placeholder at index 1.
        _stmt.bindLong(_argIndex, id)
        // SELECT * returns columns in the table's declared order, so each index is looked up by
        // name. A missing column throws at this point, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentPinEnabled: Int = getColumnIndexOrThrow(_stmt, "parentPinEnabled")
        val _columnIndexOfParentPinHash: Int = getColumnIndexOrThrow(_stmt, "parentPinHash")
        val _columnIndexOfParentPinSalt: Int = getColumnIndexOrThrow(_stmt, "parentPinSalt")
        val _columnIndexOfParentPinIterations: Int = getColumnIndexOrThrow(_stmt, "parentPinIterations")
        val _columnIndexOfActiveChildProfileId: Int = getColumnIndexOrThrow(_stmt, "activeChildProfileId")
        val _columnIndexOfAllowUnknownChannels: Int = getColumnIndexOrThrow(_stmt, "allowUnknownChannels")
        val _columnIndexOfFailedPinAttempts: Int = getColumnIndexOrThrow(_stmt, "failedPinAttempts")
        val _columnIndexOfLockoutUntilTimestamp: Int = getColumnIndexOrThrow(_stmt, "lockoutUntilTimestamp")
        val _columnIndexOfAudioProcessingRequired: Int = getColumnIndexOrThrow(_stmt, "audioProcessingRequired")
        val _columnIndexOfEyeWarmFilterEnabled: Int = getColumnIndexOrThrow(_stmt, "eyeWarmFilterEnabled")
        val _columnIndexOfEyeWarmFilterStrength: Int = getColumnIndexOrThrow(_stmt, "eyeWarmFilterStrength")
        val _columnIndexOfMaxBrightnessPercent: Int = getColumnIndexOrThrow(_stmt, "maxBrightnessPercent")
        val _columnIndexOfEyeBreaksEnabled: Int = getColumnIndexOrThrow(_stmt, "eyeBreaksEnabled")
        val _columnIndexOfNightModeEnabled: Int = getColumnIndexOrThrow(_stmt, "nightModeEnabled")
        val _columnIndexOfNightStartHour: Int = getColumnIndexOrThrow(_stmt, "nightStartHour")
        val _columnIndexOfNightEndHour: Int = getColumnIndexOrThrow(_stmt, "nightEndHour")
        val _columnIndexOfRequireMadeForKids: Int = getColumnIndexOrThrow(_stmt, "requireMadeForKids")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ParentSettings?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentPinEnabled: Boolean
          val _tmp: Int
          // getLong on a SQL NULL gives 0, so a NULL in a non-nullable column comes back as false
          // or zero instead of throwing.
          _tmp = _stmt.getLong(_columnIndexOfParentPinEnabled).toInt()
          // Any nonzero value counts as true, so a stored 2 reads as true, just like 1.
          _tmpParentPinEnabled = _tmp != 0
          val _tmpParentPinHash: String?
          if (_stmt.isNull(_columnIndexOfParentPinHash)) {
            _tmpParentPinHash = null
          } else {
            _tmpParentPinHash = _stmt.getText(_columnIndexOfParentPinHash)
          }
          val _tmpParentPinSalt: String?
          if (_stmt.isNull(_columnIndexOfParentPinSalt)) {
            _tmpParentPinSalt = null
          } else {
            _tmpParentPinSalt = _stmt.getText(_columnIndexOfParentPinSalt)
          }
          val _tmpParentPinIterations: Int
          // toInt keeps only the low 32 bits, so a stored 4294967297 would read back as 1; values
          // written through the adapters fit, because they began as Int.
          _tmpParentPinIterations = _stmt.getLong(_columnIndexOfParentPinIterations).toInt()
          val _tmpActiveChildProfileId: Long?
          if (_stmt.isNull(_columnIndexOfActiveChildProfileId)) {
            _tmpActiveChildProfileId = null
          } else {
            _tmpActiveChildProfileId = _stmt.getLong(_columnIndexOfActiveChildProfileId)
          }
          val _tmpAllowUnknownChannels: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowUnknownChannels).toInt()
          _tmpAllowUnknownChannels = _tmp_1 != 0
          val _tmpFailedPinAttempts: Int
          _tmpFailedPinAttempts = _stmt.getLong(_columnIndexOfFailedPinAttempts).toInt()
          val _tmpLockoutUntilTimestamp: Long
          _tmpLockoutUntilTimestamp = _stmt.getLong(_columnIndexOfLockoutUntilTimestamp)
          val _tmpAudioProcessingRequired: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAudioProcessingRequired).toInt()
          _tmpAudioProcessingRequired = _tmp_2 != 0
          val _tmpEyeWarmFilterEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEyeWarmFilterEnabled).toInt()
          _tmpEyeWarmFilterEnabled = _tmp_3 != 0
          val _tmpEyeWarmFilterStrength: Float
          // Reverses the double widening done at bind time, so a float written through this DAO
          // comes back as the same float.
          _tmpEyeWarmFilterStrength = _stmt.getDouble(_columnIndexOfEyeWarmFilterStrength).toFloat()
          val _tmpMaxBrightnessPercent: Int
          _tmpMaxBrightnessPercent = _stmt.getLong(_columnIndexOfMaxBrightnessPercent).toInt()
          val _tmpEyeBreaksEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEyeBreaksEnabled).toInt()
          _tmpEyeBreaksEnabled = _tmp_4 != 0
          val _tmpNightModeEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNightModeEnabled).toInt()
          _tmpNightModeEnabled = _tmp_5 != 0
          val _tmpNightStartHour: Int
          _tmpNightStartHour = _stmt.getLong(_columnIndexOfNightStartHour).toInt()
          val _tmpNightEndHour: Int
          _tmpNightEndHour = _stmt.getLong(_columnIndexOfNightEndHour).toInt()
          val _tmpRequireMadeForKids: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequireMadeForKids).toInt()
          _tmpRequireMadeForKids = _tmp_6 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional, so their order must follow the
          // ParentSettings constructor parameters, not the column order of the table.
          _result = ParentSettings(_tmpId,_tmpParentPinEnabled,_tmpParentPinHash,_tmpParentPinSalt,_tmpParentPinIterations,_tmpActiveChildProfileId,_tmpAllowUnknownChannels,_tmpFailedPinAttempts,_tmpLockoutUntilTimestamp,_tmpAudioProcessingRequired,_tmpEyeWarmFilterEnabled,_tmpEyeWarmFilterStrength,_tmpMaxBrightnessPercent,_tmpEyeBreaksEnabled,_tmpNightModeEnabled,_tmpNightStartHour,_tmpNightEndHour,_tmpRequireMadeForKids,_tmpUpdatedAt)
        } else {
          // A null emission means no row exists for this id; the flow keeps running and emits the
          // row once an insert creates it.
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closing here frees the statement before the next invalidation prepares a fresh one, so
        // statements do not pile up while the flow stays open.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read with the same SQL and row mapping as getSettingsFlow; any change to the
   * mapping must be made in both places.
   */
  public override suspend fun getSettings(id: Long): ParentSettings? {
    val _sql: String = "SELECT * FROM parent_settings WHERE id = ? LIMIT 1"
    // The flags ask for a read-only connection with no transaction, which suits a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same single-placeholder binding as in the flow query.
        _stmt.bindLong(_argIndex, id)
        // Name-based lookup, as in the flow query; a missing column throws before step is called.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentPinEnabled: Int = getColumnIndexOrThrow(_stmt, "parentPinEnabled")
        val _columnIndexOfParentPinHash: Int = getColumnIndexOrThrow(_stmt, "parentPinHash")
        val _columnIndexOfParentPinSalt: Int = getColumnIndexOrThrow(_stmt, "parentPinSalt")
        val _columnIndexOfParentPinIterations: Int = getColumnIndexOrThrow(_stmt, "parentPinIterations")
        val _columnIndexOfActiveChildProfileId: Int = getColumnIndexOrThrow(_stmt, "activeChildProfileId")
        val _columnIndexOfAllowUnknownChannels: Int = getColumnIndexOrThrow(_stmt, "allowUnknownChannels")
        val _columnIndexOfFailedPinAttempts: Int = getColumnIndexOrThrow(_stmt, "failedPinAttempts")
        val _columnIndexOfLockoutUntilTimestamp: Int = getColumnIndexOrThrow(_stmt, "lockoutUntilTimestamp")
        val _columnIndexOfAudioProcessingRequired: Int = getColumnIndexOrThrow(_stmt, "audioProcessingRequired")
        val _columnIndexOfEyeWarmFilterEnabled: Int = getColumnIndexOrThrow(_stmt, "eyeWarmFilterEnabled")
        val _columnIndexOfEyeWarmFilterStrength: Int = getColumnIndexOrThrow(_stmt, "eyeWarmFilterStrength")
        val _columnIndexOfMaxBrightnessPercent: Int = getColumnIndexOrThrow(_stmt, "maxBrightnessPercent")
        val _columnIndexOfEyeBreaksEnabled: Int = getColumnIndexOrThrow(_stmt, "eyeBreaksEnabled")
        val _columnIndexOfNightModeEnabled: Int = getColumnIndexOrThrow(_stmt, "nightModeEnabled")
        val _columnIndexOfNightStartHour: Int = getColumnIndexOrThrow(_stmt, "nightStartHour")
        val _columnIndexOfNightEndHour: Int = getColumnIndexOrThrow(_stmt, "nightEndHour")
        val _columnIndexOfRequireMadeForKids: Int = getColumnIndexOrThrow(_stmt, "requireMadeForKids")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ParentSettings?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentPinEnabled: Boolean
          val _tmp: Int
          // Nonzero means true, as in the flow mapping.
          _tmp = _stmt.getLong(_columnIndexOfParentPinEnabled).toInt()
          _tmpParentPinEnabled = _tmp != 0
          val _tmpParentPinHash: String?
          if (_stmt.isNull(_columnIndexOfParentPinHash)) {
            _tmpParentPinHash = null
          } else {
            _tmpParentPinHash = _stmt.getText(_columnIndexOfParentPinHash)
          }
          val _tmpParentPinSalt: String?
          if (_stmt.isNull(_columnIndexOfParentPinSalt)) {
            _tmpParentPinSalt = null
          } else {
            _tmpParentPinSalt = _stmt.getText(_columnIndexOfParentPinSalt)
          }
          val _tmpParentPinIterations: Int
          // Narrowed with toInt, under the same 32-bit rule as in the flow mapping.
          _tmpParentPinIterations = _stmt.getLong(_columnIndexOfParentPinIterations).toInt()
          val _tmpActiveChildProfileId: Long?
          if (_stmt.isNull(_columnIndexOfActiveChildProfileId)) {
            _tmpActiveChildProfileId = null
          } else {
            _tmpActiveChildProfileId = _stmt.getLong(_columnIndexOfActiveChildProfileId)
          }
          val _tmpAllowUnknownChannels: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowUnknownChannels).toInt()
          _tmpAllowUnknownChannels = _tmp_1 != 0
          val _tmpFailedPinAttempts: Int
          _tmpFailedPinAttempts = _stmt.getLong(_columnIndexOfFailedPinAttempts).toInt()
          val _tmpLockoutUntilTimestamp: Long
          _tmpLockoutUntilTimestamp = _stmt.getLong(_columnIndexOfLockoutUntilTimestamp)
          val _tmpAudioProcessingRequired: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAudioProcessingRequired).toInt()
          _tmpAudioProcessingRequired = _tmp_2 != 0
          val _tmpEyeWarmFilterEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEyeWarmFilterEnabled).toInt()
          _tmpEyeWarmFilterEnabled = _tmp_3 != 0
          val _tmpEyeWarmFilterStrength: Float
          // Restores the float that was widened when the row was bound.
          _tmpEyeWarmFilterStrength = _stmt.getDouble(_columnIndexOfEyeWarmFilterStrength).toFloat()
          val _tmpMaxBrightnessPercent: Int
          _tmpMaxBrightnessPercent = _stmt.getLong(_columnIndexOfMaxBrightnessPercent).toInt()
          val _tmpEyeBreaksEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEyeBreaksEnabled).toInt()
          _tmpEyeBreaksEnabled = _tmp_4 != 0
          val _tmpNightModeEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNightModeEnabled).toInt()
          _tmpNightModeEnabled = _tmp_5 != 0
          val _tmpNightStartHour: Int
          _tmpNightStartHour = _stmt.getLong(_columnIndexOfNightStartHour).toInt()
          val _tmpNightEndHour: Int
          _tmpNightEndHour = _stmt.getLong(_columnIndexOfNightEndHour).toInt()
          val _tmpRequireMadeForKids: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequireMadeForKids).toInt()
          _tmpRequireMadeForKids = _tmp_6 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Builds the entity positionally, in the same argument order as the flow mapping.
          _result = ParentSettings(_tmpId,_tmpParentPinEnabled,_tmpParentPinHash,_tmpParentPinSalt,_tmpParentPinIterations,_tmpActiveChildProfileId,_tmpAllowUnknownChannels,_tmpFailedPinAttempts,_tmpLockoutUntilTimestamp,_tmpAudioProcessingRequired,_tmpEyeWarmFilterEnabled,_tmpEyeWarmFilterStrength,_tmpMaxBrightnessPercent,_tmpEyeBreaksEnabled,_tmpNightModeEnabled,_tmpNightStartHour,_tmpNightEndHour,_tmpRequireMadeForKids,_tmpUpdatedAt)
        } else {
          // The caller gets null, not an exception, when the id is missing.
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally runs on every path before performSuspending hands back the
        // connection.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps with the built-in conversions above (booleans to
     * 0 and 1, floats to doubles, longs and text as is), so no custom type converters need to be
     * supplied.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
