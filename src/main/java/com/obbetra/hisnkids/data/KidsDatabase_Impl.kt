/*
 * Defines the concrete schema, at version 6, behind KidsDatabase: eight tables covering child
 * profiles, parent settings, per-child video decisions, watch history, favorites, review requests,
 * channel rules and offline videos. When the file is opened, the open delegate creates every table
 * and index if the schema is missing and writes the identity hash into room_master_table. It
 * starts change tracking on each open, clears FTS sync triggers before migrations, and checks the
 * live schema against the expected columns, indices and foreign keys one table at a time. The same
 * eight table names are repeated in createAllTables, dropAllTables, the invalidation tracker and
 * clearAllTables, so adding or renaming a table means editing all four together. Each DAO accessor
 * hands out one instance, built on first use and tied to this database.
 */
package com.obbetra.hisnkids.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete database object that owns the open delegate, change tracking, table clearing, converter
 * requirements and one instance of each of the eight DAOs.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class KidsDatabase_Impl : KidsDatabase() {
  /**
   * The DAO is created on first access and then reused for the lifetime of this database. Kotlin's
   * lazy uses synchronized initialization by default, so two threads racing on the first call
   * still get the same instance. Passing this gives the DAO the database it runs its statements
   * through.
   */
  private val _childProfileDao: Lazy<ChildProfileDao> = lazy {
    ChildProfileDao_Impl(this)
  }

  private val _parentSettingsDao: Lazy<ParentSettingsDao> = lazy {
    ParentSettingsDao_Impl(this)
  }

  private val _videoDecisionDao: Lazy<VideoDecisionDao> = lazy {
    VideoDecisionDao_Impl(this)
  }

  private val _watchHistoryDao: Lazy<WatchHistoryDao> = lazy {
    WatchHistoryDao_Impl(this)
  }

  private val _favoriteVideoDao: Lazy<FavoriteVideoDao> = lazy {
    FavoriteVideoDao_Impl(this)
  }

  private val _childReviewRequestDao: Lazy<ChildReviewRequestDao> = lazy {
    ChildReviewRequestDao_Impl(this)
  }

  private val _channelRuleDao: Lazy<ChannelRuleDao> = lazy {
    ChannelRuleDao_Impl(this)
  }

  private val _offlineVideoDao: Lazy<OfflineVideoDao> = lazy {
    OfflineVideoDao_Impl(this)
  }

  /**
   * Builds the object the library calls while opening the file. The 6 is the schema version: a
   * file stored at a different version goes through the migration path instead of table creation.
   * The first hash literal is the one createAllTables writes into room_master_table and that later
   * opens compare against, so the two copies must stay identical.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "96a2054b9d84c90dae29f3d9ac145c64", "65ec60e0cb97ed88b6b0bb850c34d98d") {
      // Runs when the file has no schema yet, or again after dropAllTables. Every statement uses
      // IF NOT EXISTS, so running it over existing tables neither adds nor changes columns. A
      // column change made here therefore never reaches installed files without a migration. Index
      // names must match the TableInfo.Index names in onValidateSchema exactly.
      public override fun createAllTables(connection: SQLiteConnection) {
        // List-like fields such as interests, allowedChannels and blockedKeywords are each a
        // single TEXT value, so encoding and decoding them happens outside SQL. AUTOINCREMENT
        // keeps SQLite from reusing the id of a deleted profile. Other tables refer to profiles
        // only through a plain childProfileId integer, with no foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `child_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT NOT NULL, `birthYear` INTEGER NOT NULL, `birthMonth` INTEGER NOT NULL, `birthDay` INTEGER NOT NULL, `ageGroup` TEXT NOT NULL, `interests` TEXT NOT NULL, `allowedChannels` TEXT NOT NULL, `blockedChannels` TEXT NOT NULL, `allowedVideos` TEXT NOT NULL, `blockedVideos` TEXT NOT NULL, `blockedKeywords` TEXT NOT NULL, `maximumVideoDurationMinutes` INTEGER NOT NULL, `dailyWatchLimitMinutes` INTEGER NOT NULL, `searchEnabled` INTEGER NOT NULL, `searchMode` TEXT NOT NULL, `allowShorts` INTEGER NOT NULL, `allowLive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // The id is an INTEGER primary key without AUTOINCREMENT. parentPinHash, parentPinSalt and
        // activeChildProfileId are the only nullable columns. The DEFAULT clauses fill columns
        // such as maxBrightnessPercent (50) and nightStartHour (19) when a row is inserted without
        // them. The same defaults appear as strings in onValidateSchema, so changing one requires
        // changing the other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parent_settings` (`id` INTEGER NOT NULL, `parentPinEnabled` INTEGER NOT NULL, `parentPinHash` TEXT, `parentPinSalt` TEXT, `parentPinIterations` INTEGER NOT NULL, `activeChildProfileId` INTEGER, `allowUnknownChannels` INTEGER NOT NULL, `failedPinAttempts` INTEGER NOT NULL, `lockoutUntilTimestamp` INTEGER NOT NULL, `audioProcessingRequired` INTEGER NOT NULL, `eyeWarmFilterEnabled` INTEGER NOT NULL DEFAULT 1, `eyeWarmFilterStrength` REAL NOT NULL DEFAULT 0.2, `maxBrightnessPercent` INTEGER NOT NULL DEFAULT 50, `eyeBreaksEnabled` INTEGER NOT NULL DEFAULT 1, `nightModeEnabled` INTEGER NOT NULL DEFAULT 1, `nightStartHour` INTEGER NOT NULL DEFAULT 19, `nightEndHour` INTEGER NOT NULL DEFAULT 6, `requireMadeForKids` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Only channelId, videoTitle and channelTitle may be NULL here; the identifying columns,
        // the decision text and the timestamp are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_decisions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoId` TEXT NOT NULL, `childProfileId` INTEGER NOT NULL, `decision` TEXT NOT NULL, `channelId` TEXT, `videoTitle` TEXT, `channelTitle` TEXT, `timestamp` INTEGER NOT NULL)")
        // Allows one row per (videoId, childProfileId). A decision on video "abc" for profiles 1
        // and 2 gives two rows, but a second insert of ("abc", 1) violates this index. The insert
        // statement's conflict handling decides what happens then.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_video_decisions_videoId_childProfileId` ON `video_decisions` (`videoId`, `childProfileId`)")
        // Non-unique indices for lookups filtered by channelId or by decision text; many rows may
        // share each value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_video_decisions_channelId` ON `video_decisions` (`channelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_video_decisions_decision` ON `video_decisions` (`decision`)")
        // No unique constraint, so watching the same video twice adds two rows.
        // watchedDurationSeconds and totalDurationSeconds are stored side by side rather than as a
        // ratio.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `watchedDurationSeconds` INTEGER NOT NULL, `totalDurationSeconds` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        // Three independent single-column indices serve filtering by profile, by video and by
        // time. None of them limits duplicates.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_childProfileId` ON `watch_history` (`childProfileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_videoId` ON `watch_history` (`videoId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_timestamp` ON `watch_history` (`timestamp`)")
        // Favorites are stored per profile, with copies of the title, channel and thumbnail so a
        // list can be shown without another lookup.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_videos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorite_videos_childProfileId` ON `favorite_videos` (`childProfileId`)")
        // Unique on (childProfileId, videoId): a profile can favorite a given video only once,
        // while different profiles can each favorite it. The column order is the reverse of the
        // unique index on video_decisions.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorite_videos_childProfileId_videoId` ON `favorite_videos` (`childProfileId`, `videoId`)")
        // With no unique index, a profile can hold several requests for the same video; status is
        // free TEXT, indexed below so requests can be filtered by it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `child_review_requests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `childName` TEXT NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `reasonForReview` TEXT NOT NULL, `status` TEXT NOT NULL, `requestedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_child_review_requests_childProfileId` ON `child_review_requests` (`childProfileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_child_review_requests_status` ON `child_review_requests` (`status`)")
        // Keyed directly by the channelId text, so each channel has at most one rule row and no
        // surrogate id exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_rules` (`channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `status` TEXT NOT NULL, `note` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        // channelId is both the primary key and a named unique index. onValidateSchema expects
        // this index by name, so removing it here alone makes validation fail on new files.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_channel_rules_channelId` ON `channel_rules` (`channelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_rules_status` ON `channel_rules` (`status`)")
        // videoId is the primary key, so at most one downloaded entry exists per video; no
        // secondary indices are created.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_videos` (`videoId` TEXT NOT NULL, `title` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `localFilePath` TEXT NOT NULL, `fileSizeBytes` INTEGER NOT NULL, `downloadedAt` INTEGER NOT NULL, PRIMARY KEY(`videoId`))")
        // room_master_table holds a single row under the fixed id 42. INSERT OR REPLACE overwrites
        // that row rather than adding one. On later opens the stored hash is compared with the
        // delegate's, which catches a schema changed without a version bump.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '96a2054b9d84c90dae29f3d9ac145c64')")
      }

      // Drops only the eight entity tables and leaves room_master_table in place. createAllTables
      // then rebuilds them and overwrites the hash row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `child_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `parent_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `video_decisions`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_history`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_videos`")
        connection.execSQL("DROP TABLE IF EXISTS `child_review_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_videos`")
      }

      // Inserts no seed rows, so parent_settings and every other table start empty after creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on every open, so observers of the tables registered in
      // createInvalidationTracker are told about writes made through this connection.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any full-text-search sync triggers before migration statements run. None of the
      // tables created above are FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // No fix-ups run after migrating; the result is left for schema validation to check.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds an expected description of each table and compares it with what read() reports from
      // the live file. Tables are checked in a fixed order and the method returns at the first
      // mismatch, so one failure reports only one table. The message names the table and its model
      // class and prints both descriptions. A failing result stops the database from opening with
      // an error carrying this text.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsChildProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are: column name, declared type, whether it is NOT NULL, primary key
        // position (1 for the first key column, 0 for non-key columns), and the default as SQL
        // text or null.
        _columnsChildProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsChildProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsChildProfiles.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, 1))
        _columnsChildProfiles.put("birthYear", TableInfo.Column("birthYear", "INTEGER", true, 0,
            null, 1))
        _columnsChildProfiles.put("birthMonth", TableInfo.Column("birthMonth", "INTEGER", true, 0,
            null, 1))
        _columnsChildProfiles.put("birthDay", TableInfo.Column("birthDay", "INTEGER", true, 0,
            null, 1))
        _columnsChildProfiles.put("ageGroup", TableInfo.Column("ageGroup", "TEXT", true, 0, null,
            1))
        _columnsChildProfiles.put("interests", TableInfo.Column("interests", "TEXT", true, 0, null,
            1))
        _columnsChildProfiles.put("allowedChannels", TableInfo.Column("allowedChannels", "TEXT",
            true, 0, null, 1))
        _columnsChildProfiles.put("blockedChannels", TableInfo.Column("blockedChannels", "TEXT",
            true, 0, null, 1))
        _columnsChildProfiles.put("allowedVideos", TableInfo.Column("allowedVideos", "TEXT", true,
            0, null, 1))
        _columnsChildProfiles.put("blockedVideos", TableInfo.Column("blockedVideos", "TEXT", true,
            0, null, 1))
        _columnsChildProfiles.put("blockedKeywords", TableInfo.Column("blockedKeywords", "TEXT",
            true, 0, null, 1))
        _columnsChildProfiles.put("maximumVideoDurationMinutes",
            TableInfo.Column("maximumVideoDurationMinutes", "INTEGER", true, 0, null, 1))
        _columnsChildProfiles.put("dailyWatchLimitMinutes",
            TableInfo.Column("dailyWatchLimitMinutes", "INTEGER", true, 0, null, 1))
        _columnsChildProfiles.put("searchEnabled", TableInfo.Column("searchEnabled", "INTEGER",
            true, 0, null, 1))
        _columnsChildProfiles.put("searchMode", TableInfo.Column("searchMode", "TEXT", true, 0,
            null, 1))
        _columnsChildProfiles.put("allowShorts", TableInfo.Column("allowShorts", "INTEGER", true, 0,
            null, 1))
        _columnsChildProfiles.put("allowLive", TableInfo.Column("allowLive", "INTEGER", true, 0,
            null, 1))
        _columnsChildProfiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsChildProfiles.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        // Empty sets record that child_profiles declares no foreign keys and no indices, matching
        // its CREATE statement, which has none.
        val _foreignKeysChildProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChildProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChildProfiles: TableInfo = TableInfo("child_profiles", _columnsChildProfiles,
            _foreignKeysChildProfiles, _indicesChildProfiles)
        val _existingChildProfiles: TableInfo = read(connection, "child_profiles")
        // Compares name, columns, foreign keys and indices. Suppose a migration left birthDay
        // nullable. The expected notNull=true then differs from the found false, and the method
        // returns at once with the message below.
        if (!_infoChildProfiles.equals(_existingChildProfiles)) {
          // trimMargin strips each leading "|". The text reads: the table with its model class, "
          // Expected:", the expected info, a blank line, " Found:", then the found info.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |child_profiles(com.obbetra.hisnkids.kids.model.ChildProfile).
              | Expected:
              |""".trimMargin() + _infoChildProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingChildProfiles)
        }
        // parent_settings is the one table whose expected columns carry defaults, so both
        // nullability and default text take part in its comparison.
        val _columnsParentSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParentSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsParentSettings.put("parentPinEnabled", TableInfo.Column("parentPinEnabled",
            "INTEGER", true, 0, null, 1))
        // false marks the nullable columns, matching the TEXT and INTEGER columns declared without
        // NOT NULL in createAllTables.
        _columnsParentSettings.put("parentPinHash", TableInfo.Column("parentPinHash", "TEXT", false,
            0, null, 1))
        _columnsParentSettings.put("parentPinSalt", TableInfo.Column("parentPinSalt", "TEXT", false,
            0, null, 1))
        _columnsParentSettings.put("parentPinIterations", TableInfo.Column("parentPinIterations",
            "INTEGER", true, 0, null, 1))
        _columnsParentSettings.put("activeChildProfileId",
            TableInfo.Column("activeChildProfileId", "INTEGER", false, 0, null, 1))
        _columnsParentSettings.put("allowUnknownChannels", TableInfo.Column("allowUnknownChannels",
            "INTEGER", true, 0, null, 1))
        _columnsParentSettings.put("failedPinAttempts", TableInfo.Column("failedPinAttempts",
            "INTEGER", true, 0, null, 1))
        _columnsParentSettings.put("lockoutUntilTimestamp",
            TableInfo.Column("lockoutUntilTimestamp", "INTEGER", true, 0, null, 1))
        _columnsParentSettings.put("audioProcessingRequired", TableInfo.Column("audioProcessingRequired",
            "INTEGER", true, 0, null, 1))
        // Each default string mirrors the DEFAULT clause for the same column in createAllTables,
        // for example "50" for maxBrightnessPercent and "0.2" for the REAL eyeWarmFilterStrength.
        _columnsParentSettings.put("eyeWarmFilterEnabled", TableInfo.Column("eyeWarmFilterEnabled",
            "INTEGER", true, 0, "1", 1))
        _columnsParentSettings.put("eyeWarmFilterStrength", TableInfo.Column("eyeWarmFilterStrength",
            "REAL", true, 0, "0.2", 1))
        _columnsParentSettings.put("maxBrightnessPercent", TableInfo.Column("maxBrightnessPercent",
            "INTEGER", true, 0, "50", 1))
        _columnsParentSettings.put("eyeBreaksEnabled", TableInfo.Column("eyeBreaksEnabled",
            "INTEGER", true, 0, "1", 1))
        _columnsParentSettings.put("nightModeEnabled", TableInfo.Column("nightModeEnabled",
            "INTEGER", true, 0, "1", 1))
        _columnsParentSettings.put("nightStartHour", TableInfo.Column("nightStartHour", "INTEGER",
            true, 0, "19", 1))
        _columnsParentSettings.put("nightEndHour", TableInfo.Column("nightEndHour", "INTEGER", true,
            0, "6", 1))
        _columnsParentSettings.put("requireMadeForKids", TableInfo.Column("requireMadeForKids",
            "INTEGER", true, 0, "0", 1))
        _columnsParentSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysParentSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParentSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParentSettings: TableInfo = TableInfo("parent_settings", _columnsParentSettings,
            _foreignKeysParentSettings, _indicesParentSettings)
        val _existingParentSettings: TableInfo = read(connection, "parent_settings")
        if (!_infoParentSettings.equals(_existingParentSettings)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |parent_settings(com.obbetra.hisnkids.kids.model.ParentSettings).
              | Expected:
              |""".trimMargin() + _infoParentSettings + """
              |
              | Found:
              |""".trimMargin() + _existingParentSettings)
        }
        // The expected video_decisions layout, with three nullable text columns and three indices,
        // must agree column for column with its CREATE statement.
        val _columnsVideoDecisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoDecisions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsVideoDecisions.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, 1))
        _columnsVideoDecisions.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER",
            true, 0, null, 1))
        _columnsVideoDecisions.put("decision", TableInfo.Column("decision", "TEXT", true, 0, null,
            1))
        _columnsVideoDecisions.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null,
            1))
        _columnsVideoDecisions.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", false, 0,
            null, 1))
        _columnsVideoDecisions.put("channelTitle", TableInfo.Column("channelTitle", "TEXT", false, 0,
            null, 1))
        _columnsVideoDecisions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysVideoDecisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoDecisions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index lists its columns in order together with their sort directions. The unique
        // index must list videoId before childProfileId, as its CREATE INDEX statement does, or
        // the sets compare unequal.
        _indicesVideoDecisions.add(TableInfo.Index("index_video_decisions_videoId_childProfileId",
            true, listOf("videoId", "childProfileId"), listOf("ASC", "ASC")))
        _indicesVideoDecisions.add(TableInfo.Index("index_video_decisions_channelId", false,
            listOf("channelId"), listOf("ASC")))
        _indicesVideoDecisions.add(TableInfo.Index("index_video_decisions_decision", false,
            listOf("decision"), listOf("ASC")))
        val _infoVideoDecisions: TableInfo = TableInfo("video_decisions", _columnsVideoDecisions,
            _foreignKeysVideoDecisions, _indicesVideoDecisions)
        val _existingVideoDecisions: TableInfo = read(connection, "video_decisions")
        if (!_infoVideoDecisions.equals(_existingVideoDecisions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |video_decisions(com.obbetra.hisnkids.kids.model.VideoDecision).
              | Expected:
              |""".trimMargin() + _infoVideoDecisions + """
              |
              | Found:
              |""".trimMargin() + _existingVideoDecisions)
        }
        // watch_history expects all eleven columns as NOT NULL, so a migration that adds a
        // nullable column here without updating this list fails validation.
        val _columnsWatchHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWatchHistory.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER",
            true, 0, null, 1))
        _columnsWatchHistory.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, 1))
        _columnsWatchHistory.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0, null,
            1))
        _columnsWatchHistory.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0,
            null, 1))
        _columnsWatchHistory.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null,
            1))
        _columnsWatchHistory.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0,
            null, 1))
        _columnsWatchHistory.put("watchedDurationSeconds",
            TableInfo.Column("watchedDurationSeconds", "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("totalDurationSeconds", TableInfo.Column("totalDurationSeconds",
            "INTEGER", true, 0, null, 1))
        _columnsWatchHistory.put("completed", TableInfo.Column("completed", "INTEGER", true, 0, null,
            1))
        _columnsWatchHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        val _foreignKeysWatchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // All three watch_history indices are non-unique, consistent with repeated viewings
        // producing separate rows.
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_childProfileId", false,
            listOf("childProfileId"), listOf("ASC")))
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_videoId", false,
            listOf("videoId"), listOf("ASC")))
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoWatchHistory: TableInfo = TableInfo("watch_history", _columnsWatchHistory,
            _foreignKeysWatchHistory, _indicesWatchHistory)
        val _existingWatchHistory: TableInfo = read(connection, "watch_history")
        if (!_infoWatchHistory.equals(_existingWatchHistory)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |watch_history(com.obbetra.hisnkids.kids.model.WatchHistoryEntry).
              | Expected:
              |""".trimMargin() + _infoWatchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingWatchHistory)
        }
        // favorite_videos expects nine NOT NULL columns with id as the only key column.
        val _columnsFavoriteVideos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteVideos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFavoriteVideos.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER",
            true, 0, null, 1))
        _columnsFavoriteVideos.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, 1))
        _columnsFavoriteVideos.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0,
            null, 1))
        _columnsFavoriteVideos.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0,
            null, 1))
        _columnsFavoriteVideos.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null,
            1))
        _columnsFavoriteVideos.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0,
            null, 1))
        _columnsFavoriteVideos.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, 1))
        _columnsFavoriteVideos.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysFavoriteVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavoriteVideos.add(TableInfo.Index("index_favorite_videos_childProfileId", false,
            listOf("childProfileId"), listOf("ASC")))
        // The unique pair lists childProfileId first, matching its CREATE INDEX statement; the
        // single-column childProfileId index above is checked as a separate entry.
        _indicesFavoriteVideos.add(TableInfo.Index("index_favorite_videos_childProfileId_videoId",
            true, listOf("childProfileId", "videoId"), listOf("ASC", "ASC")))
        val _infoFavoriteVideos: TableInfo = TableInfo("favorite_videos", _columnsFavoriteVideos,
            _foreignKeysFavoriteVideos, _indicesFavoriteVideos)
        val _existingFavoriteVideos: TableInfo = read(connection, "favorite_videos")
        if (!_infoFavoriteVideos.equals(_existingFavoriteVideos)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |favorite_videos(com.obbetra.hisnkids.kids.model.FavoriteVideo).
              | Expected:
              |""".trimMargin() + _infoFavoriteVideos + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteVideos)
        }
        // child_review_requests expects eleven NOT NULL columns, so every request must carry a
        // child name, thumbnail, reason and status text.
        val _columnsChildReviewRequests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChildReviewRequests.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsChildReviewRequests.put("childProfileId", TableInfo.Column("childProfileId",
            "INTEGER", true, 0, null, 1))
        _columnsChildReviewRequests.put("childName", TableInfo.Column("childName", "TEXT", true, 0,
            null, 1))
        _columnsChildReviewRequests.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null,
            1))
        _columnsChildReviewRequests.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0,
            null, 1))
        _columnsChildReviewRequests.put("channelName", TableInfo.Column("channelName", "TEXT", true,
            0, null, 1))
        _columnsChildReviewRequests.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0,
            null, 1))
        _columnsChildReviewRequests.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true,
            0, null, 1))
        _columnsChildReviewRequests.put("reasonForReview",
            TableInfo.Column("reasonForReview", "TEXT", true, 0, null, 1))
        _columnsChildReviewRequests.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            1))
        _columnsChildReviewRequests.put("requestedAt", TableInfo.Column("requestedAt", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysChildReviewRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChildReviewRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChildReviewRequests.add(TableInfo.Index("index_child_review_requests_childProfileId",
            false, listOf("childProfileId"), listOf("ASC")))
        _indicesChildReviewRequests.add(TableInfo.Index("index_child_review_requests_status", false,
            listOf("status"), listOf("ASC")))
        val _infoChildReviewRequests: TableInfo = TableInfo("child_review_requests",
            _columnsChildReviewRequests, _foreignKeysChildReviewRequests,
            _indicesChildReviewRequests)
        val _existingChildReviewRequests: TableInfo = read(connection, "child_review_requests")
        if (!_infoChildReviewRequests.equals(_existingChildReviewRequests)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |child_review_requests(com.obbetra.hisnkids.kids.model.ChildReviewRequest).
              | Expected:
              |""".trimMargin() + _infoChildReviewRequests + """
              |
              | Found:
              |""".trimMargin() + _existingChildReviewRequests)
        }
        // channelId has primary key position 1 because it is the table's only key column; there is
        // no numeric id.
        val _columnsChannelRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChannelRules.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, 1))
        _columnsChannelRules.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null,
            1))
        _columnsChannelRules.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0,
            null, 1))
        _columnsChannelRules.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsChannelRules.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsChannelRules.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysChannelRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelRules: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected indices include the unique channelId index even though channelId is already
        // the primary key, because the live table has both.
        _indicesChannelRules.add(TableInfo.Index("index_channel_rules_channelId", true,
            listOf("channelId"), listOf("ASC")))
        _indicesChannelRules.add(TableInfo.Index("index_channel_rules_status", false,
            listOf("status"), listOf("ASC")))
        val _infoChannelRules: TableInfo = TableInfo("channel_rules", _columnsChannelRules,
            _foreignKeysChannelRules, _indicesChannelRules)
        val _existingChannelRules: TableInfo = read(connection, "channel_rules")
        if (!_infoChannelRules.equals(_existingChannelRules)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |channel_rules(com.obbetra.hisnkids.kids.model.ChannelRule).
              | Expected:
              |""".trimMargin() + _infoChannelRules + """
              |
              | Found:
              |""".trimMargin() + _existingChannelRules)
        }
        // offline_videos expects no indices, so an index added to the live table by hand would
        // make the index sets differ.
        val _columnsOfflineVideos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfflineVideos.put("videoId", TableInfo.Column("videoId", "TEXT", true, 1, null, 1))
        _columnsOfflineVideos.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsOfflineVideos.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0,
            null, 1))
        _columnsOfflineVideos.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null,
            1))
        _columnsOfflineVideos.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0,
            null, 1))
        _columnsOfflineVideos.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, 1))
        _columnsOfflineVideos.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", true, 0,
            null, 1))
        _columnsOfflineVideos.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", true,
            0, null, 1))
        _columnsOfflineVideos.put("downloadedAt", TableInfo.Column("downloadedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysOfflineVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineVideos: TableInfo = TableInfo("offline_videos", _columnsOfflineVideos,
            _foreignKeysOfflineVideos, _indicesOfflineVideos)
        val _existingOfflineVideos: TableInfo = read(connection, "offline_videos")
        if (!_infoOfflineVideos.equals(_existingOfflineVideos)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |offline_videos(com.obbetra.hisnkids.kids.model.OfflineVideo).
              | Expected:
              |""".trimMargin() + _infoOfflineVideos + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineVideos)
        }
        // Reached only when all eight tables matched; a null message means there is no error text.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps are empty because the schema has no FTS tables or views. Only
   * the eight listed tables can be observed, so a table left out of this list would never notify
   * observers of changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "child_profiles",
        "parent_settings", "video_decisions", "watch_history", "favorite_videos",
        "child_review_requests", "channel_rules", "offline_videos")
  }

  /**
   * Deletes every row from the eight tables in one call. false tells the clear routine that no
   * foreign keys need handling, matching the empty foreign-key sets above. room_master_table is
   * not listed, so the identity hash survives.
   */
  public override fun clearAllTables() {
    super.performClear(false, "child_profiles", "parent_settings", "video_decisions",
        "watch_history", "favorite_videos", "child_review_requests", "channel_rules",
        "offline_videos")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. The library
   * checks these against the converters supplied to the builder and fails at startup if one is
   * missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChildProfileDao::class, ChildProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ParentSettingsDao::class,
        ParentSettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoDecisionDao::class, VideoDecisionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WatchHistoryDao::class, WatchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteVideoDao::class, FavoriteVideoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChildReviewRequestDao::class,
        ChildReviewRequestDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelRuleDao::class, ChannelRuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OfflineVideoDao::class, OfflineVideoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are required, so the builder needs none supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations for reaching version
   * 6.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built instance, so repeated calls return the same DAO object.
   */
  public override fun childProfileDao(): ChildProfileDao = _childProfileDao.value

  public override fun parentSettingsDao(): ParentSettingsDao = _parentSettingsDao.value

  public override fun videoDecisionDao(): VideoDecisionDao = _videoDecisionDao.value

  public override fun watchHistoryDao(): WatchHistoryDao = _watchHistoryDao.value

  public override fun favoriteVideoDao(): FavoriteVideoDao = _favoriteVideoDao.value

  public override fun childReviewRequestDao(): ChildReviewRequestDao = _childReviewRequestDao.value

  public override fun channelRuleDao(): ChannelRuleDao = _channelRuleDao.value

  public override fun offlineVideoDao(): OfflineVideoDao = _offlineVideoDao.value
}
