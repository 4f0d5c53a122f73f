/*
 * Shows a swipeable series of intro pages handed in through fragment arguments, with a page
 * indicator and skip/next buttons that report back to the hosting activity. newInstance puts the
 * page list in a Bundle, onCreate reads it back, and onViewCreated builds one view per page into
 * the pager adapter, links the indicator and installs the button and page-change listeners. The
 * host must implement OnFragmentInteractionListener or attaching throws. The listener is cleared
 * on detach, so later clicks do nothing.
 */
package lib.codemind.com.chiragaccounting

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import lib.codemind.com.chiragaccounting.dto.AppIntroPages

/**
 * [App Intro] view pager showing features and key details of the App
 *
 */
class AppIntro: Fragment() {

    private var listener: OnFragmentInteractionListener? = null

    private lateinit var mPages : ArrayList<AppIntroPages>

    private lateinit var pagerAdapter : ViewpagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The fragment must be built through newInstance: the !! throws if no list is stored
            // under ARG_APP_INTRO_PAGES.
            mPages = it.getParcelableArrayList(ARG_APP_INTRO_PAGES)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        return inflater.inflate(R.layout.fragment_app_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initUi sets the starting labels and click handlers, and setViewpager then fills the
        // pager that the right button reads.
        initUi()

        setViewpager()
    }

    private fun initUi( ) {
        view!!.findViewById<TextView>(R.id.left_button).text = getString(R.string.skip)
        view!!.findViewById<TextView>(R.id.right_button).text = getString(R.string.next)

        view!!.findViewById<TextView>(R.id.left_button).setOnClickListener (object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.SkipAndLaunch()
            }
        })

        view!!.findViewById<TextView>(R.id.right_button).setOnClickListener (object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Advances one page until the last one. With 3 pages, positions 0 and 1 move
                // forward and position 2 calls FinishAndLaunch instead.
                if (view!!.findViewById<ViewPager>(R.id.viewpager).currentItem <
                    pagerAdapter.count - 1) {
                    view!!.findViewById<ViewPager>(R.id.viewpager).currentItem =
                    view!!.findViewById<ViewPager>(R.id.viewpager).currentItem + 1
                } else {
                    listener?.FinishAndLaunch()
                }
            }
        })
    }

    private fun setViewpager() {

        pagerAdapter = ViewpagerAdapter()
        for (pages in mPages) {
            // Inflated without a parent; the pager adapter attaches each view later.
            val introView : View = LayoutInflater.from(context).inflate(R.layout.app_into_pages,
                null)

            introView.findViewById<ImageView>(R.id.image).setImageResource(pages.drawable)

            introView.findViewById<TextView>(R.id.title).text = pages.title

            introView.findViewById<TextView>(R.id.text).text = pages.text

            pagerAdapter.addView(introView)
        }

        // The adapter is set only after every page view has been added to it.
        view!!.findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
        // Passing true makes the indicator refresh itself when the adapter's contents change.
        view!!.findViewById<TabLayout>(R.id.indicator).setupWithViewPager(
            view!!.findViewById<ViewPager>(R.id.viewpager), true)

        view!!.findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float,
                                            positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // Only selection events change the buttons. Scroll callbacks are left empty.
                    updateActionButtons(position, pagerAdapter.count)
                }
            })
    }

    /**
     * Before the last page the left button shows skip and the right shows next. At position ==
     * total - 1 the left button is cleared and hidden, and the right reads got_it. For example,
     * with total 4, positions 0 to 2 keep Skip/Next and position 3 switches.
     */
    private fun updateActionButtons( position : Int, total : Int) {
        view!!.findViewById<TextView>(R.id.left_button).text = if (position < total - 1)
            getString(R.string.skip) else null

        view!!.findViewById<TextView>(R.id.left_button).visibility = if (position < total - 1)
            View.VISIBLE else View.GONE

        view!!.findViewById<TextView>(R.id.right_button).text = if (position < total - 1)
            getString(R.string.next) else getString(R.string.got_it)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context itself must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that the listener?. calls in the click handlers become no-ops once detached.
        listener = null
    }

    interface OnFragmentInteractionListener {

        fun SkipAndLaunch()
        fun FinishAndLaunch()
    }

    companion object {
        /**
         * Sources for App Intro pages are externally passed via Newinstance.
         * No internal views or local definitions exist.
         *
         * @param appIntroPages Pages of App
         * @return A new instance of fragment AppIntro.
         */
        @JvmStatic
        fun newInstance( appIntroPages : ArrayList<AppIntroPages>) : AppIntro = AppIntro().apply {
            // The page list travels in the arguments Bundle, so it comes back with the fragment's
            // arguments when the fragment is recreated.
            arguments = Bundle().apply {
                    putParcelableArrayList(ARG_APP_INTRO_PAGES, appIntroPages)
                }
            }

        /**
         * Key shared by newInstance, which writes the list, and onCreate, which reads it.
         */
        const val ARG_APP_INTRO_PAGES : String = "App_intro_pages"

        const val CLASS_SIMPLE_NAME : String = "AppIntro"

    }
}
