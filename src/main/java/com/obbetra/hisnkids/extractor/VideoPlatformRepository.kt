package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.extractor.model.ChannelDetails
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary

/**
 * Minimal abstraction over the video platform we pull content from.
 */
interface VideoPlatformRepository {
    suspend fun getChannelVideos(channelUrlOrId: String): Result<List<VideoSummary>>
    /**
     * Repositories without paging inherit an empty next page.
     */
    suspend fun getChannelVideosNextPage(): Result<List<VideoSummary>> = Result.success(emptyList())
    /**
     * Returns false unless paging is implemented.
     */
    fun hasChannelVideosNextPage(): Boolean = false
    suspend fun getChannelInfo(channelUrlOrId: String): Result<ChannelDetails>
    suspend fun getStreamInfo(urlOrId: String): Result<StreamDetails>
    /** Stream details of one video by id; the same as [getStreamInfo]. */
    suspend fun getStreamDetails(videoId: String): Result<StreamDetails> = getStreamInfo(videoId)
    suspend fun getRelatedVideos(videoUrlOrId: String): Result<List<VideoSummary>>
    suspend fun searchVideos(query: String): Result<List<VideoSummary>>
    /**
     * This delegates to searchVideos unless overridden.
     */
    suspend fun search(query: String): Result<List<VideoSummary>> = searchVideos(query)
}
