/*
 * Gathers the layout ids the screens look up into one object, grouped by screen, so lookups read
 * by name. Each value is the int resource id itself, set when the object is first used.
 */
package judi.com.kottlinbase

import com.judi.deppereditor.R

/**
 * Names for the view ids the screens look up. Where the code also tests an id through R.id, the
 * name points at that id.
 */
object ViewIds {
    // dialogs
    val titleText = R.id.titleText
    val messageText = R.id.messageText
    /**
     * positiveButton, negativeButton and watchAdsButton name ids whose layout names start with
     * btn; the other names match their ids.
     */
    val positiveButton = R.id.btnPositive
    val negativeButton = R.id.btnNegative
    val progressMessageText = R.id.progressMessageText
    val unlockMessageText = R.id.unlockMessageText
    val watchAdsButton = R.id.btnWatchAds
    val guideImage = R.id.guideImage
    val closeButton = R.id.closeButton
    val imgBanner = R.id.imgBanner
    val btnClose = R.id.btnClose
    val btnDownload = R.id.btnDownload
    val layoutRoot = R.id.layoutRoot
    val btn3DPhoto = R.id.btn3DPhoto
    val btnBlurPhoto = R.id.btnBlurPhoto

    // lists and panels
    val recyclerView = R.id.recyclerView
    /**
     * progress and progressBar are separate ids, so one layout may hold both views.
     */
    val progress = R.id.progress
    val progressBar = R.id.progressBar
    val seekBar = R.id.seekBar
    val seekLevel = R.id.seekLevel
    val seekFeather = R.id.seekFeather
    val seekFading = R.id.seekFading
    val seekDuration = R.id.seekDuration
    val containerOption = R.id.containerOption
    val containerFading = R.id.containerFading

    // home
    val img1 = R.id.img1
    val img2 = R.id.img2
    val img3 = R.id.img3
    val img4 = R.id.img4
    val img5 = R.id.img5

    // material
    val linearHeader = R.id.linearHeader
    val btnColor = R.id.btnColor
    val btnFlare = R.id.btnFlare
    val btnSticker = R.id.btnSticker
    val btnNoise = R.id.btnNoise

    // result
    val imageResult = R.id.imageResult
    val videoResult = R.id.videoResult
    val bottomPanel = R.id.bottomPanel

    // test screen
    val imageView = R.id.imageView
    val textView = R.id.textView
}
