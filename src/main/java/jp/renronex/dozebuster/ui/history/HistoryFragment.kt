/*
 * Shows the stored doze log entries in a scrolling list, with a switch that toggles whether
 * wake-up entries appear and a button that clears the log after confirmation. The view model is
 * obtained in onCreate, so it exists before onCreateView asks it for the first list. Each change,
 * whether a switch toggle or a confirmed clear, asks the view model for a fresh History, passes
 * its list to the adapter through setDozeLogs, and then calls notifyDataSetChanged to redraw.
 */
package jp.renronex.dozebuster.ui.history

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import jp.renronex.dozebuster.R
import jp.renronex.dozebuster.data.DozeLog
import jp.renronex.dozebuster.databinding.HistoryFragmentBinding

class HistoryFragment : Fragment() {

    /**
     * Set only in onCreateView, so the switch listener and the dialog's positive button both
     * depend on the view having been inflated first.
     */
    private lateinit var binding: HistoryFragmentBinding

    private lateinit var viewModel: HistoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = HistoryFragmentBinding.inflate(inflater, container, false)

        val layoutManager = LinearLayoutManager(activity?.application)
        // Tells RecyclerView that its own size does not depend on how many items the adapter
        // holds.
        binding.historyRecyclerView.setHasFixedSize(true)
        binding.historyRecyclerView.layoutManager = layoutManager
        // The first load passes false, so wake-up entries stay hidden until the switch is turned
        // on.
        var history = viewModel.getHistory(false)
        val adapter = DozeLogRecycleViewAdapter(R.layout.history_list_item_layout,history.dozelogs)
        binding.historyRecyclerView.adapter = adapter

        binding.logClearButton.setOnClickListener{
            showClearLogDialog(requireContext())
        }

        // Checked shows wake-up entries and unchecked hides them, because isChecked is passed
        // straight through to getHistory.
        binding.wakeupFilterSwitch.setOnCheckedChangeListener { _, isChecked ->
            history = viewModel.getHistory(isChecked)
            val adapter = binding.historyRecyclerView.adapter as DozeLogRecycleViewAdapter
            adapter.setDozeLogs(history.dozelogs)
            // Required because setDozeLogs only swaps the list reference and does not notify the
            // RecyclerView itself.
            binding.historyRecyclerView.adapter?.notifyDataSetChanged()
        }

        return binding.root
    }

    fun showClearLogDialog(context: Context){
        val builder = AlertDialog.Builder(context)

        builder.setTitle(getString(R.string.clear_log_dialog_title))
                .setMessage(getString(R.string.clear_log_dialog_message))
                .setPositiveButton(getString(R.string.clear_log_yes_button),DialogInterface.OnClickListener{_,_ ->
                    viewModel.clearHistory()
                    var adapter = binding.historyRecyclerView.adapter as DozeLogRecycleViewAdapter
                    // Reloads with wake-up entries hidden, whatever position the switch is in.
                    adapter.setDozeLogs(viewModel.getHistory(false).dozelogs)
                    binding.historyRecyclerView.adapter?.notifyDataSetChanged()
                })
                .setNegativeButton(getString(R.string.clear_log_cancel_button),DialogInterface.OnClickListener{_,_ ->

                })
        // The negative button's listener is empty, so choosing it just dismisses the dialog.
        builder.create().show()
    }

    companion object {
        fun newInstance() = HistoryFragment()
    }

    /**
     * Row layout id and list are supplied by the fragment; the list can be replaced later through
     * setDozeLogs.
     */
    inner class DozeLogRecycleViewAdapter(
            private val resource: Int,
            private var dozeLogs: List<DozeLog>) : RecyclerView.Adapter<DozeLogViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DozeLogViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(resource,parent,false)
            return DozeLogViewHolder(view)
        }

        override fun onBindViewHolder(holder: DozeLogViewHolder, position: Int) {
            val dozeLog = dozeLogs[position]

            // Builds a new formatter on each bind: four-digit year, slash-separated date, then a
            // 24-hour time with quoted literal separators.
            val sdf = SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss",Locale.JAPAN)
            holder.timeText.text = sdf.format(dozeLog.time)
            holder.contentText.text = dozeLog.content
        }

        override fun getItemCount(): Int {
            return dozeLogs.size
        }

        fun setDozeLogs(dozeLogs: List<DozeLog>){
            this.dozeLogs = dozeLogs
        }
    }

    inner class DozeLogViewHolder(var view: View) : RecyclerView.ViewHolder(view){
        /**
         * Both text views are looked up once per holder, not on every bind.
         */
        var timeText: TextView = view.findViewById(R.id.time_text)
        var contentText: TextView = view.findViewById(R.id.content_text)
    }

}
