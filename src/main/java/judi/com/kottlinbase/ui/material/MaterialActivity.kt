/*
 * Hosts one material fragment at a time in R.id.frm and switches between the color, flare, sticker
 * and noise tabs through the header buttons. It also acts as the MaterialView that the fragments
 * cast their activity to, handing them a ResourceRepository as presenter. initView picks the first
 * tab from the "arg_type" extra and falls back to the sticker tab.
 */
package judi.com.kottlinbase.ui.material

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.judi.deppereditor.R
import judi.com.kottlinbase.ViewIds
import judi.com.kottlinbase.ui.BaseActivity
import judi.com.kottlinbase.ui.Presenter
import judi.com.kottlinbase.ui.depper.ResourceRepository

class MaterialActivity : BaseActivity<Presenter<in MaterialView>>(), MaterialView {
    override val layoutId = R.layout.activity_material

    private var repository: ResourceRepository? = null

    /**
     * Skips the replace when a fragment of the same class (compared by simple name) is already
     * added, so tapping the current tab does not recreate it and reload its list.
     */
    private fun showFragment(fragment: MaterialFragment) {
        try {
            val fr = supportFragmentManager.findFragmentById(R.id.frm)
            if (fr != null && fr.isAdded) {
                if (fr::class.java.simpleName == fragment::class.java.simpleName)
                    return
            }
            supportFragmentManager.beginTransaction().replace(R.id.frm, fragment).commit()
        } catch (e: Exception) {

        }

    }

    /**
     * Creates the repository on first access if initView has not set it yet, so fragments calling
     * it always get a non-null instance.
     */
    override val presenter: ResourceRepository
        get() {
            if (repository == null) {
                repository = ResourceRepository(this)
            }
            return repository!!
        }


    override fun createPresenter(): Presenter<in MaterialView>? {
        return null
    }

    override fun initView() {
        repository = ResourceRepository(this)
        // The accepted values are "COLOR", "FLARE", "STICKER" and "NOISE"; a missing extra or any
        // other value falls through to the sticker tab below.
        if (intent != null && intent.hasExtra("arg_type")) {
            val type = intent.getStringExtra("arg_type")
            when (type) {
                "COLOR" -> {
                    onHeaderClick(findViewById<ImageButton>(ViewIds.btnColor))
                    return
                }
                "FLARE" -> {
                    onHeaderClick(findViewById<ImageButton>(ViewIds.btnFlare))
                    return
                }
                "STICKER" -> {
                    onHeaderClick(findViewById<ImageButton>(ViewIds.btnSticker))
                    return
                }
                "NOISE" -> {
                    onHeaderClick(findViewById<ImageButton>(ViewIds.btnNoise))
                    return
                }
            }

        }

        onHeaderClick(findViewById<ImageButton>(ViewIds.btnSticker))
    }


    /**
     * Tints every header child dark blue and the clicked button white, then shows that button's
     * fragment. Every child of linearHeader is cast to ImageButton, and an unknown id only changes
     * the tints.
     */
    fun onHeaderClick(v: View) {
        val totalChild = findViewById<LinearLayout>(ViewIds.linearHeader).childCount
        var i = 0
        while (i < totalChild) {
            val v = findViewById<LinearLayout>(ViewIds.linearHeader).getChildAt(i)
            (v as ImageButton).setColorFilter(Color.parseColor("#204775"))
            i++
        }
        val btn = v as ImageButton
        btn.setColorFilter(Color.WHITE)
        when (btn.id) {
            R.id.btnColor -> {
                showFragment(ColorMaterialFragment())
            }
            R.id.btnFlare -> {
                showFragment(FlareMaterialFragment())
            }

            R.id.btnSticker -> {
                showFragment(StickerFragment())
            }
            R.id.btnNoise -> {
                showFragment(NoiseMaterialFragment())
            }
            else -> {

            }
        }

    }
}
