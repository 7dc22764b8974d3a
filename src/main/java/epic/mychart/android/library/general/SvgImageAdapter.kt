/*
 * Lists theme image keys in a RecyclerView, showing for each key a bitmap rasterized by
 * ThemeImageLoader beside a WebView that draws the same symbol from a remote sprite. allImageKeys
 * is the full list and showKeys the visible subset; applyFilter rebuilds showKeys, and both
 * addImageKey and setFilter call it and then redraw everything. Until one of those two runs,
 * showKeys is shown exactly as passed in. Loading finishes asynchronously into a result listener
 * that checks the row still holds the same key.
 */
package epic.mychart.android.library.general

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader
import com.brivitra.patientengagement.core.webservice.ServerAddress
import com.brivitra.patientengagement.svgrasterizer.SvgResult
import epic.mychart.android.library.R

/**
 * Discards the result; the remake button uses it to trigger a load without updating any row.
 */
private class IgnoreImageResultListener: (SvgResult) -> Unit {
    override fun invoke(result: SvgResult) {

    }
}

private class SvgImageResultListener(private val imageKey: String, private val viewHolder: SvgImageAdapter.SvgViewHolder): (SvgResult) -> Unit {
    override fun invoke(result: SvgResult) {
        // Rows are recycled, so a result that arrives after the holder has been bound to another
        // key is dropped instead of overwriting that row.
        if (imageKey == viewHolder.imageKey) {
            viewHolder.image.setImageBitmap(result.bitmap)
            // With no errors the text reads "key: " in black; any error list turns the text red.
            viewHolder.text.text = "$imageKey: ${result.errors.joinToString(", ")}"
            if (result.errors.isEmpty()) {
                viewHolder.text.setTextColor(Color.BLACK)
            }
            else {
                viewHolder.text.setTextColor(Color.RED)
            }
        }
    }
}

class SvgImageAdapter(private val imageLoader: ThemeImageLoader, private val allImageKeys: MutableList<String>, private var showKeys: MutableList<String>, private var filter: String) : RecyclerView.Adapter<SvgImageAdapter.SvgViewHolder>() {
    class SvgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.svg_text)!!
        val image: ImageView = view.findViewById(R.id.svg_image)!!
        val webView: WebView = view.findViewById(R.id.svg_webview)!!
        val remakeButton: Button = view.findViewById(R.id.svg_remake)!!
        /**
         * Set at bind time and compared by SvgImageResultListener to detect stale results.
         */
        var imageKey: String? = null
    }

    private fun applyFilter() {
        // A blank filter shows every key; otherwise matching is substring and case-insensitive, so
        // "Arrow" matches "back_arrow".
        if (filter.isBlank()) {
            showKeys.clear()
            showKeys.addAll(allImageKeys)
        }
        else {
            showKeys.clear()
            allImageKeys.forEach {
                if (it.lowercase().contains(filter.lowercase())) {
                    showKeys.add(it)
                }
            }
        }
    }

    private fun onItemClicked(imageKey: String, view: View) {
        imageLoader.loadImageFromLocal(imageKey, IgnoreImageResultListener())
    }

    override fun getItemCount(): Int {
        return showKeys.size
    }

    fun addImageKey(key: String, index: Int? = null) {
        if (index != null) {
            // An index inserts at that position and shifts later keys; without one the key is
            // appended.
            allImageKeys.add(index, key)
        }
        else {
            allImageKeys.add(key)
        }
        applyFilter()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SvgViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.wp_svg_item_svg_row, viewGroup, false)
        return SvgViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: SvgViewHolder, position: Int) {
        val key = showKeys[position]
        // The key must be stored before the load starts so the listener's comparison sees the
        // current key.
        viewHolder.imageKey = key
        imageLoader.loadImageFromLocal(key, SvgImageResultListener(imageKey = key, viewHolder = viewHolder))
        // The WebView draws the same key's symbol from the remote sprite at 150x150, next to the
        // rasterized bitmap.
        // The placeholder host is pointed at the server setting (R.string.server_base_url).
        val baseUrl = ServerAddress.resolve(viewHolder.webView.context, "https://images.example/env/")
        // The key is placed after "#" in the sprite path, so the WebView shows the symbol with
        // that id from the sprite.
        val  html = ("<html><head></head><body style=\"margin: 0px;\">"
                + "<svg width=\"150\" height=\"150\">"
                + "<use xlink:href=\"" + baseUrl + "en-US/images/library.svg#"
                + key
                + "\"></use>"
                + "    </svg></body></html>");
        viewHolder.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

        // Each bind replaces the click listener, so a recycled row reloads its current key rather
        // than an earlier one.
        viewHolder.remakeButton.setOnClickListener { view ->
            onItemClicked(key, view)
        }
    }

    fun setFilter(newFilter: String) {
        filter = newFilter
        applyFilter()
        notifyDataSetChanged()
    }

}
