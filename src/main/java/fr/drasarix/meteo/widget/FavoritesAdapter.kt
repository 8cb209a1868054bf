/*
 * Shows a list of slugs as rows, each of which loads its own weather after it is drawn.
 * updateSlugs replaces the list and redraws every row. onBindViewHolder fills the name and slug at
 * once and shows placeholders, then launches a coroutine in the caller's scope that fetches on the
 * IO dispatcher. It writes the temperature and icon back only if the row still shows the same
 * slug. Tapping a row passes its slug to onItemClick.
 */
package fr.drasarix.meteo.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoritesAdapter(
    private val scope: CoroutineScope,
    private val onItemClick: (slug: String) -> Unit
) : RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

    /**
     * The list behind the rows, changed only by updateSlugs.
     */
    private val slugs = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val slug = slugs[position]
        holder.tvName.text = slugToLabel(slug)
        holder.tvSlug.text = slug
        // Placeholders clear the temperature and icon a recycled holder kept from its last row
        // until the fetch returns.
        holder.tvTemp.text = "…"
        holder.ivIcon.setImageDrawable(null)

        holder.itemView.setOnClickListener { onItemClick(slug) }

        // Each bind starts a new fetch, so rebinding a row loads it again.
        scope.launch {
            val data = withContext(Dispatchers.IO) { WeatherApiHelper.fetchWeather(slug) }
            // The holder may have been rebound to another item, or the list replaced, while loading
            if (holder.bindingAdapterPosition != position || slugs.getOrNull(position) != slug) return@launch
            // A null result or temperature shows "--", and a temperature of 21 shows "21°".
            holder.tvTemp.text = data?.temp?.let { "$it°" } ?: "--"
            // Icon id is the file name of the icon URL without its extension
            SvgLoader.load(data?.iconUrl?.substringAfterLast("/")?.substringBeforeLast(".")?.toIntOrNull(), holder.ivIcon)
        }
    }

    override fun getItemCount() = slugs.size

    fun updateSlugs(newSlugs: List<String>) {
        slugs.clear()
        slugs.addAll(newSlugs)
        // Redraws every row, so each visible row fetches again.
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvFavName)
        val tvSlug: TextView = view.findViewById(R.id.tvFavSlug)
        val tvTemp: TextView = view.findViewById(R.id.tvFavTemp)
        val ivIcon: ImageView = view.findViewById(R.id.ivFavIcon)
    }
}
