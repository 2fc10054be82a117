/*
 * Lists playlist entries as one-label rows. setItems swaps the whole list and redraws every row,
 * and a click on a row passes that entry to onClick.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.models.AppInfoModel

/** The activation screen's list of playlists; a click on a row hands its playlist to onClick. */
class PlaylistAdapter(private val onClick: (AppInfoModel.UrlModel) -> Unit) :
    RecyclerView.Adapter<PlaylistAdapter.Holder>() {

    private var items: List<AppInfoModel.UrlModel> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtPlaylistName)
    }

    fun setItems(list: List<AppInfoModel.UrlModel>) {
        items = list
        // notifyDataSetChanged rebinds every row, since the old and new lists are never compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // A playlist with a null name is labelled by its url instead.
        holder.name.text = item.name ?: item.url
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
