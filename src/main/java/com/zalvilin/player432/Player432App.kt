package com.zalvilin.player432

import android.app.Application

class Player432App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Stored state loads first. The async jobs start last, after preferences are available.
        AppStore.load(this)
        LicenseManager.init(this)
        ToneController.initPrefs(this)
        VolumeBus.initPrefs(this)
        DownloadsPrefs.load(this)
        Schedules.load(this)
        // Alarms don't outlive the process, so a restart arms them again from the saved settings.
        Schedules.rearmAll(this)
        YtDownloader.initAsync(this)
        AmbiencePack.ensureAsync(this)
    }
}
