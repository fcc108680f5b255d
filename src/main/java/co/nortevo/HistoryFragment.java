/*
 * Lists the core's call logs in a ListView, most recent first. The logs list is the single store:
 * onResume refills and sorts it, the adapter draws rows from it, and a click reads the same
 * position from it to build the detail screen's arguments.
 */
package co.nortevo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.core.CallDirection;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCallLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The core's call logs, newest first. A row opens HistoryDetailFragment.
 */
public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Filled only in onResume, so its positions always match the rows the adapter shows.
     */
    private final List<LinphoneCallLog> logs = new ArrayList<LinphoneCallLog>();
    private HistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        ListView list = (ListView) view.findViewById(R.id.historyList);
        list.setEmptyView(view.findViewById(R.id.historyEmpty));
        adapter = new HistoryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a call made meanwhile shows up.
        logs.clear();
        // GappManager must hold a core here, because getLc's result is used without a check.
        logs.addAll(Arrays.asList(GappManager.getLc().getCallLogs()));
        Collections.sort(logs, new Comparator<LinphoneCallLog>() {
            @Override
            public int compare(LinphoneCallLog a, LinphoneCallLog b) {
                // The arguments are swapped to get newest first: timestamps 100, 300 and 200 sort
                // as 300, 200, 100.
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        adapter.notifyDataSetChanged();
        if (MainActivity.instance() != null) {
            MainActivity.instance().selectMenu(FragmentsAvailable.HISTORY);
        }
    }

    private static LinphoneAddress remoteAddress(LinphoneCallLog log) {
        // An incoming log shows the caller (From); any other direction shows the callee (To).
        return log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
    }

    /** The keys HistoryDetailFragment translates: Missed, Incoming or Outgoing. */
    private static String callStatus(LinphoneCallLog log) {
        // Missed is checked first, so a missed incoming call reads Missed, not Incoming.
        if (log.getStatus() == LinphoneCallLog.CallStatus.Missed)
            return "Missed";
        return log.getDirection() == CallDirection.Incoming ? "Incoming" : "Outgoing";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LinphoneCallLog log = logs.get(position);
        LinphoneAddress address = remoteAddress(log);
        // The time is hours and minutes in the default time zone, and the raw timestamp, as a
        // decimal string, is passed as the call date.
        String time = new SimpleDateFormat("HH:mm").format(new Date(log.getTimestamp()));
        // The display name may be null when no contact matches; HistoryDetailFragment receives it
        // that way.
        MainActivity.instance().displayHistoryDetail(address.asStringUriOnly(),
                GappUtils.getContactNameFromNumberOrNull(address.getUserName(), getActivity()),
                callStatus(log), time, String.valueOf(log.getTimestamp()));
    }

    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, because the whole list is rebuilt on each resume.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field is set below, so nothing from the earlier
            // log stays visible.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.history_cell, parent, false);
            LinphoneCallLog log = logs.get(position);
            String status = callStatus(log);
            // Maps the status key from callStatus to its string resource, with Outgoing as the
            // remaining case.
            int direction = status.equals("Missed") ? R.string.call_state_missed
                    : status.equals("Incoming") ? R.string.call_state_incoming : R.string.call_state_outgoing;

            ((TextView) view.findViewById(R.id.historyName)).setText(
                    GappUtils.getContactNameFromNumber(remoteAddress(log).getUserName(), parent.getContext()));
            ((TextView) view.findViewById(R.id.historyDirection)).setText(direction);
            ((TextView) view.findViewById(R.id.historyDate)).setText(
                    GappUtils.timestampToHumanDate(parent.getContext(), log.getTimestamp()));
            return view;
        }
    }
}
