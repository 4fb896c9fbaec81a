/*
 * Sets up the application: keeps the running instance reachable and gives Coil an image loader
 * that decodes SVG and crossfades images.
 */
package com.zalnelia.plus

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder

class ZalneLiaApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true)
            .build()

    /**
     * Set only in onCreate; reading it before then throws, because it is lateinit.
     */
    companion object { lateinit var instance: ZalneLiaApp; private set }
}
