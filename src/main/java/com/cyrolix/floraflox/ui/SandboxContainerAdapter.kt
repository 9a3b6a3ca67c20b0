/*
 * Binds a list of SandboxContainer rows into a RecyclerView, colouring each number by status and
 * wiring the texts and action button by type. The adapter never edits the list itself: clicks hand
 * the row's number, position, serial id or id TextView to the callbacks passed in. Each bind
 * clears old listeners before setting new ones, so a recycled row reacts only as its current type
 * allows.
 */
package com.cyrolix.floraflox.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrolix.floraflox.R
import com.cyrolix.floraflox.models.SandboxContainer
import com.cyrolix.floraflox.utils.Constants
import com.cyrolix.floraflox.utils.SharedPreferencesUtils

class SandboxContainerAdapter(
    private val context: Context,
    private val sandboxContainers: MutableList<SandboxContainer>,
    private val addFunction: (String) -> Unit,
    private val removeFunction: (Int, Long) -> Unit,
    private val switchFunction: (Long) -> Unit,
    private val showFunction: (SandboxContainer) -> Unit,
    private val runAutoFunction: (TextView) -> Unit,
    private val goFunction: () -> Unit,
) : RecyclerView.Adapter<SandboxContainerAdapter.SandboxContainerViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SandboxContainerViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.sandbox_container_item_view, parent, false)
        return SandboxContainerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SandboxContainerViewHolder, position: Int) {
        val sandboxContainer = sandboxContainers[position]
        holder.numberTextView.text = sandboxContainer.number
        // The values "Run Auto" and "-" (with any surrounding spaces) are shown as they are; any
        // other id is shown as the saved sandbox name looked up for it.
        if (
            sandboxContainer.serialNumberId == "Run Auto" ||
            sandboxContainer.serialNumberId.trim() == "-"
        ) {
            holder.idTextView.text = sandboxContainer.serialNumberId
        } else {
            holder.idTextView.text =
                SharedPreferencesUtils.getSandboxName(context, sandboxContainer.serialNumberId)
        }
        // Status affects only the background colour of the number text, not the listeners.
        when (sandboxContainer.status) {
            Constants.SandboxContainerStatus.ADD ->
                holder.numberTextView.setBackgroundColor(
                    context.getColor(R.color.sandbox_container_add_status)
                )

            Constants.SandboxContainerStatus.ACTUAL ->
                holder.numberTextView.setBackgroundColor(
                    context.getColor(R.color.sandbox_container_actual_status)
                )

            Constants.SandboxContainerStatus.FREEZE ->
                holder.numberTextView.setBackgroundColor(
                    context.getColor(R.color.sandbox_container_freeze_status)
                )

            Constants.SandboxContainerStatus.BACKGROUND ->
                holder.numberTextView.setBackgroundColor(
                    context.getColor(R.color.sandbox_container_background_status)
                )
        }
        // A recycled holder still has the listeners of the row it showed last: clear them first.
        holder.numberTextView.setOnClickListener(null)
        holder.numberTextView.setOnLongClickListener(null)
        holder.idTextView.setOnClickListener(null)
        when (sandboxContainer.type) {
            Constants.SandboxContainerType.ADD -> {
                holder.actionButton.text = context.getString(R.string.add_button)
                // An ADD row passes its number rather than its serial id.
                holder.actionButton.setOnClickListener { addFunction(sandboxContainer.number) }
            }

            Constants.SandboxContainerType.DELETE -> {
                holder.actionButton.text = context.getString(R.string.delete_button)
                holder.actionButton.setOnClickListener {
                    // Gives the caller the position seen at bind time and the id parsed as a Long;
                    // a non-numeric id makes toLong throw, so DELETE rows need numeric ids such as
                    // the default "0".
                    removeFunction(position, sandboxContainer.serialNumberId.toLong())
                }
                holder.numberTextView.setOnLongClickListener {
                    showFunction(sandboxContainer)
                    // Returning true consumes the long press, so the click listener set below does
                    // not also fire.
                    true
                }
                holder.numberTextView.setOnClickListener {
                    switchFunction(sandboxContainer.serialNumberId.toLong())
                }
            }

            Constants.SandboxContainerType.SETTINGS -> {
                holder.actionButton.text = context.getString(R.string.go_button)
                // The settings row switches with the fixed id 0L instead of a parsed serial id.
                holder.numberTextView.setOnClickListener { switchFunction(0L) }
                // Passes the TextView itself rather than its text, so the callback can read or
                // change it.
                holder.idTextView.setOnClickListener { runAutoFunction(holder.idTextView) }
                holder.actionButton.setOnClickListener { goFunction() }
            }
        }
    }

    override fun getItemCount(): Int {
        return sandboxContainers.size
    }

    /**
     * Looks up the three views once per holder, so each bind reuses them instead of searching the
     * item view again.
     */
    inner class SandboxContainerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberTextView: TextView = itemView.findViewById(R.id.sandbox_container_number)
        val idTextView: TextView = itemView.findViewById(R.id.sandbox_container_id)
        val actionButton: TextView = itemView.findViewById(R.id.sandbox_container_action_button)
    }
}
