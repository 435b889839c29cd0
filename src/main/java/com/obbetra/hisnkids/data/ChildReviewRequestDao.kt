package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface ChildReviewRequestDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(request: ChildReviewRequest): Long

    @Update
    suspend fun update(request: ChildReviewRequest)

    @Query("SELECT * FROM child_review_requests WHERE status = :status ORDER BY requestedAt DESC")
    fun getRequestsByStatus(status: RequestStatus): Flow<List<ChildReviewRequest>>

    @Query("SELECT * FROM child_review_requests ORDER BY requestedAt DESC")
    fun getAllRequests(): Flow<List<ChildReviewRequest>>

    @Query("SELECT COUNT(*) FROM child_review_requests WHERE status = 'PENDING'")
    fun getPendingCountFlow(): Flow<Int>
}
