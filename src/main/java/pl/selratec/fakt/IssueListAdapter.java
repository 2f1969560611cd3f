/*
 * Read-only list adapter whose lines are all built once in the constructor: one line for an active
 * subscription, then one line per paid entry, with dates formatted as dd.MM.yyyy. Nothing updates
 * the data afterwards, so a new adapter is needed to show cache changes.
 */
package pl.selratec.fakt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.cache2.Download;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.Job;
import com.obnomex.p4p.cache2.Product;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

final class IssueListAdapter extends BaseAdapter {
    private Context context;
    private Vector<String> data = new Vector<String>();
    private int layout;

    /**
     * currentItemId and paidId are string resource ids of format strings, and a paidId of 0 skips
     * the paid lines. The session must have a current item, because its publication is read
     * without a null check.
     */
    public IssueListAdapter(Context context0, int layout0, int currentItemId, int paidId) {
        this.context = context0;
        this.layout = layout0;
        SimpleDateFormat dfmt = new SimpleDateFormat("dd.MM.yyyy");
        final App cbApp = App.getInstance();

        //add subs
        Issue current = cbApp.getSession().getCurrentItem();
        Group group = current.getPublication();

        com.obnomex.p4p.cache2.EntitlementCache cache = App.getInstance().getCache();

        AppSession.getInstance();
        // Looks up the subscription for the current date. Its line fills the first format with the
        // product title and the end date.
        Download sub = cache.findSubscription(group, AppSession.currentDate());
        if (sub != null) {
            // The Product built from the group, the download's name and its page count only
            // supplies the title.
            Product p1 = new Product(group, sub.getName(), sub.getPageCount());
            String str = String.format(this.context.getString(currentItemId), p1.getTitle(), dfmt.format(sub.getEndDate()));
            this.data.add(str);
        }

        //add paid issues
        if (paidId != 0) {
            List<Job> entries = cache.getEntriesFor(group, true, com.obnomex.p4p.cache2.EntitlementCache.BY_TITLE);
            if (!entries.isEmpty()) {
                String str = this.context.getString(paidId);

                for (Job e : entries) {
                    // The paid format takes a single value, each entry's date, giving one line per
                    // entry.
                    String s = String.format(str, dfmt.format(e.getDate()));
                    this.data.add(s);
                }
            }
        }
    }

    @Override
    public final int getCount() {
        return (this.data.size());
    }

    @Override
    public final Object getItem(int paramInt) {
        // Items are only exposed as text through getView; getItem always returns null.
        return (null);
    }

    @Override
    public final long getItemId(int i) {
        return (i);
    }

    @Override
    public final View getView(int i, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            // The layout's root must be a TextView, because the inflated view and any recycled
            // convertView are cast to one.
            textView = (TextView) LayoutInflater.from(this.context).inflate(this.layout, parent, false);
        } else {
            textView = (TextView) convertView;
        }

        String str = data.get(i);
        textView.setText(str);
        return (textView);
    }
}
