package com.obbetra.hisnkids

import android.app.Application
import android.os.Build
import com.obbetra.hisnkids.audio.AudioProcessingController
import com.obbetra.hisnkids.audio.DtlnAudioSeparationEngine
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.util.AppLog
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Application singleton for Hisn Kids.
 * Initializes database and manager instances once at startup.
 */
class HisnApp : Application() {

    lateinit var database: KidsDatabase
        private set

    lateinit var modeManager: KidsModeManager
        private set

    lateinit var contentPolicy: KidsContentPolicy
        private set

    lateinit var videoRepository: VideoPlatformRepository
        private set

    lateinit var recommendationEngine: KidsRecommendationEngine
        private set

    lateinit var watchTimeManager: WatchTimeManager
        private set

    lateinit var offlineVideoManager: OfflineVideoManager
        private set

    lateinit var dtlnEngine: DtlnAudioSeparationEngine
        private set

    lateinit var audioController: AudioProcessingController
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so code run later in onCreate can reach HisnApp.instance.
        instance = this
        // Clear cached model files and stored audio engine settings.
        File(filesDir, "models").deleteRecursively()
        getSharedPreferences("audio_engine", MODE_PRIVATE).edit().clear().apply()
        AppLog.i("HisnApp", "start: ${Build.MODEL} Android ${Build.VERSION.RELEASE} cores=${Runtime.getRuntime().availableProcessors()}")
        // Log uncaught exceptions, then pass them on to the previous handler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The old handler is read before replacing it, so this lambda passes crashes on to it
        // rather than to itself. With no old handler, the crash is only logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLog.e("HisnCrash", "Uncaught on ${thread.name}", throwable)
            previousHandler?.uncaughtException(thread, throwable)
        }

        // Order matters: contentPolicy needs modeManager, recommendationEngine needs
        // contentPolicy, and offlineVideoManager needs database.
        database = KidsDatabase.getInstance(this)
        modeManager = KidsModeManager.getInstance(this)
        contentPolicy = KidsContentPolicy(modeManager)
        videoRepository = NewPipeVideoPlatformRepository()
        recommendationEngine = KidsRecommendationEngine(contentPolicy)
        watchTimeManager = WatchTimeManager(this)
        offlineVideoManager = OfflineVideoManager(this, database.offlineVideoDao())
        
        // Load the DTLN models from assets and warm the engine up in the background;
        // fall back to an engine without models if the assets can't be read.
        try {
            val model1Bytes = assets.open("models/dtln/model_1.onnx").use { it.readBytes() }
            val model2Bytes = assets.open("models/dtln/model_2.onnx").use { it.readBytes() }
            dtlnEngine = DtlnAudioSeparationEngine(model1Bytes, model2Bytes)
            // This launch is not awaited, so onCreate returns while load and warmup may still run.
            // The surrounding try does not catch their failures: the handler logs them instead of
            // letting them crash the app, and the processor's own retry reloads the engine later.
            CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, e ->
                AppLog.e("HisnApp", "DTLN engine load or warmup failed", e)
            }).launch {
                dtlnEngine.load()
                dtlnEngine.warmup()
                AppLog.i("HisnApp", "DTLN audio separation engine initialized and warmed up")
            }
        } catch (e: Throwable) {
            AppLog.e("HisnApp", "Failed to load DTLN models from assets", e)
            dtlnEngine = DtlnAudioSeparationEngine()
        }
        
        val processor = HisnAudioProcessor(dtlnEngine)
        audioController = AudioProcessingController(dtlnEngine, processor)
    }

    companion object {
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var instance: HisnApp
            private set
    }
}
