package com.obbetra.hisnkids.playback

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import java.io.IOException

/**
 * Reads googlevideo.com media that carries a `clen` query parameter in fixed 2 MiB HTTP Range
 * requests instead of one open-ended request. Other URIs pass straight through.
 */
@UnstableApi
class ChunkedHttpDataSource(
    private val upstreamFactory: DataSource.Factory,
) : DataSource {

    companion object {
        private const val CHUNK_BYTES = 2L * 1024 * 1024
    }

    private val listeners = mutableListOf<TransferListener>()
    private var spec: DataSpec? = null
    private var current: DataSource? = null
    private var chunked = false
    private var position = 0L
    private var end = 0L
    /**
     * Starts at -1 so no real position counts as already retried.
     */
    private var retriedAt = -1L // dedupe one retry per position window

    /**
     * Every upstream, retries included, gets all listeners added so far.
     */
    private fun newUpstream(): DataSource = upstreamFactory.createDataSource().also { ds ->
        listeners.forEach(ds::addTransferListener)
    }

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        val clen = dataSpec.uri.getQueryParameter("clen")?.toLongOrNull()
        val host = dataSpec.uri.host
        // Chunking needs both a googlevideo.com host and a clen that parses as a Long; anything
        // else goes to a single upstream.
        chunked = host != null && host.endsWith("googlevideo.com") && clen != null
        if (!chunked) {
            return newUpstream().also { current = it }.open(dataSpec)
        }
        position = dataSpec.position
        // end is exclusive. For example, position 1,000 with unset length and clen 5,000,000 gives
        // end 5,000,000, and open reports 4,999,000.
        end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.position + dataSpec.length
        } else {
            clen!!
        }
        openChunk()
        // Reports the whole range, not the first chunk's length.
        return end - dataSpec.position
    }

    private fun openChunk() {
        val base = spec!!
        // Full chunks are 2,097,152 bytes; the last shrinks to what remains, e.g. 700,000.
        val size = minOf(CHUNK_BYTES, end - position)
        val chunkSpec = base.buildUpon()
            .setPosition(position)
            .setLength(size)
            .build()
        val ds = newUpstream()
        try {
            ds.open(chunkSpec)
        } catch (e: IOException) {
            // Fresh-connection retry for transient connect problems. Ranges are length-bounded,
            // so at most one chunk is re-fetched.
            val retry = newUpstream()
            retry.open(chunkSpec)
            current = retry
            return
        }
        current = ds
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!chunked) return current!!.read(buffer, offset, length)
        while (position < end) {
            val n = try {
                current!!.read(buffer, offset, length)
            } catch (e: IOException) {
                // De-duped: the same window may fail only once. A repeated failure for a
                // position already retried is surfaced, never looped.
                if (retriedAt == position) throw e
                retriedAt = position
                runCatching { current?.close() }
                openChunk()
                continue
            }
            if (n != C.RESULT_END_OF_INPUT) {
                position += n
                return n
            }
            // End of input before position reaches end closes this range and opens the next at the
            // current position.
            current!!.close() // short chunk body: roll to the next range
            openChunk()
        }
        return C.RESULT_END_OF_INPUT
    }

    /**
     * Before any upstream is opened, this falls back to the requested URI.
     */
    override fun getUri(): Uri? = current?.uri ?: spec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        current?.responseHeaders ?: emptyMap()

    override fun close() {
        try {
            current?.close()
        } finally {
            // current is cleared even if close throws.
            current = null
        }
    }

    class Factory(private val upstreamFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            ChunkedHttpDataSource(upstreamFactory)
    }
}
