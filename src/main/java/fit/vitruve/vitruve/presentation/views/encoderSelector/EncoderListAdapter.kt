/*
 * Shows connected and discovered Bluetooth encoders in one RecyclerView list. The two backing
 * lists are replaced through updateConnectedEncoders and updateDiscoveredEncoders. The encoders
 * property merges them into a list sorted by MAC address, and getItemCount, onBindViewHolder and
 * encoder(position) all index into it. Connected entries are styled as raised grey cards with an
 * optional battery level; discovered entries are flat and show no battery. Item clicks report the
 * adapter position to the callback.
 */
package fit.vitruve.vitruve.presentation.views.encoderSelector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ItemEncoderBinding
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.VitruveBluetoothPeripheral
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

/**
 * A RecyclerView Adapter of connected and discovered bluetooth encoders
 */
class EncoderListAdapter(
    private val discoveredEncoders: MutableList<DiscoveredBluetoothEncoder> = mutableListOf(),
    private val connectedEncoders: MutableList<BluetoothEncoder> = mutableListOf(),
    private val callback: RecyclerViewCallback
) : RecyclerView.Adapter<EncoderListAdapter.ViewHolder>() {
    /**
     * Rebuilt on every access. Connected encoders go in first, so one that shares a MAC with a
     * discovered encoder wins. Example: connected [B] and discovered [A, B, A] give [A, B], where
     * B is the connected instance.
     */
    val encoders: List<VitruveBluetoothPeripheral>
        get() = buildList<VitruveBluetoothPeripheral> {
            addAll(connectedEncoders)
            discoveredEncoders.forEach { discoveredEncoder ->
                if (none { it.macAddress == discoveredEncoder.macAddress })
                    add(discoveredEncoder)
            }
        }.sortedBy { it.macAddress }

    /**
     * custom ViewHolder to show encoders data
     *
     * @param view View to inject the data in
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val batteryLevelTextView: TextView =
            view.findViewById(R.id.battery_level_encoder)
        val titleTextView: TextView = view.findViewById(R.id.name_encoder)
        val rootEncoderLayout: MaterialCardView = view.findViewById(R.id.root_encoder)
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): ViewHolder = ViewHolder(
        ItemEncoderBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false).root
    ).apply {
        // The position is read when the click happens, so a rebound holder reports its current
        // position rather than its original one.
        itemView.setOnClickListener {
            callback.onItemClick(bindingAdapterPosition)
        }
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int
    ) {
        val context = viewHolder.itemView.context ?: return
        val encoder = encoders[position]
        // Every view property is set in both branches because holders are reused, and stale
        // styling from a previous item must be overwritten.
        if (encoder is BluetoothEncoder) {
            val batteryLevel = encoder.batteryLevel
            viewHolder.rootEncoderLayout.setCardBackgroundColor(ResourcesCompat(context).getColorFromAttr(R.attr.grayColor))
            viewHolder.rootEncoderLayout.cardElevation = 4.0f
            if (batteryLevel == null) {
                viewHolder.batteryLevelTextView.visibility = View.GONE
            } else {
                viewHolder.batteryLevelTextView.visibility = View.VISIBLE
                viewHolder.batteryLevelTextView.text = "$batteryLevel%"
                // A level of 20 shows red; a level of 21 shows teal.
                if (batteryLevel <= 20) {
                    viewHolder.batteryLevelTextView.setTextColor(
                        ResourcesCompat(context).getColor(
                            R.color.red
                        )
                    )
                } else {
                    viewHolder.batteryLevelTextView.setTextColor(
                        ResourcesCompat(context).getColor(
                            R.color.vitruve_teal_dark
                        )
                    )
                }
            }
        } else {
            viewHolder.rootEncoderLayout.setCardBackgroundColor(ResourcesCompat(context).getColorFromAttr(R.attr.lightDarkColor))
            viewHolder.rootEncoderLayout.cardElevation = 0.0f
            viewHolder.batteryLevelTextView.visibility = View.GONE
        }


        viewHolder.titleTextView.text = encoder.name
    }

    /**
     * @return count of items to show
     */
    override fun getItemCount(): Int {
        return encoders.size
    }

    private fun updateDiscoveredEncodersWithoutNotifying(newDiscoveredEncoders: List<DiscoveredBluetoothEncoder>) {
        // List equality compares contents. If the argument is this same list, the early return
        // also stops the clear below from emptying it before addAll.
        if (discoveredEncoders == newDiscoveredEncoders) {
            return
        }

        discoveredEncoders.clear()
        discoveredEncoders.addAll(newDiscoveredEncoders)
    }

    fun updateDiscoveredEncoders(newDiscoveredEncoders: List<DiscoveredBluetoothEncoder>) {
        updateDiscoveredEncodersWithoutNotifying(newDiscoveredEncoders)
        // Notifies even when the contents were equal and nothing was replaced.
        notifyDataSetChanged()
    }

    fun updateConnectedEncoders(newConnectedEncoders: List<BluetoothEncoder>) {
        // Unlike updateDiscoveredEncoders, this returns without notifying when the contents are
        // unchanged.
        if (connectedEncoders == newConnectedEncoders) {
            return
        }
        connectedEncoders.clear()
        connectedEncoders.addAll(newConnectedEncoders)
        notifyDataSetChanged()
    }


    /**
     * Uses the same merged and sorted order as onBindViewHolder, so a clicked position maps to the
     * encoder shown there. An out-of-range position throws IndexOutOfBoundsException.
     */
    fun encoder(position: Int): VitruveBluetoothPeripheral {
        return encoders[position]
    }
}
