/*
 * Builds a toolbar screen with a grid of menu tiles and a banner image, on top of an activity
 * holding two presenters. In onCreate the subclass supplies the tiles through setupGridMenu and
 * sets up the banner through initBanner. A tap on a tile looks up its GridMenu by position and
 * forwards it to onClickMenu, which subclasses must override because the default throws.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.lorvizo.trackingm.push.core.mvp.presenter.PushPresenter
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter

abstract class BaseMenuActivity<P1 : Presenter, P2: PushPresenter> : PairPresenterActivity<P1, P2>(), GridViewCustomAdapter.OnClickMenuListener {

    protected var gridViewCustomAdapter: GridViewCustomAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base_menu)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter is set before the click listener is added, because the listener reads items
        // back from the grid's adapter by position.
        val adapter = GridViewCustomAdapter(this, setupGridMenu())
        findViewById<GridView>(R.id.gv_menu).adapter = adapter

        findViewById<GridView>(R.id.gv_menu).setOnItemClickListener { _, _, i, _ ->
            val menu = findViewById<GridView>(R.id.gv_menu).getItemAtPosition(i) as GridViewCustomAdapter.GridMenu

            onClickMenu(menu, i)
        }

        initBanner(findViewById<ImageView>(R.id.banner))
    }

    override fun onClickMenu(gridMenu: GridViewCustomAdapter.GridMenu, position: Int) {
        throw UnsupportedOperationException("not implemented")
    }

    protected abstract fun initBanner(banner: ImageView)
    protected abstract fun setupGridMenu(): List<GridViewCustomAdapter.GridMenu>
}
