package fit.vitruve.vitruve.presentation.utils

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once the user scrolls down to within VISIBLE_THRESHOLD items of the end.
 * No further page is asked for until setLoaded is called.
 */
class RecyclerViewLoadMoreScroll(private val layoutManager: GridLayoutManager) :
    RecyclerView.OnScrollListener() {

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var isLoading = false

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setLoaded() {
        isLoading = false
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0 || isLoading) return
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        if (layoutManager.itemCount <= lastVisibleItem + VISIBLE_THRESHOLD) {
            isLoading = true
            onLoadMoreListener?.onLoadMore()
        }
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 4
    }
}
