/*
 * Lists the sections of a Timeline as rows and tracks one selected section, whose items
 * currentItems returns; subclasses react to selection changes through onSectionChanged. The
 * selected row is disabled. setSource swaps the timeline and keeps the selection only when the new
 * one has at least as many sections and its section at the same index has the same granularity,
 * year and month. Year sections use their own text color.
 */
package pl.selratec.fakt;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.util.timeline.DatedItem;
import com.obnomex.util.timeline.Granularity;
import com.obnomex.util.timeline.Section;
import com.obnomex.util.timeline.Timeline;

import java.util.List;

public abstract class SectionedListAdapter<T extends DatedItem> extends BaseAdapter implements
        AdapterView.OnItemClickListener {
    public SectionedListAdapter(final Timeline<T> source) {
        super();
        this.source = source;
    }

    private Timeline<T> source;

    private int selectedIndex;
    
    private String displayText;

    private ColorStateList yearColor, defaultColor;

    /**
     * Returns null instead of throwing when selectedIndex is outside the current sections, for
     * example index 0 on an empty timeline.
     */
    private Section currentSection() {
        Section current = null;
        try {
            current = source.getSections().get(selectedIndex);
        } catch (Throwable th) {

        }
        return current;
    }

    /**
     * Unlike currentSection, this throws when the selection is out of range.
     */
    public final List<T> currentItems() {
        return source.getSections().get(selectedIndex).getItems();
    }

    /**
     * Out-of-range indexes are ignored without any notification; for example, 5 on a timeline of 5
     * sections leaves the selection unchanged.
     */
    public final void selectSection(final int section) {
        if (section >= 0 && section < source.getSections().size()) {
            selectedIndex = section;
            notifyDataSetChanged();
            onSectionChanged(currentSection());
        }
    }

    public final void setSource(final Timeline<T> source) {
        final Section current = currentSection();

        // With 12 old sections and selection 3, a new timeline of 12 or more keeps index 3 if its
        // section 3 matches, without notifyDataSetChanged; a shorter one always resets to 0.
        if (source.getSections().size() >= this.source.getSections().size()) {
            final Section newSection = source.getSections().get(selectedIndex);

            if (newSection.getGranularity() == current.getGranularity()
                    && newSection.getYear() == current.getYear()
                    && newSection.getMonth() == current.getMonth()) {
                this.source = source;
                onSectionChanged(currentSection());
                return;
            }
        }

        // On the reset path the selection returns to the first section before the subclass and the
        // list are told.
        this.source = source;
        selectedIndex = 0;
        onSectionChanged(currentSection());
        notifyDataSetChanged();
    }

    public abstract void onSectionChanged(Section section);

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return source.getSections().size();
    }

    @Override
    public Object getItem(final int position) {
        Object obj = null;
        try {
            obj = source.getSections().get(position);
        } catch (Throwable th) {

        }
        return obj;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(Layouts.sectionItem, parent, false);
            convertView.setTag(convertView.findViewById(ViewIds.label));
        }

        final TextView labelView = (TextView)convertView.getTag();

        final Section section = source.getSections().get(position);
        if (section.getGranularity() == Granularity.YEAR) {
            labelView.setTextColor(yearColor);
        } else {
            labelView.setTextColor(defaultColor);
        }
        labelView.setText(section.resolveLabel(displayText));

        // Disables the selected row's view to match isEnabled.
        convertView.setEnabled(isEnabled(position));

        return convertView;
    }

    @Override
    public boolean isEnabled(final int position) {
        return position != selectedIndex;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // A tapped position is taken without the range check that selectSection applies.
        selectedIndex = position;
        onSectionChanged(currentSection());
        listView.invalidateViews();
    }

    private ListView listView;
}
