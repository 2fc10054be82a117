/*
 * Turns a mixed list of VodStream and Series items into poster cards. onBindViewHolder picks the
 * name, image and genre by the item's type and hands the image to MainActivity.loadImage. Each
 * card's click passes the raw item back to onClick, so the owner must tell the two types apart
 * itself.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream

/** A row of posters of movies or series on the home screen; a click hands the item to onClick. */
class PosterAdapter(private val onClick: (Any) -> Unit, private val showGenre: Boolean = false) :
    RecyclerView.Adapter<PosterAdapter.Holder>() {

    /**
     * Assigning a new list does not notify the adapter. The owner must call a notify method after
     * replacing it, or the rows keep showing the old data.
     */
    var items: List<Any> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.posterImage)
        val name: TextView = view.findViewById(R.id.posterName)
        val genre: TextView = view.findViewById(R.id.posterGenre)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Items of any other type show their toString() with no image and no genre.
        val (name, image, genre) = when (item) {
            is VodStream -> Triple(item.name, item.streamIcon, item.genre)
            is Series -> Triple(item.name, item.cover, item.genre)
            else -> Triple(item.toString(), null, null)
        }
        MainActivity.loadImage(image, holder.image, false)
        holder.name.text = name
        holder.genre.text = genre.orEmpty()
        holder.genre.visibility = if (showGenre && !genre.isNullOrBlank()) View.VISIBLE else View.GONE
        // The listener is set again on every bind because holders are recycled, and each must
        // click the item it now shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
