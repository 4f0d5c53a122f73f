/*
 * Keeps the views in a list and uses each view as its own page key. instantiateItem attaches the
 * stored view and returns it, isViewFromObject matches by identity, and destroyItem only detaches
 * the view, so the list keeps every page.
 */
package lib.codemind.com.chiragaccounting

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * Pages the views given to [addView], in the order they were added.
 */
class ViewpagerAdapter : PagerAdapter() {

    private val views = ArrayList<View>()

    fun addView(view: View) {
        views.add(view)
    }

    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
